/* Stand-in of the DorviTor kernel (no registry serves it): only what the HTTP modules call. */
package org.dorvitor.module.standard.endpoint;

import java.util.ArrayList;
import java.util.List;

import org.dorvitor.layer0.nkf.INKFRequestContext;
import org.dorvitor.layer0.nkf.INKFRequestReadOnly;

/** Turns a representation of a declared from class into one of a declared to class. */
public abstract class StandardTransreptorImpl extends StandardEndpointImpl
{
	private final List<Class> mFrom = new ArrayList<Class>();
	private final List<Class> mTo = new ArrayList<Class>();

	protected void declareFromRepresentation(Class aClass) { mFrom.add(aClass); }
	protected void declareToRepresentation(Class aClass) { mTo.add(aClass); }

	public abstract void onTransrept(INKFRequestContext aContext) throws Exception;

	public boolean fits(Object aValue, Class aTo)
	{
		return mFrom.stream().anyMatch(c -> c.isInstance(aValue)) && mTo.stream().anyMatch(c -> aTo.isAssignableFrom(c));
	}

	public void onRequest(String aElement, INKFRequestContext aContext) throws Exception
	{
		if (aContext.getThisRequest().getVerb() != INKFRequestReadOnly.VERB_TRANSREPT) throw unhandledVerb(aContext);
		onTransrept(aContext);
	}
}
