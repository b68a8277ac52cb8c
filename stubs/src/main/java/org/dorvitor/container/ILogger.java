/* Stand-in of the DorviTor kernel (no registry serves it): only what the HTTP modules call. */
package org.dorvitor.container;

public interface ILogger extends IMessages
{
	void log(int aLevel, String aMessage);
	boolean shouldLog(int aLevel);
}
