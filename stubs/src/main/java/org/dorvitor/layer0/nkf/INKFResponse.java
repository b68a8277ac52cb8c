/* Stand-in of the DorviTor kernel (no registry serves it): only what the HTTP modules call. */
package org.dorvitor.layer0.nkf;

public interface INKFResponse extends INKFResponseReadOnly<Object>
{
	/** 0 marks the response expired; no other value does. */
	void setExpiry(int aExpiry);
	void setMimeType(String aMimeType);
	void setHeader(String aName, Object aValue);
}
