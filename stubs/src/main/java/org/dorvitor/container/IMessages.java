/* Stand-in of the DorviTor kernel (no registry serves it): only what the HTTP modules call. */
package org.dorvitor.container;

public interface IMessages
{
	/** The text of a message id from the messages file, with {0}... filled in. */
	String formatMessage(String aId, Object... aArgs);
}
