/* Stand-in of the DorviTor kernel (no registry serves it): only what the HTTP modules call. */
package org.dorvitor.layer0.representation.impl;

import org.dorvitor.layer0.representation.IHDSNode;

public class HDSBuilder
{
	private final HDSNodeImpl mRoot = new HDSNodeImpl(null, null, null);
	private HDSNodeImpl mCursor = mRoot;

	/** Adds a node under the cursor and moves the cursor to it. */
	public void pushNode(String aName)
	{
		mCursor = new HDSNodeImpl(mCursor, aName, null);
	}

	public void popNode()
	{
		mCursor = mCursor.getParent();
	}

	public void addNode(String aName, Object aValue)
	{
		new HDSNodeImpl(mCursor, aName, aValue);
	}

	public IHDSNode getRoot()
	{
		return mRoot;
	}
}
