/* Stand-in of the DorviTor kernel (no registry serves it): only what the HTTP modules call. */
package org.dorvitor.layer0.bnf;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.dorvitor.container.ILogger;
import org.dorvitor.layer0.meta.IIdentifierGrammar;

/**
 * Builds a grammar from groups of text, regex, named groups and choices; it compiles to one Java
 * regex whose named groups become the request's arguments.
 */
public class BNFGrammarFactory
{
	public static final String BUILTIN_PATH_SEGMENT = "[^/]+";
	public static final String BUILTIN_ANYTHING = ".*";

	private static class Group implements IGrammarGroup
	{
		private final String mName;
		private final boolean mChoice;
		/** Strings are regex parts, Groups are nested groups. */
		private final List<Object> mParts = new ArrayList<Object>();

		Group(IGrammarGroup aParent, String aName, boolean aChoice)
		{
			mName = aName;
			mChoice = aChoice;
			if (aParent != null) ((Group) aParent).mParts.add(this);
		}

		/** Appends this group's regex; aSlots gets one entry a capturing group: its name or null. */
		void build(StringBuilder aRegex, List<String> aSlots)
		{
			if (mName != null) aSlots.add(mName);
			aRegex.append(mName != null ? "(" : "(?:");
			for (int i = 0; i < mParts.size(); i++)
			{
				if (mChoice && i > 0) aRegex.append('|');
				Object part = mParts.get(i);
				if (part instanceof Group)
				{
					((Group) part).build(aRegex, aSlots);
				}
				else
				{
					aRegex.append(part);
					for (int g = Pattern.compile((String) part).matcher("").groupCount(); g > 0; g--) aSlots.add(null);
				}
			}
			aRegex.append(')');
		}
	}

	private static class Grammar implements IIdentifierGrammar
	{
		private final Pattern mPattern;
		private final List<String> mSlots = new ArrayList<String>();

		Grammar(Group aRoot)
		{
			StringBuilder regex = new StringBuilder();
			aRoot.build(regex, mSlots);
			mPattern = Pattern.compile(regex.toString());
		}

		public Map<String, String> parse(String aIdentifier)
		{
			Matcher m = mPattern.matcher(aIdentifier);
			if (!m.matches()) return null;
			Map<String, String> result = new LinkedHashMap<String, String>();
			for (int i = 0; i < mSlots.size(); i++)
			{
				if (mSlots.get(i) != null && m.group(i + 1) != null) result.put(mSlots.get(i), m.group(i + 1));
			}
			return result;
		}

		public String toString()
		{
			return mPattern.pattern();
		}
	}

	public static IGrammarGroup createGroup(IGrammarGroup aParent)
	{
		return new Group(aParent, null, false);
	}

	/** A named group: what it matches becomes the argument of that name. */
	public static IGrammarGroup createGroup(IGrammarGroup aParent, String aName, String aEncoding)
	{
		return new Group(aParent, aName, false);
	}

	/** Matches when any one of its parts matches. */
	public static IGrammarGroup createChoiceGroup(IGrammarGroup aParent)
	{
		return new Group(aParent, null, true);
	}

	public static void createText(IGrammarGroup aGroup, String aText)
	{
		((Group) aGroup).mParts.add(Pattern.quote(aText));
	}

	public static void createRegex(IGrammarGroup aGroup, String aRegex)
	{
		((Group) aGroup).mParts.add(aRegex);
	}

	public static IIdentifierGrammar createGrammar(IGrammarGroup aRoot, ILogger aLogger)
	{
		return new Grammar((Group) aRoot);
	}
}
