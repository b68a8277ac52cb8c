/*
 * Builds the space that answers httpRequest:, httpResponse: and wsResponse: identifiers. Its four
 * endpoints only parse the identifier; each looks at the space of the current request scope and,
 * when that is a HTTPRequestSpace2Wrapper, hands the whole request context to it, so the data for
 * the live exchange comes from the wrapper, not from this space. When the scope's space is
 * anything else, an endpoint sets no response. The space sits in the bridge overlay's owning space
 * and module.
 */
package org.dorvitor.http.transport;

import org.dorvitor.container.IKernel;
import org.dorvitor.layer0.bnf.BNFGrammarFactory;
import org.dorvitor.layer0.bnf.IGrammarGroup;
import org.dorvitor.layer0.meta.impl.EndpointArgumentMetaImpl;
import org.dorvitor.layer0.nkf.INKFRequestContext;
import org.dorvitor.module.standard.StandardSpace;
import org.dorvitor.module.standard.endpoint.IStandardEndpoint;
import org.dorvitor.module.standard.endpoint.StandardAccessorImpl;
import org.dorvitor.urii.ClassLoaderWithExports;
import org.dorvitor.urii.ISpace;

public class HTTPRequestSpace2 extends StandardSpace
    {

    /**
     * Built once in the constructor, registered as the space's mappings and returned by
     * getEndpoints.
     */
    private final IStandardEndpoint[] mEndpoints;
    
    public HTTPRequestSpace2(HTTPBridgeOverlay aBridge, IKernel aKernel) throws Exception
        {
        super(aBridge.getOwningSpace(), aBridge.getOwningSpace().getOwningModule(), null);

        mEndpoints = createEndpoints(aKernel);
        setMappings(mEndpoints);

        setName("HTTP Request Response Space");
        }

    /**
     * This space offers no class loader of its own.
     */
    public ClassLoaderWithExports getClassLoader()
        {
        return null;
        }

    private static IStandardEndpoint[] createEndpoints(IKernel aKernel) throws Exception
        {
        
        // Requests with one segment after httpRequest:/ go to HTTPRequestEndpoint1, and requests
        // with a further /name go to HTTPRequestEndpoint2.
        return new IStandardEndpoint[]{new HTTPRequestEndpoint1(aKernel),new HTTPRequestEndpoint2(aKernel),new HTTPResponseEndpoint(aKernel),new WSTransport(aKernel)};
        }
    
    public IStandardEndpoint[] getEndpoints()
        {
        return mEndpoints;
        }


    /**
     * Matches httpRequest:/ followed by exactly one path segment, captured as the type argument.
     */
    private static class HTTPRequestEndpoint1 extends HTTPRequestEndpoint
        {
        public HTTPRequestEndpoint1(IKernel aKernel) throws Exception
            {
            //httpRequest:/type
            IGrammarGroup g1 = BNFGrammarFactory.createGroup(null);
            BNFGrammarFactory.createText(g1, "httpRequest:/");
            IGrammarGroup g2 = BNFGrammarFactory.createGroup(g1, "type", null);
            BNFGrammarFactory.createRegex(g2, BNFGrammarFactory.BUILTIN_PATH_SEGMENT);
            declareGrammar(BNFGrammarFactory.createGrammar(g1, aKernel.getLogger()));
            declareArgument(new EndpointArgumentMetaImpl("type", "type of request resource", null, null, null, false, null));
            // The id names this endpoint within the space's mappings.
            setParameterRaw("id", "http:request1", aKernel);
            }
        }

    private static class HTTPRequestEndpoint2 extends HTTPRequestEndpoint
        {
        public HTTPRequestEndpoint2(IKernel aKernel) throws Exception
            {
            //httpRequest:/type/name
            IGrammarGroup g1 = BNFGrammarFactory.createGroup(null);
            BNFGrammarFactory.createText(g1, "httpRequest:/");
            IGrammarGroup g2 = BNFGrammarFactory.createGroup(g1, "type", null);
            BNFGrammarFactory.createRegex(g2, BNFGrammarFactory.BUILTIN_PATH_SEGMENT);
            // The literal slash separates the type segment from the name.
            BNFGrammarFactory.createText(g1, "/");
            IGrammarGroup g3 = BNFGrammarFactory.createGroup(g1, "name", null);
            // The name may be anything after the second slash. For example,
            // httpRequest:/cookie/DORVITOR_SESSION_COOKIE gives type "cookie" and name
            // "DORVITOR_SESSION_COOKIE".
            BNFGrammarFactory.createRegex(g3, BNFGrammarFactory.BUILTIN_ANYTHING);
            declareGrammar(BNFGrammarFactory.createGrammar(g1, aKernel.getLogger()));
            declareArgument(new EndpointArgumentMetaImpl("type", "type of request resource", null, null, null, false, null));
            declareArgument(new EndpointArgumentMetaImpl("name", "name of request resource", null, null, null, false, null));
            setParameterRaw("id", "http:request2", aKernel);
            }
        }

    /**
     * Base of both request accessors; subclasses only add grammar and arguments. Source and exists
     * requests are forwarded the same way, with the verb still in the context passed on.
     */
    private static class HTTPRequestEndpoint extends StandardAccessorImpl
        {
        public HTTPRequestEndpoint()
            {
            declareThreadSafe();
            }
        
        public void onSource(INKFRequestContext aContext) throws Exception
            {
            // The wrapper is found through the request scope, so these shared, thread-safe
            // endpoints hold no per-request state.
            ISpace space = aContext.getKernelContext().getThisKernelRequest().getRequestScope().getSpace();
            if(space instanceof HTTPRequestSpace2Wrapper)
                {
                ((HTTPRequestSpace2Wrapper)space).onRequestFromEndpoint(aContext);
                }
            }

        public void onExists(INKFRequestContext aContext) throws Exception
            {
            ISpace space = aContext.getKernelContext().getThisKernelRequest().getRequestScope().getSpace();
            if(space instanceof HTTPRequestSpace2Wrapper)
                {
                ((HTTPRequestSpace2Wrapper)space).onRequestFromEndpoint(aContext);
                }
            }
        }
    
    /**
     * Matches httpResponse:/ followed by any path, and forwards sink requests to the wrapper in
     * the same way.
     */
    private static class HTTPResponseEndpoint extends StandardAccessorImpl
        {
        public HTTPResponseEndpoint(IKernel aKernel) throws Exception
            {
            declareThreadSafe();
            IGrammarGroup g1 = BNFGrammarFactory.createGroup(null);
            BNFGrammarFactory.createText(g1, "httpResponse:/");
            IGrammarGroup g2 = BNFGrammarFactory.createGroup(g1, "path", null);
            BNFGrammarFactory.createRegex(g2, BNFGrammarFactory.BUILTIN_ANYTHING);
            declareGrammar(BNFGrammarFactory.createGrammar(g1, aKernel.getLogger()));
            setParameterRaw("id", "http:response", aKernel);
            }
        
        public void onSink(INKFRequestContext aContext) throws Exception
            {
            ISpace space = aContext.getKernelContext().getThisKernelRequest().getRequestScope().getSpace();
            if(space instanceof HTTPRequestSpace2Wrapper)
                {
                ((HTTPRequestSpace2Wrapper)space).onRequestFromEndpoint(aContext);
                }
            }
        }
    
    
    private static class WSTransport extends StandardAccessorImpl
        {
        public WSTransport(IKernel aKernel) throws Exception
            {
            declareThreadSafe();
            IGrammarGroup g1 = BNFGrammarFactory.createGroup(null);
            BNFGrammarFactory.createText(g1, "wsResponse:/");
            IGrammarGroup g2 = BNFGrammarFactory.createGroup(g1, "path", null);
            // The alternation accepts only wsResponse:/message and wsResponse:/disconnect.
            BNFGrammarFactory.createRegex(g2, "message|disconnect");
            declareGrammar(BNFGrammarFactory.createGrammar(g1, aKernel.getLogger()));
            setParameterRaw("id", "ws:response", aKernel);
            }

        public void onSink(INKFRequestContext aContext) throws Exception
            {
            ISpace space = aContext.getKernelContext().getThisKernelRequest().getRequestScope().getSpace();
            if(space instanceof HTTPRequestSpace2Wrapper)
                {
                ((HTTPRequestSpace2Wrapper)space).onRequestFromEndpoint(aContext);
                }
            }
        }
    
    }
