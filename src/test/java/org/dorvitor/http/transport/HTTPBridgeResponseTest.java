/*
 * Checks the httpResponse:/ sinks as the running program exposes them under response/, by the
 * status, headers and body each endpoint produces. Cookies, redirects, caching headers and raw
 * output are covered. Also checked are removal of the default Server header, 302 and 300 redirects
 * from metadata, 304 for a matching ETag, gzip and HEAD. An inner exception goes to a handler when
 * one is present and is written out as XML otherwise.
 */
package org.dorvitor.http.transport;

import static org.dorvitor.example.Running.get;
import static org.dorvitor.example.Running.request;
import static org.dorvitor.example.Running.send;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.net.http.HttpRequest.BodyPublishers;
import java.net.http.HttpResponse;
import java.util.List;
import java.util.zip.GZIPInputStream;

import org.dorvitor.example.Running;
import org.junit.jupiter.api.Test;

/** The httpResponse:/ sinks and response headers, through the start's res:/response/ endpoint. */
public class HTTPBridgeResponseTest
{
	@Test
	public void responseSinksShapeTheHTTPResponse() throws Exception
	{
		assertEquals(201, get("response/code").statusCode());

		HttpResponse<String> header = get("response/header");
		assertEquals("demo", header.headers().firstValue("X-Demo").get());

		// allValues is needed because each cookie arrives in its own Set-Cookie header.
		List<String> cookies = get("response/cookie").headers().allValues("Set-Cookie");
		assertTrue(cookies.contains("plain=1"), cookies.toString());
		assertTrue(cookies.contains("safe=2; HttpOnly"), cookies.toString());
		// The HDS-built cookie carries a path and Max-Age; the test checks those two parts and
		// lets the rest vary.
		assertTrue(cookies.stream().anyMatch(c -> c.startsWith("hds=3; Path=/response;") && c.contains("Max-Age=60")), cookies.toString());

		HttpResponse<String> redirect = get("response/redirect");
		assertEquals(302, redirect.statusCode());
		// The redirect target is given back as an absolute URL on the same host and port.
		assertEquals("http://localhost:8088/hello", redirect.headers().firstValue("Location").get());

		HttpResponse<String> expires = get("response/expires");
		// A 60 second lifetime appears both as Cache-Control max-age and as an Expires header.
		assertEquals("public, max-age=60", expires.headers().firstValue("Cache-Control").get());
		assertTrue(expires.headers().firstValue("Expires").isPresent());

		HttpResponse<String> raw = get("response/raw");
		// The raw endpoint sets its own status and body directly, and 202 comes back as it was
		// written.
		assertEquals(202, raw.statusCode());
		assertEquals("written raw", raw.body());
		assertEquals("through the bridge: static text", get("response/passthrough").body());
	}

	@Test
	public void anEmptyHeaderRemovesADefaultHeader() throws Exception
	{
		// A normal response carries the transport's default Server header.
		assertTrue(get("response/code").headers().firstValue("Server").isPresent());
		// The header endpoint sends an empty Server value, and an empty value removes the header
		// instead of sending it blank.
		assertFalse(get("response/header").headers().firstValue("Server").isPresent());
	}

	@Test
	public void redirectMetadataGives302Or300WithItsChoices() throws Exception
	{
		HttpResponse<String> moved = get("response/redirect302");
		assertEquals(302, moved.statusCode());
		assertEquals("http://localhost:8088/hello", moved.headers().firstValue("Location").get());
		HttpResponse<String> choices = get("response/redirect300");
		assertEquals(300, choices.statusCode());
		// A 300 answer lists each choice on its own line, each line ending with a newline.
		assertEquals("http://localhost:8088/hello\nhttp://localhost:8088/static\n", choices.body());
	}

	@Test
	public void aMatchingIfNoneMatchGives304() throws Exception
	{
		// The first request supplies the ETag to echo back.
		String etag = get("static").headers().firstValue("ETag").get();
		HttpResponse<String> again = get("static", "If-None-Match", etag);
		// Sending back the same ETag means the client's copy is current, so no body is sent and
		// the status is 304.
		assertEquals(304, again.statusCode());
		// A tag that does not match gives a full 200 answer.
		assertEquals(200, get("static", "If-None-Match", "\"other\"").statusCode());
	}

	@Test
	public void gzipEncodingAndHead() throws Exception
	{
		// Read as bytes because the JDK HttpClient leaves gzip bodies compressed.
		HttpResponse<byte[]> gz = Running.CLIENT.send(request("response/gzip").build(), HttpResponse.BodyHandlers.ofByteArray());
		assertEquals("gzip", gz.headers().firstValue("Content-Encoding").get());
		assertEquals("gzipped text", new String(new GZIPInputStream(new ByteArrayInputStream(gz.body())).readAllBytes(), "UTF-8"));
		// HEAD on a static resource answers 200 like GET.
		HttpResponse<String> head = send(request("static").method("HEAD", BodyPublishers.noBody()));
		assertEquals(200, head.statusCode());
	}

	@Test
	public void anInnerExceptionGoesToTheHandlerElseOutAsXML() throws Exception
	{
		HttpResponse<String> handled = get("response/error");
		assertEquals(500, handled.statusCode());
		// The handler's answer wraps the exception's XML form in its own text and keeps status
		// 500.
		assertEquals("Error: <ex><id>java.lang.IllegalStateException</id><message>demo failure</message></ex>", handled.body());
		// Under xml/ there is no handler, so the exception itself is the body, sent as text/xml.
		HttpResponse<String> xml = get("xml/response/error");
		assertEquals("text/xml", xml.headers().firstValue("Content-Type").get());
		assertEquals("<ex><id>java.lang.IllegalStateException</id><message>demo failure</message></ex>", xml.body());
	}
}
