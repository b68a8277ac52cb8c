/*
 * Checks the session overlay through the running program's session/count endpoint, whose body
 * counts requests made within one session. Clients with their own cookie store each get a separate
 * count, and an unknown cookie value starts a new session. The strict overlay allows three
 * sessions, ends them after 2000 ms and does not reconnect. Its status HDS, read from the
 * overlay's state, reports how many sessions are live and how many were refused.
 */
package org.dorvitor.http.session;

import static org.dorvitor.example.Running.get;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.CookieManager;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;

import org.dorvitor.example.Running;
import org.dorvitor.layer0.representation.IHDSNode;
import org.junit.jupiter.api.Test;

/** One session per browser, its session:/ state, expiry and limits. */
public class HTTPSessionOverlayTest
{
	/**
	 * Runs on the caller's own HttpClient so that its cookie store carries the session cookie;
	 * Running.main() is called first because this path bypasses Running.send.
	 */
	private static String count(HttpClient aBrowser) throws Exception
	{
		Running.main();
		return aBrowser.send(HttpRequest.newBuilder(URI.create("http://localhost:8088/session/count")).build(), HttpResponse.BodyHandlers.ofString()).body();
	}

	@Test
	public void eachBrowserKeepsItsOwnSession() throws Exception
	{
		HttpResponse<String> first = get("session/count");
		// The first answer sets a session cookie made of hex digits and dashes, for the whole site
		// and hidden from scripts.
		assertTrue(first.headers().firstValue("Set-Cookie").get().matches("DORVITOR_SESSION_COOKIE=[-0-9a-f]+; Path=/; HttpOnly"));
		HttpClient a = HttpClient.newBuilder().cookieHandler(new CookieManager()).build();
		HttpClient b = HttpClient.newBuilder().cookieHandler(new CookieManager()).build();
		// Each client keeps its own cookie, so a's count goes 1, 2, 3 while b starts again at 1
		// between them.
		assertEquals("count 1", count(a));
		assertEquals("count 2", count(a));
		assertEquals("count 1", count(b));
		assertEquals("count 3", count(a));
		// An unknown cookie value is not an error here: a fresh session starts at count 1 and a
		// new cookie is issued.
		HttpResponse<String> bogus = get("session/count", "Cookie", "DORVITOR_SESSION_COOKIE=bogus");
		assertEquals("count 1", bogus.body());
		assertTrue(bogus.headers().firstValue("Set-Cookie").isPresent());
	}

	private static String strictCookie(HttpResponse<String> aResponse)
	{
		String cookie = aResponse.headers().firstValue("Set-Cookie").get();
		assertTrue(cookie.startsWith("STRICT_SESSION=") && cookie.contains("Path=/strictsession"), cookie);
		// Keeps only name=value, the part a client sends back in a Cookie header.
		return cookie.substring(0, cookie.indexOf(';'));
	}

	private static IHDSNode status() throws Exception
	{
		return (IHDSNode) ((HTTPSessionOverlay) Running.main().getKernel().getEndpoint("app:strictsession")).getState().getValue("status");
	}

	/** The strict overlay: maxSessions 3, maxDuration 2000 ms, autoReconnect false. */
	@Test
	public void limitsExpiryAndReaping() throws Exception
	{
		// The server must already be up before the wait below, so that start-up time does not eat
		// into the reaping period.
		Running.main();
		// reaping runs at most once each 1024 ms; start early in such a period so that these requests share it
		while (System.currentTimeMillis() % 1024 > 100) Thread.sleep(5);
		String first = strictCookie(get("strictsession/count"));
		// Sending the first cookie back reaches the same session, so its count rises to 2; the
		// next two requests without a cookie open sessions two and three.
		assertEquals("count 2", get("strictsession/count", "Cookie", first).body());
		get("strictsession/count");
		get("strictsession/count");
		// A fourth session would exceed maxSessions 3, so the request fails with 500 and the limit
		// named in the body.
		HttpResponse<String> refused = get("strictsession/count");
		assertEquals(500, refused.statusCode());
		assertTrue(refused.body().contains("The limit of 3 HTTP sessions is reached"), refused.body());

		// With autoReconnect false an unknown cookie is answered with EX_SESSION_EXPIRED and the
		// cookie is cleared with Max-Age=0, and no session is created, so the count stays at 3.
		HttpResponse<String> bogus = get("strictsession/count", "Cookie", "STRICT_SESSION=bogus");
		assertTrue(bogus.body().contains("EX_SESSION_EXPIRED"));
		assertTrue(bogus.headers().firstValue("Set-Cookie").get().contains("Max-Age=0"));
		assertEquals(3, status().getFirstValue("/httpSessionStatus/sessions"));
		assertEquals(1, status().getFirstValue("/httpSessionStatus/totalSessionsExceeded"));
		assertEquals(2000L, status().getFirstValue("/httpSessionStatus/maxDuration"));

		// asking for the status while waiting keeps no session alive
		for (int i = 0; i < 21; i++)
		{
			// 21 waits of 100 ms make 2100 ms, past the 2000 ms maxDuration, and reading the
			// status directly sends no HTTP request that could touch a session.
			status();
			Thread.sleep(100);
		}
		// By now the first session has outlived maxDuration and is reported expired.
		assertTrue(get("strictsession/count", "Cookie", first).body().contains("EX_SESSION_EXPIRED"));
		// Reaping has dropped all three old sessions, so a new one starts at count 1 and is the
		// only one left.
		assertEquals("count 1", get("strictsession/count").body());
		assertEquals(1, status().getFirstValue("/httpSessionStatus/sessions"));
	}
}
