/* Stand-in of the DorviTor kernel (no registry serves it): only what the HTTP modules call. */
package org.dorvitor.layer0.util;

import java.util.ArrayList;

/** Rows of a fixed width. */
public class TupleList extends ArrayList<Object[]>
{
	private final int mWidth;

	public TupleList(int aWidth, int aSize)
	{
		super(aSize);
		mWidth = aWidth;
	}

	public void put(Object[] aTuple)
	{
		if (aTuple.length != mWidth) throw new IllegalArgumentException("tuple width " + aTuple.length + " is not " + mWidth);
		add(aTuple);
	}
}
