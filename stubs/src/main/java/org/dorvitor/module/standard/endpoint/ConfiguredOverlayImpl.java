/* Stand-in of the DorviTor kernel (no registry serves it): only what the HTTP modules call. */
package org.dorvitor.module.standard.endpoint;

import org.dorvitor.container.IKernel;
import org.dorvitor.layer0.meta.ISpaceElements;
import org.dorvitor.layer0.meta.ISpaceMeta;
import org.dorvitor.layer0.meta.impl.SpaceElementsImpl;
import org.dorvitor.layer0.nkf.INKFRequestContext;
import org.dorvitor.layer0.nkf.INKFResolutionContext;
import org.dorvitor.layer0.urii.SimpleIdentifierImpl;
import org.dorvitor.layer0.util.TupleList;
import org.dorvitor.module.standard.StandardSpace;
import org.dorvitor.request.IRequestScopeLevel;
import org.dorvitor.request.impl.RequestScopeLevelImpl;
import org.dorvitor.urii.IMetaRepresentation;
import org.dorvitor.urii.ISpace;

/**
 * An overlay whose config, built at commission, names the elements it resolves and handles their
 * requests, with the delegate space (parameter space) pushed on top of the level it was found at.
 */
public abstract class ConfiguredOverlayImpl extends StandardEndpointImpl
{
	public interface IConfig
	{
		String getResolvedElement(INKFResolutionContext aContext) throws Exception;
		void onRequest(String aElementId, INKFRequestContext aContext) throws Exception;
		IMetaRepresentation getElementMeta(String aElementId);
	}

	private IConfig mConfig;

	protected abstract IConfig createConfig(INKFRequestContext aContext) throws Exception;
	protected abstract void destroyConfig(IConfig aConfig) throws Exception;

	public ISpace getDelegateSpace()
	{
		return (ISpace) getParameter("space");
	}

	/** The delegate space's endpoint ids in order. */
	public ISpaceMeta getDelegateMeta(INKFRequestContext aContext) throws Exception
	{
		TupleList tuples = new TupleList(3, 8);
		ISpace space = getDelegateSpace();
		for (IStandardEndpoint ep : ((StandardSpace) space).getMappings())
		{
			if (((StandardEndpointImpl) ep).getParameter("id") instanceof String)
			{
				tuples.put(new Object[] { new SimpleIdentifierImpl((String) ((StandardEndpointImpl) ep).getParameter("id")), space, ep });
			}
		}
		ISpaceElements elements = new SpaceElementsImpl(tuples);
		return () -> elements;
	}

	public void commission(IKernel aKernel, ISpace aSpace) throws Exception
	{
		super.commission(aKernel, aSpace);
		mConfig = createConfig(createContext());
	}

	public void decommission() throws Exception
	{
		super.decommission();
		destroyConfig(mConfig);
	}

	public String resolveElement(INKFResolutionContext aContext) throws Exception
	{
		return mConfig.getResolvedElement(aContext);
	}

	public IMetaRepresentation getElementMeta(String aElement)
	{
		return mConfig.getElementMeta(aElement);
	}

	public IRequestScopeLevel dispatchScope(IRequestScopeLevel aLevel)
	{
		return RequestScopeLevelImpl.createNonDurableScopeLevel(getDelegateSpace(), aLevel);
	}

	public void onRequest(String aElement, INKFRequestContext aContext) throws Exception
	{
		mConfig.onRequest(aElement, aContext);
	}
}
