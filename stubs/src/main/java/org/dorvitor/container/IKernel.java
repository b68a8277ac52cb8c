/* Stand-in of the DorviTor kernel (no registry serves it): only what the HTTP modules call. */
package org.dorvitor.container;

import org.dorvitor.container.config.IConfiguration;
import org.dorvitor.urii.IEndpoint;
import org.dorvitor.urii.IIdentifier;
import org.dorvitor.urii.ISpace;

public interface IKernel
{
	interface ITimer
	{
		long getApproximateTime();
	}

	ILogger getLogger();
	IConfiguration getConfiguration();
	/** 1 while running. */
	int getState();
	ITimer getTimer();
	ISpace getSpace(IIdentifier aId, Object aVersionLow, Object aVersionHigh);
	void registerSpace(String aId, ISpace aSpace);
	void registerEndpoint(String aId, IEndpoint aEndpoint);
	IEndpoint getEndpoint(String aId);
}
