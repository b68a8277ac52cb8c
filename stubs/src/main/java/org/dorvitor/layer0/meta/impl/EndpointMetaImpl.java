/* Stand-in of the DorviTor kernel (no registry serves it): only what the HTTP modules call. */
package org.dorvitor.layer0.meta.impl;

import org.dorvitor.layer0.meta.IEndpointMeta;
import org.dorvitor.layer0.meta.IIdentifierGrammar;
import org.dorvitor.request.IRequestResponseFields;
import org.dorvitor.request.impl.RequestResponseFieldsImpl;

public class EndpointMetaImpl implements IEndpointMeta
{
	public static final Object[] NO_ARGS = new Object[0];
	public static final Object[] NO_RESPONSES = new Object[0];
	public static final Object[] NO_EXCEPTIONS = new Object[0];

	private final IIdentifierGrammar mGrammar;
	private final RequestResponseFieldsImpl mFields = new RequestResponseFieldsImpl();

	public EndpointMetaImpl(String aName, String aDescription, String aIcon, String aDocs, int aVerbs, IIdentifierGrammar aGrammar, Object[] aArgs, Object[] aResponses, Object[] aExceptions)
	{
		mGrammar = aGrammar;
	}

	public void addAdditionalField(String aName, Object aValue)
	{
		mFields.put(aName, aValue);
	}

	public IIdentifierGrammar getIdentifierGrammar() { return mGrammar; }
	public IRequestResponseFields getAdditionalFields() { return mFields; }
}
