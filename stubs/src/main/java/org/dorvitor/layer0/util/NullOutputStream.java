/* Stand-in of the DorviTor kernel (no registry serves it): only what the HTTP modules call. */
package org.dorvitor.layer0.util;

import java.io.OutputStream;

/** Discards all it is given. */
public class NullOutputStream extends OutputStream
{
	public void write(int aByte)
	{
	}
}
