/*
 * Accepts WebSocket upgrade requests and passes each one into DorviTor as a request for the
 * connection URL, carrying an NKWebSocket inside an HTTPRequestResponseRepresentation. setServer
 * must run before any connection arrives, because it takes the request context from the
 * NKContextServer. It also registers the handler with that server, which can then report its count
 * and destroy it. destroy clears the context.
 */
package org.dorvitor.http.transport;

import java.util.concurrent.atomic.AtomicInteger;

import javax.servlet.http.HttpServletRequest;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.websocket.WebSocket;
import org.dorvitor.http.transport.representation.HTTPRequestResponseRepresentation;
import org.dorvitor.http.transport.representation.NKWebSocket;
import org.dorvitor.layer0.nkf.INKFRequest;
import org.dorvitor.layer0.nkf.INKFRequestContext;
import org.dorvitor.layer0.util.Utils;

public class DorviTorWebSocketHandler extends WebSocketHandler implements IDorviTorHandler {

	private INKFRequestContext mContext;
	
	private AtomicInteger mRequestCount = new AtomicInteger();
	
	@Override
	public void setServer(Server aServer) {
		super.setServer(aServer);
		// The cast requires the owning server to be an NKContextServer; any other Server type
		// throws ClassCastException here.
		NKContextServer server = (NKContextServer) getServer();
		mContext = server.getTransportContext();
		server.registerDorviTorHandler(this);
		mContext.logFormatted(2, "MSG_REGISTERED_WEBSOCKET_HANDLER", new Object[1]);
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
	public WebSocket doWebSocketConnect(HttpServletRequest request,
			String protocol) {
		
		NKWebSocket ws = null;
		
		try {
	
			// Counted before anything can fail, so refused upgrades are included in requestCount.
			mRequestCount.incrementAndGet();
			final String url = buildURL(request);
			ws = new NKWebSocket(url);
			final HTTPRequestResponseRepresentation rep = new HTTPRequestResponseRepresentation(request, null, ws);
			final INKFRequest req = mContext.createRequest(url);
			req.addPrimaryArgument(rep);
			// Uses issueRequest, not the issueRequestForResponse call of the plain HTTP handler,
			// so no response value is awaited before the socket is returned.
			mContext.issueRequest(req);
		}catch(Throwable t){
			t.printStackTrace();
			//no socket, so the upgrade is refused
			ws = null;
		}
		
		return ws;
	}

	@Override
	public boolean checkOrigin(HttpServletRequest request, String host) {
		//host is the Origin header: only pages of this server, or clients that send none, may connect
		return host == null || host.equalsIgnoreCase(request.getScheme() + "://" + request.getHeader("Host"));
	}
	
	private String buildURL(HttpServletRequest request) {
		// Only the request URL is passed through Utils.decode; the query string is appended
		// exactly as received.
		String url = Utils.decode(request.getRequestURL().toString());
		final String qs = request.getQueryString();
		if(qs != null) {
			url += "?" + qs;
		}
		
		return url;
	}
	
}
