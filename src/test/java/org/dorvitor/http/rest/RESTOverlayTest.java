/*
 * Drives the REST overlay through the running program over HTTP and checks which target answers
 * each request. Logical paths under api/ map to targets by method and path segment, and a path
 * with no mapping gets 404. Variants of one path are chosen by Accept, Content-Type or
 * Accept-Language, and 406 comes back when none fits. The strict overlay refuses ties and keeps
 * the grammar clash it found at start-up in its state. Response bodies are compressed on request,
 * and an etag accessor answers a digest.
 */
package org.dorvitor.http.rest;

import static org.dorvitor.example.Running.get;
import static org.dorvitor.example.Running.request;
import static org.dorvitor.example.Running.send;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.net.http.HttpRequest.BodyPublishers;
import java.net.http.HttpResponse;
import java.util.zip.GZIPInputStream;
import java.util.zip.InflaterInputStream;

import org.dorvitor.example.Running;
import org.junit.jupiter.api.Test;

/** The REST overlay over the start's rest-targets space (basepath /api/, auto404) and its strict one. */
public class RESTOverlayTest
{
	@Test
	public void logicalEndpointsReachTheirTargets() throws Exception
	{
		// The same path answers differently by method: GET and POST reach separate targets, and
		// the trailing segment of item/42 arrives in the answer.
		assertEquals("rest:items-get", get("api/items").body());
		assertEquals("rest:items-post", send(request("api/items").POST(BodyPublishers.ofString("x"))).body());
		assertEquals("rest:item 42", get("api/item/42").body());
		assertEquals("rest:plain", get("api/plain").body());
		HttpResponse<String> missing = get("api/no/such");
		assertEquals(404, missing.statusCode());
		HttpResponse<String> secure = get("api/secure");
		// The secure endpoint does not answer over plain HTTP; it sends the client to the same
		// path on https with the same host and port.
		assertEquals(302, secure.statusCode());
		assertEquals("https://localhost:8088/api/secure", secure.headers().firstValue("Location").get());
	}

	@Test
	public void negotiationByAcceptContentTypeAndLanguage() throws Exception
	{
		assertEquals("rest:doc-json", get("api/doc", "Accept", "application/json").body());
		assertEquals("rest:doc-xml", get("api/doc", "Accept", "application/json;q=0, text/*").body());
		// No variant produces image/png, so negotiation ends with 406 Not Acceptable rather than a
		// default body.
		assertEquals(406, get("api/doc", "Accept", "image/png").statusCode());
		// The charset parameter on Content-Type does not stop the media type from matching the
		// JSON target.
		assertEquals("rest:data-json", send(request("api/data", "Content-Type", "application/json; charset=UTF-8").POST(BodyPublishers.ofString("{}"))).body());
		assertEquals("rest:data-text", send(request("api/data", "Content-Type", "text/plain").POST(BodyPublishers.ofString("x"))).body());
		assertEquals("rest:greeting-fr", get("api/greeting", "Accept-Language", "fr").body());
		// With no Accept-Language header the English variant is chosen.
		assertEquals("rest:greeting-en", get("api/greeting").body());
	}

	@Test
	public void strictModeRefusesTiesAndReportsDuplicateGrammars() throws Exception
	{
		// Sends the same Accept header each time, so that only the language decides between
		// candidates.
		String[] plain = { "Accept", "text/plain, */*" };
		assertEquals("strict:en", get("strict/doc", plain).body());
		// Naming the same language twice makes more than one endpoint equally good, and strict
		// mode answers 406 with that reason instead of choosing one.
		HttpResponse<String> tie = send(request("strict/doc", plain).header("Accept-Language", "en, en"));
		assertEquals(406, tie.statusCode());
		assertTrue(tie.body().contains("more than one possible endpoint"));
		assertEquals(406, get("strict/doc", "Accept", "image/png").statusCode());
		// The clash between grammars is found when the overlay is set up, not on a request, so the
		// test reads it from the overlay's state under initialisationProblem.
		String problem = (String) ((RESTOverlay) Running.main().getKernel().getEndpoint("app:strictrest")).getState().getValue("initialisationProblem");
		assertTrue(problem.startsWith("Ambiguous Grammar - the target endpoint [strict:fr]"), problem);
	}

	@Test
	public void compressedBodiesDecompressToTheOriginal() throws Exception
	{
		// The bytes are read raw because the JDK HttpClient does not undo Content-Encoding, so the
		// test inflates the body itself.
		HttpResponse<byte[]> gzip = Running.CLIENT.send(request("api/big", "Accept-Encoding", "gzip").build(), HttpResponse.BodyHandlers.ofByteArray());
		assertEquals("gzip", gzip.headers().firstValue("Content-Encoding").get());
		assertEquals("rest:big", new String(new GZIPInputStream(new ByteArrayInputStream(gzip.body())).readAllBytes(), "UTF-8"));
		HttpResponse<byte[]> deflate = Running.CLIENT.send(request("api/big", "Accept-Encoding", "deflate").build(), HttpResponse.BodyHandlers.ofByteArray());
		assertEquals("deflate", deflate.headers().firstValue("Content-Encoding").get());
		// Deflate bodies are read with InflaterInputStream, which expects the zlib wrapper around
		// the compressed data.
		assertEquals("rest:big", new String(new InflaterInputStream(new ByteArrayInputStream(deflate.body())).readAllBytes(), "UTF-8"));
		// Without Accept-Encoding the same target comes back uncompressed.
		assertEquals("rest:big", get("api/big").body());
	}

	@Test
	public void etagAccessorAnswersTheQuotedDigest() throws Exception
	{
		// The answer is the hex digest of the text parameter, wrapped in double quotes as an ETag
		// value.
		assertEquals("\"5d41402abc4b2a76b9719d911017c592\"", get("etag/MD5?text=hello").body());
		HttpResponse<String> unknown = get("etag/NO-SUCH?text=hello");
		// An algorithm name the JDK cannot provide ends as a 500 whose body names
		// NoSuchAlgorithmException.
		assertEquals(500, unknown.statusCode());
		assertTrue(unknown.body().contains("NoSuchAlgorithmException"));
	}
}
