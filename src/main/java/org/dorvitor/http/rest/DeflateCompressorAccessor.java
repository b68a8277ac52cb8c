package org.dorvitor.http.rest;

import java.io.ByteArrayOutputStream;
import java.util.zip.DeflaterOutputStream;

import org.dorvitor.layer0.nkf.INKFRequestContext;
import org.dorvitor.layer0.representation.ByteArrayRepresentation;
import org.dorvitor.layer0.representation.IReadableBinaryStreamRepresentation;
import org.dorvitor.layer0.util.Utils;
import org.dorvitor.module.standard.endpoint.StandardAccessorImpl;

/**
 * This class is used to wrap a representation with deflate compression.
 * The operand argument is piped through a deflate stream and returned
 * as a byte array representation.
 */
public class DeflateCompressorAccessor extends StandardAccessorImpl
{
	@Override
	public void onSource(INKFRequestContext aContext) throws Exception
	{
		// The operand is sourced as a binary stream so that any representation able to supply
		// bytes can be compressed.
		IReadableBinaryStreamRepresentation rbs = aContext.source("arg:operand", IReadableBinaryStreamRepresentation.class);

		// 2048 is only the starting buffer size; the stream grows as needed.
		ByteArrayOutputStream baos = new ByteArrayOutputStream(2048);
		DeflaterOutputStream zos = new DeflaterOutputStream(baos);
		Utils.pipe(rbs.getInputStream(), zos);
		ByteArrayRepresentation bar = new ByteArrayRepresentation(baos.toByteArray());
		aContext.createResponseFrom(bar);
	}

	public DeflateCompressorAccessor()
	{
		// No per-request state is kept in fields, so one instance may serve requests concurrently.
		declareThreadSafe();
	}
	
}
