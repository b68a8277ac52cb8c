/*
 * Boots the example: a kernel, then seven spaces nested through overlays, commissioned together,
 * with an HTTP transport serving until the process stops. front holds the transport, the cookie
 * parser and serializer, and two HTTP bridges onto app. app holds the demo accessors plus session
 * and REST overlays over inner spaces of their own, while tools holds the compressors and the ETag
 * accessor that DemoEndpoints.Etag reaches by TOOLS_SPACE. Each space is registered with the
 * kernel as it is built, and every endpoint gets its parameters as name/value pairs before any
 * space is commissioned.
 */
package org.dorvitor.example;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.dorvitor.container.Kernel;
import org.dorvitor.http.rest.DeflateCompressorAccessor;
import org.dorvitor.http.rest.EtagAccessor;
import org.dorvitor.http.rest.GZIPCompressorAccessor;
import org.dorvitor.http.rest.RESTOverlay;
import org.dorvitor.http.session.HTTPSessionOverlay;
import org.dorvitor.http.transport.HTTPBridgeOverlay;
import org.dorvitor.http.transport.HTTPCookieParser;
import org.dorvitor.http.transport.HTTPCookieSerializer;
import org.dorvitor.http.transport.HTTPTransportEndpoint;
import org.dorvitor.module.standard.StandardSpace;
import org.dorvitor.module.standard.endpoint.IStandardEndpoint;
import org.dorvitor.module.standard.endpoint.StandardEndpointImpl;
import org.teldafen.wsdemo.GroupTherapy;

/**
 * The start: does the host's part. It boots the stand-in kernel, builds and commissions the tools,
 * app and front spaces, and serves HTTP on port 8088 until stopped.
 */
public class Main
{
	/**
	 * Registration id of the tools space; DemoEndpoints.Etag looks the space up by it.
	 */
	public static final String TOOLS_SPACE = "urn:org:dorvitor:tpt:http";

	/**
	 * Created with the instance, so every space() call during start() can register with it.
	 */
	private final Kernel mKernel = new Kernel();
	/**
	 * Kept so that stop() can decommission the space that holds the HTTP transport.
	 */
	private StandardSpace mFront;

	public static void main(String[] aArgs) throws Exception
	{
		// The shutdown hook runs stop() on exit or Ctrl-C; joining the current thread never
		// returns, which keeps main alive while the server serves.
		Main main = new Main();
		main.start();
		Runtime.getRuntime().addShutdownHook(new Thread(main::stop));
		Thread.currentThread().join();
	}

	public Kernel getKernel()
	{
		return mKernel;
	}

	public void start() throws Exception
	{
		// Inner spaces are built first because the overlays take them as their space parameter.
		StandardSpace tools = space(TOOLS_SPACE,
				endpoint(new GZIPCompressorAccessor(), "id", "tools:gzip", "grammar", "active:httpGZIPCompress"),
				endpoint(new DeflateCompressorAccessor(), "id", "tools:deflate", "grammar", "active:httpDeflateCompress"),
				endpoint(new EtagAccessor(), "id", "tools:etag", "grammar", "active:httpETag"));
		// Several REST targets share a simple path and differ by method, produced or consumed
		// type, language, compression or SSL, so the overlay chooses among them per request;
		// rest:plain has no rest meta at all.
		StandardSpace rest = space("rest-targets",
				restTarget("rest:items-get", "items", "<method>GET</method><produces>text/plain</produces>"),
				restTarget("rest:items-post", "items", "<method>POST</method>"),
				restTarget("rest:doc-json", "doc", "<produces>application/json</produces>"),
				restTarget("rest:doc-xml", "doc", "<produces>text/xml</produces>"),
				restTarget("rest:greeting-en", "greeting", "<language>en</language>"),
				restTarget("rest:greeting-fr", "greeting", "<language>fr</language>"),
				restTarget("rest:data-json", "data", "<method>POST</method><consumes>application/json</consumes>"),
				restTarget("rest:data-text", "data", "<method>POST</method><consumes>text/plain</consumes>"),
				restTarget("rest:item", "item/{id}", ""),
				restTarget("rest:big", "big", "<compress/>"),
				restTarget("rest:secure", "secure", "<mustBeSSL/>"),
				endpoint(new DemoEndpoints.Text("rest:plain"), "id", "rest:plain", "grammar", "res:/api/plain"));
		// both targets of the strict overlay share one grammar: an initialisation problem
		StandardSpace strictRest = space("strict-rest-targets",
				endpoint(new DemoEndpoints.Text("strict:en"), "id", "strict:en", "grammar", "res:/strict-target/doc",
						"meta", "<meta><rest><simple>doc</simple><produces>text/plain</produces><consumes>text/plain</consumes><language>en</language></rest></meta>"),
				endpoint(new DemoEndpoints.Text("strict:fr"), "id", "strict:fr", "grammar", "res:/strict-target/doc",
						"meta", "<meta><rest><simple>doc</simple><produces>text/plain</produces><consumes>text/plain</consumes><language>fr</language></rest></meta>"));
		// Each session app has its own SessionCounter, so the two session overlays keep separate
		// counts.
		StandardSpace sessionApp = space("session-app", endpoint(new DemoEndpoints.SessionCounter(), "id", "app:count", "grammar", "res:/session/count"));
		StandardSpace strictSessionApp = space("strict-session-app", endpoint(new DemoEndpoints.SessionCounter(), "id", "app:strictcount", "grammar", "res:/strictsession/count"));
		StandardSpace app = space("app",
				endpoint(new HTTPSessionOverlay(), "id", "app:session", "space", sessionApp),
				endpoint(new HTTPSessionOverlay(), "id", "app:strictsession", "space", strictSessionApp, "config",
						"<config><maxDuration>2000</maxDuration><minDuration>1000</minDuration><maxSessions>3</maxSessions>"
						+ "<cookiePath>/strictsession</cookiePath><cookieName>STRICT_SESSION</cookieName><autoReconnect>false</autoReconnect></config>"),
				endpoint(new RESTOverlay(), "id", "app:rest", "space", rest, "config", "<config><basepath>/api/</basepath><auto404/></config>"),
				endpoint(new RESTOverlay(), "id", "app:strictrest", "space", strictRest, "config", "<config><basepath>/strict/</basepath><strict/></config>"),
				endpoint(new DemoEndpoints.Hello(), "id", "app:hello", "grammar", "res:/hello"),
				endpoint(new DemoEndpoints.Text("static text"), "id", "app:static", "grammar", "res:/static"),
				endpoint(new DemoEndpoints.RequestResource(), "id", "app:request", "grammar", "res:/request/{resource}"),
				endpoint(new DemoEndpoints.RequestResource(), "id", "app:exists", "grammar", "res:/exists/{resource}"),
				endpoint(new DemoEndpoints.ResponseDemo(), "id", "app:response", "grammar", "res:/response/{what}"),
				endpoint(new DemoEndpoints.State(), "id", "app:state", "grammar", "res:/state/{endpoint}"),
				endpoint(new DemoEndpoints.Etag(), "id", "app:etag", "grammar", "res:/etag/{algorithm}"),
				endpoint(new DemoEndpoints.ExceptionHandler(), "id", "app:exception-handler", "grammar", "res:/exception-handler"),
				endpoint(new DemoEndpoints.Echo(), "id", "app:echo", "grammar", "res:/echo"),
				endpoint(new GroupTherapy(), "id", "app:chat", "grammar", "res:/chat"),
				endpoint(new DemoEndpoints.Resource("/org/teldafen/eliza/script.txt"), "id", "app:eliza-script", "grammar", "res:/eliza/script"));
		mFront = space("front",
				endpoint(new HTTPBridgeOverlay(), "id", "front:xml-bridge", "space", app,
						"config", "<config><rewrite><match>https?://[^/]*/xml/(.*?)(?:\\?.*)?</match><to>res:/$1</to></rewrite></config>"),
				endpoint(new HTTPBridgeOverlay(), "id", "front:bridge", "space", app, "exceptionHandler", "res:/exception-handler",
						"config", resource("/org/dorvitor/http/transport/bridge-config.xml")),
				endpoint(new HTTPCookieParser(), "id", "front:cookie-parser"),
				endpoint(new HTTPCookieSerializer(), "id", "front:cookie-serializer"),
				endpoint(new HTTPTransportEndpoint(), "id", "front:http", "config", resource("/org/dorvitor/http/transport/jetty.xml")));
		// Spaces are commissioned inner first and front last, so the app is in place before the
		// transport, configured by jetty.xml, can take requests.
		for (StandardSpace space : new StandardSpace[] { tools, rest, strictRest, sessionApp, strictSessionApp, app, mFront })
		{
			space.onCommissionSpace(mKernel);
		}
	}

	/** Decommissions the front space, which stops the HTTP server. */
	public void stop()
	{
		// A failing decommission is printed, and the kernel is stopped anyway.
		try
		{
			mFront.onDecommissionSpace();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		mKernel.stop();
	}

	private StandardSpace space(String aId, IStandardEndpoint... aEndpoints)
	{
		// The space has no owning space or module; the kernel registration under aId is what lets
		// others find it, as getSpace does in DemoEndpoints.Etag.
		StandardSpace space = new StandardSpace(null, null, null);
		space.setMappings(aEndpoints);
		mKernel.registerSpace(aId, space);
		return space;
	}

	/** Sets the parameters, given as name, value pairs. */
	private IStandardEndpoint endpoint(StandardEndpointImpl aEndpoint, Object... aParameters)
	{
		// Parameters come in pairs, so the array must have an even length: an odd count throws
		// ArrayIndexOutOfBoundsException at the last name, and each name must be a String.
		for (int i = 0; i < aParameters.length; i += 2)
		{
			aEndpoint.setParameterRaw((String) aParameters[i], aParameters[i + 1], mKernel);
		}
		return aEndpoint;
	}

	private IStandardEndpoint restTarget(String aId, String aSimple, String aRest)
	{
		// substring(5) drops the "rest:" prefix, so rest:items-get gets the grammar
		// res:/rest-target/items-get and the meta
		// <meta><rest><simple>items</simple><method>GET</method>…</rest></meta>.
		return endpoint(new DemoEndpoints.Text(aId), "id", aId, "grammar", "res:/rest-target/" + aId.substring(5),
				"meta", "<meta><rest><simple>" + aSimple + "</simple>" + aRest + "</rest></meta>");
	}

	private static String resource(String aPath) throws Exception
	{
		// The whole class-path file is read as UTF-8 text; the path must exist, because a missing
		// one yields a null stream.
		try (InputStream is = Main.class.getResourceAsStream(aPath))
		{
			return new String(is.readAllBytes(), StandardCharsets.UTF_8);
		}
	}
}
