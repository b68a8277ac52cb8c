package org.dorvitor.http.util;

import java.util.UUID;

import javax.servlet.http.Cookie;

import org.eclipse.jetty.http.HttpCookie;

public class SecurityUtils
{
	/**
	 * Escapes the characters HTML gives meaning to; null stays null.
	 */
	public static String HTMLEncode(String aText)
	{
		if (aText == null)
		{
			return null;
		}
		// Leaves some room for escapes before the builder must grow; each escape adds 3 to 5
		// characters, "&" to "&amp;" adds 4.
		StringBuilder sb = new StringBuilder(aText.length() + 16);
		for (char c : aText.toCharArray())
		{
			switch (c)
			{
				// One pass only, so text already holding "&lt;" becomes "&amp;lt;" and is never
				// decoded back.
				case '&':
					sb.append("&amp;");
					break;
				case '<':
					sb.append("&lt;");
					break;
				case '>':
					sb.append("&gt;");
					break;
				case '"':
					sb.append("&quot;");
					break;
				case '\'':
					sb.append("&#39;");
					break;
				default:
					sb.append(c);
			}
		}
		return sb.toString();
	}

	/**
	 * A random unique id.
	 */
	public static String GUID(String aPrefix)
	{
		return UUID.randomUUID().toString();
	}

	/**
	 * The Jetty cookie of a servlet cookie, with HttpOnly set.
	 */
	public static HttpCookie convertToHttpOnlyJettyCookie(Cookie aCookie)
	{
		// The true is the HttpOnly flag; every other field is passed from the servlet cookie as it
		// stands.
		return new HttpCookie(aCookie.getName(), aCookie.getValue(), aCookie.getDomain(), aCookie.getPath(), aCookie.getMaxAge(), true, aCookie.getSecure(), aCookie.getComment(), aCookie.getVersion());
	}
}
