/* Stand-in of the DorviTor kernel (no registry serves it): only what the HTTP modules call. */
package org.dorvitor.layer0.util;

import java.io.InputStream;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

public class XMLUtils
{
	public static Document parse(InputStream aStream) throws Exception
	{
		DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
		f.setNamespaceAware(true);
		return f.newDocumentBuilder().parse(aStream);
	}

	/** The text content, or null for no node. */
	public static String getText(Node aNode)
	{
		return aNode == null ? null : aNode.getTextContent();
	}
}
