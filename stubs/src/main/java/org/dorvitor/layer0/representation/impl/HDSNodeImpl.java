/* Stand-in of the DorviTor kernel (no registry serves it): only what the HTTP modules call. */
package org.dorvitor.layer0.representation.impl;

import java.util.ArrayList;
import java.util.List;

import org.dorvitor.layer0.representation.IHDSNode;
import org.dorvitor.layer0.representation.IHDSNodeList;

/** toString gives the tree as XML. */
public class HDSNodeImpl implements IHDSNode
{
	private final String mName;
	private final Object mValue;
	private final HDSNodeImpl mParent;
	private final List<HDSNodeImpl> mChildren = new ArrayList<HDSNodeImpl>();

	private static class NodeList extends ArrayList<IHDSNode> implements IHDSNodeList
	{
	}

	HDSNodeImpl(HDSNodeImpl aParent, String aName, Object aValue)
	{
		mParent = aParent;
		mName = aName;
		mValue = aValue;
		if (aParent != null) aParent.mChildren.add(this);
	}

	public String getName() { return mName; }
	public Object getValue() { return mValue; }
	HDSNodeImpl getParent() { return mParent; }
	public IHDSNode[] getChildren() { return mChildren.toArray(new IHDSNode[0]); }

	public IHDSNodeList getNodes(String aPath)
	{
		HDSNodeImpl start = this;
		if (aPath.startsWith("/"))
		{
			while (start.mParent != null) start = start.mParent;
		}
		List<HDSNodeImpl> current = List.of(start);
		for (String step : aPath.split("/"))
		{
			if (step.isEmpty()) continue;
			List<HDSNodeImpl> next = new ArrayList<HDSNodeImpl>();
			for (HDSNodeImpl n : current)
			{
				for (HDSNodeImpl child : n.mChildren)
				{
					if (step.equals("*") || step.equals(child.mName)) next.add(child);
				}
			}
			current = next;
		}
		NodeList result = new NodeList();
		result.addAll(current);
		return result;
	}

	public IHDSNode getFirstNode(String aPath)
	{
		IHDSNodeList nl = getNodes(aPath);
		return nl.size() == 0 ? null : nl.iterator().next();
	}

	public Object getFirstValue(String aPath)
	{
		IHDSNode n = getFirstNode(aPath);
		return n == null ? null : n.getValue();
	}

	public String toString()
	{
		StringBuilder sb = new StringBuilder();
		if (mName != null) sb.append('<').append(mName).append('>');
		if (mValue != null) sb.append(escape(mValue.toString()));
		for (HDSNodeImpl child : mChildren)
		{
			sb.append(child);
		}
		if (mName != null) sb.append("</").append(mName).append('>');
		return sb.toString();
	}

	private static String escape(String aText)
	{
		return aText.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}
}
