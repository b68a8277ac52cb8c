/* Stand-in of the DorviTor kernel (no registry serves it): only what the HTTP modules call. */
package org.dorvitor.layer0.meta.impl;

/** Declares an argument; nothing in this stand-in reads it. */
public class EndpointArgumentMetaImpl
{
	public EndpointArgumentMetaImpl(String aName, String aDescription, Object aType, Object aDefault, Object aValues, boolean aOptional, Object aExtra)
	{
	}
}
