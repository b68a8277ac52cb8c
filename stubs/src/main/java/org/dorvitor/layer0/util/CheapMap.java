/* Stand-in of the DorviTor kernel (no registry serves it): only what the HTTP modules call. */
package org.dorvitor.layer0.util;

import java.util.LinkedHashMap;

public class CheapMap<K, V> extends LinkedHashMap<K, V>
{
	public CheapMap(int aSize)
	{
		super(aSize);
	}
}
