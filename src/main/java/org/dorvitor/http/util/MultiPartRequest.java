/*
 * Parses a multipart/form-data body at construction with Jetty's parser, using the JVM temp
 * directory for the part config and as the parser's temp directory. The parts are kept by name in
 * arrival order for later lookup by name.
 */
package org.dorvitor.http.util;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.servlet.MultipartConfigElement;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.Part;

import org.eclipse.jetty.http.MultiPartFormInputStream;

/**
 * The parts of a multipart/form-data request body, parsed by Jetty's multipart parser.
 */
public class MultiPartRequest
{
	/**
	 * A repeated part name replaces the earlier part but keeps the first one's position.
	 */
	private final Map<String, Part> mParts = new LinkedHashMap<String, Part>();

	public MultiPartRequest(HttpServletRequest aRequest) throws IOException
	{
		String tmp = System.getProperty("java.io.tmpdir");
		MultiPartFormInputStream parser = new MultiPartFormInputStream(aRequest.getInputStream(), aRequest.getContentType(), new MultipartConfigElement(tmp), new File(tmp));
		for (Part part : parser.getParts())
		{
			mParts.put(part.getName(), part);
		}
	}

	public String[] getPartNames()
	{
		return mParts.keySet().toArray(new String[0]);
	}

	/**
	 * The name of the uploaded file, null for a text field.
	 */
	public String getFilename(String aName)
	{
		// The name must be one of getPartNames; an unknown name finds no Part and throws
		// NullPointerException.
		return mParts.get(aName).getSubmittedFileName();
	}

	public InputStream getInputStream(String aName) throws IOException
	{
		return mParts.get(aName).getInputStream();
	}

	public int getContentLength(String aName)
	{
		// The long part size is narrowed to an int.
		return (int) mParts.get(aName).getSize();
	}
}
