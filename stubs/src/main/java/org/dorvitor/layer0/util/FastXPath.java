/* Stand-in of the DorviTor kernel (no registry serves it): only what the HTTP modules call. */
package org.dorvitor.layer0.util;

import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Node;

public class FastXPath
{
	public static Node getSingleNode(Node aContext, String aXPath) throws Exception
	{
		return (Node) XPathFactory.newInstance().newXPath().evaluate(aXPath, aContext, XPathConstants.NODE);
	}
}
