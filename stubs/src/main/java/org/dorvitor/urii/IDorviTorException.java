/* Stand-in of the DorviTor kernel (no registry serves it): only what the HTTP modules call. */
package org.dorvitor.urii;

/** A class, since the modules throw it. */
public abstract class IDorviTorException extends Exception implements IDorviTorThrowable
{
	protected IDorviTorException(String aMessage, Throwable aCause)
	{
		super(aMessage, aCause);
	}
}
