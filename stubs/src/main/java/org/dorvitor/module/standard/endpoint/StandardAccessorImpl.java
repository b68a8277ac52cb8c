/* Stand-in of the DorviTor kernel (no registry serves it): only what the HTTP modules call. */
package org.dorvitor.module.standard.endpoint;

import org.dorvitor.layer0.nkf.INKFRequestContext;
import org.dorvitor.layer0.nkf.INKFRequestReadOnly;

/** An endpoint found by its grammar; each verb goes to its own method. */
public abstract class StandardAccessorImpl extends StandardEndpointImpl
{
	public void onSource(INKFRequestContext aContext) throws Exception { throw unhandledVerb(aContext); }
	public void onSink(INKFRequestContext aContext) throws Exception { throw unhandledVerb(aContext); }
	public void onExists(INKFRequestContext aContext) throws Exception { throw unhandledVerb(aContext); }
	public void onDelete(INKFRequestContext aContext) throws Exception { throw unhandledVerb(aContext); }
	public void onNew(INKFRequestContext aContext) throws Exception { throw unhandledVerb(aContext); }

	public void onRequest(String aElement, INKFRequestContext aContext) throws Exception
	{
		switch (aContext.getThisRequest().getVerb())
		{
			case INKFRequestReadOnly.VERB_SOURCE: onSource(aContext); break;
			case INKFRequestReadOnly.VERB_SINK: onSink(aContext); break;
			case INKFRequestReadOnly.VERB_EXISTS: onExists(aContext); break;
			case INKFRequestReadOnly.VERB_DELETE: onDelete(aContext); break;
			case INKFRequestReadOnly.VERB_NEW: onNew(aContext); break;
			default: throw unhandledVerb(aContext);
		}
	}
}
