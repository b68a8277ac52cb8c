/* Stand-in of the DorviTor kernel (no registry serves it): only what the HTTP modules call. */
package org.dorvitor.layer0.util;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Rewrites an identifier that the match regex matches whole into the to pattern ($1...). */
public class RegexRewriterRule
{
	private final Pattern mMatch;
	private final String mTo;

	public RegexRewriterRule(String aMatch, String aTo)
	{
		mMatch = Pattern.compile(aMatch);
		mTo = aTo;
	}

	public boolean matches(String aIdentifier)
	{
		return mMatch.matcher(aIdentifier).matches();
	}

	/** The rewritten identifier; unchanged when the rule does not match it. */
	public String map(String aIdentifier)
	{
		Matcher m = mMatch.matcher(aIdentifier);
		if (!m.matches()) return aIdentifier;
		StringBuilder sb = new StringBuilder();
		m.appendReplacement(sb, mTo);
		return sb.toString();
	}
}
