/* Stand-in of the DorviTor kernel (no registry serves it): only what the HTTP modules call. */
package org.dorvitor.request;

public interface IRequestResponseFields
{
	int size();
	String getKey(int aIndex);
	Object getValue(int aIndex);
	Object getValue(String aKey);
}
