/* Stand-in of the DorviTor kernel (no registry serves it): only what the HTTP modules call. */
package org.dorvitor.layer0.meta.impl;

import org.dorvitor.layer0.meta.ISpaceElements;
import org.dorvitor.urii.IEndpoint;
import org.dorvitor.urii.IIdentifier;

/** One element. */
public class SimpleSpaceElementsImpl implements ISpaceElements
{
	private final IIdentifier mId;

	public SimpleSpaceElementsImpl(IIdentifier aId, IEndpoint aEndpoint)
	{
		mId = aId;
	}

	public int size() { return 1; }
	public IIdentifier getIdentifier(int aIndex) { return mId; }
}
