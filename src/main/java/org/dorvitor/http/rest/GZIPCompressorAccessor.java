/*
 * Compresses the operand argument's binary stream with GZIP in memory and returns the compressed
 * bytes as a byte array representation. onSource sources arg:operand, pipes its input stream into
 * a GZIPOutputStream that writes to a byte buffer, and builds the response from that buffer's
 * contents. The constructor calls declareThreadSafe, and onSource keeps every per-request value in
 * local variables.
 */
package org.dorvitor.http.rest;

import java.io.ByteArrayOutputStream;
import java.util.zip.GZIPOutputStream;

import org.dorvitor.layer0.nkf.INKFRequestContext;
import org.dorvitor.layer0.representation.ByteArrayRepresentation;
import org.dorvitor.layer0.representation.IReadableBinaryStreamRepresentation;
import org.dorvitor.layer0.util.Utils;
import org.dorvitor.module.standard.endpoint.StandardAccessorImpl;

/**
 * This class is used to wrap a representation within a GZIP
 * entity.
 */
public class GZIPCompressorAccessor extends StandardAccessorImpl
{
	@Override
	public void onSource(INKFRequestContext aContext) throws Exception
	{
		IReadableBinaryStreamRepresentation rbs = aContext.source("arg:operand", IReadableBinaryStreamRepresentation.class);

		// 2048 is only the starting capacity; the buffer grows to fit output of any size.
		ByteArrayOutputStream baos = new ByteArrayOutputStream(2048);
		GZIPOutputStream zos = new GZIPOutputStream(baos);
		Utils.pipe(rbs.getInputStream(), zos);
		ByteArrayRepresentation bar = new ByteArrayRepresentation(baos.toByteArray());
		aContext.createResponseFrom(bar);
	}

	public GZIPCompressorAccessor()
	{
		declareThreadSafe();
	}
	
}
