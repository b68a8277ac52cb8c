/* Stand-in of the DorviTor kernel (no registry serves it): only what the HTTP modules call. */
package org.dorvitor.request.impl;

import org.dorvitor.request.IRequestScopeLevel;
import org.dorvitor.urii.ISpace;

/** One level of a request scope: a space over its parent. Durable or not only matters to a cache. */
public class RequestScopeLevelImpl implements IRequestScopeLevel
{
	private final ISpace mSpace;
	private final IRequestScopeLevel mParent;
	private final boolean mOrphaned;

	private RequestScopeLevelImpl(ISpace aSpace, IRequestScopeLevel aParent, boolean aOrphaned)
	{
		mSpace = aSpace;
		mParent = aParent;
		mOrphaned = aOrphaned;
	}

	public static IRequestScopeLevel createRootScopeLevel(ISpace aSpace)
	{
		return new RequestScopeLevelImpl(aSpace, null, false);
	}

	public static IRequestScopeLevel createDurableScopeLevel(ISpace aSpace, IRequestScopeLevel aParent)
	{
		return new RequestScopeLevelImpl(aSpace, aParent, false);
	}

	public static IRequestScopeLevel createNonDurableScopeLevel(ISpace aSpace, IRequestScopeLevel aParent)
	{
		return new RequestScopeLevelImpl(aSpace, aParent, false);
	}

	public static IRequestScopeLevel createOrphanedRootScopeLevel(ISpace aSpace, IRequestScopeLevel aParent)
	{
		return new RequestScopeLevelImpl(aSpace, aParent, true);
	}

	public ISpace getSpace() { return mSpace; }
	public IRequestScopeLevel getParent() { return mParent; }
	public boolean isOrphaned() { return mOrphaned; }
}
