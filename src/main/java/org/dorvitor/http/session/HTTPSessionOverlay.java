/*
 * Keeps per-client state across HTTP requests: each request whose verb is not 256 is matched to a
 * session through a cookie, then reissued with a request scope built on that session's own space,
 * so resources held there persist between calls from the same client. Sessions live in a
 * concurrent map keyed by a generated id; onRequest looks them up, expires or creates them, and
 * checkReap with reap trims the map before a session is created. A prototype space built at
 * commission is put first in the spaces this overlay exposes and is handed to each new session
 * space. Limits and the cookie name and path come from an optional config document read in
 * postCommission.
 */
package org.dorvitor.http.session;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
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
     * Maps a session id, which is also the cookie value, to its session; the map is concurrent so
     * lookups need no lock, while puts and removals are done under the overlay's monitor.
     */
    private Map<String, Session> mSessions = new ConcurrentHashMap<String, Session>();
    /**
     * Milliseconds; set from config and reported by getSessionStatus.
     */
    private long mMinDuration = 30000;
    /**
     * Idle milliseconds after which a session counts as expired: a lookup needs an age strictly
     * below it, while reap removes only ages strictly above it.
     */
    private long mMaxDuration = 300000;
    /**
     * Cap on live sessions, checked when creating one; a forced reap culls a quarter of this
     * number.
     */
    private int mMaxSessions = 64;
    private String mCookiePath = "/";
    private String mCookieName = "DORVITOR_SESSION_COOKIE";
    /**
     * When true, a bad or expired cookie gets a fresh session; when false the cookie is deleted
     * and EX_SESSION_EXPIRED is thrown.
     */
    private boolean mAutoReconnect = true;
    /**
     * Kernel time rounded down to a multiple of 1024 ms at the last reap, so reaping runs at most
     * once per such window.
     */
    private long mLastReap;
    private AtomicInteger mSessionsCreated = new AtomicInteger();
    private AtomicInteger mSessionsExceeded = new AtomicInteger();
    private HTTPSessionSpace2Proto mProtoSpace;
    
    
    public HTTPSessionOverlay()
        {
        // Declared thread-safe, so onRequest can run on many threads at once; shared state lives
        // in the concurrent map, the atomic counters and blocks synchronized on this overlay.
        declareThreadSafe();
        declareUnhandledExceptionsExpired(false);
        }
    
    public void onCommissionEndpoint(IKernel aKernel, ISpace aSpace) throws Exception
        {
        // The base overlay is commissioned before the prototype space is built on the owning
        // StandardSpace passed in here.
        super.onCommissionEndpoint(aKernel, aSpace);
        //prototype space
        mProtoSpace = new HTTPSessionSpace2Proto((StandardSpace)aSpace, this, aKernel);
        mProtoSpace.onCommissionSpace(aKernel);
        }
    
    protected void postCommission(INKFRequestContext aContext) throws Exception
        {
        // Without a config parameter every default stays. Each element that reads as empty keeps
        // its default; a non-numeric value for a number makes parseLong or parseInt throw out of
        // postCommission.
        if(aContext.getParamValue("config") != null)
            {
            Document config = aContext.source("param:config", Document.class);
            XMLReadable reader = new XMLReadable(config);
            String value = reader.getText("/config/maxDuration");
            if(! "".equals(value))
                {
                mMaxDuration = Long.parseLong(value);
                }
            value = reader.getText("/config/minDuration");
            if(! "".equals(value))
                {
                mMinDuration = Long.parseLong(value);
                }
            value = reader.getText("/config/maxSessions");
            if(! "".equals(value))
                {
                mMaxSessions = Integer.parseInt(value);
                }
            value = reader.getText("/config/cookiePath");
            if(! "".equals(value))
                {
                mCookiePath = value;
                }
            value = reader.getText("/config/cookieName");
            if(! "".equals(value))
                {
                mCookieName = value;
                }
            value = reader.getText("/config/autoReconnect");
            if(! "".equals(value))
                {
                mAutoReconnect = Boolean.parseBoolean(value);
                }
            }
        }
    
	@Override
	public ISpace[] getSpaces(INKFRequestContext aContext) throws Exception {
		// Prepends the prototype space: inherited spaces [A, B] become [proto, A, B], so the
		// prototype is at index 0.
		ISpace[] result = super.getSpaces(aContext);
		ISpace[] result2 = new ISpace[result.length+1];
        System.arraycopy(result,0,result2,1,result.length);
        result2[0] = mProtoSpace;
        return result2;
	}
	
	public IHDSNode getSessionStatus()
        {
        // The list copy fixes the session count used for both the size and the mean while the map
        // keeps changing.
        List<Session> sessions = new ArrayList<Session>(getSessions().values());
        HDSBuilder builder = new HDSBuilder();
        builder.pushNode("httpSessionStatus");
        builder.addNode("sessions", sessions.size());
        int count = 0;
        for(Session session : sessions)
            {
            // Read at the session's own touch time, so asking for the status refreshes no session.
            count += session.getSessionContext(session.getTouchTime()).getItemCount();
            }
        builder.addNode("totalObjects", count);
        // Float division: 10 objects over 4 sessions gives 2.5; with no sessions this is 0f/0f,
        // which yields NaN rather than an exception.
        builder.addNode("meanObjectsPerSession", (float)count/(float)sessions.size());
        builder.addNode("totalSessionsCreated", mSessionsCreated.get());
        builder.addNode("totalSessionsExceeded", mSessionsExceeded.get());
        builder.addNode("minDuration", getMinDuration());
        builder.addNode("maxDuration", getMaxDuration());
        builder.addNode("maxSessions", getMaxSessions());
        
        return builder.getRoot();
        }
	
	public IRequestResponseFields getState()
        {
        // Adds the session status tree under "status" to the inherited state fields.
        RequestResponseFieldsImpl fields = new RequestResponseFieldsImpl( super.getState() );
        fields.put("status",getSessionStatus());
        return fields;
        }
        
	
    public void onRequest(String aID, INKFRequestContext aContext) throws Exception
        {
        // Verb 256 bypasses sessions: no cookie is read or set and the request goes to the
        // delegate space as it is.
        if(aContext.getThisRequest().getVerb() == 256)
            {
            //passed straight through without session handling
            Utils.delegateRequestInto(getDelegateSpace(), aContext);
            }
        else
            {
            // This one time value serves the expiry test, getSessionContext and the new Session,
            // so all steps of this request agree.
            Long now = aContext.getKernelContext().getKernel().getTimer().getApproximateTime();
            Cookie cookie = null;
            Session session = null;
            boolean create = true;
            boolean bad = false;
            HTTPSessionSpace sessionContext = null;
            // A missing cookie comes back null, which leaves create true and bad false.
            cookie = aContext.source("httpRequest:/cookie/"+mCookieName, Cookie.class);

            // Three outcomes: no cookie creates a session; a known id younger than mMaxDuration
            // reuses it; an unknown or expired id marks bad. With the default 300000 ms, a session
            // touched 299999 ms ago is reused and one touched 300000 ms ago is bad.
            if(cookie != null)
                {
                //lookup cookie in map
                session = mSessions.get(cookie.getValue());
                if(session != null)
                    {
                    //has the session expired?
                    if((now - session.getTouchTime()) < mMaxDuration)
                        {
                        sessionContext = session.getSessionContext(now);
                        create = false;
                        }
                    else
                        {
                        bad = true;//session expired, but cookie was good
                        }
                    }
                else
                    {
                    bad = true; //cookie was bogus
                    }
                }
            if(bad)
                {
                if(!mAutoReconnect)
                    {
                    //bad cookie, not allowed to reconnect - drop its session
                    if(cookie != null)
                        {
                        // Only reached with a cookie, since bad is set only inside the cookie
                        // branch; the lock matches the other map writes.
                        synchronized (this)
                            {
                            mSessions.remove(cookie.getValue());
                            }
                        }
                    //delete the cookie!
                    cookie = new Cookie(mCookieName, "");
                    // An empty value, the same path and max age 0 tell the browser to discard its
                    // cookie.
                    cookie.setPath(mCookiePath);
                    cookie.setMaxAge(0);
                    aContext.sink("httpResponse:/cookie", cookie);
                    //session is dead, raise exception
                    throw aContext.createFormattedException("EX_SESSION_EXPIRED", null, null, null, new Object[]{});
                    }
                else
                    {
                    //auto reconnect a new blank session
                    create = true;
                    }
                }
            if(create)
                {
                //check to see if we need to reap
                checkReap(aContext, now);  //throws if the session limit is exceeded

                //brand new session, create a new state context
                String id;
                // Draws GUIDs until one not already a key in the map comes back.
                do
                    {
                    id = SecurityUtils.GUID(null);
                    }
                while (mSessions.get(id) != null);

                // Each session gets its own space over the overlay's StandardSpace and the shared
                // prototype space, commissioned before use.
                sessionContext = new HTTPSessionSpace(getStandardSpace(), mProtoSpace, id);
                sessionContext.onCommissionSpace(aContext.getKernelContext().getKernel());

                //new session in isolated space
                session = new Session(sessionContext, now);
                // Counts every creation, including auto-reconnects after a bad cookie.
                mSessionsCreated.incrementAndGet();
                synchronized (this)
                    {
                    mSessions.put(id, session);
                    }
                //set our new cookie
                cookie = new XSSSafeCookie(mCookieName, id);
                // The cookie value is the session id, the key looked up on the next request.
                cookie.setPath(mCookiePath);
                aContext.sink("httpResponse:/cookie", cookie);
                }
            //session must be good to get here
            //create a new request scope where the base layer is
            //the session space, delegation is relative to this space
            IRequestScopeLevel injectionContext = RequestScopeLevelImpl.createDurableScopeLevel(sessionContext,
                    aContext.getKernelContext().getThisKernelRequest().getRequestScope());

            // Wraps the durable session level in a non-durable level for the delegate space, so
            // the delegate space is the outermost level and the session space lies between it and
            // the caller's scope.
            injectionContext = RequestScopeLevelImpl.createNonDurableScopeLevel(getDelegateSpace(),injectionContext);

            //clone request and inject new scope			    
            INKFRequest reqOut = aContext.getThisRequest().getIssuableClone();
            // Only the clone carries the new scope; the delegate's response is returned as this
            // overlay's response.
            reqOut.setRequestScope(injectionContext);

            //lets continue forward into the space
            INKFResponseReadOnly resp = aContext.issueRequestForResponse(reqOut);
            aContext.createResponseFrom(resp);
            }
        }
	
    protected Map getSessions()
        {
        // Returns the live map, not a copy.
        return this.mSessions;
        }
    
    protected int getMaxSessions()
        {
        return this.mMaxSessions;
        }
    
    protected long getMinDuration()
        {
        return this.mMinDuration;
        }
    
    protected long getMaxDuration()
        {
        return this.mMaxDuration;
        }
    
    private void checkReap(INKFRequestContext aContext, long aNow) throws Exception
        {
        // Clears the low 10 bits, rounding down to a multiple of 1024 ms: 5000 and 5119 both give
        // 4096, and 5120 starts the next window.
        long next = aNow & 0xfffffffffffffc00L;
        if(mLastReap != next)
            {
            mLastReap = next;
            synchronized(this)
                {
                reap(aContext, aNow, false);//passive reap
                // A forced reap runs only when the passive one left the map full.
                if(mSessions.size() >= mMaxSessions)
                    {
                    reap(aContext, aNow, true);//active reap
                    }
                }
            }
        // Checked on every creation, even when no reap ran in this window; it throws before any
        // session is made and counts the refusal.
        if(mSessions.size() >= mMaxSessions)
            {
            mSessionsExceeded.incrementAndGet();
            throw aContext.createFormattedException("EX_MAX_SESSIONS_EXCEEDED", "EX_MAX_SESSIONS_MESSAGE", null, null, new Object[]{mMaxSessions});
            }
        }
    
    private int reap(INKFRequestContext aContext, long aNow, boolean aForce) throws Exception
        {
        int cullSize = 0;
        // Passive reap removes only sessions idle longer than mMaxDuration; a forced one also
        // needs cullSize removals in total. With 64 sessions maximum cullSize is 16; below 4, such
        // as 3, integer division gives 0, raised to 1.
        if(aForce)
            {
            //if we're at the session limit then remove 1/4 of sessions to recoup
            cullSize = mMaxSessions/4;
            if(cullSize == 0)
                {
                cullSize = 1;
                }
            }
        int cullCount = 0;
        
        Iterator<Session> iterator = mSessions.values().iterator();
        while(iterator.hasNext())
            {
            Session session  = iterator.next();
            long age = aNow - session.getTouchTime();
            //if older than maximum duration
            if(age > mMaxDuration)
                {
                //remove
                cullCount++;
                // Removing through the values view iterator removes the entry from the map.
                iterator.remove();
                }
            }
        
        // Example: cullSize 16 with 5 expired removed leaves 11, taken from the front of the keys
        // sorted by ascending touch time, that is the least recently touched. The return value
        // counts only the expired ones.
        if(cullCount < cullSize)
            {
            //still too many alive, cull further
            //We get the sessions into a list so they can be ordered by age
            List<String> sessionKeys = new ArrayList<String>(mSessions.keySet());
        
            //ask our comparator to sort by age
            SessionAgeComparator sac = new SessionAgeComparator(mSessions);
            Collections.sort(sessionKeys, sac);
        
            //remove the oldest until the cull size is reached
            int toCull = cullSize - cullCount;
            for(int index = 0; index < toCull; index++)
                {
                String key = sessionKeys.get(index);
                mSessions.remove(key);
                }
            }
        return cullCount;
        }
    
    /**
     * Orders session ids by their sessions' touch time, earliest first, reading each session
     * through the map by key.
     */
    private class SessionAgeComparator implements Comparator 
        {
        Map<String, Session> mMap;
        public SessionAgeComparator(Map<String, Session> aMap)
            {
            this.mMap=aMap;
            }
        public int compare(Object aKeyA, Object aKeyB) 
            {
            Session valueA = mMap.get(aKeyA);
            Session valueB = mMap.get(aKeyB);
            return (int)(valueA.getTouchTime() - valueB.getTouchTime());
            }
        }
    }
