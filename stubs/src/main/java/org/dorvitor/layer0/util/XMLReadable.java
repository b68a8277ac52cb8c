/* Stand-in of the DorviTor kernel (no registry serves it): only what the HTTP modules call. */
package org.dorvitor.layer0.util;

import java.util.ArrayList;
import java.util.List;

import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/** XPath reads over a DOM document or node. */
public class XMLReadable
{
	private final Node mNode;
	private final XPath mXPath = XPathFactory.newInstance().newXPath();

	public XMLReadable(Node aNode)
	{
		mNode = aNode;
	}

	/** The string value of the path, "" when nothing is there. */
	public String getText(String aXPath) throws Exception
	{
		return mXPath.evaluate(aXPath, mNode);
	}

	public List<Node> getNodes(String aXPath) throws Exception
	{
		NodeList nl = (NodeList) mXPath.evaluate(aXPath, mNode, XPathConstants.NODESET);
		List<Node> result = new ArrayList<Node>(nl.getLength());
		for (int i = 0; i < nl.getLength(); i++)
		{
			result.add(nl.item(i));
		}
		return result;
	}
}
