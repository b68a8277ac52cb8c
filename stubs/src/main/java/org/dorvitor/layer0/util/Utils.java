/* Stand-in of the DorviTor kernel (no registry serves it): only what the HTTP modules call. */
package org.dorvitor.layer0.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicInteger;

import org.dorvitor.layer0.nkf.INKFRequest;
import org.dorvitor.layer0.nkf.INKFRequestContext;
import org.dorvitor.request.impl.RequestScopeLevelImpl;
import org.dorvitor.urii.IEndpoint;
import org.dorvitor.urii.ISpace;

public class Utils
{
	private static final AtomicInteger sUnique = new AtomicInteger();

	/** URL-decoding in UTF-8. */
	public static String decode(String aText)
	{
		return URLDecoder.decode(aText, StandardCharsets.UTF_8);
	}

	/** Copies all of the input to the output, then closes both. */
	public static void pipe(InputStream aIn, OutputStream aOut) throws IOException
	{
		try (InputStream in = aIn; OutputStream out = aOut)
		{
			in.transferTo(out);
		}
	}

	public static String throwableToString(Throwable aThrowable)
	{
		if (aThrowable == null) return "";
		StringWriter sw = new StringWriter();
		aThrowable.printStackTrace(new PrintWriter(sw));
		return sw.toString();
	}

	/** Issues this request again with the space on top of the context's scope and answers its response. */
	public static void delegateRequestInto(ISpace aSpace, INKFRequestContext aContext) throws Exception
	{
		INKFRequest req = aContext.getThisRequest().getIssuableClone();
		req.setRequestScope(RequestScopeLevelImpl.createNonDurableScopeLevel(aSpace, aContext.getKernelContext().getRequestScope()));
		aContext.createResponseFrom(aContext.issueRequestForResponse(req));
	}

	public static String generateUniqueEndpointIdentifier(ISpace aSpace, IEndpoint aEndpoint, String aPrefix)
	{
		return aPrefix + ":" + sUnique.incrementAndGet();
	}

	public static String toHexString(byte[] aBytes)
	{
		StringBuilder sb = new StringBuilder(aBytes.length * 2);
		for (byte b : aBytes)
		{
			sb.append(Character.forDigit((b >> 4) & 0xf, 16)).append(Character.forDigit(b & 0xf, 16));
		}
		return sb.toString();
	}
}
