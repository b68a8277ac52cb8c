/* Stand-in of the DorviTor kernel (no registry serves it): only what the HTTP modules call. */
package org.dorvitor.layer0.representation.impl;

import org.dorvitor.layer0.representation.IHDSNode;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class HDSFactory
{
	/** The element becomes the one child of an unnamed root; a leaf's text is its value (empty: null). */
	public static IHDSNode parseDOM(Element aElement)
	{
		HDSNodeImpl root = new HDSNodeImpl(null, null, null);
		add(root, aElement);
		return root;
	}

	private static void add(HDSNodeImpl aParent, Element aElement)
	{
		boolean leaf = true;
		for (Node n = aElement.getFirstChild(); n != null; n = n.getNextSibling())
		{
			leaf &= n.getNodeType() != Node.ELEMENT_NODE;
		}
		String text = aElement.getTextContent().trim();
		HDSNodeImpl node = new HDSNodeImpl(aParent, aElement.getLocalName() != null ? aElement.getLocalName() : aElement.getTagName(), leaf && !text.isEmpty() ? text : null);
		for (Node n = aElement.getFirstChild(); n != null; n = n.getNextSibling())
		{
			if (n instanceof Element) add(node, (Element) n);
		}
	}
}
