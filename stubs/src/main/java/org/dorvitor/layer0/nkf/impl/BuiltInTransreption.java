/* Stand-in of the DorviTor kernel (no registry serves it): only what the HTTP modules call. */
package org.dorvitor.layer0.nkf.impl;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Objects;

import org.dorvitor.layer0.nkf.NKFException;
import org.dorvitor.layer0.representation.ByteArrayRepresentation;
import org.dorvitor.layer0.representation.IBinaryStreamRepresentation;
import org.dorvitor.layer0.representation.IHDSNode;
import org.dorvitor.layer0.representation.IReadableBinaryStreamRepresentation;
import org.dorvitor.layer0.representation.impl.HDSBuilder;
import org.dorvitor.layer0.util.XMLUtils;
import org.w3c.dom.Document;

/**
 * The kernel's own transreptions: String/HDS/Throwable to binary, binary to String, XML to
 * Document, String to a class with a public String constructor, anything to String.
 */
class BuiltInTransreption
{
	/** The value in the class, or null when there is no built-in way. */
	static Object transrept(Object aValue, Class aClass) throws Exception
	{
		byte[] bytes = aValue instanceof String ? ((String) aValue).getBytes(StandardCharsets.UTF_8) : bytes(aValue);
		if (aClass.isAssignableFrom(ByteArrayRepresentation.class))
		{
			return bytes == null ? null : new ByteArrayRepresentation(bytes);
		}
		String text = aValue instanceof String ? (String) aValue : bytes == null ? null : new String(bytes, StandardCharsets.UTF_8);
		if (aClass == String.class) return text != null ? text : aValue.toString();
		if (text == null) return null;
		if (aClass == Document.class) return parse(text);
		try
		{
			return aClass.getConstructor(String.class).newInstance(text);
		}
		catch (NoSuchMethodException e)
		{
			return null;
		}
	}

	private static Document parse(String aText) throws Exception
	{
		return XMLUtils.parse(new ByteArrayInputStream(aText.getBytes(StandardCharsets.UTF_8)));
	}

	private static byte[] bytes(Object aValue) throws Exception
	{
		if (aValue instanceof IReadableBinaryStreamRepresentation)
		{
			return ((IReadableBinaryStreamRepresentation) aValue).getInputStream().readAllBytes();
		}
		if (aValue instanceof IBinaryStreamRepresentation)
		{
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			((IBinaryStreamRepresentation) aValue).write(baos);
			return baos.toByteArray();
		}
		if (aValue instanceof IHDSNode) return aValue.toString().getBytes(StandardCharsets.UTF_8);
		if (aValue instanceof Throwable)
		{
			// a short XML of the exception chain, the outermost first
			HDSBuilder b = new HDSBuilder();
			for (Throwable t = (Throwable) aValue; t != null; t = t.getCause())
			{
				if (t instanceof NKFException && t.getCause() != null && Objects.equals(t.getMessage(), t.getCause().getMessage()))
				{
					continue; // the kernel's wrapper of an endpoint's exception
				}
				b.pushNode("ex");
				b.addNode("id", t instanceof NKFException ? ((NKFException) t).getId() : t.getClass().getName());
				b.addNode("message", t.getMessage());
			}
			return b.getRoot().toString().getBytes(StandardCharsets.UTF_8);
		}
		return null;
	}
}
