package org.dorvitor.http.transport.representation;

import java.util.concurrent.atomic.AtomicBoolean;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Carries one HTTP request into the kernel: the servlet request, the servlet response (null for a
 * WebSocket upgrade) and the NKWebSocket (null for plain HTTP).
 */
public class HTTPRequestResponseRepresentation
{
	private final HttpServletRequest mRequest;
	private final HttpServletResponse mResponse;
	private final NKWebSocket mWebSocket;
	/**
	 * False until the first call to needsHandling and never reset, so every call after the first
	 * returns false.
	 */
	private final AtomicBoolean mTaken = new AtomicBoolean();

	public HTTPRequestResponseRepresentation(HttpServletRequest aRequest, HttpServletResponse aResponse, NKWebSocket aWebSocket)
	{
		mRequest = aRequest;
		mResponse = aResponse;
		mWebSocket = aWebSocket;
	}

	public HttpServletRequest getHttpRequest()
	{
		return mRequest;
	}

	public HttpServletResponse getHttpResponse()
	{
		return mResponse;
	}

	public NKWebSocket getWebSocket()
	{
		return mWebSocket;
	}

	/**
	 * True to the first caller only: whoever asks first writes the response.
	 */
	public boolean needsHandling()
	{
		// The atomic compare-and-set means that of several racing callers exactly one gets true.
		return mTaken.compareAndSet(false, true);
	}
}
