/* Stand-in of the DorviTor kernel (no registry serves it): only what the HTTP modules call. */
package org.dorvitor.module.standard;

import org.dorvitor.container.IKernel;
import org.dorvitor.module.standard.endpoint.IStandardEndpoint;
import org.dorvitor.module.standard.endpoint.StandardEndpointImpl;
import org.dorvitor.urii.ISpace;
import org.dorvitor.urii.ISpaceWithIdentity;

/** Holds endpoints in order; the first that accepts a request wins. */
public class StandardSpace implements ISpaceWithIdentity
{
	private final Object mModule;
	private IStandardEndpoint[] mMappings = new IStandardEndpoint[0];
	private IKernel mKernel;

	public StandardSpace(ISpace aOwningSpace, Object aModule, Object aVersion)
	{
		mModule = aModule;
	}

	public void setMappings(IStandardEndpoint[] aEndpoints) { mMappings = aEndpoints; }
	public IStandardEndpoint[] getMappings() { return mMappings; }
	/** Nothing in this stand-in reads a space's name or state. */
	public void setName(String aName) { }
	public void setState(String aKey, Object aValue) { }
	public Object getOwningModule() { return mModule; }
	public IKernel getKernel() { return mKernel; }

	/** Commissions the endpoints in order; doing so again is harmless. */
	public void onCommissionSpace(IKernel aKernel) throws Exception
	{
		mKernel = aKernel;
		for (IStandardEndpoint ep : mMappings)
		{
			((StandardEndpointImpl) ep).commission(aKernel, this);
		}
	}

	public void onDecommissionSpace() throws Exception
	{
		for (IStandardEndpoint ep : mMappings)
		{
			((StandardEndpointImpl) ep).decommission();
		}
	}
}
