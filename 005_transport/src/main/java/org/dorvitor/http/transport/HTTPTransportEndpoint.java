/*
 * Runs an embedded Jetty server as a DorviTor transport. postCommission routes Jetty's logging
 * into the transport context, builds an NKContextServer from the XML given as param:config, starts
 * it and zeroes connector statistics. preDecommission stops and destroys that server, then
 * destroys every handler registered with it. The Server header text sits in a static field, so all
 * instances share it, and the HTTP handler reads it for its error responses. getState reports the
 * same server's per-handler request counts and per-connector figures.
 */
package org.dorvitor.http.transport;

import org.eclipse.jetty.server.Connector;
import org.eclipse.jetty.util.log.Log;
import org.eclipse.jetty.util.log.Logger;
import org.eclipse.jetty.xml.XmlConfiguration;
import org.dorvitor.container.config.IConfiguration;
import org.dorvitor.layer0.meta.IEndpointStateMeta;
import org.dorvitor.layer0.nkf.INKFRequestContext;
import org.dorvitor.layer0.representation.IReadableBinaryStreamRepresentation;
import org.dorvitor.layer0.util.Utils;
import org.dorvitor.module.standard.endpoint.StandardTransportImpl;
import org.dorvitor.request.IRequestResponseFields;
import org.dorvitor.request.impl.RequestResponseFieldsImpl;

public class HTTPTransportEndpoint extends StandardTransportImpl  implements IEndpointStateMeta {

	private NKContextServer mServer;		
	private static String sServerString;
	
	public HTTPTransportEndpoint() {
		declareSupportedVerbs(0);
		// Set before any Jetty server is built, so Jetty adds no JVM shutdown hook of its own and
		// shutdown is driven by decommissioning instead.
		System.setProperty("JETTY_NO_SHUTDOWN_HOOK", Boolean.TRUE.toString());
	}
	
	protected void postCommission(INKFRequestContext context) throws Exception {
		context.logFormatted(2, "MSG_COMMISSION_TRANSPORT");
		final IConfiguration kcfg = context.getKernelContext().getKernel().getConfiguration();
		// Missing keys fall back to defaults, so with neither key set the message argument is
		// "DorviTor ?".
		String product = kcfg.getString("dorvitor.instance.product","DorviTor");
		String major = kcfg.getString("dorvitor.instance.version.major","?");
		sServerString = context.formatMessage("SERVER_STRING", (product+" "+major));
		
		try {
			IReadableBinaryStreamRepresentation serverConfig = (IReadableBinaryStreamRepresentation) context.source("param:config", IReadableBinaryStreamRepresentation.class);
			
			final INKFRequestContext ctx = getTransportContext();

			//add a logger to move jetty logs into NK logging framework
			Logger l = new Logger() {
			    
				// Warnings go to level 1 and debug output to level 5. Only msg is logged, with the
				// args never merged into it, and info and ignore calls are dropped.
				@Override
			    public void warn(String msg, Object... args) {
			        ctx.logRaw(1, msg);
			    }
			    
				@Override
			    public void warn(String msg, Throwable thrown) {
			        ctx.logRaw(1, msg);
			        ctx.logRaw(1, Utils.throwableToString(thrown));
			    }
			    
				@Override
			    public void warn(Throwable thrown) {
			        warn(null,thrown);
			    }
			    
				@Override
			    public void info(String msg, Object... args) {
			    }
			    
				@Override
			    public void info(String msg, Throwable thrown) {
			    }
			    
				@Override
			    public void info(Throwable thrown) {
			    }
			    
				@Override
			    public boolean isDebugEnabled() {        
			        return ctx.shouldLog(5);
			    }
			    
				@Override
			    public void setDebugEnabled(boolean enabled) {                        
			    }
			    
				@Override
			    public void debug(String msg, Object... args) {
			        ctx.logRaw(5, msg);
			    }
			    
				@Override
			    public void debug(String msg, Throwable thrown) {
			        ctx.logRaw(5, msg);
			        ctx.logRaw(5, Utils.throwableToString(thrown));
			    }
			    
				@Override
			    public void debug(Throwable thrown) {
			        debug(null,thrown);
			    }
			    
				@Override
			    public Logger getLogger(String name) {
			        // Every named Jetty logger resolves to this one instance, so all Jetty
			        // components share the same routing.
			        return this;
			    }
			    
				@Override
			    public void ignore(Throwable ignored) {                
			    }
			    
				@Override
			    public String getName() {
			        return "HTTPTransport Logger";
			    }
			};
			// Log.setLog is static, so this replaces Jetty logging for the whole JVM. It runs
			// before the server is created so the server's own messages are routed too.
			Log.setLog(l);

			mServer = new NKContextServer(getTransportContext());
			
			XmlConfiguration configuration = new XmlConfiguration(serverConfig.getInputStream());
			// Connectors and handlers come from the XML; the port loop below sees only connectors
			// configured here.
			configuration.configure(mServer);
			
			for (Connector connector : mServer.getConnectors()) {
				context.logFormatted(2, "MSG_START_TRANSPORT", "HTTP", connector.getPort());
			}
			
			//this stops kernel exiting - manage Jetty shutdown through Dorvitor
			mServer.setStopAtShutdown(false);
			mServer.start();
			
			for (Connector c : mServer.getConnectors()) {
				// Resetting after start makes the statistics reported by getState count from
				// startup.
				if (c.getStatsOn())
					c.statsReset();
			}
		}catch(Exception e) {
			context.logFormatted(1, "EX_START_FAIL");
			e.printStackTrace();
			// Rethrown after logging so commissioning fails instead of carrying on with a server
			// that did not start.
			throw e;
		}
	}
	
	protected void preDecommission(INKFRequestContext context) throws Exception {
		context.logFormatted(2, "MSG_DECOMMISSION_TRANSPORT");
		if(mServer != null) {
			// Gives in-flight requests up to 100 ms during stop; the sleep that follows waits a
			// further 200 ms before destroy.
			mServer.setGracefulShutdown(100);
			mServer.stop();
			Thread.sleep(200);
			mServer.destroy();
			// Handlers are destroyed only after the server has stopped, each clearing its request
			// context.
			for(IDorviTorHandler handler : mServer.getDorviTorHandlers()) {
				handler.destroy();	
			}
		}
		mContext = null;
	}
	
	static String getServerHeader() {
		return sServerString;
	}
	
	public IRequestResponseFields getState() {
		final RequestResponseFieldsImpl fields = new RequestResponseFieldsImpl(super.getState());
		
		// Before commissioning this is null, and no handler or connector fields follow.
		fields.put("serverstring", sServerString);
		
		int hid = 0;
		if(mServer != null) {
			for(IDorviTorHandler handler : mServer.getDorviTorHandlers()) {
				// Keys are indexed in iteration order: the first handler yields "handler0:name"
				// and "handler0:requests", the second "handler1:name" and so on.
				String handlerid = "handler"+hid+":";
				fields.put(handlerid + "name", handler.getClass().getName());
				fields.put(handlerid + "requests", handler.requestCount());
				hid++;
			}
			
			int cid = 0;
			for (Connector c : mServer.getConnectors()) {
				String conid = "con"+cid+":";
				fields.put(conid + "connector", c.getClass().getName());
				fields.put(conid + "port", c.getPort());
				if (c.getStatsOn()) {
					fields.put(conid + "Requests", c.getRequests());
					fields.put(conid + "Connections", c.getConnections());
					fields.put(conid + "ConnectionsOpen", c.getConnectionsOpen());
					fields.put(conid + "ConnectionsOpenMax", c.getConnectionsOpenMax());
					fields.put(conid + "ConnectionsRequestsMax", c.getConnectionsRequestsMax());
					fields.put(conid + "ConnectionsDurationMax", c.getConnectionsDurationMax());
				} else {
					// With statistics off, a connector gets only its class, its port and this
					// marker, e.g. "con0:StatsNotSetOn" = 0.
					fields.put(conid + "StatsNotSetOn", 0);
				}
				
				cid += 1;
			}
			
		}
		
		return fields;
	}
	
}
