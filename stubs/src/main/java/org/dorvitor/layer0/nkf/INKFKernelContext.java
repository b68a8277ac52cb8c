/* Stand-in of the DorviTor kernel (no registry serves it): only what the HTTP modules call. */
package org.dorvitor.layer0.nkf;

import org.dorvitor.container.IKernel;
import org.dorvitor.request.IRequestScopeLevel;

public interface INKFKernelContext
{
	IKernel getKernel();
	/** The scope this context's own requests resolve in. */
	IRequestScopeLevel getRequestScope();
	/** Its getRequestScope() is the level where the endpoint was found. */
	INKFRequestReadOnly getThisKernelRequest();
}
