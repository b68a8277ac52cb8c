/* Stand-in of the DorviTor kernel (no registry serves it): only what the HTTP modules call. */
package org.dorvitor.urii;

import org.dorvitor.request.IRequestResponseFields;

public interface IMetaRepresentation
{
	IRequestResponseFields getAdditionalFields();
}
