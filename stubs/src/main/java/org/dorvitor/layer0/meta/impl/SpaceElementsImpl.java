/* Stand-in of the DorviTor kernel (no registry serves it): only what the HTTP modules call. */
package org.dorvitor.layer0.meta.impl;

import org.dorvitor.layer0.meta.ISpaceElements;
import org.dorvitor.layer0.util.TupleList;
import org.dorvitor.urii.IIdentifier;

/** Elements from tuples of (identifier, space, endpoint). */
public class SpaceElementsImpl implements ISpaceElements
{
	private final TupleList mTuples;

	public SpaceElementsImpl(TupleList aTuples)
	{
		mTuples = aTuples;
	}

	public int size() { return mTuples.size(); }
	public IIdentifier getIdentifier(int aIndex) { return (IIdentifier) mTuples.get(aIndex)[0]; }
}
