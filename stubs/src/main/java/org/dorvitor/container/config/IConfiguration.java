/* Stand-in of the DorviTor kernel (no registry serves it): only what the HTTP modules call. */
package org.dorvitor.container.config;

public interface IConfiguration
{
	String getString(String aKey, String aDefault);
}
