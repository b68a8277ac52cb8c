/*
 * Handlers registered with NKContextServer report their request count and can be destroyed.
 */
package org.dorvitor.http.transport;

public interface IDorviTorHandler {
	public int requestCount();
	public void destroy();
}
