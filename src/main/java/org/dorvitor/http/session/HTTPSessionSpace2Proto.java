/*
 * Supplies the single session:/NAME accessor and hands its endpoint array to each
 * HTTPSessionSpace, so one accessor instance serves every session. The accessor keeps no items
 * itself. For each request it takes the space the kernel request was resolved in and, when that is
 * an HTTPSessionSpace, sources, sinks, tests or deletes the named item there. Outside a session
 * space it stores nothing and answers false to EXISTS and DELETE.
 */
package org.dorvitor.http.session;

import org.dorvitor.container.IKernel;
import org.dorvitor.layer0.bnf.BNFGrammarFactory;
import org.dorvitor.layer0.bnf.IGrammarGroup;
import org.dorvitor.layer0.nkf.INKFRequestContext;
import org.dorvitor.module.standard.StandardSpace;
import org.dorvitor.module.standard.endpoint.IStandardEndpoint;
import org.dorvitor.module.standard.endpoint.StandardAccessorImpl;
import org.dorvitor.urii.ISpace;

/**
 * Space holding the session:/NAME endpoint that every session's HTTPSessionSpace maps. The
 * endpoint keeps its items in the HTTPSessionSpace it is found in.
 */
public class HTTPSessionSpace2Proto extends StandardSpace
    {
    /**
     * Kept so that each HTTPSessionSpace maps these same instances; getEndpoints hands out this
     * array itself.
     */
    private final IStandardEndpoint[] mEndpoints;

    public HTTPSessionSpace2Proto(StandardSpace aOwningSpace, HTTPSessionOverlay aOverlay, IKernel aKernel) throws Exception
        {
        super(aOwningSpace, aOwningSpace.getOwningModule(), null);
        mEndpoints = new IStandardEndpoint[] { new SessionEndpoint(aKernel) };
        setMappings(mEndpoints);
        }

    public IStandardEndpoint[] getEndpoints()
        {
        return mEndpoints;
        }

    private static class SessionEndpoint extends StandardAccessorImpl
        {
        public SessionEndpoint(IKernel aKernel) throws Exception
            {
            // Declared thread-safe because all its state lives in the session spaces' concurrent
            // maps.
            declareThreadSafe();
            //session:/name
            IGrammarGroup g1 = BNFGrammarFactory.createGroup(null);
            BNFGrammarFactory.createText(g1, "session:/");
            IGrammarGroup g2 = BNFGrammarFactory.createGroup(g1, "name", null);
            BNFGrammarFactory.createRegex(g2, BNFGrammarFactory.BUILTIN_ANYTHING);
            declareGrammar(BNFGrammarFactory.createGrammar(g1, aKernel.getLogger()));
            }

        /**
         * The session space this request was found in, or null outside one.
         */
        private static HTTPSessionSpace getSession(INKFRequestContext aContext)
            {
            // The request scope's space is where this endpoint was resolved: a session space is
            // returned, any other space gives null.
            ISpace space = aContext.getKernelContext().getThisKernelRequest().getRequestScope().getSpace();
            return space instanceof HTTPSessionSpace ? (HTTPSessionSpace) space : null;
            }

        private static String getName(INKFRequestContext aContext)
            {
            return aContext.getThisRequest().getArgumentValue("name");
            }

        public void onSource(INKFRequestContext aContext) throws Exception
            {
            HTTPSessionSpace session = getSession(aContext);
            Object value = session == null ? null : session.getItem(getName(aContext));
            // No response is created when the item is missing or there is no session.
            if (value != null)
                {
                aContext.createResponseFrom(value);
                }
            }

        public void onSink(INKFRequestContext aContext) throws Exception
            {
            HTTPSessionSpace session = getSession(aContext);
            if (session != null)
                {
                // The primary representation is stored as sent; a null primary throws from the
                // concurrent map.
                session.putItem(getName(aContext), aContext.getThisRequest().getPrimary());
                }
            }

        public void onExists(INKFRequestContext aContext) throws Exception
            {
            HTTPSessionSpace session = getSession(aContext);
            // Answers true only when there is a session and it holds an item under the name.
            aContext.createResponseFrom(session != null && session.getItem(getName(aContext)) != null);
            }

        public void onDelete(INKFRequestContext aContext) throws Exception
            {
            HTTPSessionSpace session = getSession(aContext);
            // Answers true when an item was removed, and false when there is no session or no such
            // item.
            aContext.createResponseFrom(session != null && session.removeItem(getName(aContext)) != null);
            }
        }
    }
