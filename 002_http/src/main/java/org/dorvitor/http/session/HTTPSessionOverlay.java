/*
 * Gives each HTTP client its own session space, keyed by a cookie, and reissues every request
 * except verb 256 through that space. onRequest looks up the cookie value in the shared concurrent
 * session map and refreshes a live session. For a missing or expired session it either clears the
 * cookie and fails, or creates a session with a fresh GUID and sets the cookie. Before a new
 * session is created, checkReap runs: when the clock enters a new 1024-unit block it culls
 * sessions past max duration, and if the map is still full it also culls some past min duration.
 * postCommission may replace the defaults from a config document, and getSessionStatus reports
 * counts and limits.
 */
package org.dorvitor.http.session;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import javax.servlet.http.Cookie;

import org.dorvitor.container.IKernel;
import org.dorvitor.http.rep.XSSSafeCookie;
import org.dorvitor.http.util.SecurityUtils;
import org.dorvitor.layer0.nkf.INKFRequest;
import org.dorvitor.layer0.nkf.INKFRequestContext;
import org.dorvitor.layer0.nkf.INKFResponseReadOnly;
import org.dorvitor.layer0.representation.IHDSNode;
import org.dorvitor.layer0.representation.impl.HDSBuilder;
import org.dorvitor.layer0.util.Utils;
import org.dorvitor.layer0.util.XMLReadable;
import org.dorvitor.module.standard.StandardSpace;
import org.dorvitor.module.standard.endpoint.TransparentOverlayImpl;
import org.dorvitor.request.IRequestResponseFields;
import org.dorvitor.request.IRequestScopeLevel;
import org.dorvitor.request.impl.RequestResponseFieldsImpl;
import org.dorvitor.request.impl.RequestScopeLevelImpl;
import org.dorvitor.urii.ISpace;
import org.w3c.dom.Document;

public class HTTPSessionOverlay extends TransparentOverlayImpl
	{
	/**
	 * Maps a session ID, which is also the cookie value, to its Session; every request thread of
	 * this overlay reads and changes it.
	 */
	private Map<String,Session> mSessions;
	/**
	 * Both durations are compared with differences of kernel timer readings; below max idle a
	 * session stays usable, and past min it may be culled when the map is full.
	 */
	private long mMinDuration;
    private long mMaxDuration;
    private int mMaxSessions;
    private String mCookiePath;
    private String mCookieName;
    /**
     * Start of the 1024-unit time block in which the last reap began, compared in checkReap.
     */
    private long mLastReap;
    /**
     * When true, a stale or unknown cookie gets a new session instead of an EX_SESSION_EXPIRED
     * error.
     */
    private boolean mAutoReconnect;
    private HTTPSessionSpace2Proto mProtoSpace;
    
    private AtomicInteger mSessionsCreated = new AtomicInteger();
    private AtomicInteger mSessionsExceeded = new AtomicInteger();

    public HTTPSessionOverlay()
		{
		mSessions = new ConcurrentHashMap<String,Session>();
	    mMinDuration = 30000;
        mMaxDuration = 300000;
        mMaxSessions = 64;
        mCookiePath = "/";
        mCookieName = "DORVITOR_SESSION_COOKIE";
        mAutoReconnect = true;
        declareThreadSafe();
        declareUnhandledExceptionsExpired(false);
		}
	
    /**
     * Override because we want to inject the session context.
     */
    @Override
    public void onCommissionEndpoint(IKernel aKernel, ISpace aBackingSpace) throws Exception
        {
        super.onCommissionEndpoint(aKernel, aBackingSpace);
        // Single prototype space shared by all sessions; it is handed to each HTTPSessionSpace
        // that onRequest builds and is placed first in getSpaces.
        mProtoSpace = new HTTPSessionSpace2Proto((StandardSpace)aBackingSpace,this,aKernel);   //assumption is the backing space is a StandardSpace
        mProtoSpace.onCommissionSpace(aKernel);
        }
	
	protected void postCommission(INKFRequestContext aContext) throws Exception
		{
		//Load the configuration
		Document config = (Document) aContext.source("param:config", Document.class);
		// Without a config document all defaults stay; an empty element keeps its current value,
		// and a non-numeric duration or count makes the parse call throw.
		if (config != null)
			{
			XMLReadable c = new XMLReadable(config);
			
			String s = c.getText("/config/maxDuration");
			if (!"".equals(s)) mMaxDuration = Long.parseLong(s);

			s = c.getText("/config/minDuration");
			if (!"".equals(s)) mMinDuration = Long.parseLong(s);
			
			s = c.getText("/config/maxSessions");
			if (!"".equals(s)) mMaxSessions = Integer.parseInt(s);

			s = c.getText("/config/cookiePath");
			if (!"".equals(s)) mCookiePath = s;

			s = c.getText("/config/cookieName");
			if (!"".equals(s)) mCookieName = s;

			s = c.getText("/config/autoReconnect");
			// parseBoolean gives true only for "true" in any case; any other text turns
			// reconnection off.
			if (!"".equals(s)) mAutoReconnect = Boolean.parseBoolean(s);
			}
		}	
	
    /**
     * Override, because we add the session context.
     */
    public ISpace[] getSpaces(INKFRequestContext aContext) throws Exception
        {
        // The proto space is placed at index 0 and the inherited spaces shift up one, e.g. two
        // spaces become three with the proto space first.
        ISpace[] result=super.getSpaces(aContext);
        ISpace[] result2 = new ISpace[result.length+1];
        System.arraycopy(result,0,result2,1,result.length);
        result2[0]=mProtoSpace;
        return result2;
        }
    
	/**
	 * Obtains the current status of the session subsystem.
	 */
	public IHDSNode getSessionStatus()
		{
		// Copying the values gives one snapshot, so the size and the item total are taken from the
		// same set of sessions.
		List<Session> sessions = new ArrayList<Session>(getSessions().values());
		HDSBuilder b = new HDSBuilder();
		b.pushNode("httpSessionStatus");
		b.addNode("sessions", sessions.size());
		int count = 0;
		for(Session s:sessions)
			{
			// Read at the session's own touch time, so asking for the status refreshes no session.
			count += s.getSessionContext(s.getTouchTime()).getItemCount();
			}
		b.addNode("totalObjects", count);
		// With no sessions this is float 0/0, which yields NaN rather than throwing.
		b.addNode("meanObjectsPerSession", (float)count / sessions.size());
		b.addNode("totalSessionsCreated", mSessionsCreated.get());
		b.addNode("totalSessionsExceeded", mSessionsExceeded.get());
		b.addNode("minDuration", getMinDuration());
		b.addNode("maxDuration", getMaxDuration());
		b.addNode("maxSessions", getMaxSessions());
		return b.getRoot();
		}
	
    public IRequestResponseFields getState()
	    {
	    RequestResponseFieldsImpl fields = new RequestResponseFieldsImpl(super.getState());
	    fields.put("status",getSessionStatus());
	    return fields;
	    }

	public void onRequest(String aID, INKFRequestContext aContext) throws Exception
		{
		//verb 256 is delegated straight through without session handling
		if(aContext.getThisRequest().getVerb() == 256)
			{
			// Returns before any cookie lookup, so no session is created, touched or reaped.
			Utils.delegateRequestInto(getDelegateSpace(), aContext);
			return;
			}
	    // One time reading serves the expiry test, the touch stamp and the reap for this request.
	    Long now = aContext.getKernelContext().getKernel().getTimer().getApproximateTime();
	    Cookie cookie = null;
	    Session session = null;
	    boolean create = true;
	    boolean bad = false;
	    HTTPSessionSpace sessionContext = null;
	    cookie = (Cookie) aContext.source("httpRequest:/cookie/"+mCookieName, Cookie.class);
	    if(cookie != null)
	        {
	        session = (Session) mSessions.get(cookie.getValue());
	        if(session != null)
	            {
	            // An idle time below max duration keeps the session, and getSessionContext also
	            // stamps now as its new touch time.
	            if((now - session.getTouchTime()) < mMaxDuration)
	                {
	                sessionContext = session.getSessionContext(now);
	                create = false;
	                }
	            else
	                {
	                bad = true;
	                }
	            }
	        else
	            {
	            bad = true;
	            }
	        }
	    // bad is only set when a cookie was sent, so cookie is non-null in this branch.
	    if(bad)
	        {
	        if(!mAutoReconnect)
    	        {
    	        mSessions.remove(cookie.getValue());
    	        cookie = new Cookie(mCookieName, "");
                cookie.setPath(mCookiePath);
                // A max age of 0 on an empty cookie with the same name and path tells the client
                // to delete it.
                cookie.setMaxAge(0);
                aContext.sink("httpResponse:/cookie", cookie);
                throw aContext.createFormattedException("EX_SESSION_EXPIRED", null, null, null);
    	        }
	        else
	            {
	            create = true;
	            }
	        }
	    // Also reached when no cookie was sent at all.
	    if(create)
	        {
	        // Runs before the new session is added and may throw EX_MAX_SESSIONS_EXCEEDED, in
	        // which case no session or cookie is made.
	        checkReap(aContext,now);
	        String id;
	        // Draws GUIDs until one is not already a key in the map.
	        do
	            {
	            id = SecurityUtils.GUID(null);
	            }
	        while((Session) mSessions.get(id) != null);
	        sessionContext = new HTTPSessionSpace(this.getStandardSpace(), mProtoSpace, id);
	        // The space is commissioned before the session is stored, so other requests never see
	        // an uncommissioned space through the map.
	        sessionContext.onCommissionSpace(aContext.getKernelContext().getKernel());
	        session = new Session(sessionContext,now);
	        mSessionsCreated.incrementAndGet();
	        mSessions.put(id, session);
	        cookie = new XSSSafeCookie(mCookieName,id);
	        cookie.setPath(mCookiePath);
	        aContext.sink("httpResponse:/cookie", cookie);
	        }
	    // The session space becomes a durable scope level over the incoming request scope, and the
	    // delegate space is then layered over it as a non-durable level.
	    IRequestScopeLevel injectionContext = RequestScopeLevelImpl.createDurableScopeLevel(sessionContext,aContext.getKernelContext().getThisKernelRequest().getRequestScope());
	    injectionContext = RequestScopeLevelImpl.createNonDurableScopeLevel(this.getDelegateSpace(), injectionContext);
	    // A clone carries the new scope so the incoming request is unchanged; its response is
	    // copied back as this endpoint's response.
	    INKFRequest reqOut = aContext.getThisRequest().getIssuableClone();
	    reqOut.setRequestScope(injectionContext);   
	    INKFResponseReadOnly resp = aContext.issueRequestForResponse(reqOut);
        aContext.createResponseFrom(resp);
		}
	
	protected Map getSessions()
		{
		return mSessions;
		}
	
	protected int getMaxSessions()
	{
		return mMaxSessions;
	}

	protected long getMinDuration()
	{
		return mMinDuration;
	}

	protected long getMaxDuration()
	{
		return mMaxDuration;
	}

	private void checkReap(INKFRequestContext aContext, long aNow) throws Exception
		{
		//the following trick ensures each instance calls reap at the same
		//time when new requests over a second boundary arrive. It also 
		//stops the overhead of a reap call with a synchronized block 
		//per request.
		long next = aNow & ~1023;
		if(mLastReap != next)
			{
			mLastReap = next;
			synchronized(this)
				{
				reap(aContext,aNow,false);
				// A normal reap removes only expired sessions; a forced reap follows only if the
				// map is still full.
				if(mSessions.size() >= mMaxSessions)
					{
					reap(aContext,aNow,true);
					}
				}
			}
		// Checked on every creation, reap or not: a new session is allowed only while fewer than
		// mMaxSessions exist.
		if(mSessions.size() >= mMaxSessions)
			{
			mSessionsExceeded.incrementAndGet();
			throw aContext.createFormattedException("EX_MAX_SESSIONS_EXCEEDED", "EX_MAX_SESSIONS_MESSAGE", null, null, mMaxSessions);
			}
		}

	/*
	 * Cull sessions that are over max duration and possibly lose some that are over min duration
	 */
	private int reap(INKFRequestContext aContext, long aNow, boolean aForce) throws Exception
		{
		// A cull size of 0 when not forced means only sessions past max duration are removed.
		int cullSize = 0;
		if(aForce)
			{
			// Forced culls aim for a quarter of the limit, e.g. 64 gives 16, while 3 gives 0,
			// which is raised to 1.
			cullSize = mMaxSessions / 4;
			if(0 == cullSize) cullSize = 1;
			}
		int cullCount = 0;
		int beforeSize = mSessions.size();
		Iterator<Session> i = mSessions.values().iterator();
		while(i.hasNext())
			{
			Session session = (Session) i.next();
			long age = aNow - session.getTouchTime();
			// Expired removals also raise cullCount and use up the forced quota, e.g. with a quota
			// of 16 and 10 expired sessions met first, only 6 more idle ones may go. Map iteration
			// order does not follow age, so the idle sessions chosen are not the oldest.
			if(age > mMaxDuration)
				{
				cullCount++;
				// Removing through the values iterator removes the whole entry from the map.
				i.remove();
				}
			else if((age > mMinDuration) && (cullCount < cullSize))
				{
				cullCount++;
				i.remove();
				}
			}
		return cullCount;
		}

	}
