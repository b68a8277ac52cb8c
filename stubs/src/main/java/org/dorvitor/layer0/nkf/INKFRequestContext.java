/* Stand-in of the DorviTor kernel (no registry serves it): only what the HTTP modules call. */
package org.dorvitor.layer0.nkf;

import org.dorvitor.urii.IMetaRepresentation;

public interface INKFRequestContext
{
	INKFKernelContext getKernelContext();
	INKFRequestReadOnly getThisRequest();
	Object getParamValue(String aName);

	INKFRequest createRequest(String aIdentifier);
	INKFRequest createRequestToEndpoint(String aEndpointId);
	Object issueRequest(INKFRequest aRequest) throws NKFException;
	INKFResponseReadOnly issueRequestForResponse(INKFRequest aRequest) throws NKFException;
	<T> T source(String aIdentifier, Class<T> aClass) throws NKFException;
	<T> T sourcePrimary(Class<T> aClass) throws NKFException;
	void sink(String aIdentifier, Object aValue) throws NKFException;
	<T> T transrept(Object aRepresentation, Class<T> aClass) throws NKFException;
	IMetaRepresentation meta(String aEndpointId) throws NKFException;
	INKFResponse createResponseFrom(Object aRepresentation);

	NKFException createFormattedException(String aId, String aMessageId, String aLocation, Throwable aCause, Object... aArgs);
	String formatMessage(String aId, Object... aArgs);
	void logFormatted(int aLevel, String aId, Object... aArgs);
	void logRaw(int aLevel, String aText);
	boolean shouldLog(int aLevel);
}
