/*
 * Computes an HTTP entity tag by streaming the operand's bytes through a digest whose algorithm
 * the operator names, then answering with the quoted hex digest.
 */
package org.dorvitor.http.rest;

import java.security.DigestOutputStream;
import java.security.MessageDigest;

import org.dorvitor.layer0.nkf.INKFRequestContext;
import org.dorvitor.layer0.representation.IReadableBinaryStreamRepresentation;
import org.dorvitor.layer0.util.NullOutputStream;
import org.dorvitor.layer0.util.Utils;
import org.dorvitor.module.standard.endpoint.StandardAccessorImpl;

public class EtagAccessor extends StandardAccessorImpl {
    public EtagAccessor() {
        this.declareThreadSafe();
    }
    @Override
    public void onSource(INKFRequestContext aContext) throws Exception {
        IReadableBinaryStreamRepresentation rbs = aContext.source("arg:operand", IReadableBinaryStreamRepresentation.class);
        // the operator names the digest algorithm used for the ETag
        String format = aContext.source("arg:operator", String.class);
        // An unknown algorithm name makes getInstance throw, and the exception leaves onSource.
        MessageDigest md = MessageDigest.getInstance(format);
        // DigestOutputStream feeds every written byte into md before passing it on.
        DigestOutputStream dos = new DigestOutputStream(new NullOutputStream(),md);
        rbs.write(dos);
        dos.flush();
        // The double quotes form a strong ETag value as HTTP requires.
        String eTag = "\"" + Utils.toHexString(md.digest()) + "\"";
        aContext.createResponseFrom(eTag);
    }
}
