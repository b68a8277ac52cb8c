package org.dorvitor.http.rep;

/**
 * RepHttpRedirect is an implementation of the IHttpRedirect interface holding the target URL,
 * the type of redirection and, for type 300, an optional list of choices.
 * 
 */
public class RepHttpRedirect implements IHttpRedirect
{

	private String mURL;
	private String[] mChoices;
	private int mType;

	/**
	 * Construct a redirection of type 302.
	 * 
	 * @param aURL
	 */
	public RepHttpRedirect(String aURL)
	{
		// Defaults to 302 with no choices, so getChoices returns null for this form.
		this(aURL, 302, null);
	}

	/**
	 * Construct a redirection, with explicit control over the type
	 * of redirection returned to the browser.
	 * 
	 * @param aURL
	 * @param aType
	 */
	public RepHttpRedirect(String aURL, int aType)
	{
		this(aURL, aType, null);
	}

	/**
	 * Construct a redirection, with explicit control over the type
	 * and optional choices of redirection returned to the browser.
	 * Choices may only be given when the type is 300.
	 * 
	 * @param aURL
	 * @param aType
	 * @param aChoices
	 */
	public RepHttpRedirect(String aURL, int aType, String[] aChoices)
	{
		mURL = aURL;
		mType = aType;
		if (aChoices != null)
		{
			// Choices are only accepted with type 300; a null choices array is allowed for any
			// type and leaves mChoices null.
			if (mType != 300)
			{
				throw new IllegalArgumentException("Cannot set choices unless type is 300 MULTIPLE CHOICES");
			}
			// The caller's array is stored as given, and getChoices hands back that same
			// reference.
			mChoices = aChoices;
		}
	}

	/**
	 * @return the type
	 */
	public int getType()
	{
		return mType;
	}

	/**
	 * @return the URL
	 */
	public String getURL()
	{
		return mURL;
	}

	/**
	 * @return the choices
	 */
	public String[] getChoices()
	{
		return mChoices;
	}
}
