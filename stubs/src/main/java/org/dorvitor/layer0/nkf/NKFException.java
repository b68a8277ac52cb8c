/* Stand-in of the DorviTor kernel (no registry serves it): only what the HTTP modules call. */
package org.dorvitor.layer0.nkf;

import org.dorvitor.urii.IDorviTorException;

public class NKFException extends IDorviTorException
{
	private final String mId;

	public NKFException(String aId)
	{
		this(aId, aId, null);
	}

	public NKFException(String aId, String aMessage)
	{
		this(aId, aMessage, null);
	}

	public NKFException(String aId, String aMessage, Throwable aCause)
	{
		super(aMessage, aCause);
		mId = aId;
	}

	public String getId()
	{
		return mId;
	}

	/** The id of the innermost NKFException of the cause chain. */
	public String getDeepestId()
	{
		String id = mId;
		for (Throwable t = getCause(); t != null; t = t.getCause())
		{
			if (t instanceof NKFException) id = ((NKFException) t).mId;
		}
		return id;
	}
}
