/* Stand-in of the DorviTor kernel (no registry serves it): only what the HTTP modules call. */
package org.dorvitor.layer0.meta;

import java.util.Map;

/** toString gives the grammar's regex. */
public interface IIdentifierGrammar
{
	/** The named parts of an identifier matched whole, or null when the grammar does not match it. */
	Map<String, String> parse(String aIdentifier);
}
