/*
 * Serves one HTTP request, and optionally its WebSocket, to the kernel as a space. SOURCE and
 * EXISTS on httpRequest:/ identifiers read the servlet request. SINK on httpResponse:/ records
 * cookies, headers, code and redirect for the getters to return later, and SINK on wsResponse:/
 * writes to or closes the socket. Form parameters, uploads and the raw body are parsed lazily and
 * once, then shared by every later read. Each read marks the wrapper as having had basic or full
 * access, and equals uses those marks to decide whether two wrappers may stand in for each other.
 */
package org.dorvitor.http.transport;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.dorvitor.http.transport.representation.HTTPRequestResponseRepresentation;
import org.dorvitor.http.transport.representation.NKWebSocket;
import org.dorvitor.http.transport.representation.ParameterUploadAspect;
import org.dorvitor.http.util.AcceptHeaderParser;
import org.dorvitor.http.util.MultiPartRequest;
import org.dorvitor.http.util.SecurityUtils;
import org.dorvitor.layer0.nkf.INKFRequestContext;
import org.dorvitor.layer0.nkf.INKFRequestReadOnly;
import org.dorvitor.layer0.nkf.INKFResponse;
import org.dorvitor.layer0.nkf.NKFException;
import org.dorvitor.layer0.nkf.impl.NKFTransportContextImpl;
import org.dorvitor.layer0.representation.ByteArrayRepresentation;
import org.dorvitor.layer0.representation.IHDSNode;
import org.dorvitor.layer0.representation.IHDSNodeList;
import org.dorvitor.layer0.representation.IReadableBinaryStreamRepresentation;
import org.dorvitor.layer0.representation.impl.HDSBuilder;
import org.dorvitor.layer0.util.CheapMap;
import org.dorvitor.layer0.util.RegexRewriterRule;
import org.dorvitor.layer0.util.Utils;
import org.dorvitor.module.standard.StandardSpace;
import org.dorvitor.request.IRequestResponseFields;
import org.dorvitor.request.IRequestScopeLevel;
import org.dorvitor.request.impl.RequestFactory;
import org.dorvitor.request.impl.RequestScopeLevelImpl;

public class HTTPRequestSpace2Wrapper extends StandardSpace {
	public static final String HTTP_REQUEST_SCHEME = "httpRequest:/";
	public static final String HTTP_RESPONSE_SCHEME = "httpResponse:/";
	public static final String WEBSOCKET_RESPONSE_SCHEME = "wsResponse:/";

	public static final String HTTP_PARAM_SET = "params"; // params
	public static final String HTTP_PARAM_SET_HTML_ENCODED = "paramsHTMLEncoded"; // paramsHTMLEncoded
	public static final String HTTP_PARAM_SPACE = "param/"; // param/a
	public static final String HTTP_PARAM_SPACE_HTML_ENCODED = "paramHTMLEncoded/"; // paramHTMLEncoded/a
	public static final String HTTP_POST_PARAM_SPACE = "postParam/"; // postParam/a
	public static final String HTTP_QUERY_STRING = "query"; // query
	public static final String HTTP_URL = "url"; // httpRequest:/url
	public static final String HTTP_BODY = "body"; // httpRequest:/body
	public static final String HTTP_UPLOAD = "upload/"; // httpRequest:/upload/x
	public static final String HTTP_METHOD = "method";
	public static final String HTTP_ACCEPT = "accept";
	public static final String HTTP_HEADER = "header/";
	public static final String HTTP_HEADER_HTML_ENCODED = "headerHTMLEncoded/";
	public static final String HTTP_HEADERS = "headers";
	public static final String HTTP_HEADERS_HTML_ENCODED = "headersHTMLEncoded";
	public static final String HTTP_RESPONSE_CODE = "code";
	public static final String HTTP_COOKIE = "cookie/";
	public static final String HTTP_COOKIE_SINK = "cookie"; // sink accepts Cookie
	public static final String HTTP_REMOTEHOST = "remote-host"; // source returns string
	public static final String HTTP_REDIRECT = "redirect"; // sink accepts redirect target
	public static final String HTTP_LOW_LEVEL_REQUEST = "advanced/HttpServletRequest"; // DANGEROUS source
	public static final String HTTP_LOW_LEVEL_RESPONSE = "advanced/HttpServletResponse"; // DANGEROUS source

	private final HttpServletRequest mRequest;
	private final HTTPBridgeOverlayConfig mConfig;
	private final NKWebSocket mWS;
	private final INKFRequestContext mTransportContext;
	private final String mURL;
	private final int mHash;
	private final String mMethod;
	/**
	 * Empty HDS root placed in mParam as soon as parsing starts, so a parse that throws leaves an
	 * empty, non-null parameter set that is never parsed again.
	 */
	private static IHDSNode sFailedParam;
	/**
	 * Maps part name to ParameterUploadAspect; it stays null unless some multipart part carried a
	 * filename, a case the upload/ branch reports as an error.
	 */
	private Map mUploads;
	/**
	 * Raw request body, kept only for a non-empty body that is neither URL-encoded nor multipart
	 * form data.
	 */
	private IReadableBinaryStreamRepresentation mContent;
	private IHDSNode mParam;
	/**
	 * XOR of the hashCode of every parameter value, used by innerEquals as a quick mismatch test
	 * before nodes are compared.
	 */
	private int mParamHash;
	private HTTPRequestResponseRepresentation mRequestResponse;
	/**
	 * Keyed by cookie name joined with path, so a later cookie with the same name and path
	 * replaces the earlier one.
	 */
	private Map mResponseCookies = new CheapMap(2);
	/**
	 * Keyed by header name; a later SINK of the same header replaces the earlier value.
	 */
	private Map mResponseHeaders = new CheapMap(2);
	private int mResponseCode = 200;
	private String mResponseRedirect;
	/**
	 * Set once a basic read (parameter sets, single parameters, post parameters, URL, query or
	 * method) is served.
	 */
	private boolean mBasicAccess;
	/**
	 * Set once any other read is served (body, uploads, accept state, headers, cookies, remote
	 * host, raw servlet objects). From then on equals matches this wrapper only to itself.
	 */
	private boolean mAdvancedAccess;
	
	
	
	static {
		HDSBuilder b = new HDSBuilder();
		sFailedParam = b.getRoot();
	}

	/**
	 * Copies the wrapped space's endpoints so this space answers the same identifiers. Also caches
	 * the decoded URL, its hash and the method for equals and hashCode.
	 */
	public HTTPRequestSpace2Wrapper(HTTPBridgeOverlay aBridge, HTTPRequestSpace2 aWrappedSpace,HTTPRequestResponseRepresentation aRequestResponse,HTTPBridgeOverlayConfig aConfig, NKWebSocket aWS) {
		super(aBridge.getOwningSpace(), aBridge.getOwningSpace().getOwningModule(), null);
		mRequestResponse = aRequestResponse;
		mRequest = aRequestResponse.getHttpRequest();
		mConfig = aConfig;
		mWS = aWS;
		setMappings(aWrappedSpace.getEndpoints());
		setName("HTTP Request Response Space");
		setState("protospace", aWrappedSpace);
		mURL = Utils.decode(mRequest.getRequestURL().toString());
		mHash = mURL.hashCode();
		mMethod = mRequest.getMethod();
		
		if (mWS != null)
		{
			//setup a transport context for use in websockets
			IRequestScopeLevel injectionScope = RequestScopeLevelImpl.createRootScopeLevel(this);
			// For a WebSocket the scope puts this space at the root with the bridge's delegate
			// space layered on it, and the socket is given this wrapper as its transport space.
			// Plain HTTP leaves the transport context null.
			injectionScope = RequestScopeLevelImpl.createNonDurableScopeLevel(aBridge.getDelegateSpace(), injectionScope);
			mTransportContext =  new NKFTransportContextImpl(aWrappedSpace.getKernel(),this, this,  null, injectionScope);
			mWS.setTransportSpace(this);
		}
		else
		{
			mTransportContext = null;
		}
	}

	public RegexRewriterRule[] getRewriteRules()
	{
		return mConfig.getRewriteRules();
	}
	
	public INKFRequestContext getTransportContext()
	{
		return mTransportContext;
	}
	
	public void disconnectWS()
	{
		mConfig.remove(this);
	}
	
	/**
	 * Dispatches on the scheme prefix. httpRequest:/ allows only SOURCE and EXISTS; wsResponse:/
	 * and every other identifier allow only SINK; any other verb throws NKFException.
	 */
	public void onRequestFromEndpoint(INKFRequestContext aContext) throws Exception
	{
		Object  response = null;
		String contentType = "text/plain";
		int verb = aContext.getThisRequest().getVerb();
		String identifier = aContext.getThisRequest().getIdentifier();
		
		if (identifier.startsWith(HTTP_REQUEST_SCHEME))
		{
			if (verb == INKFRequestReadOnly.VERB_SOURCE || verb == INKFRequestReadOnly.VERB_EXISTS)
			{
				boolean fullAccess = true;
				// Example: "httpRequest:/param/name" gives type "param/name", and the branch below
				// answers with the first value of parameter "name".
				String type = identifier.substring(HTTP_REQUEST_SCHEME.length());
				if (type.equals(HTTP_PARAM_SET_HTML_ENCODED))
				{
					ensureParamsProcessed();
					HDSBuilder b = new HDSBuilder();
					// Each top-level parameter node is rebuilt with an HTML-encoded value, and
					// each value is cast to String.
					IHDSNodeList nl = mParam.getNodes("/*");
					for (IHDSNode n : nl)
					{
						b.addNode(n.getName(), SecurityUtils.HTMLEncode((String)n.getValue()));
					}
					response = b.getRoot();
					contentType = null;
					fullAccess = false;
				}
				else if (type.equals(HTTP_PARAM_SET))
				{
					ensureParamsProcessed();
					response = mParam;
					contentType = null;
					fullAccess = false;
				}
				else if (type.startsWith(HTTP_PARAM_SPACE_HTML_ENCODED))
				{
					ensureParamsProcessed();
					String param = type.substring(HTTP_PARAM_SPACE_HTML_ENCODED.length());
					response = SecurityUtils.HTMLEncode((String)mParam.getFirstValue(param));
					contentType = null;
					fullAccess = false;
				}
				else if (type.startsWith(HTTP_PARAM_SPACE))
				{
					ensureParamsProcessed();
					String param = type.substring(HTTP_PARAM_SPACE.length());
					response = mParam.getFirstValue(param);
					contentType = null;
					fullAccess = false;
				}
				else if (type.startsWith(HTTP_POST_PARAM_SPACE))
				{
					// Only POST requests may read post parameters; other methods throw before any
					// parsing.
					if (!mMethod.equals("POST"))
					{
						throw new NKFException("http:/request/postParam/ can only be SOURCEed when HTTP request is POST");
					}
					ensureParamsProcessed();
					String param = type.substring(HTTP_POST_PARAM_SPACE.length());
					String queryString = mRequest.getQueryString();
					// The query's parameter names are compared decoded, as the container merges them.
					if (queryString != null)
					{
						// Example: a POST body "a=1" with URL query "?a=2" or "?%61=2" decodes
						// both names to "a". SOURCE of postParam/a then throws instead of
						// returning a value the container may have taken from the URL.
						for (String pair : queryString.split("&"))
						{
							if (Utils.decode(pair.split("=")[0]).equals(param))
							{
								//This check is to ensure that it isn't possible to blag a string typed postParam 
								//value by adding it onto the end of the request URL as a query param. 
								//Doing this would impersonate the user or application submitting the 
								//post request.
								throw new NKFException("A query parameter with the same name has been supplied. Possible security violation. Recommend rejecting the request");
							}
						}
					}
					response = mParam.getFirstValue(param);
					contentType = null;
					fullAccess = false;
				}
				else if (type.equals(HTTP_BODY))
				{
					ensureParamsProcessed();
					// A form-encoded, multipart or empty body leaves mContent null. SOURCE then
					// creates no response and EXISTS answers false.
					if (mContent != null)
					{
						response = mContent;
						contentType = mRequest.getContentType();
					}
				}
				else if (type.equals(HTTP_URL))
				{
					response = mURL;
					fullAccess = false;
				}
				else if (type.equals(HTTP_QUERY_STRING))
				{
					response = mRequest.getQueryString();
					fullAccess = false;
				}
				else if (type.startsWith(HTTP_UPLOAD))
				{
					ensureParamsProcessed();
					String upload = type.substring(HTTP_UPLOAD.length());
					// A requested name with no matching upload leaves the response null.
					if (mUploads==null) throw new Exception("No file uploads - check form enctype attribute is \"multipart/form-data\" ");
					response = mUploads.get(upload);
					contentType = null;
				}
				else if (type.equals(HTTP_METHOD))
				{
					// The method is answered directly rather than through response, so the shared
					// code below creates no second response for SOURCE, and EXISTS is forced true.
					aContext.createResponseFrom(mRequest.getMethod());
					fullAccess = false;
				}
				else if (type.equals(HTTP_ACCEPT))
				{
					response = AcceptHeaderParser.getAcceptHeaderState(mRequest);
				}
				else if (type.startsWith(HTTP_HEADER_HTML_ENCODED))
				{
					String field = type.substring(HTTP_HEADER_HTML_ENCODED.length());
					response = SecurityUtils.HTMLEncode(mRequest.getHeader(field));
				}
				else if (type.startsWith(HTTP_HEADER))
				{
					String field = type.substring(HTTP_HEADER.length());
					response = mRequest.getHeader(field);
				}
				else if (type.startsWith(HTTP_HEADERS_HTML_ENCODED))
				{
					HDSBuilder b = new HDSBuilder();
			        // Every value of every header becomes its own node, so a repeated header gives
			        // several nodes with the same name.
			        Enumeration<String> e = mRequest.getHeaderNames();
			        while (e.hasMoreElements()) {
			            String name = e.nextElement();
			            Enumeration<String> f = mRequest.getHeaders(name);
			            while (f.hasMoreElements())
			            {
			            	String value =SecurityUtils.HTMLEncode(f.nextElement());
			            	b.addNode(name, value);
			            }
			        }
			        response = b.getRoot();
				}
				else if (type.startsWith(HTTP_HEADERS))
				{
					HDSBuilder b = new HDSBuilder();
			        Enumeration<String> e = mRequest.getHeaderNames();
			        while (e.hasMoreElements()) {
			            String name = e.nextElement();
			            Enumeration<String> f = mRequest.getHeaders(name);
			            while (f.hasMoreElements())
			            {
			            	String value =f.nextElement();
			            	b.addNode(name, value);
			            }
			        }
			        response = b.getRoot();
				}
				else if (type.startsWith(HTTP_COOKIE))
				{
					// Takes the first request cookie whose name matches exactly; if there are no
					// cookies or no match, the response stays null.
					String name = type.substring(HTTP_COOKIE.length());
					Cookie[] cookies =  mRequest.getCookies();
					if (cookies!=null)
					{
						for (int i=0;i<cookies.length;i++)
						{
							if (cookies[i].getName().equals(name))
							{
								response = cookies[i];
								break;
							}
						}
					}
					
				}
				else if (type.equals(HTTP_REMOTEHOST))
				{
					response = mRequest.getRemoteHost();
				}
				// advanced hooks
				else if (type.equals(HTTP_LOW_LEVEL_REQUEST))
				{
					response = mRequest;
				}
				else if (type.equals(HTTP_LOW_LEVEL_RESPONSE))
				{
					response  = mRequestResponse.getHttpResponse();
					mRequestResponse.needsHandling();
				}
				else 
				{
					// An unrecognised type throws EX_BAD_HTTP_RESOURCE with the verb name and
					// identifier, before either access flag is set.
					INKFRequestReadOnly req = aContext.getThisRequest();
					String verbName = RequestFactory.verbString(req.getVerb());
					throw aContext.createFormattedException("EX_BAD_HTTP_RESOURCE",
										"MSG_BAD_HTTP_RESOURCE",
										null,null,new Object[]{verbName,req.getIdentifier()});
				}
				// EXISTS is answered by whether the branch produced a non-null value; the method
				// always exists. A SOURCE that found nothing creates no response here.
				if (aContext.getThisRequest().getVerb() == INKFRequestReadOnly.VERB_EXISTS)
				{
					boolean exists = response != null || type.equals(HTTP_METHOD);
					aContext.createResponseFrom(exists ? Boolean.TRUE : Boolean.FALSE);
				}
				else if (response != null)
				{
					INKFResponse nkfResp = aContext.createResponseFrom(response);
					nkfResp.setExpiry(2);
					if (contentType != null)
					{
						nkfResp.setMimeType(contentType);
					}
				}
				
				// Having done the request permit future interceptions to take place for space equality.
				if (fullAccess)
				{
					// Only one flag is set per read; in equals, full access overrides basic
					// access.
					mAdvancedAccess = true;
				}
				else
				{
					mBasicAccess = true;
				}

			}
			else
			{
				throw new NKFException("httpRequest is SOURCE,EXISTS only"); 
			}
		}
		else if (identifier.startsWith(WEBSOCKET_RESPONSE_SCHEME))
		{
			String type = identifier.substring(WEBSOCKET_RESPONSE_SCHEME.length());
			if (verb == INKFRequestReadOnly.VERB_SINK)
			{
				Object value = aContext.getThisRequest().getPrimary();
				innerProcessWSResponseSink(type, value, aContext);
			}
			else
			{
				throw new NKFException("wsResponse is SINK only");	
			}
		}	
		else
		{
			// Any identifier not matched above is assumed to carry the httpResponse:/ prefix, and
			// that prefix's length is stripped.
			String type = identifier.substring(HTTP_RESPONSE_SCHEME.length());
			if (verb == INKFRequestReadOnly.VERB_SINK)
			{
				Object value = aContext.getThisRequest().getPrimary();
				innerProcessResponseSink(type, value, aContext);
			}
			else
			{
				throw new NKFException("httpResponse is SINK only");	
			}
		}
		
		
	}
	
	private void innerProcessWSResponseSink(String aType, Object aValue, INKFRequestContext aHelper) throws NKFException, IOException
	{
		// Throws before the type is examined when there is no socket or its outbound connection is
		// closed.
		if (mWS == null || mWS.getOutboundConnection().isOpen() == false)
		{
			throw new NKFException("WebSocket not Available");
		}
		
		// The message and disconnect tests are independent rather than else-if. Each payload is
		// sourced again from the request's primary as String or Boolean; aValue is not used.
		if (aType.startsWith("message"))
		{
			String m = aHelper.sourcePrimary(String.class);
			mWS.getOutboundConnection().getRemote().sendString(m);
			mWS.log("MSG_WS_MESSAGE_OUTBOUND");
		}
		
		if (aType.startsWith("disconnect"))
		{
			Boolean d =aHelper.sourcePrimary(Boolean.class);
			// A Boolean false leaves the connection open.
			if (d)
			{
				mWS.getOutboundConnection().close();
				mWS.log("MSG_WS_DISCONNECT_OUTBOUND");
			}
		}

	}
	
	private void innerProcessResponseSink(String aType, Object aValue, INKFRequestContext aHelper) throws NKFException
	{
		if (aType.startsWith("cookie"))
		{
			Cookie cookie = transreptIfNeeded(aValue, Cookie.class, aHelper);
			// Example: name "sid" with path "/app" gives key "sid/app", so the same name on two
			// paths is kept twice.
			mResponseCookies.put(cookie.getName()+cookie.getPath(), cookie);
		}
		else if (aType.startsWith(HTTP_HEADER))
		{
			String name = aType.substring(HTTP_HEADER.length());
			// Header values are stored as given, with no conversion, under the name that follows
			// "header/".
			mResponseHeaders.put(name, aValue);
		}
		else if (aType.startsWith(HTTP_RESPONSE_CODE))
		{
			// The code starts at 200 until a SINK sets it; any other code makes shouldRedirect
			// return false.
			Integer cd = transreptIfNeeded(aValue, Integer.class, aHelper);
			mResponseCode = cd;
		}
		else if (aType.startsWith(HTTP_REDIRECT))
		{
			mResponseRedirect = transreptIfNeeded(aValue, String.class, aHelper);
		}
	}
	
	/**
	 * Returns aRep unchanged when it is already an instance of aTo; otherwise it asks the kernel
	 * to transrept it, for example a String sunk to code becomes an Integer.
	 */
	private <T> T transreptIfNeeded(Object aRep, Class<T> aTo, INKFRequestContext aHelper) throws NKFException
	{
		Object result = aRep;
		if (!aTo.isAssignableFrom(aRep.getClass()))
		{
			result = aHelper.transrept(aRep, aTo);
		}
		return (T)result;
	}

	/**
	 * Runs its body only while mParam is null. The upload/, body and parameter branches and
	 * innerEquals all rely on it having run first.
	 */
	private void ensureParamsProcessed() throws IOException
	{
		if (mParam == null)
		{
			mParam = sFailedParam;
			String encoding = mRequest.getCharacterEncoding();
			String JETTY_ASSUMED_ENCODING="UTF-8";
			String mime = mRequest.getContentType();
			int hash = 0;
			HDSBuilder b = new HDSBuilder();
			// Multipart parts without a filename are read as text in the request charset, or in
			// the configured default when none is declared. Parts with a filename add a node
			// holding the filename and record an upload aspect.
			if ((mime!=null) && (mime.startsWith("multipart/form-data")))
			{
				MultiPartRequest mpr = new MultiPartRequest(mRequest);
				String[] names = mpr.getPartNames();
				
				String localEncoding = encoding;
				if (localEncoding == null)
				{
					localEncoding = mConfig.getDefaultPostParamEncoding();
				}
				
				for (int i = 0; i < names.length; i++)
				{
					String name = names[i];
					String filename = mpr.getFilename(name);
					if (filename ==null)
					{
						InputStream is = mpr.getInputStream(name);
						InputStreamReader isr = new InputStreamReader(is,localEncoding);
						StringWriter sw = new StringWriter(mpr.getContentLength(name));
						while (isr.ready())
						{
							sw.write(isr.read());
						}
						String value = sw.toString();
						hash = hash ^ value.hashCode();
						b.addNode(name, value);
						
					}
					else
					{
						b.addNode(name, filename);
						if (mUploads == null)
						{
							mUploads = new HashMap();
						}
						mUploads.put(name, new ParameterUploadAspect(mpr,name));
					}

				}
			}
			// Example: a 10-byte JSON POST is kept in mContent, while a form POST yields only
			// parameters. The content type must be absent or non-form, and the length must be
			// positive.
			if (((mime == null) || 
					((mime != null) && 
						(!(mime.startsWith("application/x-www-form-urlencoded") || (mime.startsWith("multipart/form-data"))))
					)) && (mRequest.getContentLength() > 0) )
			{
				ByteArrayOutputStream baos = new ByteArrayOutputStream(mRequest.getContentLength());
				Utils.pipe(mRequest.getInputStream(), baos);
				mContent = new ByteArrayRepresentation(baos,mRequest.getCharacterEncoding());
			}
			String assumedEncoding = mConfig.getDefaultPostParamEncoding();
			// Undeclared POST bodies are taken as UTF-8 by the container. When the configured
			// default differs, each value is turned back into its UTF-8 bytes and decoded with the
			// configured encoding.
			boolean unmanglePostParams = mRequest.getMethod().equals("POST") && (encoding == null) && (!assumedEncoding.equals(JETTY_ASSUMED_ENCODING));
			Enumeration<String> i = mRequest.getParameterNames();
			ArrayList<String> paramNames = new ArrayList<String>(16);
			while (i.hasMoreElements())
			{
				paramNames.add(i.nextElement());
			}
			// Sorting names makes node order depend only on content, so innerEquals can compare
			// nodes position by position. Values of one name keep the container's order.
			Collections.sort(paramNames);
			for (String name : paramNames)
			{
				for (String value : mRequest.getParameterValues(name))
				{
					if (unmanglePostParams)
					{
						byte[] bytes = value.getBytes(JETTY_ASSUMED_ENCODING);
						value = new String(bytes,assumedEncoding);
					}
					b.addNode(name, value);
					// Only values feed the hash, so parameter names are checked solely in the node
					// comparison.
					hash = hash ^ value.hashCode();
				}
			}
			mParam = b.getRoot();		
			mParamHash = hash;
		}
	}

	/**
	 * For resolution, any other wrapper counts as equal, whatever its request.
	 */
	public boolean resolveEquals(Object aOther)
	{
		return aOther instanceof HTTPRequestSpace2Wrapper;
	}

	public Map getResponseCookies()
	{
		return mResponseCookies;
	}

	public Map getResponseHeaders()
	{
		return mResponseHeaders;
	}

	public int getResponseCode()
	{
		return mResponseCode;
	}

	public String getResponseRedirect()
	{
		return mResponseRedirect;
	}

	/**
	 * True only when a redirect target is set and the code is still 200; for example, a redirect
	 * plus a SINK of 302 gives false.
	 */
	public boolean shouldRedirect()
	{
		if ((mResponseRedirect != null) && (mResponseCode == HttpServletResponse.SC_OK))
			return true;
		return false;
	}

	
	/**
	 * Replays response metadata through the same sink as direct SINK requests. For example, the
	 * key "httpResponse:/code" becomes "code"; keys without the prefix are skipped.
	 */
	void applyResponseMetadata(IRequestResponseFields aResponseMetadata, INKFRequestContext aContext) throws NKFException
	{
		for (int i=0;i<aResponseMetadata.size();i++)
		{
			String key = aResponseMetadata.getKey(i);
			if (key.startsWith(HTTP_RESPONSE_SCHEME))
			{
				key = key.substring(HTTP_RESPONSE_SCHEME.length());
				Object value = aResponseMetadata.getValue(i);
				innerProcessResponseSink(key, value, aContext);
			}
		}
	}
	
	@Override
	public boolean equals(Object aOther)
	{
		// The checks run in order. Identity gives true; full access on either side gives false;
		// neither side having basic access gives true, since nothing request-specific was read;
		// otherwise innerEquals decides.
		if (aOther instanceof HTTPRequestSpace2Wrapper)
		{
			HTTPRequestSpace2Wrapper other = (HTTPRequestSpace2Wrapper)aOther;
			if (aOther == this)
			{
				return true;
			}
			else if ((mAdvancedAccess) || (other.mAdvancedAccess))
			{
				return false;
			}
			if ((!mBasicAccess) && (!other.mBasicAccess))
			{
				return true;
			}
			return innerEquals(other);
			
		}
		return false;
	}
	
	/**
	 * Compares the decoded URL, then the method, then the parameters. Parsing marks both sides as
	 * having basic access, and any parse failure gives false.
	 */
	private boolean innerEquals(HTTPRequestSpace2Wrapper aOther)
	{
		boolean result = mURL.equals(aOther.mURL);
		
		if (result)
		{
			result = mMethod.equals(aOther.mMethod);
			if (result)
			{
				try
				{
				mBasicAccess = true;
				aOther.mBasicAccess = true;
				ensureParamsProcessed();
				aOther.ensureParamsProcessed();
				}
				catch (Exception e)
				{
					// Parameters that cannot be parsed cannot be compared, so the wrappers are not equal.
					return false;
				}
				// Different hashes prove the parameters differ. Equal hashes still need the
				// node-by-node check, because different value sets can XOR to the same number.
				if (mParamHash == aOther.mParamHash)
				{
					IHDSNode[] ch1 = mParam.getChildren();
					 IHDSNode[] ch2 = aOther.mParam.getChildren();
					 if (ch1.length == ch2.length)
					 {
						 for (int i=0;i<ch1.length;i++)
						 {
							 if (!ch1[i].getName().equals(ch2[i].getName()) || !ch1[i].getValue().equals(ch2[i].getValue()))
							 {
								 result = false;
								 break;
							 }
						 }
					 }
					 else
					 {
						 result = false;
					 }
				}
				else
				{
					result = false;
				}
			}
		}
		
		return result;
	}
	
	@Override
	public int hashCode()
	{
		// Depends only on the decoded URL.
		return mHash;
	}
	

}
