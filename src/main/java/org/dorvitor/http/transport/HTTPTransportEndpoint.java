/*
 * Runs an embedded Jetty server as a transport feeding HTTP into the kernel. At commission it
 * routes Jetty's logging to the kernel log, builds an NKContextServer on the transport context,
 * configures it from the XML in the config parameter and starts it; at decommission it stops and
 * destroys the server and its handlers. A static server string, formatted from the product name
 * and major version in the kernel configuration, is read by package code through getServerHeader.
 * getState reports request counts per handler and, for ServerConnector ports, Jetty connector
 * statistics.
 */
package org.dorvitor.http.transport;

import org.eclipse.jetty.server.Connector;
import org.eclipse.jetty.server.ConnectorStatistics;
import org.eclipse.jetty.server.ServerConnector;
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

public class HTTPTransportEndpoint extends StandardTransportImpl implements IEndpointStateMeta
    {
    private NKContextServer mServer;
    /**
     * Static, so every instance of this class shares the value written by the latest commission.
     */
    private static String sServerString;
    private boolean mDebugEnabled = false;
    
	public HTTPTransportEndpoint()
		{
		declareSupportedVerbs(0);
		// Paired with setStopAtShutdown(false) below, so the server is stopped by preDecommission
		// rather than at JVM exit.
		System.setProperty("JETTY_NO_SHUTDOWN_HOOK", Boolean.TRUE.toString());
		}
		
	protected void postCommission(INKFRequestContext aContext) throws Exception
		{
	    aContext.logFormatted(2, "MSG_COMMISSION_TRANSPORT");
	    
	    IConfiguration kcfg = aContext.getKernelContext().getKernel().getConfiguration();
        
        String product = kcfg.getString("dorvitor.instance.product", "DorviTor");
        String major = kcfg.getString("dorvitor.instance.version.major", "?");
	    // Product DorviTor and major 5 give the argument "DorviTor 5"; missing keys give "DorviTor
	    // ?". The SERVER_STRING message wraps it.
	    sServerString = aContext.formatMessage("SERVER_STRING", new Object[] { product +" "+major });
	    
	    mDebugEnabled = aContext.shouldLog(5); 
	    
		try
			{
			// The config parameter must be readable as a byte stream holding Jetty XML.
			IReadableBinaryStreamRepresentation serverConfig = aContext.source("param:config", IReadableBinaryStreamRepresentation.class);
			
			final INKFRequestContext ctx = getTransportContext();
			// Jetty logger adapter: debug goes to kernel level 5 and warn to level 1, info and
			// ignore are dropped, and getLogger returns this same instance for every name.
			Logger logger = new Logger(){
	                public void debug(String aStr, Throwable aT)
	                    {
	                    ctx.logRaw(5, aStr);
	                    ctx.logRaw(5, Utils.throwableToString(aT));
	                    }

	                public Logger getLogger(String aName)
	                    {
	                    return this;
	                    }

	                public void setDebugEnabled(boolean aB)
	                    {
	                    }
	                
	                public void warn(String aStr, Throwable aT)
	                    {
	                    ctx.logRaw(1, aStr);
                        ctx.logRaw(1, Utils.throwableToString(aT));
	                    }

	                public void debug(Throwable aT)
	                    {
	                    // Logs a null message line and then the throwable's text at level 5.
	                    debug(null, aT);
	                    }

	                // Varargs forms log only the message text; the arguments are not written.
	                public void debug(String aStr, Object... aArgs)
	                    {
	                    ctx.logRaw(5, aStr);
	                    }

	                public String getName()
	                    {
	                    return "HTTPTransport Logger";
	                    }

	                public void ignore(Throwable aT)
	                    {
	                    }

	                public void info(Throwable aT)
	                    {
	                    }

	                public void info(String aStr, Object... aArgs)
	                    {
	                    }

	                public void info(String aStr, Throwable aT)
	                    {

	                    }

	                public void warn(Throwable aT)
	                    {
                        warn(null, aT);
	                    }

	                public void warn(String aStr, Object... aArgs)
	                    {
	                    ctx.logRaw(1, aStr);
	                    }

                    public boolean isDebugEnabled()
                        {
                        //follows the kernel log level at commission time
                        return mDebugEnabled;
                        }

                    @Override
                    public void debug(String aMsg, long aArg0)
                        {
                        ctx.logRaw(5, aMsg+" "+aArg0);
                        }

			    };
			// Log.setLog replaces Jetty's logger for the whole JVM, and it is set before the
			// server is built so startup messages go through it.
			Log.setLog(logger);
	        mServer = new NKContextServer(getTransportContext());
		    XmlConfiguration configuration = new XmlConfiguration(serverConfig.getInputStream());
		    // Applies the XML to the already built server, which supplies the connectors read
		    // next.
		    configuration.configure(mServer);
		    Connector[] cons = mServer.getConnectors();
		    for(Connector con : cons)
		        {
		        aContext.logFormatted(2, "MSG_START_TRANSPORT", con.getName(), con.getProtocols());
		        }
		    mServer.setStopAtShutdown(false);
		    mServer.start();
			} 
		catch (Exception e)
			{
		    // Failures are logged and rethrown, so commission fails instead of leaving a
		    // half-started server.
		    aContext.logFormatted(1, "EX_START_FAIL");
		    e.printStackTrace();
	  	    throw e;
			}
		}


	
	 protected void preDecommission(INKFRequestContext aContext) throws Exception
	    {
	    aContext.logFormatted(2, "MSG_DECOMMISSION_TRANSPORT");
	    // mServer stays null when commission failed before the server was built.
	    if(mServer != null)
	        {
	    	mServer.stop();
	    	Thread.sleep(200);
	    	mServer.destroy();
	    			
	        // Handlers are destroyed after the server itself.
	        IDorviTorHandler[] handlers = mServer.getDorviTorHandlers();
	        for(IDorviTorHandler handler : handlers)
	            {
	            handler.destroy();
	            }
	        }
	    // Clears the inherited context field at decommission.
	    mContext = null;
	    }

	    static String getServerHeader()
	        {
	        return sServerString;
	        }

    
	    public IRequestResponseFields getState()
	        {
	        RequestResponseFieldsImpl fields = new RequestResponseFieldsImpl( super.getState() );
            fields.put("serverstring", HTTPTransportEndpoint.sServerString);
            // Keys carry an index: the first handler gives handler0:name and handler0:requests,
            // and the second connector gives con1:connector, con1:port and so on.
            int hid = 0;
	        if(mServer != null)
                {
                IDorviTorHandler[] handlers = mServer.getDorviTorHandlers();
                for(IDorviTorHandler handler : handlers)
                    {
                    String handlerid="handler"+hid+":";
                    fields.put(handlerid+"name", handler.getClass().getName());
                    fields.put(handlerid+"requests", handler.requestCount());
                    hid++;
                    }
                int cid = 0;
                for(Connector connector : mServer.getConnectors())
                    {
                    String conid = "con"+cid+":";
                    fields.put(conid+"connector", connector.getClass().getName());
                    if(connector instanceof ServerConnector)
                        {
                        ServerConnector sc = (ServerConnector)connector;
                        fields.put(conid+"port", sc.getPort());
                        // getBean returns null unless a ConnectorStatistics bean was added to the
                        // connector, for instance by the XML, and then only a StatsNotSetOn marker
                        // is reported.
                        ConnectorStatistics stats = sc.getBean(ConnectorStatistics.class);
                        if(stats != null)
                            {
                            fields.put(conid+"Requests", stats.getMessagesIn());
                            fields.put(conid+"Connections", stats.getConnections());
                            fields.put(conid+"ConnectionsOpen", stats.getConnectionsOpen());
                            fields.put(conid+"ConnectionsOpenMax", stats.getConnectionsOpenMax());
                            fields.put(conid+"ConnectionsRequestsMax", stats.getMessagesInPerConnectionMax());
                            fields.put(conid+"ConnectionsDurationAve", stats.getConnectionDurationMean());
                            fields.put(conid+"ConnectionsDurationMax", stats.getConnectionDurationMax());
                            }
                        else
                            {
                            fields.put(conid+"StatsNotSetOn", 0);
                            }
                        }
                    cid++;
                    }
                }
            return fields;
	        }
	    
	}
