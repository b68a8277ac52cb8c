/*
 * Talks to the running program's echo endpoint over WebSockets, through the handler, the bridge
 * and NKWebSocket. Text and binary messages are echoed with a per-socket id, and sending bye makes
 * the endpoint close the socket. The echo endpoint's state then lists that id. Of the offered
 * subprotocols the first one is taken, and a handshake from a foreign Origin fails.
 */
package org.dorvitor.http.transport;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URI;
import java.net.http.WebSocket;
import java.nio.ByteBuffer;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

import org.dorvitor.example.Running;
import org.junit.jupiter.api.Test;

/** A WebSocket reaches the start's res:/echo endpoint through the handler, the bridge and NKWebSocket. */
public class WebSocketTest
{
	@Test
	public void messagesGoInAndOutUntilTheEndpointDisconnects() throws Exception
	{
		Running.Client client = new Running.Client("echo");
		client.send("hi");
		String echo = client.next();
		// Each echo is prefixed with the socket's id, echo- followed by digits.
		assertTrue(echo.matches("echo-\\d+: hi"), echo);
		// The id is everything before the colon, for example echo-3 from echo-3: hi.
		String socketId = echo.substring(0, echo.indexOf(':'));
		client.mSocket.sendBinary(ByteBuffer.wrap("bytes".getBytes("UTF-8")), true).get(5, TimeUnit.SECONDS);
		// Binary frames are echoed as text under the same socket id.
		assertEquals(socketId + ": bytes", client.next());
		HTTPBridgeOverlay bridge = (HTTPBridgeOverlay) Running.main().getKernel().getEndpoint("front:bridge");
		assertTrue((Integer) bridge.getState().getValue("WSConnectionCount") >= 1);

		// bye makes the endpoint close the socket from its side.
		client.send("bye");
		// Waits up to 100 rounds of 20 ms, two seconds in all, for the close to reach the client.
		for (int i = 0; i < 100 && client.mCloseStatus < 0; i++) Thread.sleep(20);
		assertTrue(client.mCloseStatus > 0);
		String closed = "";
		// The id is looked for followed by ] or , so that echo-1 is not found inside echo-12; the
		// state is read again until it shows up or two seconds pass.
		for (int i = 0; i < 100 && !closed.contains(socketId + "]") && !closed.contains(socketId + ","); i++)
		{
			Thread.sleep(20);
			closed = Running.get("state/app:echo").body();
		}
		assertTrue(closed.contains(socketId), closed);
	}

	@Test
	public void theFirstOfferedSubprotocolIsAcceptedAndForeignPagesAreRefused() throws Exception
	{
		Running.main();
		URI echo = URI.create("ws://localhost:8088/echo");
		WebSocket socket = Running.CLIENT.newWebSocketBuilder().subprotocols("a", "b").buildAsync(echo, new WebSocket.Listener() {}).get(5, TimeUnit.SECONDS);
		// Offered a and b, the server takes the first.
		assertEquals("a", socket.getSubprotocol());
		socket.sendClose(WebSocket.NORMAL_CLOSURE, "").get(5, TimeUnit.SECONDS);
		// A handshake from another site's Origin is refused, so the future fails with
		// ExecutionException.
		assertThrows(ExecutionException.class, () -> Running.CLIENT.newWebSocketBuilder().header("Origin", "http://elsewhere.example").buildAsync(echo, new WebSocket.Listener() {}).get(5, TimeUnit.SECONDS));
		// A newly constructed overlay, never commissioned, reports zero WebSocket connections.
		assertEquals(0, new HTTPBridgeOverlay().getState().getValue("WSConnectionCount"));
	}
}
