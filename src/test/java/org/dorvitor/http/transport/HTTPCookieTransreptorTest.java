/*
 * Turns a servlet Cookie with every field set into an HDS node, back into a Cookie, and into XML
 * bytes. The conversions use the transreptors visible from the running program's front space,
 * reached through the space of its cookie-parser endpoint. A context rooted in that space does
 * each conversion. The round trip must keep name, value, comment, path, domain, max age, secure
 * flag and version.
 */
package org.dorvitor.http.transport;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import javax.servlet.http.Cookie;

import org.dorvitor.container.Kernel;
import org.dorvitor.example.Running;
import org.dorvitor.layer0.nkf.INKFRequestContext;
import org.dorvitor.layer0.nkf.impl.NKFTransportContextImpl;
import org.dorvitor.layer0.representation.IHDSNode;
import org.dorvitor.layer0.representation.IReadableBinaryStreamRepresentation;
import org.dorvitor.module.standard.endpoint.StandardEndpointImpl;
import org.dorvitor.request.impl.RequestScopeLevelImpl;
import org.dorvitor.urii.ISpace;
import org.junit.jupiter.api.Test;

/** Cookie to HDS and back, with all fields, through the transreption of the start's front space. */
public class HTTPCookieTransreptorTest
{
	@Test
	public void cookieRoundTripsThroughHDS() throws Exception
	{
		Kernel kernel = Running.main().getKernel();
		// The context must be rooted in the front space, since that is where the cookie
		// conversions are in scope.
		ISpace front = ((StandardEndpointImpl) kernel.getEndpoint("front:cookie-parser")).getSpace();
		INKFRequestContext context = new NKFTransportContextImpl(kernel, front, null, null, RequestScopeLevelImpl.createRootScopeLevel(front));

		Cookie cookie = new Cookie("name", "value");
		cookie.setComment("comment");
		cookie.setDomain("example.org");
		cookie.setMaxAge(60);
		cookie.setPath("/path");
		cookie.setSecure(true);
		cookie.setVersion(1);
		IHDSNode hds = context.transrept(cookie, IHDSNode.class);
		assertEquals("example.org", hds.getFirstValue("/hds/domain"));
		// maxAge comes back as the integer 60, not as text.
		assertEquals(60, hds.getFirstValue("/hds/maxAge"));

		Cookie back = context.transrept(hds, Cookie.class);
		// The fields are joined into one string so a single assertion shows any field that was
		// lost on the way back.
		assertEquals("name=value comment /path example.org 60 true 1", back.getName() + "=" + back.getValue() + " " + back.getComment() + " "
				+ back.getPath() + " " + back.getDomain() + " " + back.getMaxAge() + " " + back.getSecure() + " " + back.getVersion());

		// Converting to a binary stream gives the HDS serialised as XML, starting with name, value
		// and comment in that order.
		String xml = new String(context.transrept(cookie, IReadableBinaryStreamRepresentation.class).getInputStream().readAllBytes(), "UTF-8");
		assertTrue(xml.startsWith("<hds><name>name</name><value>value</value><comment>comment</comment>"), xml);
	}
}
