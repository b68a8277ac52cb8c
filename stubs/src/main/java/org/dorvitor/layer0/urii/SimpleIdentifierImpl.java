/* Stand-in of the DorviTor kernel (no registry serves it): only what the HTTP modules call. */
package org.dorvitor.layer0.urii;

import org.dorvitor.urii.IIdentifier;

public class SimpleIdentifierImpl implements IIdentifier
{
	private final String mId;

	public SimpleIdentifierImpl(String aId)
	{
		mId = aId;
	}

	public String toString()
	{
		return mId;
	}
}
