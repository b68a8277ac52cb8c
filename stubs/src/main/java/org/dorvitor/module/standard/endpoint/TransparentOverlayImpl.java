/* Stand-in of the DorviTor kernel (no registry serves it): only what the HTTP modules call. */
package org.dorvitor.module.standard.endpoint;

import org.dorvitor.layer0.nkf.INKFRequestContext;
import org.dorvitor.layer0.nkf.INKFResolutionContext;
import org.dorvitor.layer0.nkf.impl.NKFContextImpl;
import org.dorvitor.module.standard.StandardSpace;
import org.dorvitor.urii.ISpace;

/** Takes every request that its delegate space (parameter space) resolves; onRequest handles it. */
public abstract class TransparentOverlayImpl extends StandardEndpointImpl
{
	public ISpace getDelegateSpace()
	{
		return (ISpace) getParameter("space");
	}

	public StandardSpace getStandardSpace()
	{
		return (StandardSpace) getSpace();
	}

	public ISpace[] getSpaces(INKFRequestContext aContext) throws Exception
	{
		return new ISpace[] { getDelegateSpace() };
	}

	public String resolveElement(INKFResolutionContext aContext) throws Exception
	{
		return NKFContextImpl.resolveIn(getDelegateSpace(), aContext) != null ? aContext.getRequestToResolve().getIdentifier() : null;
	}
}
