/* Stand-in of the DorviTor kernel (no registry serves it): only what the HTTP modules call. */
package org.dorvitor.layer0.nkf;

import org.dorvitor.request.IRequestScopeLevel;

public interface INKFRequestReadOnly
{
	int VERB_SOURCE = 1;
	int VERB_SINK = 2;
	int VERB_EXISTS = 4;
	int VERB_DELETE = 8;
	int VERB_NEW = 16;
	int VERB_TRANSREPT = 32;

	int getVerb();
	String getIdentifier();
	Object getPrimary();
	Object getHeaderValue(String aName);
	/** A by-reference argument's identifier; null for one passed by value. */
	String getArgumentValue(String aName);
	String getArgumentValue(int aIndex);
	String getArgumentName(int aIndex);
	int getArgumentCount();
	Class getRepresentationClass();
	IRequestScopeLevel getRequestScope();
	/** A copy to issue again: everything but the scope. */
	INKFRequest getIssuableClone();
}
