/* Stand-in of the DorviTor kernel (no registry serves it): only what the HTTP modules call. */
package org.dorvitor.module.standard.endpoint;

import org.dorvitor.container.IKernel;
import org.dorvitor.layer0.nkf.INKFRequestContext;
import org.dorvitor.layer0.nkf.impl.NKFTransportContextImpl;
import org.dorvitor.request.impl.RequestScopeLevelImpl;
import org.dorvitor.urii.ISpace;

/** Brings requests in from outside, through a transport context scoped at its own space. */
public abstract class StandardTransportImpl extends StandardEndpointImpl
{
	protected INKFRequestContext mContext;

	protected void declareSupportedVerbs(int aVerbs) { }

	public void onCommissionEndpoint(IKernel aKernel, ISpace aSpace) throws Exception
	{
		super.onCommissionEndpoint(aKernel, aSpace);
		mContext = new NKFTransportContextImpl(aKernel, aSpace, this, null, RequestScopeLevelImpl.createRootScopeLevel(aSpace));
	}

	public INKFRequestContext getTransportContext()
	{
		return mContext;
	}
}
