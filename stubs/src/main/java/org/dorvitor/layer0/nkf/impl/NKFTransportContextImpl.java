/* Stand-in of the DorviTor kernel (no registry serves it): only what the HTTP modules call. */
package org.dorvitor.layer0.nkf.impl;

import org.dorvitor.container.IKernel;
import org.dorvitor.layer0.nkf.INKFRequestReadOnly;
import org.dorvitor.request.IRequestScopeLevel;
import org.dorvitor.urii.ISpace;

/** The context a transport issues its requests from: no endpoint, a scope of its own. */
public class NKFTransportContextImpl extends NKFContextImpl
{
	public NKFTransportContextImpl(IKernel aKernel, ISpace aSpace, Object aTransport, INKFRequestReadOnly aRequest, IRequestScopeLevel aScope)
	{
		super(aKernel, null, aRequest, aScope);
	}
}
