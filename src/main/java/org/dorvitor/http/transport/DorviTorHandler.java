package org.dorvitor.http.transport;

import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.util.concurrent.atomic.AtomicInteger;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.server.Request;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.handler.AbstractHandler;
import org.eclipse.jetty.server.handler.ContextHandler;
import org.dorvitor.http.transport.representation.HTTPRequestResponseRepresentation;
import org.dorvitor.layer0.nkf.INKFRequest;
import org.dorvitor.layer0.nkf.INKFRequestContext;
import org.dorvitor.layer0.util.Utils;
import org.dorvitor.urii.IDorviTorThrowable;

/**
 * Bridges plain HTTP requests into DorviTor. Each request goes to the transport context with the
 * request and response as primary argument, and any failure becomes a 500 reply.
 */
public class DorviTorHandler extends AbstractHandler implements IDorviTorHandler {
    
	private INKFRequestContext mContext;
	
	private AtomicInteger mRequestCount = new AtomicInteger();
	
	//when true, requests are issued into DorviTor with an explicit priority
	private Boolean mUsePriorityRequests = false;
	
	@Override
	public void setServer(Server aServer) {
		super.setServer(aServer);
		// The cast assumes this handler is only attached to an NKContextServer. Any other Server
		// type throws ClassCastException here.
		NKContextServer server = (NKContextServer) getServer();
		mContext = server.getTransportContext();
		server.registerDorviTorHandler(this);
		mContext.logFormatted(2, "MSG_REGISTERED_SYNC_HANDLER", new Object[1]);
	}
	
	@Override
	public void destroy() {
		super.destroy();
		mContext = null;
	}

	@Override
	public void handle(String target, Request lowLevelJettyRequest, HttpServletRequest request, HttpServletResponse response)
			throws IOException, ServletException {
		try {
			// Counted before anything else runs, so requests that later fail are included in
			// requestCount().
			mRequestCount.incrementAndGet();
			
			//the webapp mapping paradigm is never used and hence we need to set a 
			// dummy contextHandler in the request packet. 
			
			//make a contexthandler that uses our custom contextresource
			final ContextHandler ch = new ContextHandler("/");
			ch.setBaseResource( new DummyContextResource() );
			final ContextHandler.Context context = ch.getServletContext();
			lowLevelJettyRequest.setContext(context);
						
			final HTTPRequestResponseRepresentation rep = new HTTPRequestResponseRepresentation(request, response, null);
			String url = Utils.decode(request.getRequestURL().toString());

			final String qs = request.getQueryString();
			if(qs != null) {
				url += "?" + qs;
			}
			
			final INKFRequest req = mContext.createRequest(url);
			req.addPrimaryArgument(rep);
			if(mUsePriorityRequests) {
				req.setPriority(2);
			}
			
			mContext.issueRequestForResponse(req);
		}catch(Throwable t){			
			//any errors, give a 500 back
			response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
			response.setDateHeader("Expires", 0);
			response.setContentType("text/plain");
			response.setHeader("Server", HTTPTransportEndpoint.getServerHeader());
			final OutputStream os = response.getOutputStream();
			final PrintWriter pw = new PrintWriter(os);
			// DorviTor throwables reach the client as their toString(). Any other throwable only
			// gets a fixed message.
			if(t instanceof IDorviTorThrowable)
				pw.write(t.toString());
			else {
				//the stack trace goes to the log, not to the client
				t.printStackTrace();
				pw.write("500 Internal Server Error");
			}
			pw.flush();
		}finally {
			// Runs on success and failure alike. The request is always marked handled so later
			// handlers skip it, and the dummy context is taken off again.
			response.flushBuffer();
			lowLevelJettyRequest.setHandled(true);
			lowLevelJettyRequest.setContext(null);
		}
	}
	
	/**
	 * Configuration property: if set to true, requests are issued into DorviTor 
	 * with an explicit priority. 
	 * 
	 * By default this property is false.  
	 */
	public void setPriorityRequests(boolean usePriority) {
		mUsePriorityRequests = usePriority;
	}
	
	@Override
	public int requestCount() {
		return mRequestCount.get();
	}
}
