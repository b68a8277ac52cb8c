/*
 * Wraps one servlet request as a space: httpRequest:/ SOURCE and EXISTS requests are answered from
 * the HttpServletRequest, and httpResponse:/ SINK requests are stored in response fields that
 * callers read back through the getters. wsResponse:/ sinks go to the attached WebSocket, if there
 * is one. Parameters and a raw body are parsed lazily by ensureParamsProcessed, at most once per
 * instance, and the result is shared by the param branches and by equality checks. Each answered
 * request sets either a basic or an advanced access flag, and equals uses those flags to decide
 * how strictly two wrappers are compared. applyResponseMetadata replays response metadata through
 * the same sink logic as direct SINK requests.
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

import org.dorvitor.container.IKernel;
import org.dorvitor.http.transport.representation.NKWebSocket;
import org.dorvitor.http.transport.representation.ParameterUploadAspect;
import org.dorvitor.http.util.MultiPartRequest;
import org.dorvitor.layer0.nkf.INKFRequestContext;
import org.dorvitor.layer0.nkf.INKFRequestReadOnly;
import org.dorvitor.layer0.nkf.INKFResponse;
import org.dorvitor.layer0.nkf.NKFException;
import org.dorvitor.layer0.nkf.impl.NKFTransportContextImpl;
import org.dorvitor.layer0.representation.ByteArrayRepresentation;
import org.dorvitor.layer0.representation.IHDSNode;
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

public class HTTPRequestSpace2Wrapper extends StandardSpace
    {
    public static final String HTTP_REQUEST_SCHEME = "httpRequest:/";
    public static final String HTTP_RESPONSE_SCHEME = "httpResponse:/";
    public static final String WEBSOCKET_RESPONSE_SCHEME = "wsResponse:/";
    public static final String HTTP_PARAM_SET = "params";
    public static final String HTTP_PARAM_SPACE = "param/";
    public static final String HTTP_POST_PARAM_SPACE = "postParam/";
    public static final String HTTP_QUERY_STRING = "query";
    public static final String HTTP_URL = "url";
    public static final String HTTP_BODY = "body";
    public static final String HTTP_UPLOAD = "upload/";
    public static final String HTTP_METHOD = "method";
    public static final String HTTP_HEADER = "header/";
    public static final String HTTP_HEADERS = "headers";
    public static final String HTTP_RESPONSE_CODE = "code";
    public static final String HTTP_COOKIE = "cookie/";
    public static final String HTTP_COOKIE_SINK = "cookie";
    public static final String HTTP_REMOTEHOST = "remote-host";
    public static final String HTTP_REDIRECT = "redirect";
    public static final String HTTP_LOW_LEVEL_REQUEST = "advanced/HttpServletRequest";
    
    private final HttpServletRequest mRequest; // currently active request
    private final HTTPBridgeOverlayConfig mConfig;
    private final NKWebSocket mWS;
    private final INKFRequestContext mTransportContext;
    
    private final String mURL;
    /**
     * Hash of the decoded URL, taken once; hashCode returns it without regard to method or
     * parameters.
     */
    private final int mHash;
    private final String mMethod; 
    /**
     * Shared empty tree, assigned to mParam before parsing starts so that a nested call sees a
     * non-null value and returns.
     */
    private static IHDSNode sFailedParam; 
    
    /**
     * Stays null unless a multipart part carries a filename; keys are part names and values are
     * ParameterUploadAspect objects.
     */
    private Map mUploads; // ParameterUploadAspect
    /**
     * Set only for a non-form body whose content length is positive; otherwise it stays null and
     * the body resource gives no response.
     */
    private IReadableBinaryStreamRepresentation mContent;
    private IHDSNode mParam; // lazy-creation of parameters from request 
    /**
     * XOR of the hashCode of each parsed value, so two equal values cancel out. For example,
     * values "a" and "a" give 0. It is only a quick filter before innerEquals compares entries.
     */
    private int mParamHash; // aggregate hash of all parameter key/values
    /**
     * Keyed by cookie name plus path. A second cookie with the same name and path replaces the
     * first.
     */
    private Map mResponseCookies = new CheapMap(2);
    private Map mResponseHeaders = new CheapMap(2);
    /**
     * Stays 200 unless a code is sunk; shouldRedirect depends on it remaining 200.
     */
    private int mResponseCode = HttpServletResponse.SC_OK;
    private String mResponseRedirect;
    /**
     * Set when a request read only parameter, URL, query-string or method data; equals then
     * compares those values.
     */
    private boolean mBasicAccess;
    /**
     * Set when any other request data was read (body, headers, cookies, uploads, remote host or
     * the raw request); equals then treats this wrapper as different from every other instance.
     */
    private boolean mAdvancedAccess;
    
    static
        {
        // Built once per class load; the root has no children, so param lookups made during a
        // failed parse find nothing.
        HDSBuilder b = new HDSBuilder();
        sFailedParam = b.getRoot();
        }
    
    public HTTPRequestSpace2Wrapper(HTTPBridgeOverlay aBridge, HTTPRequestSpace2 aWrappedSpace, HttpServletRequest aRequest, HTTPBridgeOverlayConfig aConfig, NKWebSocket aWS)
        {
        super(aBridge.getOwningSpace(),aBridge.getOwningSpace().getOwningModule(),null);
        mRequest = aRequest;
        mConfig = aConfig;
        mWS = aWS;
        //copy all the endpoints
        setMappings(aWrappedSpace.getEndpoints());
        setName("HTTP Request Response Space");
        setState("protospace", aWrappedSpace);
        
        // Decoded before hashing, so percent-encoded and plain forms of the same URL get the same
        // mHash and compare equal in innerEquals.
        mURL = Utils.decode(aRequest.getRequestURL().toString());
        mHash = mURL.hashCode();
        mMethod = aRequest.getMethod();
        // Only a WebSocket connection gets a transport context. Its scope chain puts this space at
        // the root with the bridge's delegate space above it as a non-durable level, so requests
        // issued later over the socket resolve through both.
        if(mWS != null)
            {
            IRequestScopeLevel injectionScope = RequestScopeLevelImpl.createRootScopeLevel(this);
            injectionScope = RequestScopeLevelImpl.createNonDurableScopeLevel(aBridge.getDelegateSpace(), injectionScope);
            IKernel k = aWrappedSpace.getKernel();
            mTransportContext = new NKFTransportContextImpl(k,this,this,null,injectionScope);
            // Registers this space with the socket, so outbound sinks reach this wrapper.
            mWS.setTransportSpace(this);
            }
        else
            mTransportContext = null;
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
        // Removes this wrapper from the bridge configuration's bookkeeping; the socket itself is
        // not closed here.
        mConfig.remove(this);
        }
    
    /**
     * Dispatches on the identifier prefix. Anything that is neither httpRequest:/ nor wsResponse:/
     * is handled as httpResponse:/, which holds for the three schemes the endpoint grammars
     * accept.
     */
    public void onRequestFromEndpoint(INKFRequestContext aContext) throws Exception
        {
        Object response = null;
        String contentType = "text/plain";
        int verb = aContext.getThisRequest().getVerb();
        String identifier = aContext.getThisRequest().getIdentifier();
        if(identifier.startsWith(HTTP_REQUEST_SCHEME))
            {
            
            // Enforced here as well as by the endpoints, because only SOURCE and EXISTS handlers
            // are shown delegating for httpRequest:/.
            if(verb != INKFRequestReadOnly.VERB_SOURCE && verb != INKFRequestReadOnly.VERB_EXISTS)
                {
                throw new NKFException("httpRequest is SOURCE,EXISTS only");
                }
            
            // Each branch that reads only parameter, URL, query or method data clears this flag;
            // every other branch leaves it true and marks advanced access below.
            boolean fullAccess = true;
            String type = identifier.substring(HTTP_REQUEST_SCHEME.length());
            // The whole parameter tree; with contentType null, no MIME type is set on the
            // response.
            if(type.equals(HTTP_PARAM_SET))
                {
                ensureParamsProcessed();
                response = mParam;
                contentType = null;
                fullAccess = false;
                }
            else if(type.startsWith(HTTP_PARAM_SPACE))
                {
                ensureParamsProcessed();
                String param = type.substring(HTTP_PARAM_SPACE.length());
                // Returns only the first value when a name repeats. A missing name leaves response
                // null, so SOURCE gives no response and EXISTS gives false.
                response = mParam.getFirstValue(param);  
                contentType = null;
                fullAccess = false;
                }
            else if(type.startsWith(HTTP_POST_PARAM_SPACE))
                {
                // The servlet container merges query-string and body parameters into one set, so
                // the method check and the query scan below ensure the value can only have come
                // from the POST body.
                if(!mMethod.equals("POST"))
                    {
                    throw new NKFException("http:/request/postParam/ can only be SOURCEed when HTTP request is POST");
                    }

                ensureParamsProcessed();
                String param = type.substring(HTTP_POST_PARAM_SPACE.length());
                
                // if there is postParam/foo and query-string param foo then die
                String queryString = mRequest.getQueryString();
                if(queryString != null)
                    {
                    // Rejects when a decoded query parameter name is "<param>". For example,
                    // postParam/foo is rejected with query a=1&f%6Fo=2.
                    for(String pair : queryString.split("&"))
                        {
                        // A pair without "=" is compared whole. For example, "foo" in a=1&foo
                        // matches postParam/foo.
                        if(Utils.decode(pair.split("=")[0]).equals(param))
                            {
                            throw new NKFException("A query parameter with the same name has been supplied. Possible security violation. Recommend rejecting the request");
                            }
                        }
                    }
                
                response = mParam.getFirstValue(param);
                contentType = null;
                fullAccess = false;
                }
            else if(type.equals(HTTP_BODY))
                {
                // Needed because mContent is filled only as a side effect of parameter processing.
                // For form or multipart content it stays null, and no response is produced.
                ensureParamsProcessed();
                if(mContent != null)
                    {
                    response = mContent;
                    contentType = mRequest.getContentType();
                    }
                }
            else if(type.equals(HTTP_URL))
                {
                // The URL as decoded in the constructor, not the raw request URL.
                response = mURL;
                fullAccess = false;
                }
            else if(type.equals(HTTP_QUERY_STRING))
                {
                response = mRequest.getQueryString();
                fullAccess = false;
                }
            else if(type.startsWith(HTTP_UPLOAD))
                {
                // Parsing must come first, because mUploads is only filled while multipart parts
                // are processed.
                ensureParamsProcessed();
                String upload = type.substring(HTTP_UPLOAD.length());
                if(mUploads == null)
                    throw new Exception("No file uploads - check form enctype attribute is \"multipart/form-data\" ");
                // An unknown part name yields null, so no response is created rather than an
                // error.
                response =  mUploads.get(upload);
                contentType = null;
                }
            else if(type.equals(HTTP_METHOD))
                {
                // The response is created here directly and response stays null, which is why the
                // EXISTS check below treats method as always present.
                aContext.createResponseFrom(mRequest.getMethod());
                fullAccess = false;
                }
            else if(type.startsWith(HTTP_HEADER))
                {
                String field = type.substring(HTTP_HEADER.length());
                // getHeader returns only one value for a repeated header; use httpRequest:/headers
                // to get all of them.
                response = mRequest.getHeader(field);
                }
            else if(type.startsWith(HTTP_HEADERS))
                {
                HDSBuilder b = new HDSBuilder();
                Enumeration e = mRequest.getHeaderNames();
                while(e.hasMoreElements())
                    {
                    String name = (String) e.nextElement();
                    Enumeration f = mRequest.getHeaders(name);
                    while(f.hasMoreElements())
                        {
                        String value = (String) f.nextElement();
                        // A header with several values adds one node per value under the same
                        // name.
                        b.addNode(name,value);
                        }
                    }
                response = b.getRoot();
                }
            else if(type.startsWith(HTTP_COOKIE))
                {
                String name = type.substring(HTTP_COOKIE.length());
                // The servlet API returns null rather than an empty array when the request carries
                // no cookies.
                Cookie[] cookies = mRequest.getCookies();
                if(cookies != null)
                    {
                    for(int i=0;i<cookies.length;i++)
                        {
                        // Returns the first cookie with a matching name, even if several paths
                        // share that name.
                        if(cookies[i].getName().equals(name))
                            {
                            response = cookies[i];
                            break;
                            }
                        }
                    }
                }
            else if(type.equals(HTTP_REMOTEHOST))
                {
                response = mRequest.getRemoteHost();
                }
            else if(type.equals(HTTP_LOW_LEVEL_REQUEST))
                {
                response = mRequest;
                }
            else
                {
                //propagate exception..
                INKFRequestReadOnly req = aContext.getThisRequest();
                // The verb is turned into text for the formatted message; any unknown
                // httpRequest:/ resource ends here.
                String verb2 = RequestFactory.verbString(req.getVerb());
                NKFException e = aContext.createFormattedException("EX_BAD_HTTP_RESOURCE", "MSG_BAD_HTTP_RESOURCE",null,null,
                        new Object[]{verb2,req.getIdentifier()});
                throw e;
                }
            
            // EXISTS answers whether a value was found; the method always exists. SOURCE with no
            // value creates no response.
            if(aContext.getThisRequest().getVerb() == INKFRequestReadOnly.VERB_EXISTS)
                {
                boolean exists = (response != null) || type.equals(HTTP_METHOD);
                aContext.createResponseFrom(exists?Boolean.TRUE:Boolean.FALSE);
                }
            else
                {
                if(response != null)
                    {
                    INKFResponse nkfResp = aContext.createResponseFrom(response);
                    nkfResp.setExpiry(2);
                    if(contentType != null)
                        nkfResp.setMimeType(contentType);
                    }
                }
            // Set even when no value was found, so a plain lookup still affects how equals
            // compares this wrapper.
            if(fullAccess)
                mAdvancedAccess = true;
            else
                mBasicAccess = true;
            }
        else if(identifier.startsWith(WEBSOCKET_RESPONSE_SCHEME))
            {
            // WebSocket sinks go to the socket immediately; nothing is stored in the response
            // fields.
            String type = identifier.substring(WEBSOCKET_RESPONSE_SCHEME.length());
            if(verb != INKFRequestReadOnly.VERB_SINK)
                {
                throw new NKFException("wsResponse is SINK only");
                }
            Object value = aContext.getThisRequest().getPrimary();
            innerProcessWSResponseSink(type,value,aContext);
            }
        else
            {
            // The part after httpResponse:/ chooses the field, for example "code" or
            // "header/X-Foo".
            String type = identifier.substring(HTTP_RESPONSE_SCHEME.length());
            if(verb != INKFRequestReadOnly.VERB_SINK)
                {
                throw new NKFException("httpResponse is SINK only");
                }
            Object value = aContext.getThisRequest().getPrimary();
            innerProcessResponseSink(type,value,aContext);
            }
        }
    
    private void innerProcessWSResponseSink(String aType, Object aValue, INKFRequestContext aHelper) throws NKFException, IOException
        {
        // Both "message" and "disconnect" require a socket that is still open; otherwise the sink
        // fails with an NKFException.
        if(mWS != null && mWS.getOutbound().isOpen())
            {
            if(aType.startsWith("message"))
                {
                // The primary value is sourced as a String through the context rather than cast
                // from the value argument, so a conversion to String is applied when needed.
                String m = (String)aHelper.sourcePrimary(String.class);
                mWS.getOutbound().sendMessage(m);
                mWS.log("MSG_WS_MESSAGE_OUTBOUND");
                }
            if(aType.startsWith("disconnect"))
                {
                Boolean d = (Boolean)aHelper.sourcePrimary(Boolean.class);
                // Disconnects only when the sunk value is true; a false value is accepted and
                // ignored.
                if(d)
                    {
                    mWS.getOutbound().disconnect();
                    mWS.log("MSG_WS_DISCONNECT_OUTBOUND");
                    }
                }
            }
        else
            throw new NKFException("WebSocket not Available");
        }
    
    
    /**
     * Shared by direct SINK requests and applyResponseMetadata. Types matching none of these
     * prefixes are ignored without an error.
     */
    private void innerProcessResponseSink(String aType, Object aValue, INKFRequestContext aHelper) throws NKFException
        {
        if(aType.startsWith(HTTP_COOKIE_SINK))
            {
            Cookie cookie = transreptIfNeeded(aValue,Cookie.class,aHelper);
            // For example, cookie "sid" with path "/" is stored under "sid/".
            mResponseCookies.put(cookie.getName()+cookie.getPath(),cookie);
            }
        else if(aType.startsWith(HTTP_HEADER))
            {
            String name = aType.substring(HTTP_HEADER.length());
            //aValue unconverted
            mResponseHeaders.put(name,aValue);
            }
        else if(aType.startsWith(HTTP_RESPONSE_CODE))
            {
            // Converted to Integer when needed. For example, a code of 404 makes shouldRedirect
            // return false even when a redirect is set.
            Integer cd = (Integer)transreptIfNeeded(aValue,Integer.class,aHelper);
            mResponseCode = cd.intValue();
            }
        else if(aType.startsWith(HTTP_REDIRECT))
            {
            mResponseRedirect = transreptIfNeeded(aValue,String.class,aHelper);
            }
        }

    /**
     * Casts directly when the value is already of the target class or a subclass, and asks the
     * context to transrept it only otherwise.
     */
    private <T> T transreptIfNeeded(Object aRep, Class<T> aTo, INKFRequestContext aHelper) throws NKFException
        {
        T result = (T)aRep;
        if(!(aTo.isAssignableFrom(aRep.getClass())))
            {
            result = (T)aHelper.transrept(aRep,aTo);
            }
        return result;
        }
    
    /**
     * Parses once: after the first call, mParam is non-null and later calls return at once. If
     * parsing throws, mParam remains the empty sFailedParam tree, so later calls do not retry and
     * every parameter looks absent.
     */
    private void ensureParamsProcessed() throws IOException
        {
        if(mParam == null)
            {
            mParam = sFailedParam; // paranoia: break recursion
            String encoding = mRequest.getCharacterEncoding();
            String mime = mRequest.getContentType();
            int hash = 0;
            
            HDSBuilder b = new HDSBuilder();
            if(mime != null && mime.startsWith("multipart/form-data"))
                {
                MultiPartRequest mpr = new MultiPartRequest(mRequest);
                String[] names = mpr.getPartNames();
                // Multipart text parts are decoded with the request's charset, or with the
                // configured default when the request gives none.
                String localEncoding = encoding;
                if(localEncoding == null)
                    {
                    localEncoding = mConfig.getDefaultPostParamEncoding();
                    }

                for(int i=0;i<names.length;i++)
                    {
                    String name = names[i];
                    String filename = mpr.getFilename(name);
                    // File parts add their filename as the parameter value, without changing the
                    // hash, and register an upload aspect under the part name.
                    if(filename != null)
                        {
                        b.addNode(name,filename);
                        
                        if(mUploads == null)
                            {
                            mUploads = new HashMap();
                            }
                        mUploads.put(name,new ParameterUploadAspect(mpr,name));
                        }
                    else
                        {
                        InputStream is = mpr.getInputStream(name);
                        InputStreamReader isr = new InputStreamReader(is,localEncoding);
                        StringWriter sw = new StringWriter(mpr.getContentLength(name));
                        while(isr.ready())
                            {
                            sw.write(isr.read());
                            }
                        String value = sw.toString();
                        hash = hash ^ value.hashCode();
                        b.addNode(name,value);
                        }
                    
                    }
                }
            // A raw body is kept only for content that is not a form type, including requests with
            // no Content-Type at all.
            if((mime == null) || 
                (mime != null && 
                    !mime.startsWith("application/x-www-form-urlencoded") &&
                    !mime.startsWith("multipart/form-data")))
                {
                // A content length of 0, or -1 when the length is unknown, leaves mContent null.
                if(mRequest.getContentLength() > 0)
                    {
                    ByteArrayOutputStream baos = new ByteArrayOutputStream(mRequest.getContentLength());
                    Utils.pipe(mRequest.getInputStream(),baos);
                    mContent = new ByteArrayRepresentation(baos,mRequest.getCharacterEncoding());
                    }
                }
            
            final String JETTY_ASSUMED_ENCODING = "UTF-8";
            String assumedEncoding = mConfig.getDefaultPostParamEncoding();
            // When a POST has no charset and the configured default differs from UTF-8, the
            // container has decoded the values as UTF-8. Each value is therefore turned back into
            // its UTF-8 bytes and decoded with the configured default, for example ISO-8859-1.
            boolean unmanglePostParams = 
                (mRequest.getMethod().equals("POST") && encoding == null && !assumedEncoding.equals(JETTY_ASSUMED_ENCODING)); 
                
            Enumeration<String> i = mRequest.getParameterNames();
            ArrayList<String> paramNames = new ArrayList<>(16);
            while(i.hasMoreElements())
            	paramNames.add(i.nextElement());
            // Sorting puts the children in the same order for two requests whose parameters arrive
            // in different orders, which innerEquals needs because it compares entries by
            // position.
            Collections.sort(paramNames);
            for(String name : paramNames)
                {
                for(String value : mRequest.getParameterValues(name))
                    {
                    if(unmanglePostParams)
                        {
                        // no charset specified on a POST request and the
                        // configured default differs from the assumed one
                        byte[] b2 = value.getBytes(JETTY_ASSUMED_ENCODING);
                        value = new String(b2,assumedEncoding);
                        }
                    b.addNode(name,value);
                    hash = hash ^ value.hashCode();
                    }
                }
            
            // Replaces the sFailedParam placeholder only after parsing completes without an
            // exception.
            mParam = b.getRoot();
            mParamHash = hash;
            }
        }
    

    @Override
    public boolean resolveEquals(Object aOther)
        {
        // Any two wrappers count as equal for resolution, whatever request they hold.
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

    
    public boolean shouldRedirect()
        {
        // Redirects only while the code is still 200; a sunk code such as 500 overrides a sunk
        // redirect.
        return (mResponseRedirect != null) && (mResponseCode == HttpServletResponse.SC_OK);
        }
    
    /**
     * Replays each httpResponse:/-prefixed key through the sink logic after removing the prefix.
     * For example, key httpResponse:/code with value 302 sets mResponseCode; keys without the
     * prefix are skipped.
     */
    void applyResponseMetadata(IRequestResponseFields aResponseMetadata, INKFRequestContext aContext) throws NKFException 
        {
        for(int i=0;i<aResponseMetadata.size();i++)
            {
            String key = aResponseMetadata.getKey(i);
            if(key.startsWith(HTTP_RESPONSE_SCHEME))
                {
                key = key.substring(HTTP_RESPONSE_SCHEME.length());
                Object value = aResponseMetadata.getValue(i);
                innerProcessResponseSink(key,value,aContext);
                }
            }
        }

    
    
    @Override
    public boolean equals(Object aOther)
        {
        // Same instance gives true. Advanced access by either side gives false. If neither side
        // has read anything, the result is true. Otherwise URL, method and parameters are
        // compared.
        if(aOther instanceof HTTPRequestSpace2Wrapper)
            {
            HTTPRequestSpace2Wrapper other = (HTTPRequestSpace2Wrapper) aOther;
            if(aOther == this)
                return true;
            else if(!mAdvancedAccess && 
                    !other.mAdvancedAccess)
                {
                if(mBasicAccess || other.mBasicAccess)
                    {
                    return innerEquals(other);
                    }
                else
                    {
                    return true;
                    }
                }
            else
                return false;
            }
        return false;
        }
    
    /**
     * Compares URL, then method, then parameters. Parsing both sides here sets both basic flags
     * and can fill mParam on a wrapper that had not yet read any parameter.
     */
    private boolean innerEquals(HTTPRequestSpace2Wrapper aOther)
        {
        boolean result = mURL.equals(aOther.mURL);
        if(result)
            {
            result = mMethod.equals(aOther.mMethod);
            if(result)
                {
                try
                    {
                    mBasicAccess = true;
                    aOther.mBasicAccess = true;
                    ensureParamsProcessed();
                    aOther.ensureParamsProcessed();
                    }
                catch(Exception e)
                    {
                    // parameters that cannot be parsed cannot be compared, so not equal
                    return false;
                    }
                // Equal XOR hashes do not prove equality, so matching children are then compared
                // name by name and value by value in sorted order. For example, ?b=2&a=1 and
                // ?a=1&b=2 compare equal.
                if(mParamHash == aOther.mParamHash)
                    {
                    IHDSNode[] ch1 = mParam.getChildren();
                    IHDSNode[] ch2 = aOther.mParam.getChildren();
                    if(ch1.length == ch2.length)
                        {
                        for(int i=0;i<ch1.length;i++)
                            {
                            if(!ch1[i].getName().equals(ch2[i].getName()) ||
                                    !ch1[i].getValue().equals(ch2[i].getValue()))
                                {
                                result = false;
                                break;
                                }
                            }
                        }
                    else
                        result = false;
                    }
                else
                    result = false;
                }
            }
        return result;
        }


    public int hashCode()
        {
        // Uses only the URL hash, so wrappers for the same URL share a hash whatever their method
        // or parameters.
        return mHash;
        }
    }
