/* Stand-in of the DorviTor kernel (no registry serves it): only what the HTTP modules call. */
package org.dorvitor.layer0.nkf.impl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.dorvitor.layer0.nkf.INKFRequest;
import org.dorvitor.layer0.nkf.INKFResponseReadOnly;
import org.dorvitor.request.IRequestScopeLevel;

public class RequestImpl implements INKFRequest
{
	private final String mIdentifier;
	private final boolean mToEndpoint;
	private int mVerb = VERB_SOURCE;
	private final List<String> mArgNames = new ArrayList<String>();
	private final Map<String, Object> mArgs = new HashMap<String, Object>();
	private final Set<String> mByValue = new HashSet<String>();
	private final Map<String, Object> mHeaders = new HashMap<String, Object>();
	private Object mPrimary;
	private Class mRepresentationClass;
	private IRequestScopeLevel mScope;

	/** aToEndpoint: the identifier names an endpoint, and no grammar is asked. */
	public RequestImpl(String aIdentifier, boolean aToEndpoint)
	{
		mIdentifier = aIdentifier;
		mToEndpoint = aToEndpoint;
	}

	private void putArgument(String aName, Object aValue, boolean aByValue)
	{
		if (!mArgs.containsKey(aName)) mArgNames.add(aName);
		mArgs.put(aName, aValue);
		if (aByValue) mByValue.add(aName); else mByValue.remove(aName);
	}

	public void addArgument(String aName, String aIdentifier) { putArgument(aName, aIdentifier, false); }
	public void addArgumentByValue(String aName, Object aValue) { putArgument(aName, aValue, true); }
	public void addArgumentFromResponse(String aName, INKFResponseReadOnly aResponse) { putArgument(aName, aResponse.getRepresentation(), true); }
	public void addPrimaryArgument(Object aValue) { mPrimary = aValue; }
	public void setVerb(int aVerb) { mVerb = aVerb; }
	public void setHeader(String aName, Object aValue, boolean aPassOn) { mHeaders.put(aName, aValue); }
	public void setRepresentationClass(Class aClass) { mRepresentationClass = aClass; }
	public void setRequestScope(IRequestScopeLevel aScope) { mScope = aScope; }
	public void setPriority(int aPriority) { }

	public int getVerb() { return mVerb; }
	public String getIdentifier() { return mIdentifier; }
	public Object getPrimary() { return mPrimary; }
	public Object getHeaderValue(String aName) { return mHeaders.get(aName); }
	public String getArgumentValue(String aName) { return mByValue.contains(aName) ? null : (String) mArgs.get(aName); }
	public String getArgumentValue(int aIndex) { return getArgumentValue(mArgNames.get(aIndex)); }
	public String getArgumentName(int aIndex) { return mArgNames.get(aIndex); }
	public int getArgumentCount() { return mArgNames.size(); }
	public Class getRepresentationClass() { return mRepresentationClass; }
	public IRequestScopeLevel getRequestScope() { return mScope; }
	boolean isToEndpoint() { return mToEndpoint; }
	boolean hasArgument(String aName) { return mArgs.containsKey(aName); }
	boolean isByValue(String aName) { return mByValue.contains(aName); }
	Object getArgument(String aName) { return mArgs.get(aName); }

	public RequestImpl getIssuableClone()
	{
		RequestImpl r = new RequestImpl(mIdentifier, mToEndpoint);
		r.mVerb = mVerb;
		for (String name : mArgNames)
		{
			r.putArgument(name, mArgs.get(name), mByValue.contains(name));
		}
		r.mHeaders.putAll(mHeaders);
		r.mPrimary = mPrimary;
		r.mRepresentationClass = mRepresentationClass;
		return r;
	}
}
