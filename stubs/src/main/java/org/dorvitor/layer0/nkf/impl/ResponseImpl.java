/* Stand-in of the DorviTor kernel (no registry serves it): only what the HTTP modules call. */
package org.dorvitor.layer0.nkf.impl;

import org.dorvitor.layer0.nkf.INKFResponse;
import org.dorvitor.layer0.nkf.INKFResponseReadOnly;
import org.dorvitor.request.IRequestResponseFields;
import org.dorvitor.request.impl.RequestResponseFieldsImpl;

public class ResponseImpl implements INKFResponse
{
	private Object mRepresentation;
	private String mMimeType;
	private int mExpiry = -1;
	private final RequestResponseFieldsImpl mHeaders;

	/** From a response: its representation, mime type, headers and expiry; else aFrom is the representation. */
	public ResponseImpl(Object aFrom)
	{
		if (aFrom instanceof INKFResponseReadOnly)
		{
			INKFResponseReadOnly r = (INKFResponseReadOnly) aFrom;
			mRepresentation = r.getRepresentation();
			mMimeType = r.getMimeType();
			mHeaders = new RequestResponseFieldsImpl(r.getHeaders());
			mExpiry = r.isExpired() ? 0 : -1;
		}
		else
		{
			mRepresentation = aFrom;
			mHeaders = new RequestResponseFieldsImpl();
		}
	}

	void setRepresentation(Object aRepresentation) { mRepresentation = aRepresentation; }
	public Object getRepresentation() { return mRepresentation; }
	public String getMimeType() { return mMimeType; }
	public void setMimeType(String aMimeType) { mMimeType = aMimeType; }
	public void setExpiry(int aExpiry) { mExpiry = aExpiry; }
	public boolean isExpired() { return mExpiry == 0; }
	public IRequestResponseFields getHeaders() { return mHeaders; }
	public void setHeader(String aName, Object aValue) { mHeaders.put(aName, aValue); }
	public Object getHeader(String aName) { return mHeaders.getValue(aName); }

	public boolean hasHeader(String aName)
	{
		for (int i = 0; i < mHeaders.size(); i++)
		{
			if (mHeaders.getKey(i).equals(aName)) return true;
		}
		return false;
	}
}
