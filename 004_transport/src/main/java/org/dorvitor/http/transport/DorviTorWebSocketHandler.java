/*
 * Accepts WebSocket upgrades into the same DorviTor context as the HTTP handler, and registers
 * with the NKContextServer the same way. doWebSocketConnect refuses cross-origin upgrades and
 * rebuilds the URL with its query string. It then creates an NKWebSocket for that URL and issues a
 * DorviTor request whose primary argument carries the servlet request and the socket. Returning
 * the socket accepts the upgrade, and returning null refuses it.
 */
package org.dorvitor.http.transport;

import java.util.concurrent.atomic.AtomicInteger;

import javax.servlet.http.HttpServletRequest;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.websocket.WebSocket;
import org.eclipse.jetty.websocket.WebSocketHandler;
import org.dorvitor.http.transport.representation.HTTPRequestResponseRepresentation;
import org.dorvitor.http.transport.representation.NKWebSocket;
import org.dorvitor.layer0.nkf.INKFRequest;
import org.dorvitor.layer0.nkf.INKFRequestContext;
import org.dorvitor.layer0.util.Utils;

/**
 * WebSocket counterpart of DorviTorHandler, which issues one DorviTor request per upgrade.
 */
public class DorviTorWebSocketHandler  extends WebSocketHandler implements IDorviTorHandler
    {
    private INKFRequestContext mContext;

    /**
     * Counts only upgrades that pass the Origin check, since the increment comes after it.
     */
    private AtomicInteger mRequestCount = new AtomicInteger();    
    
    @Override
    public void setServer(Server aServer)
        {
        super.setServer(aServer);
        NKContextServer server = (NKContextServer)getServer();
        mContext = server.getTransportContext();
        server.registerDorviTorHandler(this);
        mContext.logFormatted(2,"MSG_REGISTERED_WEBSOCKET_HANDLER",new Object[1]);
        }
    
    @Override
    public void destroy()
        {
        super.destroy();
        mContext = null;
        }

    public int requestCount()
        {
        return mRequestCount.get();
        }
    
    protected WebSocket doWebSocketConnect(HttpServletRequest request, String protocol)
        {  
        NKWebSocket ws = null;
        // A browser page from another site may not open a socket here.
        String origin = request.getHeader("Origin");
        if(origin != null && !origin.equalsIgnoreCase(request.getScheme()+"://"+request.getHeader("Host"))) return null;
        try
            {
            mRequestCount.incrementAndGet();
            String url = Utils.decode(request.getRequestURL().toString());
            String qs = request.getQueryString();
            if(qs != null) url += "?"+qs;
            ws = new NKWebSocket(url);
            // The response slot is null and the socket takes its place in the representation.
            HTTPRequestResponseRepresentation rep = new HTTPRequestResponseRepresentation(request, null, ws);
            INKFRequest req = mContext.createRequest(url);
            req.addPrimaryArgument(rep);
            // Uses issueRequest rather than the issueRequestForResponse used by the HTTP handler.
            mContext.issueRequest(req);
            }
        catch (Throwable t)
            {
            t.printStackTrace();
            ws = null;
            }
        // Null refuses the upgrade: the socket or its setup request failed.
        return ws;
        }  
    }
