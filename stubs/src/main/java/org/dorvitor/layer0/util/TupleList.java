/* Stand-in of the DorviTor kernel (no registry serves it): only what the HTTP modules call. */
package org.dorvitor.layer0.util;

import java.util.ArrayList;

/** Rows of a fixed width. */
public class TupleList extends ArrayList<Object[]>
{
	public TupleList(int aWidth, int aSize)
	{
		super(aSize);
	}

	public void put(Object[] aTuple)
	{
		add(aTuple);
	}
}
