/*
 * Drives the chat endpoint through websocket clients that send JSON frames of type, user and
 * message: a chat message reaches every client and is followed by a reply from Sigmund, typing
 * notices reach the other client, a frame without a message field brings nothing, a closed client
 * leaves the endpoint's map, and a client that joins later first receives the twelve newest
 * frames.
 */
package org.teldafen.wsdemo;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.concurrent.TimeUnit;

import org.dorvitor.example.Running;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

/** The group chat at res:/chat, where Sigmund answers by ELIZA's script served at /eliza/script. */
public class GroupTherapyTest
{
	private static JSONObject next(Running.Client aClient) throws Exception
	{
		// A null from next() stays null, which the tests read as no frame having come.
		String m = aClient.next();
		return m == null ? null : new JSONObject(m);
	}

	/** Takes the history of earlier chats. */
	private static void drain(Running.Client aClient) throws Exception
	{
		while (aClient.mMessages.poll(300, TimeUnit.MILLISECONDS) != null);
	}

	@Test
	public void chatWithSigmund() throws Exception
	{
		Running.Client ann = new Running.Client("chat");
		Running.Client bob = new Running.Client("chat");
		drain(ann);
		drain(bob);
		ann.send("{\"type\":\"message\",\"user\":\"ann\",\"message\":\"I remember my garden\"}");
		// Sender and listener alike get the message and then Sigmund's reply, which may take
		// either of two forms.
		for (Running.Client c : new Running.Client[] { ann, bob })
		{
			assertEquals("I remember my garden", next(c).getString("message"));
			JSONObject sigmund = next(c);
			assertEquals("Sigmund", sigmund.getString("user"));
			assertTrue(sigmund.getString("message").matches("(Do you often think of|Why do you remember) your garden.*"), sigmund.toString());
		}
		bob.send("{\"type\":\"typing\",\"user\":\"bob\",\"message\":\"\"}");
		assertEquals("typing", next(ann).getString("type"));
		bob.send("{\"type\":\"message\",\"user\":\"bob\",\"message\":\"after typing\"}");
		assertEquals("after typing", next(bob).getString("message"));
		drain(ann);
		drain(bob);

		bob.send("{\"type\":\"message\",\"user\":\"bob\"}");
		assertNull(next(ann));

		// The pause lets the server handle bob's close before ann's message and before the check
		// that only one entry is left in mMap.
		bob.mSocket.sendClose(1000, "bye").join();
		Thread.sleep(300);
		ann.send("{\"type\":\"message\",\"user\":\"ann\",\"message\":\"hello\"}");
		assertEquals("hello", next(ann).getString("message"));
		assertEquals(1, ((GroupTherapy) Running.main().getKernel().getEndpoint("app:chat")).mMap.size());
		ann.mSocket.sendClose(1000, "").join();
	}

	@Test
	public void aNewClientGetsTheTwelveNewestMessages() throws Exception
	{
		Running.Client ann = new Running.Client("chat");
		drain(ann);
		for (int i = 0; i < 7; i++)
		{
			ann.send("{\"type\":\"message\",\"user\":\"ann\",\"message\":\"number " + i + "\"}");
		}
		// Seven messages, each echoed and then answered, make 14 frames.
		for (int i = 0; i < 14; i++) next(ann);
		Running.Client late = new Running.Client("chat");
		// These are the twelve newest of those 14 frames: number 0 and its reply are left out.
		for (int i = 1; i < 7; i++)
		{
			assertEquals("number " + i, next(late).getString("message"));
			assertEquals("Sigmund", next(late).getString("user"));
		}
		assertNull(late.mMessages.poll(300, TimeUnit.MILLISECONDS));
		ann.mSocket.sendClose(1000, "").join();
		late.mSocket.sendClose(1000, "").join();
	}
}
