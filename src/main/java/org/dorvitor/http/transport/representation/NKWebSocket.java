/*
 * Represents one server-side WebSocket and turns its lifecycle into DorviTor requests on a
 * resource derived from the upgrade URL. The transport space must be set before any Jetty callback
 * fires, because every callback logs and issues requests through it. onOpen issues a NEW request
 * with the session and keeps the returned socket id. Each text or binary message becomes a SINK
 * request carrying that id. onClose issues a DELETE with the id, status and reason, then tells the
 * transport space the socket is gone.
 */
package org.dorvitor.http.transport.representation;

import java.io.ByteArrayOutputStream;
import java.net.URI;
import java.util.UUID;

import org.eclipse.jetty.websocket.api.Session;
import org.eclipse.jetty.websocket.api.StatusCode;
import org.eclipse.jetty.websocket.api.annotations.OnWebSocketClose;
import org.eclipse.jetty.websocket.api.annotations.OnWebSocketConnect;
import org.eclipse.jetty.websocket.api.annotations.OnWebSocketMessage;
import org.eclipse.jetty.websocket.api.annotations.WebSocket;
import org.dorvitor.http.transport.HTTPRequestSpace2Wrapper;
import org.dorvitor.layer0.nkf.INKFRequest;
import org.dorvitor.layer0.nkf.INKFRequestContext;
import org.dorvitor.layer0.nkf.INKFRequestReadOnly;
import org.dorvitor.layer0.nkf.NKFException;
import org.dorvitor.layer0.representation.ByteArrayRepresentation;
import org.dorvitor.layer0.util.RegexRewriterRule;

@WebSocket
public class NKWebSocket {

	private HTTPRequestSpace2Wrapper mTransportSpace;
	private String mResourceIdentifier;
	private Session mConnection;
	private String mRemoteAddr;
	/**
	 * Null until onOpen succeeds; onClose checks for null to skip the DELETE request.
	 */
	private String mSocketID;
	private String mProtocol;
	
	public NKWebSocket(String aURL, String aRemoteAddr, String aProtocol) {
		mResourceIdentifier = generateWSURLFromURL(aURL);
		mRemoteAddr = aRemoteAddr;
		mProtocol = aProtocol;
	}
	
	public static String generateWSURLFromURL(String aURL)
	{
		URI u = URI.create(aURL);
		return "ws://" + u.getHost() + u.getPath();
	}

	public static final String WS_PROTOCOL_HEADER = "WS_PROTOCOL";
	
	public String getProtocol() {
		return mProtocol;
	}

	public void setTransportSpace(HTTPRequestSpace2Wrapper aTransportSpace) {
		mTransportSpace = aTransportSpace;
		
		// Rules are applied in array order and each one sees the result of earlier matches, so one
		// rewrite can enable or prevent a later one. A null or empty array leaves the identifier
		// unchanged.
		RegexRewriterRule[] rules = mTransportSpace.getRewriteRules();
		if (rules!=null)
		{
			if (rules.length>0)
			{
				for (RegexRewriterRule rule : rules)
				{
					if (rule.matches(mResourceIdentifier))
					{
						mResourceIdentifier = rule.map(mResourceIdentifier);
					}
				}
			}
		}
		
	}

	@OnWebSocketClose
    public void onClose(int aStatus, String aReason) {
		mTransportSpace.getTransportContext().logFormatted(2, "EX_WS_DISCONNECT", aStatus, mRemoteAddr, mResourceIdentifier);
		try
		{
			if (mSocketID!=null)
			{
				INKFRequestContext context  = mTransportSpace.getTransportContext();

				int kernelState = context.getKernelContext().getKernel().getState();
				// In any other kernel state no DELETE is issued, but disconnectWS still runs.
				if (kernelState == 1 || kernelState == 2)
				{
					try
					{
						INKFRequest req = context.createRequest(mResourceIdentifier);
						req.addArgument("socketid", mSocketID);
						req.addArgumentByValue("status", aStatus);
						req.addArgumentByValue("reason", aReason);
						req.setVerb(INKFRequestReadOnly.VERB_DELETE);
						context.issueRequest(req);
					}
					catch (NKFException e)
					{
						// On a resolution failure the DELETE is retried with only socketid. Any
						// other NKFException is rethrown to the outer catch and logged there.
						if (e.getDeepestId().equals("Request Resolution Failure"))
						{
							// try omitting status and reason
							INKFRequest req = context.createRequest(mResourceIdentifier);
							req.addArgument("socketid", mSocketID);
							req.setVerb(INKFRequestReadOnly.VERB_DELETE);
							context.issueRequest(req);
						}
						else
						{
							throw e;
						}
					}
				}
			}
		}
		catch (Exception e)
		{
			mTransportSpace.getTransportContext().logFormatted(1, "EX_WS_DISCONNECT", mRemoteAddr, mResourceIdentifier, e);
		}
		// Placed after the catch, so the transport space is notified whether or not the DELETE
		// succeeded.
		mTransportSpace.disconnectWS();
    }

    @OnWebSocketConnect
    public void onOpen(Session aConnection) {
    	mTransportSpace.getTransportContext().logFormatted(2, "MSG_WS_CONNECT" , mRemoteAddr, mResourceIdentifier);
		mConnection = aConnection;
		try
		{
			INKFRequestContext context  = mTransportSpace.getTransportContext();

    		INKFRequest req = context.createRequest(mResourceIdentifier);

			req.setVerb(INKFRequestReadOnly.VERB_NEW);
	    	// The session itself is the primary argument and the chosen subprotocol travels as a
	    	// header. The reply is requested as a String and becomes the socket id.
	    	req.addPrimaryArgument(mConnection);
			req.setHeader(WS_PROTOCOL_HEADER, getProtocol(), true);

            req.setRepresentationClass(String.class);
            String id = (String)context.issueRequest(req);
            if (id == null)
            {
            	// A null reply gives a random UUID instead, so later SINK and DELETE requests
            	// always carry an id.
            	id = UUID.randomUUID().toString(); //socketID must be unique so ensure it is so even if there are no arguments for us to key upon
            }
            this.mSocketID = id;
    		
		}
		catch (Exception e)
		{
			mTransportSpace.getTransportContext().logFormatted(1, "EX_WS_CONNECT" , mRemoteAddr, mResourceIdentifier, e);
			// Nothing serves a socket without an id, so it is closed.
			mConnection.close(StatusCode.SERVER_ERROR, null);
		}
    }
    
    /**
     * Gets the outbound DorviTor WebSocket connection
     * 
     * @return the DorviTor WebSocket connection (or null if none)
     */
    public Session getOutboundConnection()
    {
    	return mConnection;
    }
    
    public void log(String id)
    {
    	mTransportSpace.getTransportContext().logFormatted(3, id, mRemoteAddr, mResourceIdentifier);
    }

    @OnWebSocketMessage
    public void onMessage(byte[] aBytes, int aOffset, int aLength) {
    	mTransportSpace.getTransportContext().logFormatted(3, "MSG_WS_MESSAGE_BYTE", mRemoteAddr, mResourceIdentifier);
    	ByteArrayRepresentation rep = null;
    	
    	// Unless the message fills the whole array, only the aLength bytes from aOffset are copied;
    	// otherwise the array is passed as is.
    	if (aOffset>0 || aLength<aBytes.length)
    	{
	    	// For example, offset 4 and length 10 in a 20-byte buffer yield a new 10-byte array.
	    	ByteArrayOutputStream baos = new ByteArrayOutputStream(aLength);
	    	baos.write(aBytes,aOffset,aLength);
	    	rep = new ByteArrayRepresentation(baos.toByteArray());
    	}
    	else
    	{
    		rep = new ByteArrayRepresentation(aBytes); 
    	}
    	
    	try
    	{
            INKFRequestContext context  = mTransportSpace.getTransportContext();
    		INKFRequest req = context.createRequest(mResourceIdentifier);
    		// mSocketID is still null here if onOpen has not finished.
    		req.addArgument("socketid", mSocketID);
    		req.setVerb(INKFRequestReadOnly.VERB_SINK);
    		req.addPrimaryArgument(rep);
			context.issueRequest(req);
    	}
    	catch (Exception e)
    	{
    		mTransportSpace.getTransportContext().logFormatted(1, "EX_WS_MESSAGE", mRemoteAddr, mResourceIdentifier, e);
    	}
    }

    @OnWebSocketMessage
    public void onMessage(String message) {
    	mTransportSpace.getTransportContext().logFormatted(3, "MSG_WS_MESSAGE", mRemoteAddr, mResourceIdentifier);
    	try
    	{
            INKFRequestContext context  = mTransportSpace.getTransportContext();
    		INKFRequest req = context.createRequest(mResourceIdentifier);
    		req.addArgument("socketid", mSocketID);
    		req.setVerb(INKFRequestReadOnly.VERB_SINK);
    		// Text messages use the same SINK request as binary ones, with the String itself as
    		// the primary argument.
    		req.addPrimaryArgument(message);
			context.issueRequest(req);
    	}
    	catch (Exception e)
    	{
    		mTransportSpace.getTransportContext().logFormatted(1, "EX_WS_MESSAGE", mRemoteAddr, mResourceIdentifier, e);
    	}
    }
}
