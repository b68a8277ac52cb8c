/*
 * Gives a Jetty Resource that never exists and has no file, URL, stream or listing. addPath
 * returns the same object, so every path below it resolves to this empty resource;
 * DorviTorHandler's context thus has a base resource that points at no real files.
 */
package org.dorvitor.http.transport;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.channels.ReadableByteChannel;

import org.eclipse.jetty.util.resource.Resource;

/**
 * The base resource of DorviTorHandler's dummy context: a resource that exists nowhere.
 */
public class DummyContextResource extends Resource
{
	public boolean isContainedIn(Resource aResource)
	{
		return false;
	}

	public void close()
	{
	}

	public boolean exists()
	{
		return false;
	}

	public boolean isDirectory()
	{
		return false;
	}

	/**
	 * -1 stands for an unknown modification time, and the same holds for length.
	 */
	public long lastModified()
	{
		return -1;
	}

	public long length()
	{
		return -1;
	}

	public URL getURL()
	{
		return null;
	}

	public File getFile()
	{
		return null;
	}

	public String getName()
	{
		return "dummy";
	}

	public InputStream getInputStream()
	{
		return null;
	}

	public ReadableByteChannel getReadableByteChannel()
	{
		return null;
	}

	public boolean delete()
	{
		return false;
	}

	public boolean renameTo(Resource aDestination)
	{
		return false;
	}

	public String[] list()
	{
		return null;
	}

	public Resource addPath(String aPath)
	{
		return this;
	}
}
