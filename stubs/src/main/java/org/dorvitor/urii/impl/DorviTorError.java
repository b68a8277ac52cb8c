/* Stand-in of the DorviTor kernel (no registry serves it): only what the HTTP modules call. */
package org.dorvitor.urii.impl;

import org.dorvitor.urii.IDorviTorThrowable;

public class DorviTorError extends Error implements IDorviTorThrowable
{
}
