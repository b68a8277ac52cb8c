/* Stand-in of the DorviTor kernel (no registry serves it): only what the HTTP modules call. */
package org.dorvitor.urii;

public interface ISpaceWithIdentity extends ISpace
{
}
