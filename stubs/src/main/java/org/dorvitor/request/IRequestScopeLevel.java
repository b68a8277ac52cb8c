/* Stand-in of the DorviTor kernel (no registry serves it): only what the HTTP modules call. */
package org.dorvitor.request;

import org.dorvitor.urii.ISpace;

public interface IRequestScopeLevel
{
	ISpace getSpace();
	IRequestScopeLevel getParent();
	/** An orphaned level ends resolution: the levels below it are not asked. */
	boolean isOrphaned();
}
