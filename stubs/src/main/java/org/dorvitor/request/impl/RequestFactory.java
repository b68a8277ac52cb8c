/* Stand-in of the DorviTor kernel (no registry serves it): only what the HTTP modules call. */
package org.dorvitor.request.impl;

public class RequestFactory
{
	private static final String[] VERBS = { "SOURCE", "SINK", "EXISTS", "DELETE", "NEW", "TRANSREPT" };

	public static String verbString(int aVerb)
	{
		for (int i = 0; i < VERBS.length; i++)
		{
			if (aVerb == 1 << i) return VERBS[i];
		}
		return Integer.toString(aVerb);
	}
}
