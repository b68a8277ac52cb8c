/*
 * Dispatches a DorviTor source request by its HTTP method to one of six overridable handlers, each
 * of which by default answers 405 with an Allow header. The Allow list is built by reflection: a
 * method counts as supported when the subclass overrides its handler.
 */
package org.dorvitor.http.transport;

import java.lang.reflect.Method;

import org.dorvitor.layer0.nkf.INKFRequestContext;
import org.dorvitor.layer0.nkf.NKFException;
import org.dorvitor.module.standard.endpoint.StandardAccessorImpl;

public abstract class HttpAccessorImpl
	extends StandardAccessorImpl
{
	@Override
	public void onSource(INKFRequestContext aContext) throws Exception 
	{
		String method = aContext.source("httpRequest:/method", String.class);
		
		HttpMethod httpMethod;
		try
		{
			// valueOf matches the enum name exactly, so "get" is rejected like any unknown method,
			// and the exception text starts with the 501 code.
			httpMethod = HttpMethod.valueOf(method);
		}
		catch(IllegalArgumentException ex)
		{
			throw new Exception("501 Unknown HTTP method: " + method);
		}
		
		switch(httpMethod)
		{
			case GET:
				onGet(aContext);
				break;
			case POST:
				onPost(aContext);
				break;
			case DELETE:
				onDelete(aContext);
				break;
			case PUT:
				onPut(aContext);
				break;
			case PATCH:
				onPatch(aContext);
				break;
			case HEAD:
				onHead(aContext);
				break;
			default:
				throw new Exception("501 Unknown HTTP method: " + method);
		}
	}

	private void unsupportedMethod(INKFRequestContext aContext)
		throws NKFException
	{
		String supportedMethods = "", nextSep = "";
		for(int i = 0; i < HttpMethod.values().length; i++)
		{
			// Walks the enum in declared order, so a subclass overriding onGet and onPost gives
			// "GET, POST"; if none is overridden the Allow value is empty.
			if(methodSupported(HttpMethod.values()[i].methodName))
			{
				supportedMethods += nextSep + HttpMethod.values()[i].name();
				nextSep = ", ";
			}
		}
		
		aContext.sink("httpResponse:/code", 405);
		aContext.sink("httpResponse:/header/Allow", supportedMethods);
		aContext.createResponseFrom("405: Unsupported Method");
	}
	
	private boolean methodSupported(String methodName)
	{
		try
		{
			Method method = getClass().getMethod(methodName, INKFRequestContext.class);
			// getMethod finds only public methods, inherited ones included; a handler still
			// declared here means the subclass did not override it.
			return !method.getDeclaringClass().equals(HttpAccessorImpl.class);
		}
		catch(Exception ex)
		{
			return false;
		}
	}
	
	private enum HttpMethod
	{
		GET("onGet"), 
		POST("onPost"), 
		DELETE("onDelete"), 
		PUT("onPut"), 
		PATCH("onPatch"), 
		HEAD("onHead");
		
		HttpMethod(String methodName)
		{
			// methodName must exactly match a handler declared below, or methodSupported reports
			// that method as unsupported.
			this.methodName = methodName;
		}
		
		String methodName;
	}
	
	// override these methods
	public void onGet(INKFRequestContext aContext) throws Exception
	{
		unsupportedMethod(aContext);
	}
	
	public void onPost(INKFRequestContext aContext) throws Exception
	{
		unsupportedMethod(aContext);
	}
	
	public void onDelete(INKFRequestContext aContext) throws Exception
	{
		unsupportedMethod(aContext);
	}
	
	public void onPut(INKFRequestContext aContext) throws Exception
	{
		unsupportedMethod(aContext);
	}
	
	public void onPatch(INKFRequestContext aContext) throws Exception
	{
		unsupportedMethod(aContext);
	}

	public void onHead(INKFRequestContext aContext) throws Exception
	{
		unsupportedMethod(aContext);
	}
}
