package org.dorvitor.example;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.net.http.WebSocket;
import java.time.Duration;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Starts the program's own wiring (the start's Main) once for the tests, and talks to it over
 * HTTP and WebSockets on port 8088.
 */
public final class Running
{
	/**
	 * One program shared by all tests in this JVM; the port is fixed, so only one may run at a
	 * time.
	 */
	private static Main sMain;
	/**
	 * Fixed to HTTP/1.1 so plain-http requests go out without an HTTP/2 upgrade attempt.
	 */
	public static final HttpClient CLIENT = HttpClient.newBuilder().version(HttpClient.Version.HTTP_1_1).build();

	public static synchronized Main main() throws Exception
	{
		if (sMain == null)
		{
			sMain = new Main();
			sMain.start();
		}
		return sMain;
	}

	/** Stops the running program; the next call to main() starts a new one. */
	public static synchronized void stop()
	{
		// Throws NullPointerException when no program is running.
		sMain.stop();
		sMain = null;
	}

	public static HttpRequest.Builder request(String aPath, String... aHeaders)
	{
		HttpRequest.Builder b = HttpRequest.newBuilder(URI.create("http://localhost:8088/" + aPath)).timeout(Duration.ofSeconds(10));
		// Headers come as name, value pairs; headers() is called only when some are given.
		return aHeaders.length > 0 ? b.headers(aHeaders) : b;
	}

	public static HttpResponse<String> send(HttpRequest.Builder aRequest) throws Exception
	{
		// Starts the program first, so the first request of a test finds it listening.
		main();
		return CLIENT.send(aRequest.build(), HttpResponse.BodyHandlers.ofString());
	}

	public static HttpResponse<String> get(String aPath, String... aHeaders) throws Exception
	{
		return send(request(aPath, aHeaders));
	}

	/** A WebSocket client whose text messages arrive in a queue. */
	public static class Client implements WebSocket.Listener
	{
		public final BlockingQueue<String> mMessages = new LinkedBlockingQueue<String>();
		public final WebSocket mSocket;
		public volatile int mCloseStatus = -1;
		private final StringBuilder mPart = new StringBuilder();

		public Client(String aPath) throws Exception
		{
			main();
			mSocket = CLIENT.newWebSocketBuilder().buildAsync(URI.create("ws://localhost:8088/" + aPath), this).get(5, TimeUnit.SECONDS);
		}

		public CompletionStage<?> onText(WebSocket aSocket, CharSequence aData, boolean aLast)
		{
			// A message may arrive in fragments; they are joined until the last one.
			mPart.append(aData);
			if (aLast)
			{
				mMessages.add(mPart.toString());
				mPart.setLength(0);
			}
			// Asks for the next message; without it no further messages are delivered.
			aSocket.request(1);
			return null;
		}

		public CompletionStage<?> onClose(WebSocket aSocket, int aStatus, String aReason)
		{
			// Stays -1 until the server closes the socket.
			mCloseStatus = aStatus;
			return null;
		}

		public void send(String aText) throws Exception
		{
			mSocket.sendText(aText, true).get(5, TimeUnit.SECONDS);
		}

		/** The next message, or null after two seconds without one. */
		public String next() throws InterruptedException
		{
			// The timeout lets a test assert that no message arrives.
			return mMessages.poll(2, TimeUnit.SECONDS);
		}
	}
}
