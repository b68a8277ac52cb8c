/* Stand-in of the DorviTor kernel (no registry serves it): only what the HTTP modules call. */
package org.dorvitor.layer0.meta.impl;

import org.dorvitor.container.IMessages;
import org.dorvitor.layer0.meta.IEndpointMeta;
import org.dorvitor.layer0.meta.IIdentifierGrammar;

public class EndpointMetaBuilder
{
	IIdentifierGrammar mGrammar;

	public IEndpointMeta getMeta(IMessages aMessages)
	{
		return new EndpointMetaImpl(null, null, null, null, 1, mGrammar, EndpointMetaImpl.NO_ARGS, EndpointMetaImpl.NO_RESPONSES, EndpointMetaImpl.NO_EXCEPTIONS);
	}
}
