package org.dorvitor.http.rep;

import javax.servlet.http.Cookie;

/**
 * A Cookie constructed from a name and a value.
 */
public class XSSSafeCookie extends Cookie
{

	/**
	 * Name and value go straight to the servlet Cookie constructor with no change here.
	 */
	public XSSSafeCookie(String aName, String aValue)
	{
		super(aName, aValue);
	}

	
	
}
