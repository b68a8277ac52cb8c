/*
 * Checks the HTTP transport and the accessor behind the hello path in the running program. A GET
 * through the bridge reaches an app endpoint, and the transport's state reports server string,
 * port, handler and connection counts. Also covered are an unmapped URL, a request the server
 * cannot parse, and stopping and restarting the server. The accessor answers GET and POST, refuses
 * PUT with 405 and an unknown method with 500.
 */
package org.dorvitor.http.transport;

import static org.dorvitor.example.Running.get;
import static org.dorvitor.example.Running.request;
import static org.dorvitor.example.Running.send;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.ConnectException;
import java.net.Socket;
import java.net.http.HttpRequest.BodyPublishers;
import java.net.http.HttpResponse;

import org.dorvitor.example.Running;
import org.dorvitor.request.IRequestResponseFields;
import org.junit.jupiter.api.Test;

/** The HTTP transport and HttpAccessorImpl. */
public class HTTPTransportTest
{
	@Test
	public void getReachesAnAppEndpointThroughTheBridge() throws Exception
	{
		HttpResponse<String> r = get("hello");
		assertEquals(200, r.statusCode());
		assertEquals("Hello from DorviTor", r.body());
		// The Server header carries the transport's configured server string.
		assertEquals("DorviTor ?", r.headers().firstValue("Server").get());

		HTTPTransportEndpoint transport = (HTTPTransportEndpoint) Running.main().getKernel().getEndpoint("front:http");
		IRequestResponseFields state = transport.getState();
		assertEquals("DorviTor ?", state.getValue("serverstring"));
		assertEquals(8088, state.getValue("con0:port"));
		assertEquals(DorviTorHandler.class.getName(), state.getValue("handler1:name"));
		// This test's own request has already passed through the handler, so its count is above
		// zero.
		assertTrue((Integer) state.getValue("handler1:requests") > 0);
		assertTrue(((Number) state.getValue("con0:Connections")).longValue() > 0);
	}

	@Test
	public void anUnmappedURLGetsAnErrorAnswer() throws Exception
	{
		HttpResponse<String> handled = get("no/such/thing");
		assertEquals(404, handled.statusCode());
		assertTrue(handled.body().contains("Request Resolution Failure"));
	}

	@Test
	public void anUnexpectedFailureShowsNoStackTrace() throws Exception
	{
		Running.main();
		try (Socket socket = new Socket("localhost", 8088))
		{
			// A raw socket is used because java.net.URI rejects %u as an invalid percent escape,
			// so HttpClient could not send this path at all.
			socket.getOutputStream().write("GET /a%u0041 HTTP/1.1\r\nHost: localhost\r\nConnection: close\r\n\r\n".getBytes("UTF-8"));
			String answer = new String(socket.getInputStream().readAllBytes(), "UTF-8");
			assertTrue(answer.startsWith("HTTP/1.1 500"), answer);
			// The answer is a 500 page with no stack frame lines in it.
			assertTrue(answer.contains("500 Internal Server Error") && !answer.contains("at org."), answer);
		}
	}

	@Test
	public void decommissionStopsTheServer() throws Exception
	{
		get("hello");
		// Stopping the program closes the listening port, so a direct send fails to connect.
		Running.stop();
		assertThrows(ConnectException.class, () -> Running.CLIENT.send(request("hello").build(), HttpResponse.BodyHandlers.ofString()));
		// Running.get calls main() first, which starts a new program, so the next request succeeds
		// again.
		assertEquals(200, get("hello").statusCode());
	}

	@Test
	public void httpAccessorAnswersOnlyTheMethodsItOverrides() throws Exception
	{
		// The accessor overrides POST, so posted data gets its own answer.
		assertEquals("Posted data", send(request("hello").POST(BodyPublishers.ofString("data"))).body());
		HttpResponse<String> put = send(request("hello").PUT(BodyPublishers.ofString("x")));
		// PUT is not overridden: 405 with an Allow header listing the two methods that are.
		assertEquals(405, put.statusCode());
		assertEquals("GET, POST", put.headers().firstValue("Allow").get());
		HttpResponse<String> unknown = send(request("hello").method("BREW", BodyPublishers.noBody()));
		// An unknown method name ends as 500, with a body that names it as 501.
		assertEquals(500, unknown.statusCode());
		assertTrue(unknown.body().contains("501 Unknown HTTP method: BREW"));
	}
}
