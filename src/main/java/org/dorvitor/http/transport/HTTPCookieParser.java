/*
 * Transreptor that builds a servlet Cookie from an HDS tree whose /hds children give name, value
 * and the optional comment, domain, maxAge, path, secure and version. Binary streams are declared
 * as a source, but the primary is always sourced as IHDSNode, so stream input depends on
 * converting to HDS first.
 */
package org.dorvitor.http.transport;

import javax.servlet.http.Cookie;

import org.dorvitor.layer0.nkf.INKFRequestContext;
import org.dorvitor.layer0.representation.IHDSNode;
import org.dorvitor.layer0.representation.IReadableBinaryStreamRepresentation;
import org.dorvitor.module.standard.endpoint.StandardTransreptorImpl;

public class HTTPCookieParser extends StandardTransreptorImpl
{
	public HTTPCookieParser()
	{
		declareThreadSafe();
		declareFromRepresentation(IReadableBinaryStreamRepresentation.class);
		declareFromRepresentation(IHDSNode.class);
		declareToRepresentation(Cookie.class);
	}

	@Override
	public void onTransrept(INKFRequestContext context) throws Exception
	{
		IHDSNode n = context.sourcePrimary(IHDSNode.class);
		
		// Name and value are required by the Cookie constructor; each value must already have the
		// cast type, e.g. a maxAge that is not an Integer fails with ClassCastException.
		Cookie c = new Cookie((String)n.getFirstValue("/hds/name"), (String)n.getFirstValue("/hds/value"));

		String comment = (String) n.getFirstValue("/hds/comment");
		if(comment != null)
		{
			c.setComment(comment);
		}

		String domain = (String) n.getFirstValue("/hds/domain");
		if(domain != null)
		{
			c.setDomain(domain);
		}

		// Absent optional fields keep the Cookie defaults.
		Integer maxAge = ((Integer)n.getFirstValue("/hds/maxAge"));
		if(maxAge != null)
		{
			c.setMaxAge(maxAge);
		}

		String path = (String) n.getFirstValue("/hds/path");
		if(path != null)
		{
			c.setPath(path);
		}

		Boolean secure = (Boolean) n.getFirstValue("/hds/secure");
		if(secure != null)
		{
			c.setSecure(secure);
		}

		Integer version = (Integer) n.getFirstValue("/hds/version");
		if(version != null)
		{
			c.setVersion(version);
		}
		
		context.createResponseFrom(c);
	}
}
