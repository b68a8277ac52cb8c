package org.dorvitor.http.rep;

/**
 * A redirection for the HTTP bridge to send, carried in the response header
 * HTTP_REDIRECT_METADATA: its status, its target and, for 300, the choices.
 */
public interface IHttpRedirect
{
	/**
	 * The HTTP status of the redirect, such as 300.
	 */
	public int getType();

	public String getURL();

	public String[] getChoices();
}
