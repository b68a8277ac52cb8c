/*
 * Declares the prototype space that holds the HTTP transport's four endpoints, built once per
 * kernel. Two endpoints read the request, one records the response and one sends output to a
 * WebSocket. Each endpoint declares a grammar and an id and holds no request data of its own. When
 * invoked, an endpoint finds the space at the top of the request scope and, if that space is an
 * HTTPRequestSpace2Wrapper, passes the whole request context to its onRequestFromEndpoint. If the
 * space is anything else, the call returns without creating a response.
 */
package org.dorvitor.http.transport;

import org.dorvitor.container.IKernel;
import org.dorvitor.container.ILogger;
import org.dorvitor.layer0.bnf.BNFGrammarFactory;
import org.dorvitor.layer0.bnf.IGrammarGroup;
import org.dorvitor.layer0.meta.IIdentifierGrammar;
import org.dorvitor.layer0.meta.impl.EndpointArgumentMetaImpl;
import org.dorvitor.layer0.nkf.INKFRequestContext;
import org.dorvitor.module.standard.StandardSpace;
import org.dorvitor.module.standard.endpoint.IStandardEndpoint;
import org.dorvitor.module.standard.endpoint.StandardAccessorImpl;
import org.dorvitor.urii.ISpace;

public class HTTPRequestSpace2 extends StandardSpace
    {
    /**
     * Filled once in the constructor; getEndpoints returns this same array, and
     * HTTPRequestSpace2Wrapper passes it to its own setMappings.
     */
    private final IStandardEndpoint[] mEndpoints;
    
    public HTTPRequestSpace2(HTTPBridgeOverlay aBridge, IKernel aKernel) throws Exception
        {
        super(aBridge.getOwningSpace(),aBridge.getOwningSpace().getOwningModule(),null);
        
        // The endpoints must exist before setMappings is called, because that call registers them
        // with the space.
        mEndpoints = createEndpoints(aKernel);
        
        setMappings(mEndpoints);
        setName("HTTP Request Response Space");
        }
    
    /**
     * Both request endpoints share the httpRequest:/ prefix and differ only in whether a second
     * path segment follows.
     */
    private static IStandardEndpoint[] createEndpoints(IKernel aKernel) throws Exception
        {
        IStandardEndpoint ep1 = new HTTPRequestEndpoint1(aKernel);
        IStandardEndpoint ep2 = new HTTPRequestEndpoint2(aKernel);
        IStandardEndpoint ep3 = new HTTPResponseEndpoint(aKernel);
        IStandardEndpoint ep4 = new WSTransport(aKernel);
        return new IStandardEndpoint[] { ep1,ep2,ep3,ep4 };
        }
    
    public IStandardEndpoint[] getEndpoints()
        {
        return mEndpoints;
        }
    
    /**
     * Matches httpRequest:/ followed by one segment captured as "type". For example,
     * httpRequest:/params gives type "params".
     */
    private static class HTTPRequestEndpoint1 extends HTTPRequestEndpoint
        {
        public HTTPRequestEndpoint1(IKernel aKernel) throws Exception
            {
            IGrammarGroup g1 = BNFGrammarFactory.createGroup(null);
            BNFGrammarFactory.createText(g1,"httpRequest:/");
            IGrammarGroup g2 = BNFGrammarFactory.createGroup(g1,"type",null);
            BNFGrammarFactory.createRegex(g2,BNFGrammarFactory.BUILTIN_PATH_SEGMENT);
            ILogger logger = aKernel.getLogger();
            IIdentifierGrammar g = BNFGrammarFactory.createGrammar(g1,logger);
            declareGrammar(g);
            declareArgument(new EndpointArgumentMetaImpl("type","type of request resource",null,null,null,false,null));
            // The id keeps this endpoint apart from the two-segment variant, which uses
            // http:request2.
            setParameterRaw("id","http:request1",aKernel);
            }
        
        }
    
    /**
     * Matches httpRequest:/<type>/<name>. For example, httpRequest:/param/foo gives type "param"
     * and name "foo". The wrapper still reads the full identifier rather than these arguments.
     */
    private static class HTTPRequestEndpoint2 extends HTTPRequestEndpoint
        {
        public HTTPRequestEndpoint2(IKernel aKernel) throws Exception
            {
            IGrammarGroup g1 = BNFGrammarFactory.createGroup(null);
            BNFGrammarFactory.createText(g1,"httpRequest:/");
            IGrammarGroup g2 = BNFGrammarFactory.createGroup(g1,"type",null);
            BNFGrammarFactory.createRegex(g2,BNFGrammarFactory.BUILTIN_PATH_SEGMENT);
            BNFGrammarFactory.createText(g1,"/");
            IGrammarGroup g3 = BNFGrammarFactory.createGroup(g1,"name",null);
            BNFGrammarFactory.createRegex(g3,BNFGrammarFactory.BUILTIN_PATH_SEGMENT);
            ILogger logger = aKernel.getLogger();
            IIdentifierGrammar g = BNFGrammarFactory.createGrammar(g1,logger);
            declareGrammar(g);
            declareArgument(new EndpointArgumentMetaImpl("type","type of request resource",null,null,null,false,null));
            declareArgument(new EndpointArgumentMetaImpl("name","name of request resource",null,null,null,false,null));
            setParameterRaw("id","http:request2",aKernel);
            }
        
        }
    
    /**
     * Declares no grammar of its own; the two subclasses above supply it and inherit this SOURCE
     * and EXISTS delegation.
     */
    private static class HTTPRequestEndpoint extends StandardAccessorImpl
        {
        
        @Override
        public void onSource(INKFRequestContext aContext) throws Exception
            {
            // The request scope's space is the per-request wrapper when the request arrived
            // through the HTTP bridge, so the call reaches the live servlet request.
            ISpace space = aContext.getKernelContext().getThisKernelRequest().getRequestScope().getSpace();
            if(space instanceof HTTPRequestSpace2Wrapper)
                ((HTTPRequestSpace2Wrapper)space).onRequestFromEndpoint(aContext);
            }
        
        @Override
        public void onExists(INKFRequestContext aContext) throws Exception
            {
            ISpace space = aContext.getKernelContext().getThisKernelRequest().getRequestScope().getSpace();
            if(space instanceof HTTPRequestSpace2Wrapper)
                ((HTTPRequestSpace2Wrapper)space).onRequestFromEndpoint(aContext);
            }
        }
    
    /**
     * Sink-only endpoint for httpResponse:/ followed by any text, captured as "path". For example,
     * httpResponse:/header/X-Foo sets a response header.
     */
    private static class HTTPResponseEndpoint extends StandardAccessorImpl
        {
        
        public HTTPResponseEndpoint(IKernel aKernel) throws Exception
            {
            IGrammarGroup g1 = BNFGrammarFactory.createGroup(null);
            BNFGrammarFactory.createText(g1,"httpResponse:/");
            IGrammarGroup g2 = BNFGrammarFactory.createGroup(g1,"path",null);
            BNFGrammarFactory.createRegex(g2,BNFGrammarFactory.BUILTIN_ANYTHING);
            ILogger logger = aKernel.getLogger();
            IIdentifierGrammar g = BNFGrammarFactory.createGrammar(g1,logger);
            declareGrammar(g);
            setParameterRaw("id","http:response",aKernel);
            }
        
        @Override
        public void onSink(INKFRequestContext aContext) throws Exception
            {
            // With no wrapper in scope, the sunk value is dropped and nothing is recorded.
            ISpace space = aContext.getKernelContext().getThisKernelRequest().getRequestScope().getSpace();
            if(space instanceof HTTPRequestSpace2Wrapper)
                ((HTTPRequestSpace2Wrapper)space).onRequestFromEndpoint(aContext);
            }
        }

    /**
     * The regex limits the path to exactly "message" or "disconnect", so wsResponse:/message and
     * wsResponse:/disconnect are the only identifiers it matches.
     */
    private static class WSTransport extends StandardAccessorImpl
        {
        
        public WSTransport(IKernel aKernel) throws Exception
            {
            IGrammarGroup g1 = BNFGrammarFactory.createGroup(null);
            BNFGrammarFactory.createText(g1,"wsResponse:/");
            IGrammarGroup g2 = BNFGrammarFactory.createGroup(g1,"path",null);
            BNFGrammarFactory.createRegex(g2,"message|disconnect");
            ILogger logger = aKernel.getLogger();
            IIdentifierGrammar g = BNFGrammarFactory.createGrammar(g1,logger);
            declareGrammar(g);
            setParameterRaw("id","ws:response",aKernel);
            }
        
        @Override
        public void onSink(INKFRequestContext aContext) throws Exception
            {
            // Delegates like the response sink; the wrapper throws when no open WebSocket is
            // attached.
            ISpace space = aContext.getKernelContext().getThisKernelRequest().getRequestScope().getSpace();
            if(space instanceof HTTPRequestSpace2Wrapper)
                ((HTTPRequestSpace2Wrapper)space).onRequestFromEndpoint(aContext);
            }
        }
    }
