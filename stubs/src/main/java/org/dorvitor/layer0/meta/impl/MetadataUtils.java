/* Stand-in of the DorviTor kernel (no registry serves it): only what the HTTP modules call. */
package org.dorvitor.layer0.meta.impl;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.dorvitor.container.IMessages;
import org.dorvitor.layer0.bnf.BNFGrammarFactory;
import org.dorvitor.layer0.bnf.IGrammarGroup;
import org.dorvitor.layer0.meta.IEndpointMeta;
import org.dorvitor.layer0.meta.IIdentifierGrammar;
import org.dorvitor.layer0.nkf.INKFRequestReadOnly;
import org.dorvitor.layer0.nkf.INKFResolutionContext;
import org.dorvitor.layer0.util.FastXPath;
import org.dorvitor.layer0.util.XMLUtils;
import org.w3c.dom.Element;

public class MetadataUtils
{
	private static final Pattern ARGUMENT = Pattern.compile("\\{([^}]*)\\}");

	/** Reads the simple grammar of a grammar element. */
	public static void parseGrammar(Element aGrammar, EndpointMetaBuilder aBuilder, IMessages aMessages) throws Exception
	{
		aBuilder.mGrammar = parseSimpleGrammar(XMLUtils.getText(FastXPath.getSingleNode(aGrammar, "simple")));
	}

	/**
	 * A simple grammar such as res:/api/item/{id}: {name} is one path segment, or the rest of the
	 * identifier when it ends the grammar.
	 */
	public static IIdentifierGrammar parseSimpleGrammar(String aSimple)
	{
		IGrammarGroup root = BNFGrammarFactory.createGroup(null);
		Matcher m = ARGUMENT.matcher(aSimple);
		int at = 0;
		while (m.find())
		{
			if (m.start() > at) BNFGrammarFactory.createText(root, aSimple.substring(at, m.start()));
			IGrammarGroup arg = BNFGrammarFactory.createGroup(root, m.group(1), null);
			BNFGrammarFactory.createRegex(arg, m.end() == aSimple.length() ? BNFGrammarFactory.BUILTIN_ANYTHING : BNFGrammarFactory.BUILTIN_PATH_SEGMENT);
			at = m.end();
		}
		if (at < aSimple.length()) BNFGrammarFactory.createText(root, aSimple.substring(at));
		return BNFGrammarFactory.createGrammar(root, null);
	}

	public static boolean match(IEndpointMeta aMeta, INKFRequestReadOnly aRequest, INKFResolutionContext aContext)
	{
		return aMeta.getIdentifierGrammar().parse(aRequest.getIdentifier()) != null;
	}
}
