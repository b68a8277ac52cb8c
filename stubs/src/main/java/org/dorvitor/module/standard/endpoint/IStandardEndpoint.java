/* Stand-in of the DorviTor kernel (no registry serves it): only what the HTTP modules call. */
package org.dorvitor.module.standard.endpoint;

import org.dorvitor.urii.IEndpoint;

public interface IStandardEndpoint extends IEndpoint
{
}
