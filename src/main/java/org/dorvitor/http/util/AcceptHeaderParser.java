/*
 * Parses the Accept, Accept-Language and Accept-Encoding headers of a servlet request into an HDS
 * tree of value and quality entries under each header's name.
 */
package org.dorvitor.http.util;

import java.util.Enumeration;

import javax.servlet.http.HttpServletRequest;

import org.dorvitor.layer0.representation.IHDSNode;
import org.dorvitor.layer0.representation.impl.HDSBuilder;

public class AcceptHeaderParser
{
	/**
	 * Each header gets its own node, in this order.
	 */
	private static final String[] HEADERS = { "Accept", "Accept-Language", "Accept-Encoding" };

	/**
	 * /headers/NAME/entry for each entry of the Accept, Accept-Language and Accept-Encoding
	 * headers, in header order, each with its value (String) and q (Float, 1.0 when absent).
	 */
	public static IHDSNode getAcceptHeaderState(HttpServletRequest aRequest)
	{
		HDSBuilder b = new HDSBuilder();
		b.pushNode("headers");
		for (String header : HEADERS)
		{
			b.pushNode(header);
			Enumeration<String> values = aRequest.getHeaders(header);
			// A null enumeration from getHeaders counts as no values; repeated header lines are
			// all read.
			while (values != null && values.hasMoreElements())
			{
				for (String entry : values.nextElement().split(","))
				{
					String[] parts = entry.split(";");
					// Empty entries, such as the one after a trailing comma in "gzip,", are
					// skipped.
					if (parts[0].trim().isEmpty())
					{
						continue;
					}
					float q = 1.0f;
					// Only q= parameters count and the last one wins; "text/html;level=1;q=0.8"
					// gives value text/html with q 0.8, and a q that is not a number throws
					// NumberFormatException.
					for (int i = 1; i < parts.length; i++)
					{
						String parameter = parts[i].trim();
						if (parameter.startsWith("q="))
						{
							q = Float.parseFloat(parameter.substring(2));
						}
					}
					b.pushNode("entry");
					b.addNode("value", parts[0].trim());
					b.addNode("q", q);
					b.popNode();
				}
			}
			// The header node is closed even when it got no entries, so all three always appear.
			b.popNode();
		}
		return b.getRoot();
	}
}
