/* Stand-in of the DorviTor kernel (no registry serves it): only what the HTTP modules call. */
package org.dorvitor.layer0.nkf;

import org.dorvitor.request.IRequestScopeLevel;

public interface INKFRequest extends INKFRequestReadOnly
{
	/** By reference: arg:NAME sources the identifier. */
	void addArgument(String aName, String aIdentifier);
	void addArgumentByValue(String aName, Object aValue);
	void addArgumentFromResponse(String aName, INKFResponseReadOnly aResponse);
	void addPrimaryArgument(Object aValue);
	void setVerb(int aVerb);
	void setHeader(String aName, Object aValue, boolean aPassOn);
	void setRepresentationClass(Class aClass);
	void setRequestScope(IRequestScopeLevel aScope);
	void setPriority(int aPriority);
}
