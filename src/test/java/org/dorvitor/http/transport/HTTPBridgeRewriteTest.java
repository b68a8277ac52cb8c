package org.dorvitor.http.transport;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.dorvitor.container.Kernel;
import org.dorvitor.example.DemoEndpoints;
import org.dorvitor.layer0.nkf.INKFRequest;
import org.dorvitor.layer0.nkf.INKFRequestContext;
import org.dorvitor.layer0.nkf.impl.NKFTransportContextImpl;
import org.dorvitor.module.standard.StandardSpace;
import org.dorvitor.module.standard.endpoint.IStandardEndpoint;
import org.dorvitor.request.impl.RequestScopeLevelImpl;
import org.junit.jupiter.api.Test;

/** The bridge's rewrite rules apply in order, each to the output of the one before. */
public class HTTPBridgeRewriteTest
{
	@Test
	public void rewriteRulesApplyInOrder() throws Exception
	{
		Kernel kernel = new Kernel();
		DemoEndpoints.Text target = new DemoEndpoints.Text("rewritten twice");
		// The grammar's {name} part means the endpoint matches any single name after res:/final/,
		// including page.
		target.setParameterRaw("grammar", "res:/final/{name}", kernel);
		StandardSpace app = new StandardSpace(null, null, null);
		app.setMappings(new IStandardEndpoint[] { target });
		HTTPBridgeOverlay bridge = new HTTPBridgeOverlay();
		// The bridge forwards into the app space, so rewritten identifiers are resolved there.
		bridge.setParameterRaw("space", app, kernel);
		bridge.setParameterRaw("config", "<config><rewrite><match>http://h/(.*)</match><to>res:/step/$1</to></rewrite>"
				+ "<rewrite><match>res:/step/(.*)</match><to>res:/final/$1</to></rewrite></config>", kernel);
		StandardSpace front = new StandardSpace(null, null, null);
		front.setMappings(new IStandardEndpoint[] { bridge });
		// Both spaces are commissioned before any request is issued.
		app.onCommissionSpace(kernel);
		front.onCommissionSpace(kernel);

		// The context is rooted at the front space, so the request meets the bridge first.
		INKFRequestContext context = new NKFTransportContextImpl(kernel, front, null, null, RequestScopeLevelImpl.createRootScopeLevel(front));
		INKFRequest req = context.createRequest("http://h/page");
		// No real HTTP exchange exists in this test; the pass-through header is set to true on the
		// request, with the flag after it set to false.
		req.setHeader(HTTPBridgeOverlayConfig.HTTPBRIDGE_TRANSPARENT_PASS_THROUGH, true, false);
		// Asking for a String makes the answer directly comparable with the endpoint's text.
		req.setRepresentationClass(String.class);
		assertEquals("rewritten twice", context.issueRequest(req));
	}
}
