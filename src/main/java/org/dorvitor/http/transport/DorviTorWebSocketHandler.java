/*
 * Accepts WebSocket upgrades on a Jetty server and hands each accepted socket to DorviTor as one
 * request on the server's transport context. Jetty calls setServer, which takes the context from
 * the NKContextServer and registers this handler, and configure, which stores the factory that
 * handle relies on. For each upgrade request, handle refuses foreign origins and builds the
 * request URL. A per-request creator then builds the NKWebSocket during acceptance, and handle
 * issues a request whose primary argument wraps the HTTP request and that socket. A shared atomic
 * counter records how many upgrades were accepted.
 */
package org.dorvitor.http.transport;

import java.io.IOException;
import java.util.concurrent.atomic.AtomicInteger;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.server.Request;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.websocket.common.AcceptHash;
import org.eclipse.jetty.websocket.server.WebSocketHandler;
import org.eclipse.jetty.websocket.servlet.ServletUpgradeRequest;
import org.eclipse.jetty.websocket.servlet.ServletUpgradeResponse;
import org.eclipse.jetty.websocket.servlet.WebSocketCreator;
import org.eclipse.jetty.websocket.servlet.WebSocketServletFactory;
import org.dorvitor.http.transport.representation.HTTPRequestResponseRepresentation;
import org.dorvitor.http.transport.representation.NKWebSocket;
import org.dorvitor.layer0.nkf.INKFRequest;
import org.dorvitor.layer0.nkf.INKFRequestContext;
import org.dorvitor.layer0.util.Utils;

/**
 * Bridges WebSocket upgrade requests into DorviTor: each accepted upgrade issues one request to
 * the transport context, carrying the HTTP request and the new NKWebSocket.
 */
public class DorviTorWebSocketHandler extends WebSocketHandler implements IDorviTorHandler {
	/**
	 * Set in setServer and cleared in destroy; handle uses it without a null check, so it needs
	 * setServer to have run and destroy not to have run yet.
	 */
	private INKFRequestContext mContext;
	/**
	 * Incremented before the request is built, so an upgrade whose request then fails to issue is
	 * still counted.
	 */
	private AtomicInteger mRequestCount = new AtomicInteger();
	private WebSocketServletFactory mFactory;
	
	@Override
	public void setServer(Server aServer) {
		super.setServer(aServer);
		// The cast means this handler only works on an NKContextServer; any other Server fails
		// here with ClassCastException.
		NKContextServer server = (NKContextServer)getServer();
		mContext = server.getTransportContext();
		server.registerDorviTorHandler(this);
		mContext.logFormatted(2, "MSG_REGISTERED_WEBSOCKET_HANDLER", new Object[]{null});
	}
	
	@Override
	public void destroy() {
		super.destroy();
		mContext = null;
	}
	
	@Override
	public int requestCount() {
		return mRequestCount.get();
	}
	
	@Override
	public void handle(String target, Request baseRequest, HttpServletRequest request, HttpServletResponse response)
			throws IOException, ServletException
	{
		// Requests that are not upgrades fall through with baseRequest left unhandled.
		if (mFactory.isUpgradeRequest(request, response))
		{
			// A browser page from another site may not open a socket here.
			String origin = request.getHeader("Origin");
			if (origin != null && !origin.equalsIgnoreCase(request.getScheme() + "://" + request.getHeader("Host")))
			{
				response.sendError(HttpServletResponse.SC_FORBIDDEN);
				baseRequest.setHandled(true);
				return;
			}
			String url = buildURL(request);
			String protocol = request.getHeader("Sec-WebSocket-Protocol");

			TransientNKWebSocketCreator c = new TransientNKWebSocketCreator(url, request.getRemoteAddr(), protocol);
			
			if (mFactory.acceptWebSocket(c, request, response))
			{
	            try
	            {
	            	mRequestCount.incrementAndGet();
	            	// The socket is read from the creator after acceptance; it stays null unless
	            	// createWebSocket was called.
	            	HTTPRequestResponseRepresentation rep = new HTTPRequestResponseRepresentation(request, null, c.getNKWebSocket());
	            	INKFRequest req = mContext.createRequest(url);
	            	req.addPrimaryArgument(rep);
					mContext.issueRequest(req);
				}
	            catch (Throwable t)
	            {
	            	// Failures are only printed, and the request is still marked handled below
	            	// because the upgrade was already accepted.
	            	t.printStackTrace();
	            }
	            
	            baseRequest.setHandled(true); 
	            return;
			}

			if (response.isCommitted())
			{
				return;
			}
		}
	}
	
	private String buildURL(HttpServletRequest request)
	{
		// Only the URL part is percent-decoded and the query string is appended raw, so
		// /a%20b?x=%20 becomes /a b?x=%20.
		String url = Utils.decode(request.getRequestURL().toString());
		String qs = request.getQueryString();
		if (qs != null)
		{
			url += "?" + qs;
		}
		return url;
	}
	
	@Override
	public void configure(WebSocketServletFactory aFactory) {
		mFactory = aFactory;
	}

	/**
	 * A new instance per upgrade, so the socket it creates can be read back by the same handle
	 * call without being mixed up with another request's.
	 */
	private class TransientNKWebSocketCreator implements WebSocketCreator
	{
		private String mURL;
		private String mRemoteAddress;
		private String mProtocol;
		private NKWebSocket mWebSocket;
		
		public TransientNKWebSocketCreator(String aURL, String aRemoteAddress, String aProtocol)
		{
			mURL = aURL;
			mRemoteAddress = aRemoteAddress;
			mProtocol = aProtocol;
		}
		
		@Override
		public Object createWebSocket(ServletUpgradeRequest aJettyUpgradeRequest, ServletUpgradeResponse aJettyUpgradeResponse) {
			// Only when the client offered subprotocols, the first of them is accepted.
			if (mProtocol != null)
			{
				// For example, an offer of "chat, json" makes "chat" the echoed subprotocol, and
				// the NKWebSocket receives only that one name.
				mProtocol = mProtocol.split(",")[0].trim();
				String key = aJettyUpgradeRequest.getHeader("Sec-WebSocket-Key");
				aJettyUpgradeResponse.setHeader("Sec-WebSocket-Protocol", mProtocol);
				aJettyUpgradeResponse.setHeader("Sec-WebSocket-Key", AcceptHash.hashKey(key));
			}
			mWebSocket = new NKWebSocket(mURL, mRemoteAddress, mProtocol);
			return mWebSocket;
		}
		
		public NKWebSocket getNKWebSocket()
		{
			return mWebSocket;
		}
	}
}
