/*
 * Transreptor that is the inverse of HTTPCookieParser: it writes all eight cookie properties under
 * an /hds root, then returns the tree or a binary stream of it.
 */
package org.dorvitor.http.transport;

import javax.servlet.http.Cookie;

import org.dorvitor.layer0.nkf.INKFRequestContext;
import org.dorvitor.layer0.representation.IHDSNode;
import org.dorvitor.layer0.representation.IReadableBinaryStreamRepresentation;
import org.dorvitor.layer0.representation.impl.HDSBuilder;
import org.dorvitor.module.standard.endpoint.StandardTransreptorImpl;

public class HTTPCookieSerializer extends StandardTransreptorImpl
{
	public HTTPCookieSerializer()
	{
		declareThreadSafe();
		declareFromRepresentation(Cookie.class);
		declareToRepresentation(IReadableBinaryStreamRepresentation.class);
		declareToRepresentation(IHDSNode.class);
	}
	
	public void onTransrept(INKFRequestContext context) throws Exception
	{
		Cookie c = context.sourcePrimary(Cookie.class);

		HDSBuilder b = new HDSBuilder();
		b.pushNode("hds");
		b.addNode("name", c.getName());
		b.addNode("value", c.getValue());
		// Null fields are added as they are, and maxAge keeps the servlet default of -1 when
		// unset.
		b.addNode("comment", c.getComment());
		b.addNode("domain", c.getDomain());
		b.addNode("maxAge", c.getMaxAge());
		b.addNode("path", c.getPath());
		b.addNode("secure", c.getSecure());
		b.addNode("version", c.getVersion());
		IHDSNode n = b.getRoot();
		
		Object rep;
		// If the requested class accepts an IHDSNode, the tree is returned as is; otherwise it is
		// transrepted to a readable binary stream.
		if(context.getThisRequest().getRepresentationClass().isAssignableFrom(IHDSNode.class))
		{
			rep = n;
		}
		else
		{
			rep = context.transrept(n, IReadableBinaryStreamRepresentation.class);
		}
		
		context.createResponseFrom(rep);
	}
}
