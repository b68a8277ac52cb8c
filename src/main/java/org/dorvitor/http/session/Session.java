/*
 * Pairs a session space with its last touch time; getSessionContext stamps the time it is given,
 * so each read counts as a touch.
 */
package org.dorvitor.http.session;

public class Session implements Comparable<Session>
	{
	private HTTPSessionSpace mContext;
	private long mTouched;
	
	public Session(HTTPSessionSpace aContext, long aNow)
		{
		mTouched = aNow;
		mContext = aContext;
		}
	
	protected HTTPSessionSpace getSessionContext(long aNow)
		{
		mTouched = aNow;
		return mContext;
		}
	
	protected long getTouchTime()
		{
		return mTouched;
		}

	public int compareTo(Session aSession)
		{
		return (getTouchTime() > aSession.getTouchTime()) ? 1 : -1;
		}
	}
