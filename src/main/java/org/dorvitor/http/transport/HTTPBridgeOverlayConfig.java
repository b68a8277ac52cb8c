/*
 * Turns an HTTP request delivered as a request/response representation into an inner request,
 * rewrites its identifier with regex rules, and writes the inner result back to the servlet
 * response. The constructor builds the rewrite rules and a matching grammar from an optional
 * config document, or else a single default rule for http and https identifiers. onRequest wraps
 * each HTTP request in a per-request space that collects response headers, cookies, status and
 * redirects. writeHeaders and writeStream then turn that state and the inner response into the
 * HTTP reply, and handleException renders failures through a configured handler or as raw
 * serialized output. WebSocket requests issue nothing and only queue their space.
 */
package org.dorvitor.http.transport;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.URI;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentLinkedQueue;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.io.EofException;
import org.eclipse.jetty.server.Response;
import org.dorvitor.container.IKernel;
import org.dorvitor.http.rep.IHttpRedirect;
import org.dorvitor.http.rep.XSSSafeCookie;
import org.dorvitor.http.transport.representation.HTTPRequestResponseRepresentation;
import org.dorvitor.http.transport.representation.NKWebSocket;
import org.dorvitor.http.util.SecurityUtils;
import org.dorvitor.layer0.bnf.BNFGrammarFactory;
import org.dorvitor.layer0.bnf.IGrammarGroup;
import org.dorvitor.layer0.meta.IIdentifierGrammar;
import org.dorvitor.layer0.meta.ISpaceElements;
import org.dorvitor.layer0.meta.ISpaceMeta;
import org.dorvitor.layer0.meta.impl.EndpointMetaImpl;
import org.dorvitor.layer0.meta.impl.SimpleSpaceElementsImpl;
import org.dorvitor.layer0.nkf.INKFRequest;
import org.dorvitor.layer0.nkf.INKFRequestContext;
import org.dorvitor.layer0.nkf.INKFRequestReadOnly;
import org.dorvitor.layer0.nkf.INKFResolutionContext;
import org.dorvitor.layer0.nkf.INKFResponse;
import org.dorvitor.layer0.nkf.INKFResponseReadOnly;
import org.dorvitor.layer0.nkf.NKFException;
import org.dorvitor.layer0.representation.IBinaryStreamRepresentation;
import org.dorvitor.layer0.representation.IReadableBinaryStreamRepresentation;
import org.dorvitor.layer0.urii.SimpleIdentifierImpl;
import org.dorvitor.layer0.util.RegexRewriterRule;
import org.dorvitor.layer0.util.Utils;
import org.dorvitor.layer0.util.XMLReadable;
import org.dorvitor.module.standard.endpoint.ConfiguredOverlayImpl;
import org.dorvitor.request.IRequestScopeLevel;
import org.dorvitor.request.impl.RequestScopeLevelImpl;
import org.dorvitor.urii.IEndpoint;
import org.dorvitor.urii.IMetaRepresentation;
import org.dorvitor.urii.IDorviTorException;
import org.dorvitor.urii.ISpace;
import org.dorvitor.urii.impl.DorviTorError;
import org.w3c.dom.Document;
import org.w3c.dom.Node;

/**
 * Holds the rules, metadata and shared space used by every request the overlay receives. Only the
 * post encoding, shared space and WebSocket queue are not final.
 */
public class HTTPBridgeOverlayConfig implements ConfiguredOverlayImpl.IConfig {


	/**
	 * Order matters: in onRequest every matching rule rewrites the output of the previous one,
	 * while getResolvedElement only asks whether any rule matches.
	 */
	private final RegexRewriterRule[] mRules;
	private final ISpace mDelegateSpace;
	private final String mExceptionHandler;
	private final IEndpoint mEndpoint;
	private final String mElementId;
	private final EndpointMetaImpl mMeta;
	/**
	 * Replaced only by a non-empty /config/defaultPostParamEncoding value.
	 */
	private String mPostParamEncoding = "UTF-8";
	private HTTPRequestSpace2 mSpace;
	/**
	 * Concurrent queue so that request threads can add entries and remove can drop them without
	 * locking; its size is the reported connection count.
	 */
	private ConcurrentLinkedQueue<HTTPRequestSpace2Wrapper> mWebSocketSpaces = new ConcurrentLinkedQueue<HTTPRequestSpace2Wrapper>();


	/**
	 * The HTTPRequestSpace2 created here is commissioned once and shared: every per-request
	 * wrapper receives it and getSpaces exposes it. mEndpoint must be an HTTPBridgeOverlay or the
	 * cast fails.
	 */
	public HTTPBridgeOverlayConfig(ISpace aDelegateSpace, ISpaceMeta aDelegateMeta, INKFRequestContext aContext, IEndpoint aEndpoint) throws Exception
	{
		mDelegateSpace = aDelegateSpace;
		mExceptionHandler = (String) aContext.getParamValue("exceptionHandler");
		mEndpoint = aEndpoint;
		IKernel k = aContext.getKernelContext().getKernel();
		mSpace = new HTTPRequestSpace2((HTTPBridgeOverlay) mEndpoint, k);
		mSpace.onCommissionSpace(k);

		Document config = null;
		// The config document is sourced only when the parameter is present; otherwise the default
		// rule below applies.
		if(aContext.getParamValue("config") != null)
		{
			config = aContext.source("param:config", Document.class);
		}
		
		IGrammarGroup grammarRoot;
		if (config != null)
		{
			// A choice group, so an identifier matching any one rule's regex satisfies the
			// grammar.
			grammarRoot = BNFGrammarFactory.createChoiceGroup(null);
			XMLReadable c = new XMLReadable(config);
			List<RegexRewriterRule> rules = new ArrayList<RegexRewriterRule>();
			// Each rewrite element yields one rule, and its match regex also goes into the
			// grammar, so the resolution grammar and the rules accept the same identifiers.
			Iterator<Node> i = c.getNodes("/config/rewrite").iterator();
			while (i.hasNext())
			{
				XMLReadable rewrite = new XMLReadable(i.next());
				String match = rewrite.getText("match");
				String to = rewrite.getText("to");
				RegexRewriterRule rule = new RegexRewriterRule(match, to);
				rules.add(rule);
				BNFGrammarFactory.createRegex(grammarRoot, match);
			}
			// Rules keep document order; a config with no rewrite elements leaves zero rules, so
			// nothing resolves to this overlay.
			mRules = new RegexRewriterRule[rules.size()];
			rules.toArray(mRules);
			
			// An empty value keeps the default encoding.
			String encoding = c.getText("/config/defaultPostParamEncoding");
			if(encoding.length() > 0) mPostParamEncoding = encoding; 
		}
		else
		{
			// The default rule captures the whole http or https identifier and maps it through
			// "$1", so a matching identifier is left unchanged.
			mRules = new RegexRewriterRule[1];
			String regex = "(htt(p|ps)://.*)";
			mRules[0] = new RegexRewriterRule(regex, "$1");
			grammarRoot = BNFGrammarFactory.createGroup(null);
			BNFGrammarFactory.createRegex(grammarRoot, regex);
		}

		// The single element identifier returned by getElements and by getResolvedElement.
		mElementId = Utils.generateUniqueEndpointIdentifier(mDelegateSpace, aEndpoint, "HTTPBridgeOverlayConfig");
		IIdentifierGrammar grammar = BNFGrammarFactory.createGrammar(grammarRoot, aContext.getKernelContext().getKernel().getLogger());
		
		// The metadata carries the grammar built above and is flagged private.
		mMeta = new EndpointMetaImpl("HTTPBridge", null, null, null, 1, grammar, EndpointMetaImpl.NO_ARGS, EndpointMetaImpl.NO_RESPONSES, EndpointMetaImpl.NO_EXCEPTIONS);
		mMeta.addAdditionalField("private", true);

	}

	protected RegexRewriterRule[] getRewriteRules()
	{
		return mRules;
	}

	String getDefaultPostParamEncoding()
	{
		return mPostParamEncoding;
	}

	protected ISpace getDelegateSpace()
	{
		return mDelegateSpace;
	}

	public int getWSConnectionCount()
	{
		return mWebSocketSpaces.size();
	}

	/**
	 * Decommissions each queued WebSocket space; a failure in one is printed and the loop
	 * continues. Entries leave the queue only through remove.
	 */
	public void onDecommission()
	{
		for (ISpace space : mWebSocketSpaces)
		{
			try
			{
				space.onDecommissionSpace();
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
	}

	public void remove(HTTPRequestSpace2Wrapper aSpace)
	{
		mWebSocketSpaces.remove(aSpace);
	}

	/**
	 * Response header holding a number of seconds; writeHeaders turns it into Expires and
	 * Cache-Control.
	 */
	public static final String HTTP_CACHE_EXPIRES_DELTA_SECONDS = "HTTP_CACHE_EXPIRES_DELTA_SECONDS";
	/**
	 * Any value of this request header, even an empty one, selects pass-through.
	 */
	public static final String HTTPBRIDGE_TRANSPARENT_PASS_THROUGH = "HTTPBRIDGE_TRANSPARENT_PASS_THROUGH";

	public void onRequest(String aID, INKFRequestContext context) throws Exception
	{
		// transparent pass-through: rewrite the identifier and forward the request without HTTP handling
		if(context.getThisRequest().getHeaderValue(HTTPBRIDGE_TRANSPARENT_PASS_THROUGH) != null)
		{
			// In pass-through the identifier is not URL-decoded and no extra request scope is
			// added, unlike the normal path below.
			String innerID = context.getThisRequest().getIdentifier(); 
			if(mRules.length > 0)
			{
				for(RegexRewriterRule rule : mRules)
				{
					if(rule.matches(innerID))
					{
						innerID = rule.map(innerID);
					}
				}
			}
			INKFRequest req = context.createRequest(innerID);
			req.setRepresentationClass(IBinaryStreamRepresentation.class);
			// The inner response becomes this request's response directly, with no HTTP writing.
			context.createResponseFrom(context.issueRequestForResponse(req));
			return;
		}
		
		/**
		 * The primary argument carries the HTTP request and response objects
		 */
		HTTPRequestResponseRepresentation httpRepresentation = (HTTPRequestResponseRepresentation) context.getThisRequest().getPrimary();
		// A null primary means no HTTP objects are available, so the request fails immediately.
		if(httpRepresentation == null)
		{
			throw new Exception("HTTPTransport Fulcrum space is misconfigured and is not providing the HTTPRequestResponseRepresentation to the HTTPBridge");
		}
		HttpServletRequest httpRequest = httpRepresentation.getHttpRequest(); 
		NKWebSocket ws = httpRepresentation.getWebSocket();
		// A new wrapper is created for each request; it shares mSpace and gets this config as
		// well.
		HTTPRequestSpace2Wrapper httpRequestSpace2 = new HTTPRequestSpace2Wrapper((HTTPBridgeOverlay) mEndpoint, mSpace, httpRepresentation, this, ws);
		httpRequestSpace2.onCommissionSpace(context.getKernelContext().getKernel());		

		if (ws == null)
		{
			// Scope chain: the per-request wrapper space is layered on the caller's scope, then
			// the delegate space is layered on top of it.
			IRequestScopeLevel injectionScope = context.getKernelContext().getThisKernelRequest().getRequestScope();
			injectionScope = RequestScopeLevelImpl.createDurableScopeLevel(httpRequestSpace2, injectionScope);
			// make the scope environment non-durable
			injectionScope = RequestScopeLevelImpl.createNonDurableScopeLevel(mDelegateSpace, injectionScope);

			String innerID = context.getThisRequest().getIdentifier();
			
			// URL-decode the identifier before the rewrite rules are applied
			innerID = Utils.decode(innerID);
			
			/**
			 * Here the rewriting rules are applied to the request
			 */
			if(mRules.length > 0)
			{
				for(RegexRewriterRule rule : mRules)
				{
					if(rule.matches(innerID))
					{
						innerID = rule.map(innerID);
					}
				}
			}
			// The rewritten identifier is issued with the layered scope, so inner endpoints can
			// reach the wrapper space.
			INKFRequest req = context.createRequest(innerID);
			req.setRequestScope(injectionScope);
			/**
			 * We need to be prepared to handle any kind of result or exception that we get
			 * so just ask for the raw request in a byte stream.
			 */
			req.setRepresentationClass(IBinaryStreamRepresentation.class);

			HttpServletResponse httpResponse = httpRepresentation.getHttpResponse();
			try
			{
				INKFResponseReadOnly innerResponse = context.issueRequestForResponse(req);
				// When the HTTP exchange no longer needs handling, nothing is written and the
				// method returns before the common response at its end.
				if(!httpRepresentation.needsHandling())
				{
					/*
					 * The request no longer needs handling, so no HTTP response is written.
					 */
					INKFResponse response = context.createResponseFrom(null);
					// a null representation is fine as the HTTPTransport is not going to do anything with this.
					response.setExpiry(0);
					return;
				}
				IBinaryStreamRepresentation innerRepresentation = (IBinaryStreamRepresentation)innerResponse.getRepresentation();

				// Copies the inner response headers into the wrapper's state; it must run before
				// writeHeaders, which reads that state.
				httpRequestSpace2.applyResponseMetadata(innerResponse.getHeaders(), context);
				// A redirect header skips writeHeaders entirely, so no Server header, cookies,
				// ETag or wrapper headers are written on this path.
				if (innerResponse.hasHeader("HTTP_REDIRECT_METADATA"))
				{
					IHttpRedirect redirect = (IHttpRedirect)innerResponse.getHeader("HTTP_REDIRECT_METADATA");
					httpResponse.setStatus(redirect.getType());
					httpResponse.setHeader("Location", redirect.getURL());
					// For 300 Multiple Choices the body is the list of choice URLs, one per line,
					// as plain text, and the inner representation is ignored.
					if(redirect.getType() == HttpServletResponse.SC_MULTIPLE_CHOICES)
					{
						httpResponse.setContentType("text/plain");
						OutputStreamWriter w = new OutputStreamWriter(httpResponse.getOutputStream());
						for (String s : redirect.getChoices())
						{
							w.write(s);
							w.write("\n");
						}
						w.close();
					}
					else if (null != innerRepresentation)
					{
						writeStream(innerRepresentation, httpResponse, innerResponse.getMimeType(), httpRepresentation.getHttpRequest(), httpRequestSpace2);
					}
				}
				else
				{
					// writeHeaders returns false when a redirect was sent or the ETag matched, and
					// in both cases no body follows.
					boolean writestream = writeHeaders(innerResponse, httpRequest, httpResponse, httpRequestSpace2);
					if(writestream)
					{
						// A body is expected but missing; the thrown exception is caught below and
						// rendered by handleException.
						if(innerRepresentation == null) throw context.createFormattedException("EX_NULL_RESPONSE", "MSG_NULL_RESPONSE", null, null);
						// HEAD gets status and headers but no body.
						if (!httpRequest.getMethod().equals("HEAD"))
						{
							writeStream(innerRepresentation, httpResponse, innerResponse.getMimeType(), httpRequest, httpRequestSpace2);
						}
					}
				}
			}
			catch (EofException e)
			{
				// Jetty raises EofException when the connection ends early; it is only logged, and
				// no error response is attempted.
				context.logRaw(3, e.getMessage());
				context.logRaw(4, e.toString());
			}
			catch (NKFException e)
			{
				handleException(e, context, injectionScope, httpResponse, httpRequest, httpRequestSpace2);
			}
			catch (DorviTorError e)
			{
				handleException(e, context, injectionScope, httpResponse, httpRequest, httpRequestSpace2);
			}
			catch (Exception e)
			{
				// Other exceptions are wrapped so the exception handler always gets a DorviTor
				// formatted exception.
				handleException(context.createFormattedException("EX_IN_HTTP_BRIDGE", null, null, e), context, injectionScope, httpResponse, httpRequest, httpRequestSpace2);
			}
		}
		else
		{
			// save for later
			mWebSocketSpaces.add(httpRequestSpace2);
		}
		// Both the HTTP path and the WebSocket path end here with an empty, immediately expired
		// response.
		INKFResponse response = context.createResponseFrom(null);
		// a null representation is fine as the HTTPTransport is not going to do anything with this.
		response.setExpiry(0);
	}

	/**
	 * Returns whether a body should be written. An empty String value in the wrapper's header map
	 * marks a header as removed: it suppresses the Server, ETag and Last-Modified defaults, and
	 * the final loop skips it.
	 */
	private boolean writeHeaders(INKFResponseReadOnly innerResponse, HttpServletRequest httpRequest, HttpServletResponse httpResponse, HTTPRequestSpace2Wrapper httpRequestSpace) throws IOException, NKFException
	{
		boolean writestream = true;
		Map h = httpRequestSpace.getResponseHeaders();
		if(!isHeaderRemoved("Server", h))		
		{
			httpResponse.setHeader("Server", HTTPTransportEndpoint.getServerHeader());
		}
		Map cookies = httpRequestSpace.getResponseCookies();
		// Cookies marked XSSSafeCookie go through Jetty so they carry HttpOnly; this assumes the
		// servlet response is a Jetty Response.
		Iterator i = cookies.keySet().iterator();
		while (i.hasNext())
		{
			Cookie c = (Cookie) cookies.get(i.next());
		if (c instanceof XSSSafeCookie)
		{
			// use Jetty setters to add the cookie with HttpOnly enabled
			((Response)httpResponse).addCookie(SecurityUtils.convertToHttpOnlyJettyCookie(c));
		}
		else
		{
			// Add cookie via Servlet API
			httpResponse.addCookie(c);
		}
		}
		// Example: a value of "60" gives Expires = now + 60000 ms and Cache-Control "public,
		// max-age=60". If parsing fails, the error is printed but Cache-Control is still set from
		// the raw text.
		if(innerResponse.hasHeader(HTTP_CACHE_EXPIRES_DELTA_SECONDS))
		{
			String vs = innerResponse.getHeader(HTTP_CACHE_EXPIRES_DELTA_SECONDS).toString();
			try
			{
				httpResponse.setDateHeader("Expires", System.currentTimeMillis()+Long.parseLong(vs)*1000);
			}
			catch(Exception ex)
			{
				ex.printStackTrace();
			}
			httpResponse.setHeader("Cache-Control", "public, max-age="+vs);
		}
		if (httpRequestSpace.shouldRedirect())
		{
			// Spaces are escaped to %20 first because URI.create rejects them. A non-http scheme
			// is stripped, so "foo:/a/b" is redirected to "/a/b".
			String redirectURIString = httpRequestSpace.getResponseRedirect().replace(" ", "%20");
			URI redirectURI = URI.create(redirectURIString);
			String scheme = redirectURI.getScheme();
			//If the scheme exists, and is not http or https send it as SSP
			if(scheme != null && !scheme.equals("http") && !scheme.equals("https"))
			{
				redirectURIString = redirectURI.getSchemeSpecificPart();
			}
			else redirectURIString = redirectURI.toASCIIString();
			
			httpResponse.sendRedirect(redirectURIString);
			writestream = false;
		}
		else
		{
			// Without a redirect, the status is the code collected in the wrapper space.
			httpResponse.setStatus(httpRequestSpace.getResponseCode());
		}
		Object rep = innerResponse.getRepresentation();
		// The ETag is only set for a non-null representation, a body still pending, the header not
		// removed, GET or HEAD, and an unexpired response.
		if (rep != null && writestream && !isHeaderRemoved("ETag", h))
		{
			String method = httpRequest.getMethod();
			if (((method.equals("GET") || method.equals("HEAD")) && !innerResponse.isExpired()))
			{
				String etag = httpRequest.getHeader("If-None-Match");
				// Quoted hex of the representation's hashCode, e.g. hash 255 gives "\"ff\"".
				// If-None-Match must equal it exactly; a list of tags or a weak tag never matches,
				// so no 304 is sent for them.
				String tagString = "\"" + Integer.toHexString(rep.hashCode()) + "\"";
				// Write the ETag value - we use the Java hashcode of the representation
				httpResponse.setHeader("ETag", tagString);
				if (tagString.equals(etag))
				{
					writestream = false;
					httpResponse.setStatus(HttpServletResponse.SC_NOT_MODIFIED);
				}
			}
		}

		if (writestream && rep != null && !httpRequest.getMethod().equals("HEAD") && !isHeaderRemoved("Last-Modified", h))
		{
			// Last-Modified is the time of writing, not of the resource.
			httpResponse.setDateHeader("Last-Modified", System.currentTimeMillis());
		}

		// Wrapper headers are written last, so they override the defaults above. A Long becomes a
		// date header in milliseconds, an Integer an int header, a non-empty String a plain
		// header, and anything else its toString.
		i = h.keySet().iterator();
		while (i.hasNext())
		{
			String name = (String) i.next();
			Object value = h.get(name);
			if (value instanceof Long)
			{
				httpResponse.setDateHeader(name, ((Long) value).longValue());
			}
			else if (value instanceof Integer)
			{
				httpResponse.setIntHeader(name, (Integer) value);
			}
			else if (value instanceof String)
			{
				if (((String) value).length() > 0)
				{
					httpResponse.setHeader(name, value.toString());
				}
			}
			else
			{
				httpResponse.setHeader(name, value.toString());
			}
		}
		return writestream;
	}

	/**
	 * Derives Content-Encoding, Content-Type and Content-Length from the representation unless the
	 * wrapper already set them (those were written by writeHeaders), then writes the body.
	 */
	private void writeStream(IBinaryStreamRepresentation innerRepresentation, HttpServletResponse httpResponse, String mimeType, HttpServletRequest httpRequest, HTTPRequestSpace2Wrapper httpRequestSpace2)
		throws Exception
	{
		Map headers = httpRequestSpace2.getResponseHeaders();
		String encoding = innerRepresentation.getEncoding();
		if (encoding != null)
		{

			// Example: "UTF-8;gzip" gives gp = 6, so gzip is flagged and substring(0, 5) leaves
			// "UTF-8". With "gzip" at the start, the charset becomes null and no charset is
			// appended.
			int gp = encoding.indexOf("gzip");
			if (gp >= 0)
			{
				if(!isHeaderSet("Content-Encoding", headers))
				{
					httpResponse.setHeader("Content-Encoding", "gzip");
				}

				if (gp > 0)
				{
					encoding = encoding.substring(0, gp-1);
				}
				else
				{
					encoding = null;
				}
			}
		}

		if (mimeType != null)
		{
			String userAgent = httpRequest.getHeader("User-Agent");
			// XHTML is served as text/html to user agents containing "MSIE".
			if ((mimeType.equals("application/xhtml+xml")) && userAgent != null && (userAgent.contains("MSIE")))
			{
				mimeType = "text/html";
			}

			if (encoding != null && mimeType.startsWith("text/"))
			{
				mimeType = mimeType + ";charset=" + encoding;
			}
			if(!isHeaderSet("Content-Type", headers))
			{
				httpResponse.setContentType(mimeType);
			}
		}

		// A length is only known for readable streams, and an explicit wrapper Content-Length
		// takes precedence.
		if (innerRepresentation instanceof IReadableBinaryStreamRepresentation)
		{
			if(!isHeaderSet("Content-Length", headers))
			{
				IReadableBinaryStreamRepresentation rbs = (IReadableBinaryStreamRepresentation) innerRepresentation;
				httpResponse.setContentLength(rbs.getContentLength());
			}
		}
		OutputStream s = httpResponse.getOutputStream();
		innerRepresentation.write(s);
	}

	/**
	 * Only an empty String counts as removed; an absent header or any other type does not.
	 */
	private static boolean isHeaderRemoved(String aName, Map aHeaders)
	{
		Object value = aHeaders.get(aName);
		if (value instanceof String && ((String) value).length() == 0)
		{
			return true;
		}
		return false;
	}

	/**
	 * Any non-null value counts, including an empty String that marks a removal.
	 */
	private static boolean isHeaderSet(String aName, Map aHeaders)
	{
		Object value = aHeaders.get(aName);
		if (value != null) {
			return true;
		}
		return false;
	}
	
	/**
	 * Renders a failure into the HTTP response. If the response is already committed, reset
	 * throws, so the failure is only logged and swallowed.
	 */
	private void handleException(Throwable e, INKFRequestContext context, IRequestScopeLevel injectionContext, HttpServletResponse httpResponse, HttpServletRequest httpRequest, HTTPRequestSpace2Wrapper httpRequestSpace) throws Exception
	{
		try
		{
			httpResponse.reset();
		}
		catch(IllegalStateException ies)
		{
			context.logRaw(3, "Exception but HTTPResponse is complete cannot be reset. "+e.getMessage());
			return;
		}
		try
		{
			// A TRANSREPT of literal:exception serializes the throwable into a byte stream for the
			// handler or the raw output.
			INKFRequest req = context.createRequest("literal:exception");
			req.setVerb(INKFRequestReadOnly.VERB_TRANSREPT);
			req.addPrimaryArgument(e);
			req.setRepresentationClass(IBinaryStreamRepresentation.class);
			req.setRequestScope(injectionContext);
			// Serializes the throwable to a binary stream through a TRANSREPT request in the same
			// scope as the failed request.
			Object serializedException = context.issueRequest(req);
			// The handler gets the serialized exception as "operand", and its response goes
			// through the same metadata, header and body path as a normal response.
			if(mExceptionHandler != null)
			{
				req = context.createRequest(mExceptionHandler);
				req.setRequestScope(injectionContext);
				req.addArgumentByValue("operand", serializedException);
				req.setRepresentationClass(IBinaryStreamRepresentation.class);
				INKFResponseReadOnly<IBinaryStreamRepresentation> response = context.issueRequestForResponse(req);

				httpRequestSpace.applyResponseMetadata(response.getHeaders(), context);
				boolean writestream = writeHeaders(response, httpRequest, httpResponse, httpRequestSpace);
				if(writestream)
				{
					writeStream(response.getRepresentation(), httpResponse, response.getMimeType(), httpRequest, httpRequestSpace);
				}
			}
			else
			{
				// Without a handler, the serialized exception is written as text/xml and the
				// stream is closed.
				httpResponse.setContentType("text/xml");
				OutputStream s = httpResponse.getOutputStream();
				IBinaryStreamRepresentation result = (IBinaryStreamRepresentation) serializedException;
				result.write(s);
				s.close();
			}				
		}
		catch(Exception e2)
		{
			// If rendering fails, a DorviTor exception or error is re-thrown as the original; any
			// other original is replaced by the rendering failure.
			context.logRaw(1, e2.toString());
			/**
			 * re-throw the original exception where possible
			 */
			if(e instanceof IDorviTorException) throw (IDorviTorException)e;
			else if(e instanceof DorviTorError) throw (DorviTorError)e;
			else throw e2;
		}
	}
	
	
	/**
	 * The same metadata is returned for any element identifier.
	 */
	public IMetaRepresentation getElementMeta(String aElementId)
	{
		return mMeta;
	}

	public ISpaceElements getElements(INKFRequestContext aContext) throws Exception
	{
		return new SimpleSpaceElementsImpl(new SimpleIdentifierImpl(mElementId), mEndpoint);
	}

	/**
	 * Matches the raw identifier, without the URL decoding that onRequest applies before
	 * rewriting.
	 */
	public String getResolvedElement(INKFResolutionContext aContext) throws Exception
	{
		String result = null;
		INKFRequestReadOnly toResolve = aContext.getRequestToResolve();
		// Only SOURCE requests whose identifier matches a rewrite rule resolve to this overlay's
		// single element.
		if (toResolve.getVerb() == INKFRequestReadOnly.VERB_SOURCE)
		{
			String id = toResolve.getIdentifier(); 
			for(RegexRewriterRule rule : mRules)
			{
				if(rule.matches(id))
				{
					result = mElementId;
					break;
				}
			}
		}
		return result;
	}

	/**
	 * Exposes only the shared space created in the constructor, not the per-request wrappers.
	 */
	public ISpace[] getSpaces(INKFRequestContext aContext) throws Exception
	{
		return new ISpace[] { mSpace };
	}
}
