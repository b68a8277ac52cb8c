/* Stand-in of the DorviTor kernel (no registry serves it): only what the HTTP modules call. */
package org.dorvitor.container;

import java.io.InputStream;
import java.text.MessageFormat;
import java.util.Arrays;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

import org.dorvitor.container.config.IConfiguration;
import org.dorvitor.urii.IEndpoint;
import org.dorvitor.urii.IIdentifier;
import org.dorvitor.urii.ISpace;

/**
 * Logs to stderr up to level 2, reads its configuration from system properties and its messages
 * from dorvitor-messages.properties.
 */
public class Kernel implements IKernel, ILogger
{
	private final Map<String, ISpace> mSpaces = new ConcurrentHashMap<String, ISpace>();
	private final Map<String, IEndpoint> mEndpoints = new ConcurrentHashMap<String, IEndpoint>();
	private final Properties mMessages = new Properties();
	private volatile int mState = 1;

	public Kernel()
	{
		try (InputStream is = Kernel.class.getResourceAsStream("/dorvitor-messages.properties"))
		{
			if (is != null) mMessages.load(is);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	public ILogger getLogger() { return this; }
	public IConfiguration getConfiguration() { return (aKey, aDefault) -> System.getProperty(aKey, aDefault); }
	public int getState() { return mState; }
	public void stop() { mState = 0; }
	public ITimer getTimer() { return System::currentTimeMillis; }
	public ISpace getSpace(IIdentifier aId, Object aVersionLow, Object aVersionHigh) { return mSpaces.get(aId.toString()); }
	public void registerSpace(String aId, ISpace aSpace) { mSpaces.put(aId, aSpace); }
	public void registerEndpoint(String aId, IEndpoint aEndpoint) { mEndpoints.put(aId, aEndpoint); }
	public IEndpoint getEndpoint(String aId) { return mEndpoints.get(aId); }

	public String formatMessage(String aId, Object... aArgs)
	{
		String text = mMessages.getProperty(aId);
		if (text == null)
		{
			return aId + (aArgs == null || aArgs.length == 0 ? "" : " " + Arrays.toString(aArgs));
		}
		return MessageFormat.format(text, aArgs == null ? new Object[0] : aArgs);
	}

	public void log(int aLevel, String aMessage)
	{
		if (shouldLog(aLevel)) System.err.println("[" + aLevel + "] " + aMessage);
	}

	public boolean shouldLog(int aLevel)
	{
		return aLevel <= 2;
	}
}
