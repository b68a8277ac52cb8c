/*
 * Overlay whose per-configuration state is a RESTOverlayConfig built from the delegate space, its
 * metadata and the request context. Destroying a config needs no cleanup, and getOwningSpace
 * exposes the hosting space to that config.
 */
package org.dorvitor.http.rest;

import org.dorvitor.layer0.nkf.INKFRequestContext;
import org.dorvitor.module.standard.StandardSpace;
import org.dorvitor.module.standard.endpoint.ConfiguredOverlayImpl;

public class RESTOverlay extends ConfiguredOverlayImpl
{
	public RESTOverlay()
	{
		declareThreadSafe();
	}
	
	protected IConfig createConfig(INKFRequestContext context) throws Exception
	{
		return new RESTOverlayConfig(getDelegateSpace(), getDelegateMeta(context), context, this);
	}

	protected void destroyConfig(IConfig config) throws Exception {}
	
	StandardSpace getOwningSpace()
	{
		return (StandardSpace)super.getSpace();
	}
}
