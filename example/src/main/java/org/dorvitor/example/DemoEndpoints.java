/*
 * Small accessors that the example's app space maps, each trying out one piece of the HTTP
 * modules. They read the incoming request through httpRequest:/ resources, shape the reply through
 * httpResponse:/ sinks and response headers, keep session items, call the ETag tool, report
 * endpoint state and handle WebSocket messages. Main builds each one, sets its id and grammar, and
 * places it in a space. Grammar parts such as {resource}, {what} or {endpoint} arrive here as
 * argument values. Most answer text/plain strings, so a browser or curl shows the result directly.
 */
package org.dorvitor.example;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.zip.GZIPOutputStream;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.dorvitor.http.rep.RepHttpRedirect;
import org.dorvitor.http.rep.XSSSafeCookie;
import org.dorvitor.http.transport.HTTPBridgeOverlayConfig;
import org.dorvitor.http.transport.HttpAccessorImpl;
import org.dorvitor.layer0.nkf.INKFRequest;
import org.dorvitor.layer0.nkf.INKFRequestContext;
import org.dorvitor.layer0.nkf.INKFResponse;
import org.dorvitor.layer0.representation.ByteArrayRepresentation;
import org.dorvitor.layer0.representation.IHDSNode;
import org.dorvitor.layer0.representation.impl.HDSBuilder;
import org.dorvitor.layer0.urii.SimpleIdentifierImpl;
import org.dorvitor.module.standard.endpoint.StandardAccessorImpl;
import org.dorvitor.module.standard.endpoint.StandardEndpointImpl;
import org.dorvitor.request.IRequestResponseFields;
import org.dorvitor.request.impl.RequestResponseFieldsImpl;
import org.dorvitor.request.impl.RequestScopeLevelImpl;
import org.dorvitor.urii.ISpace;

/**
 * The start's short app endpoints, each using one part of the HTTP modules.
 */
public class DemoEndpoints
{
	/** Answers its text, then the id argument when there is one. */
	public static class Text extends StandardAccessorImpl
	{
		/**
		 * Fixed text set at construction; for the REST targets Main passes the endpoint id here,
		 * so a reply names the target that handled the request.
		 */
		private final String mText;

		public Text(String aText)
		{
			mText = aText;
		}

		public void onSource(INKFRequestContext aContext) throws Exception
		{
			// getArgumentValue gives null when the request carries no id, and then the text is
			// answered alone; with an id of 7 the reply is the text followed by " 7".
			String id = aContext.getThisRequest().getArgumentValue("id");
			aContext.createResponseFrom(id == null ? mText : mText + " " + id).setMimeType("text/plain");
		}
	}

	/** GET and POST only: other methods answer 405. */
	public static class Hello extends HttpAccessorImpl
	{
		public void onGet(INKFRequestContext aContext) throws Exception
		{
			aContext.createResponseFrom("Hello from DorviTor").setMimeType("text/plain");
		}

		public void onPost(INKFRequestContext aContext) throws Exception
		{
			// The request body is read as a String through httpRequest:/body, so a body of x
			// answers "Posted x".
			aContext.createResponseFrom("Posted " + aContext.source("httpRequest:/body", String.class)).setMimeType("text/plain");
		}
	}

	/**
	 * res:/request/RESOURCE answers httpRequest:/RESOURCE as text (a cookie as HDS); res:/exists/RESOURCE
	 * answers whether it exists.
	 */
	public static class RequestResource extends StandardAccessorImpl
	{
		public void onSource(INKFRequestContext aContext) throws Exception
		{
			// The {resource} argument is appended as it is, so a resource argument of cookie/sid
			// reads httpRequest:/cookie/sid.
			String resource = "httpRequest:/" + aContext.getThisRequest().getArgumentValue("resource");
			Object value;
			// The same class serves both grammars, so the identifier prefix picks the mode; in the
			// exists mode the result of the EXISTS request is answered as its text form.
			if (aContext.getThisRequest().getIdentifier().startsWith("res:/exists/"))
			{
				INKFRequest req = aContext.createRequest(resource);
				req.setVerb(INKFRequest.VERB_EXISTS);
				value = String.valueOf(aContext.issueRequest(req));
			}
			else
			{
				// Cookie resources are asked for as IHDSNode so the cookie comes back as a tree; a
				// null class leaves the value as the resolving endpoint gives it.
				value = aContext.source(resource, resource.startsWith("httpRequest:/cookie/") ? IHDSNode.class : null);
			}
			// A raw servlet request is replaced by its method and URI, for example
			// "HttpServletRequest GET /x".
			if (value instanceof HttpServletRequest)
			{
				value = "HttpServletRequest " + ((HttpServletRequest) value).getMethod() + " " + ((HttpServletRequest) value).getRequestURI();
			}
			// A missing value answers "(none)" rather than null.
			INKFResponse response = aContext.createResponseFrom(value == null ? "(none)" : value);
			// Byte array representations get no MIME type here; every other value is labelled
			// text/plain.
			if (!(value instanceof ByteArrayRepresentation)) response.setMimeType("text/plain");
		}
	}

	/** res:/response/WHAT sets that part of the HTTP response. */
	public static class ResponseDemo extends StandardAccessorImpl
	{
		public void onSource(INKFRequestContext aContext) throws Exception
		{
			// Without a matching case the switch falls to default, so res:/response/foo answers
			// "unknown: foo"; answer starts as the name itself, which the cases that only sink
			// echo back as the body.
			String what = aContext.getThisRequest().getArgumentValue("what");
			String url = "http://localhost:8088/hello";
			Object answer = what;
			switch (what)
			{
				case "code":
					// Sinking a number to httpResponse:/code sets the status, while the body is
					// still the word "code".
					aContext.sink("httpResponse:/code", 201);
					break;
				case "header":
					aContext.sink("httpResponse:/header/X-Demo", "demo");
					aContext.sink("httpResponse:/header/Server", "");
					break;
				case "cookie":
					// Three cookie forms go to the same httpResponse:/cookie resource: a servlet
					// Cookie, an XSSSafeCookie and an HDS tree.
					aContext.sink("httpResponse:/cookie", new Cookie("plain", "1"));
					aContext.sink("httpResponse:/cookie", new XSSSafeCookie("safe", "2"));
					// The HDS form puts the cookie's name, value, path and maxAge (60, given as an
					// int) as child nodes under one hds node.
					HDSBuilder b = new HDSBuilder();
					b.pushNode("hds");
					b.addNode("name", "hds");
					b.addNode("value", "3");
					b.addNode("path", "/response");
					b.addNode("maxAge", 60);
					aContext.sink("httpResponse:/cookie", b.getRoot());
					break;
				case "redirect":
					aContext.sink("httpResponse:/redirect", url);
					break;
				case "redirect302":
				case "redirect300":
					// Both redirect cases share this code: the "300" suffix builds a 300 redirect
					// with two choices, the other case uses RepHttpRedirect's single-URL
					// constructor.
					boolean multiple = what.endsWith("300");
					INKFResponse r = aContext.createResponseFrom("moved");
					// The redirect travels as the HTTP_REDIRECT_METADATA header of this response,
					// so the method returns at once and creates no second response after it.
					r.setHeader("HTTP_REDIRECT_METADATA", multiple ? new RepHttpRedirect(url, 300, new String[] { url, "http://localhost:8088/static" }) : new RepHttpRedirect(url));
					return;
				case "expires":
					// The expiry is sent as a response header counted in seconds, 60 here;
					// returning keeps this response as the answer.
					aContext.createResponseFrom("expires").setHeader(HTTPBridgeOverlayConfig.HTTP_CACHE_EXPIRES_DELTA_SECONDS, 60);
					return;
				case "gzip":
					// The try block closes the GZIP stream before the bytes are wrapped, so the
					// gzip trailer is already in baos when the representation is built.
					ByteArrayOutputStream baos = new ByteArrayOutputStream();
					try (GZIPOutputStream gz = new GZIPOutputStream(baos))
					{
						gz.write("gzipped text".getBytes("UTF-8"));
					}
					answer = new ByteArrayRepresentation(baos, "gzip");
					break;
				case "raw":
					// The servlet response is reached through
					// httpRequest:/advanced/HttpServletResponse and written to directly, with
					// status 202 and its own body.
					HttpServletResponse response = aContext.source("httpRequest:/advanced/HttpServletResponse", HttpServletResponse.class);
					response.setStatus(202);
					response.setContentType("text/plain");
					response.getOutputStream().write("written raw".getBytes("UTF-8"));
					break;
				case "passthrough":
					// The request goes out over HTTP to this same server's /static page, so it can
					// only succeed while the example is listening on 8088.
					INKFRequest req = aContext.createRequest("http://localhost:8088/static");
					req.setHeader(HTTPBridgeOverlayConfig.HTTPBRIDGE_TRANSPARENT_PASS_THROUGH, true, false);
					answer = "through the bridge: " + aContext.transrept(aContext.issueRequest(req), String.class);
					break;
				case "error":
					// The exception leaves this accessor; front:bridge names
					// res:/exception-handler as its exceptionHandler.
					throw new IllegalStateException("demo failure");
				default:
					answer = "unknown: " + what;
			}
			aContext.createResponseFrom(answer).setMimeType("text/plain");
		}
	}

	/** Writes the exception it is given as a short text, with 404 for what did not resolve and 500 else. */
	public static class ExceptionHandler extends StandardAccessorImpl
	{
		public void onSource(INKFRequestContext aContext) throws Exception
		{
			// The exception arrives as the operand argument and is read as its String form.
			String exception = aContext.source("arg:operand", String.class);
			INKFResponse response = aContext.createResponseFrom("Error: " + exception);
			response.setMimeType("text/plain");
			// The status is sent as the httpResponse:/code header of this response: text
			// containing "Request Resolution Failure" gives 404, any other text gives 500.
			response.setHeader("httpResponse:/code", exception.contains("Request Resolution Failure") ? 404 : 500);
		}
	}

	/** Counts visits in session:/count. */
	public static class SessionCounter extends StandardAccessorImpl
	{
		public void onSource(INKFRequestContext aContext) throws Exception
		{
			INKFRequest exists = aContext.createRequest("session:/count");
			exists.setVerb(INKFRequest.VERB_EXISTS);
			// EXISTS is asked first because sourcing a missing item gets no answer from the
			// session endpoint; the first visit therefore starts at 0, stores 1 and answers "count
			// 1", and the next visit answers "count 2".
			int count = Boolean.TRUE.equals(aContext.issueRequest(exists)) ? aContext.source("session:/count", Integer.class) : 0;
			aContext.sink("session:/count", ++count);
			aContext.createResponseFrom("count " + count).setMimeType("text/plain");
		}
	}

	/** res:/state/ID answers the state of the endpoint commissioned with that id. */
	public static class State extends StandardAccessorImpl
	{
		public void onSource(INKFRequestContext aContext) throws Exception
		{
			String id = aContext.getThisRequest().getArgumentValue("endpoint");
			// The kernel looks the endpoint up by the {endpoint} argument, and a null result
			// answers "no endpoint ID"; an endpoint that is not a StandardEndpointImpl fails the
			// cast with ClassCastException.
			StandardEndpointImpl endpoint = (StandardEndpointImpl) aContext.getKernelContext().getKernel().getEndpoint(id);
			aContext.createResponseFrom(endpoint == null ? "no endpoint " + id : endpoint.getState().toString()).setMimeType("text/plain");
		}
	}

	/** res:/etag/ALGORITHM?text=T answers the ETag of T from the tools space. */
	public static class Etag extends StandardAccessorImpl
	{
		public void onSource(INKFRequestContext aContext) throws Exception
		{
			// active:httpETag lives in the tools space, which the app space does not map, so that
			// space is fetched from the kernel by Main.TOOLS_SPACE.
			ISpace tools = aContext.getKernelContext().getKernel().getSpace(new SimpleIdentifierImpl(Main.TOOLS_SPACE), null, null);
			INKFRequest req = aContext.createRequest("active:httpETag");
			// The request's scope is built on the tools space together with the current request
			// scope, so active:httpETag can resolve there.
			req.setRequestScope(RequestScopeLevelImpl.createOrphanedRootScopeLevel(tools, aContext.getKernelContext().getRequestScope()));
			// operand is the text query parameter and operator is the {algorithm} path part; the
			// ETag result is answered as text.
			req.addArgumentByValue("operand", aContext.source("httpRequest:/param/text", String.class));
			req.addArgumentByValue("operator", aContext.getThisRequest().getArgumentValue("algorithm"));
			aContext.createResponseFrom(aContext.issueRequest(req)).setMimeType("text/plain");
		}
	}

	/** A WebSocket endpoint: echoes each message, closes on "bye", and lists the sockets closed. */
	public static class Echo extends StandardAccessorImpl
	{
		/**
		 * Counts onNew calls over all sockets; being atomic, concurrent calls still get distinct
		 * numbers.
		 */
		private final AtomicInteger mCount = new AtomicInteger();
		/**
		 * Socket ids received by onDelete, in close order; only touched under the instance lock
		 * that onDelete and getState both take.
		 */
		private final List<String> mClosed = new ArrayList<String>();

		public void onNew(INKFRequestContext aContext) throws Exception
		{
			// Each new socket is answered echo-1, echo-2 and so on, in order of onNew calls.
			aContext.createResponseFrom("echo-" + mCount.incrementAndGet());
		}

		public void onSink(INKFRequestContext aContext) throws Exception
		{
			// Each message arrives as the primary representation, read as a String.
			String message = aContext.sourcePrimary(String.class);
			// Only the exact, case-sensitive "bye" disconnects the socket; "Bye" is echoed like
			// any other message.
			if (message.equals("bye"))
			{
				aContext.sink("wsResponse:/disconnect", true);
			}
			else
			{
				// The echo is prefixed with the socketid argument, for example "abc: hi" for the
				// message hi on socket abc.
				aContext.sink("wsResponse:/message", aContext.getThisRequest().getArgumentValue("socketid") + ": " + message);
			}
		}

		public synchronized void onDelete(INKFRequestContext aContext) throws Exception
		{
			mClosed.add(aContext.getThisRequest().getArgumentValue("socketid"));
		}

		public synchronized IRequestResponseFields getState()
		{
			// The reported state is the base state plus a "closed" field holding the list of
			// closed socket ids.
			RequestResponseFieldsImpl fields = new RequestResponseFieldsImpl(super.getState());
			fields.put("closed", mClosed);
			return fields;
		}
	}

	/** Serves a file of the class path. */
	public static class Resource extends StandardAccessorImpl
	{
		private final String mPath;

		public Resource(String aPath)
		{
			mPath = aPath;
		}

		public void onSource(INKFRequestContext aContext) throws Exception
		{
			// The path is resolved on the class path relative to this class, or absolutely when it
			// starts with /; the whole file is read into memory and the stream is closed.
			try (InputStream is = Resource.class.getResourceAsStream(mPath))
			{
				// Served as text/plain whatever the file's type.
				aContext.createResponseFrom(new ByteArrayRepresentation(is.readAllBytes())).setMimeType("text/plain");
			}
		}
	}
}
