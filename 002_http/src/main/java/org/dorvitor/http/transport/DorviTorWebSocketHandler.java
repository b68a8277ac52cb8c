/*
 * Jetty WebSocket handler that, once attached to an NKContextServer, takes that server's transport
 * context and registers itself with the server. Each upgrade request is turned into a kernel
 * request. Its identifier is the decoded request URL plus any query string, and its primary
 * argument carries the servlet request and a new NKWebSocket. The socket is returned only if that
 * request was issued without an exception.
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

public class DorviTorWebSocketHandler extends WebSocketHandler implements IDorviTorHandler{
	private INKFRequestContext mContext;
	private AtomicInteger mRequestCount = new AtomicInteger();

	@Override
	public void setServer(Server aServer)
	{
		super.setServer(aServer);
		// The cast assumes the handler is only ever attached to an NKContextServer.
		NKContextServer server = (NKContextServer)getServer();
		mContext = server.getTransportContext();
		server.registerDorviTorHandler(this);
		mContext.logFormatted(2, "MSG_REGISTERED_WEBSOCKET_HANDLER", new Object[1]);
	}
	
	@Override	
	public void destroy()
	{
		super.destroy();
		// After destroy the context is gone, so a later connect would fail inside the try block
		// and refuse the upgrade.
		mContext = null;
	}
	
	@Override
	public int requestCount()
	{
		return mRequestCount.get();
	}
	
	@Override
	protected WebSocket doWebSocketConnect(HttpServletRequest aRequest, String aProtocol) {
		NKWebSocket ws = null;
		// A browser page from another site may not open a socket here.
		String origin = aRequest.getHeader("Origin");
		if (origin != null && !origin.equalsIgnoreCase(aRequest.getScheme() + "://" + aRequest.getHeader("Host")))
		{
			return null;
		}
		
		try
		{
			// The count is raised before anything can fail, so refused or failed upgrades are
			// counted too.
			mRequestCount.incrementAndGet();
			String url = Utils.decode(aRequest.getRequestURL().toString());
			String qs = aRequest.getQueryString();
			if (qs != null)
			{
				url = url + "?" + qs;
			}
			ws = new NKWebSocket(url,aRequest.getRemoteAddr());
			HTTPRequestResponseRepresentation rep = new HTTPRequestResponseRepresentation(aRequest, null, ws);
			INKFRequest req = mContext.createRequest(url);
			req.addPrimaryArgument(rep);
			mContext.issueRequest(req);
		}
		catch (Throwable t)
		{
			t.printStackTrace();
			// No socket is returned, so the upgrade is refused.
			ws = null;
		}
		
		return ws;
	}
}
