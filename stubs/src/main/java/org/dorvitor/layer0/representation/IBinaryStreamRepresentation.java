/* Stand-in of the DorviTor kernel (no registry serves it): only what the HTTP modules call. */
package org.dorvitor.layer0.representation;

import java.io.IOException;
import java.io.OutputStream;

public interface IBinaryStreamRepresentation
{
	/** Writes the bytes; the stream stays open. */
	void write(OutputStream aStream) throws IOException;
	/** A charset, and/or "gzip" when the bytes are gzip encoded; may be null. */
	String getEncoding();
}
