/*
 * An overlay whose behaviour comes from an HTTPBridgeOverlayConfig built from its delegate space,
 * the delegate metadata, the request context and the overlay itself. It keeps the latest config so
 * getState can report the WSConnectionCount.
 */
package org.dorvitor.http.transport;

import org.dorvitor.layer0.nkf.INKFRequestContext;
import org.dorvitor.module.standard.StandardSpace;
import org.dorvitor.module.standard.endpoint.ConfiguredOverlayImpl;
import org.dorvitor.request.IRequestResponseFields;
import org.dorvitor.request.impl.RequestResponseFieldsImpl;

public class HTTPBridgeOverlay extends ConfiguredOverlayImpl
    {
    private HTTPBridgeOverlayConfig mConfig;
    
	public HTTPBridgeOverlay()
		{
		declareThreadSafe();
        declareUnhandledExceptionsExpired(false);
		}
	
	@Override
	protected IConfig createConfig(INKFRequestContext aContext) throws Exception
	    {
	    // Each call replaces the stored config, so getState reports on the most recently created
	    // one.
	    mConfig = new HTTPBridgeOverlayConfig(getDelegateSpace(),this.getDelegateMeta(aContext),aContext,this);
	    return mConfig;
	    }
	
    /**
     * Nothing is released, and mConfig keeps pointing at the last config created.
     */
    @Override
    protected void destroyConfig(IConfig aConfig) throws Exception
        {
        }

    /**
     * Convenience method for access to the space in which this overlay is deployed.
     */
    StandardSpace getOwningSpace()
		{
		// Casting throws ClassCastException if the deploying space is not a StandardSpace.
		return (StandardSpace)(super.getSpace());
		}
    public IRequestResponseFields getState()
        {
        RequestResponseFieldsImpl fields = new RequestResponseFieldsImpl(super.getState());
        // Before createConfig has run there is no config and so no connection.
        fields.put("WSConnectionCount",mConfig == null ? 0 : mConfig.getWSConnectionCount());
        return fields;
        }
    }
