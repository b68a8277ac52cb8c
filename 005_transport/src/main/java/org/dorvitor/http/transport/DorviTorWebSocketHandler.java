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
	
			mRequestCount.incrementAndGet();
			final String url = buildURL(request);
			ws = new NKWebSocket(url, request.getRemoteAddr(), protocol);
			final HTTPRequestResponseRepresentation rep = new HTTPRequestResponseRepresentation(request, null, ws);
			final INKFRequest req = mContext.createRequest(url);
			req.addPrimaryArgument(rep);
			mContext.issueRequest(req);
		}catch(Throwable t){
			t.printStackTrace();
		}
		
		return ws;
	}

	@Override
	public boolean checkOrigin(HttpServletRequest request, String host) {
		//TODO: implement origin security control
		return true;
	}
	
	private String buildURL(HttpServletRequest request) {
		String url = Utils.decode(request.getRequestURL().toString());
		final String qs = request.getQueryString();
		if(qs != null) {
			url += "?" + qs;
		}
		
		return url;
	}
	
}
