/*
 * Checks the httpRequest:/ resources as the running program exposes them under request/ and
 * exists/. Each case sends a real HTTP request and compares what the resource gives back from it.
 * Query and form parameters, body, method, URL, headers, cookies and the remote host are covered.
 * Multipart parts are split into uploaded files and text parameters. A postParam that is read on
 * GET, or whose name also appears in the query, is refused.
 */
package org.dorvitor.http.transport;

import static org.dorvitor.example.Running.get;
import static org.dorvitor.example.Running.request;
import static org.dorvitor.example.Running.send;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.http.HttpRequest.BodyPublishers;

import org.junit.jupiter.api.Test;

/** The httpRequest:/ resources, through the start's res:/request/ and res:/exists/ endpoints. */
public class HTTPBridgeRequestTest
{
	private static final String FORM = "application/x-www-form-urlencoded";

	@Test
	public void requestResourcesAnswerFromTheHTTPRequest() throws Exception
	{
		// Only the named parameter comes back; b in the same query is left out.
		assertEquals("1", get("request/param/a?a=1&b=2").body());
		// All parameters come back as XML elements with escaped values, ordered a before b
		// although the query lists b first.
		assertEquals("<a>1</a><b>&lt;x&gt;</b>", get("request/params?b=%3Cx%3E&a=1").body());
		assertEquals("&lt;x&gt;", get("request/paramHTMLEncoded/b?b=%3Cx%3E").body());
		// postParam reads the form-encoded body, so the value is 5 and the body needs the form
		// Content-Type.
		assertEquals("5", send(request("request/postParam/a", "Content-Type", FORM).POST(BodyPublishers.ofString("a=5"))).body());
		assertEquals("q=1", get("request/query?q=1").body());
		// url is the request URL without its query string.
		assertEquals("http://localhost:8088/request/url", get("request/url?x=1").body());
		assertEquals("a body", send(request("request/body", "Content-Type", "text/plain").POST(BodyPublishers.ofString("a body"))).body());
		assertEquals("PUT", send(request("request/method").PUT(BodyPublishers.noBody())).body());
		assertEquals("<headers><Accept><entry><value>text/html</value><q>0.5</q></entry><entry><value>*/*</value><q>1.0</q></entry></Accept>"
				+ "<Accept-Language></Accept-Language><Accept-Encoding></Accept-Encoding></headers>", get("request/accept", "Accept", "text/html;q=0.5, */*").body());
		assertEquals("yes", get("request/header/X-Test", "X-Test", "yes").body());
		assertTrue(get("request/headers", "X-Test", "yes").body().contains("<X-Test>yes</X-Test>"));
		assertTrue(get("request/cookie/c", "Cookie", "c=42").body().startsWith("<hds><name>c</name><value>42</value>"));
		// The client connects over loopback, so the remote host is the IPv4 loopback address.
		assertEquals("127.0.0.1", get("request/remote-host").body());
		assertEquals("HttpServletRequest GET /request/advanced/HttpServletRequest", get("request/advanced/HttpServletRequest").body());
		assertEquals("true", get("exists/param/a?a=1").body());
	}

	@Test
	public void multipartUploadsAreFilesAndTextFieldsAreParameters() throws Exception
	{
		String body = "--XX\r\nContent-Disposition: form-data; name=\"t\"\r\n\r\ntext field\r\n"
				+ "--XX\r\nContent-Disposition: form-data; name=\"f\"; filename=\"a.txt\"\r\nContent-Type: text/plain\r\n\r\nfile content\r\n--XX--\r\n";
		String type = "multipart/form-data; boundary=XX";
		// The part with a filename is an upload, and upload/f returns its content.
		assertEquals("file content", send(request("request/upload/f", "Content-Type", type).POST(BodyPublishers.ofString(body))).body());
		// A part without a filename becomes an ordinary request parameter.
		assertEquals("text field", send(request("request/param/t", "Content-Type", type).POST(BodyPublishers.ofString(body))).body());
		// Asked as a parameter, the file part gives its filename rather than its content.
		assertEquals("a.txt", send(request("request/param/f", "Content-Type", type).POST(BodyPublishers.ofString(body))).body());
	}

	@Test
	public void existsIsFalseForWhatIsAbsent() throws Exception
	{
		// The query holds a but not zz, so exists answers false instead of failing.
		assertEquals("false", get("exists/param/zz?a=1").body());
		// A GET carries no body, so the body resource does not exist.
		assertEquals("false", get("exists/body").body());
	}

	@Test
	public void postParamIsRefusedOnGetAndWhenTheQueryRepeatsIt() throws Exception
	{
		// postParam on a GET is refused with an explanation rather than answering null.
		assertTrue(get("request/postParam/a?a=1").body().contains("can only be SOURCEed when HTTP request is POST"));
		// The form body and the query both supply a, and the clash is refused.
		String repeated = send(request("request/postParam/a?a=1", "Content-Type", FORM).POST(BodyPublishers.ofString("a=5"))).body();
		assertTrue(repeated.contains("A query parameter with the same name has been supplied"));
		// %61 is decoded before names are compared, so the query still clashes with the body's a.
		String encoded = send(request("request/postParam/a?%61=1", "Content-Type", FORM).POST(BodyPublishers.ofString("a=5"))).body();
		assertTrue(encoded.contains("A query parameter with the same name has been supplied"), encoded);
		// A query name that only contains a, here xa, is a different name, and the body's value
		// comes through.
		assertEquals("5", send(request("request/postParam/a?xa=1", "Content-Type", FORM).POST(BodyPublishers.ofString("a=5"))).body());
	}

	@Test
	public void anUnknownRequestResourceIsRefused() throws Exception
	{
		assertTrue(get("request/nonsense").body().contains("There is no HTTP request resource for SOURCE httpRequest:/nonsense"));
	}
}
