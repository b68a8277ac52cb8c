/* Stand-in of the DorviTor kernel (no registry serves it): only what the HTTP modules call. */
package org.dorvitor.layer0.representation;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Arrays;

/** Bytes held in memory. Equal bytes give an equal hashCode. */
public class ByteArrayRepresentation implements IReadableBinaryStreamRepresentation
{
	private final byte[] mBytes;
	private final String mEncoding;

	public ByteArrayRepresentation(byte[] aBytes)
	{
		mBytes = aBytes;
		mEncoding = null;
	}

	public ByteArrayRepresentation(ByteArrayOutputStream aStream, String aEncoding)
	{
		mBytes = aStream.toByteArray();
		mEncoding = aEncoding;
	}

	public InputStream getInputStream() { return new ByteArrayInputStream(mBytes); }
	public int getContentLength() { return mBytes.length; }
	public String getEncoding() { return mEncoding; }

	public void write(OutputStream aStream) throws IOException
	{
		aStream.write(mBytes);
	}

	public int hashCode()
	{
		return Arrays.hashCode(mBytes);
	}
}
