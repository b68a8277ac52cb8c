/* Stand-in of the DorviTor kernel (no registry serves it): only what the HTTP modules call. */
package org.dorvitor.layer0.nkf;

import org.dorvitor.request.IRequestResponseFields;

public interface INKFResponseReadOnly<T>
{
	T getRepresentation();
	String getMimeType();
	IRequestResponseFields getHeaders();
	boolean hasHeader(String aName);
	Object getHeader(String aName);
	boolean isExpired();
}
