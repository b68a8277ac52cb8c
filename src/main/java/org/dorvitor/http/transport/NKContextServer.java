package org.dorvitor.http.transport;

import java.util.ArrayList;

import org.eclipse.jetty.server.Server;
import org.dorvitor.layer0.nkf.INKFRequestContext;

/**
 * Jetty server that carries the DorviTor transport context, so attached handlers can reach it
 * through setServer.
 */
public class NKContextServer extends Server {
	private ArrayList<IDorviTorHandler> mDorviTorHandlers = new ArrayList<IDorviTorHandler>(2);
	private INKFRequestContext mContext;
	
	public NKContextServer(INKFRequestContext aContext)
	{
		mContext = aContext;
	}
	
	public INKFRequestContext getTransportContext()
	{
		return mContext;
	}
	
	public void registerDorviTorHandler(IDorviTorHandler h)
	{
		mDorviTorHandlers.add(h);
	}
	
	public IDorviTorHandler[] getDorviTorHandlers()
	{
		return mDorviTorHandlers.toArray(new IDorviTorHandler[0]);
	}
}
