/*
 * Presents one named upload of a parsed MultiPartRequest as a readable binary stream; every call
 * asks the part again for its length or content, and nothing is cached here.
 */
package org.dorvitor.http.transport.representation;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.dorvitor.http.util.MultiPartRequest;
import org.dorvitor.layer0.representation.IReadableBinaryStreamRepresentation;

/**
 * A file uploaded in one part of a multipart/form-data request.
 */
public class ParameterUploadAspect implements IReadableBinaryStreamRepresentation
{
	private final MultiPartRequest mRequest;
	private final String mName;

	public ParameterUploadAspect(MultiPartRequest aRequest, String aName)
	{
		mRequest = aRequest;
		mName = aName;
	}

	public InputStream getInputStream() throws IOException
	{
		return mRequest.getInputStream(mName);
	}

	public int getContentLength()
	{
		return mRequest.getContentLength(mName);
	}

	public String getEncoding()
	{
		return null;
	}

	/**
	 * Each write opens a fresh part stream and closes it after copying, leaving aStream open for
	 * the caller.
	 */
	public void write(OutputStream aStream) throws IOException
	{
		try (InputStream is = getInputStream())
		{
			is.transferTo(aStream);
		}
	}
}
