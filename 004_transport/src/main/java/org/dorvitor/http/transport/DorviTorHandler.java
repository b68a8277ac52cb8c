/*
 * Bridges Jetty's synchronous HTTP handling into a DorviTor request context. When Jetty attaches
 * the handler to a server, setServer takes the transport context from the NKContextServer and
 * registers this handler there. handle then counts the request, rebuilds the URL with its query
 * string, and issues a DorviTor request whose primary argument wraps the servlet request and
 * response. Any throwable becomes a plain-text 500 reply, and the response buffer is flushed on
 * both paths.
 */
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
import org.dorvitor.http.transport.representation.HTTPRequestResponseRepresentation;
import org.dorvitor.layer0.nkf.INKFRequest;
import org.dorvitor.layer0.nkf.INKFRequestContext;
import org.dorvitor.layer0.util.Utils;
import org.dorvitor.urii.IDorviTorThrowable;

/**
 * Jetty handler that turns each HTTP request into a DorviTor request whose primary argument wraps
 * the servlet request and response.
 */
public class DorviTorHandler extends AbstractHandler implements IDorviTorHandler
    {
    private INKFRequestContext mContext;
    /**
     * Incremented as the first step inside handle's try, so requests that later fail are counted
     * too; requestCount reads it.
     */
    private AtomicInteger mRequestCount = new AtomicInteger();    
    
    @Override
    public void setServer(Server aServer)
        {
        super.setServer(aServer);
        // The cast requires the owning server to be an NKContextServer; any other Server type
        // throws ClassCastException here.
        NKContextServer server = (NKContextServer)getServer();
        mContext = server.getTransportContext();
        server.registerDorviTorHandler(this);
        mContext.logFormatted(2,"MSG_REGISTERED_SYNC_HANDLER",new Object[1]);
        }

    @Override
    public void destroy()
        {
        super.destroy();
        // After this, mContext is null, so a later handle call throws inside the try and gets the
        // 500 reply.
        mContext = null;
        }

    @Override
    public void handle(String target, Request lowLevelJettyRequest, HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException
        {
        try
            {
            mRequestCount.incrementAndGet();
            HTTPRequestResponseRepresentation rep = new HTTPRequestResponseRepresentation(request, response, null);
            // getRequestURL excludes the query string, so only the path part goes through
            // Utils.decode and the query is appended as received; a request for /a?b=1 yields the
            // URL for /a plus "?b=1".
            String url = Utils.decode(request.getRequestURL().toString());
            String qs = request.getQueryString();
            if(qs != null) url += "?"+qs;
            INKFRequest req = mContext.createRequest(url);
            req.addPrimaryArgument(rep);
            // Whatever serves this request writes to the wrapped servlet response itself; the
            // returned value is not used here.
            mContext.issueRequestForResponse(req);            
            }
        catch(Throwable t)
            {
            response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
            // An Expires date of 0 is the epoch, which marks the error reply as already expired.
            response.setDateHeader("Expires",0);
            response.setContentType("text/plain");
            response.setHeader("Server",HTTPTransportEndpoint.getServerHeader());
            OutputStream os = response.getOutputStream();
            PrintWriter pw = new PrintWriter(os);
            // DorviTor throwables get their string form, while anything else gets a plain message
            // in the response body and its stack trace in the log.
            if((Object)t instanceof IDorviTorThrowable)
                {
                pw.write(t.toString());
                }
            else
                {
                t.printStackTrace();
                pw.write("500 Internal Server Error");
                }
            pw.flush();
            }
        finally
            {
            // Runs on success and failure alike, so the response is committed before Jetty regains
            // control.
            response.flushBuffer();
            }
        }

    public int requestCount()
        {
        return mRequestCount.get();
        }
    
    
    
    }
