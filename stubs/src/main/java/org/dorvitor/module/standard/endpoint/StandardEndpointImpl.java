/* Stand-in of the DorviTor kernel (no registry serves it): only what the HTTP modules call. */
package org.dorvitor.module.standard.endpoint;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import org.dorvitor.container.IKernel;
import org.dorvitor.layer0.meta.IIdentifierGrammar;
import org.dorvitor.layer0.meta.impl.EndpointArgumentMetaImpl;
import org.dorvitor.layer0.meta.impl.EndpointMetaImpl;
import org.dorvitor.layer0.meta.impl.MetadataUtils;
import org.dorvitor.layer0.nkf.INKFRequestContext;
import org.dorvitor.layer0.nkf.INKFResolutionContext;
import org.dorvitor.layer0.nkf.NKFException;
import org.dorvitor.layer0.nkf.impl.NKFContextImpl;
import org.dorvitor.layer0.util.XMLUtils;
import org.dorvitor.request.IRequestResponseFields;
import org.dorvitor.request.IRequestScopeLevel;
import org.dorvitor.request.impl.RequestFactory;
import org.dorvitor.request.impl.RequestResponseFieldsImpl;
import org.dorvitor.request.impl.RequestScopeLevelImpl;
import org.dorvitor.urii.IMetaRepresentation;
import org.dorvitor.urii.ISpace;

/**
 * What every endpoint has: parameters (id, config, exceptionHandler, space, meta, grammar), a
 * grammar, commissioning, state and meta.
 */
public abstract class StandardEndpointImpl implements IStandardEndpoint
{
	private final Map<String, Object> mParameters = new HashMap<String, Object>();
	private IIdentifierGrammar mGrammar;
	private IMetaRepresentation mMeta;
	private IKernel mKernel;
	private ISpace mSpace;
	private String mProblem;

	protected void declareThreadSafe() { }
	protected void declareUnhandledExceptionsExpired(boolean aExpired) { }
	protected void declareArgument(EndpointArgumentMetaImpl aArgument) { }

	protected void declareGrammar(IIdentifierGrammar aGrammar)
	{
		mGrammar = aGrammar;
		mMeta = null;
	}

	public void setParameterRaw(String aName, Object aValue, IKernel aKernel)
	{
		mParameters.put(aName, aValue);
		mMeta = null;
	}

	public Object getParameter(String aName) { return mParameters.get(aName); }
	public ISpace getSpace() { return mSpace; }
	public void setInitialisationProblem(String aProblem) { mProblem = aProblem; }
	public void clearInitialisationProblems() { mProblem = null; }

	public void onCommissionEndpoint(IKernel aKernel, ISpace aSpace) throws Exception
	{
		mKernel = aKernel;
		mSpace = aSpace;
		Object grammar = mParameters.get("grammar");
		if (grammar != null) declareGrammar(MetadataUtils.parseSimpleGrammar(grammar.toString()));
		Object id = mParameters.get("id");
		if (id != null) aKernel.registerEndpoint(id.toString(), this);
	}

	protected void postCommission(INKFRequestContext aContext) throws Exception { }
	protected void preDecommission(INKFRequestContext aContext) throws Exception { }

	/** onCommissionEndpoint, then postCommission. */
	public void commission(IKernel aKernel, ISpace aSpace) throws Exception
	{
		onCommissionEndpoint(aKernel, aSpace);
		postCommission(createContext());
	}

	public void decommission() throws Exception
	{
		preDecommission(createContext());
	}

	/** A context scoped at the endpoint's own space. */
	protected INKFRequestContext createContext()
	{
		return new NKFContextImpl(mKernel, this, null, RequestScopeLevelImpl.createRootScopeLevel(mSpace));
	}

	public IRequestResponseFields getState()
	{
		RequestResponseFieldsImpl fields = new RequestResponseFieldsImpl();
		fields.put("id", mParameters.get("id"));
		fields.put("class", getClass().getName());
		if (mProblem != null) fields.put("initialisationProblem", mProblem);
		return fields;
	}

	/** The element the request resolves to here, or null: by default the identifier when the grammar matches it. */
	public String resolveElement(INKFResolutionContext aContext) throws Exception
	{
		String id = aContext.getRequestToResolve().getIdentifier();
		return mGrammar != null && mGrammar.parse(id) != null ? id : null;
	}

	/** The meta of an element: by default this endpoint's grammar, and its meta parameter as field meta. */
	public IMetaRepresentation getElementMeta(String aElement) throws Exception
	{
		if (mMeta == null)
		{
			EndpointMetaImpl meta = new EndpointMetaImpl((String) mParameters.get("id"), null, null, null, 1, mGrammar, EndpointMetaImpl.NO_ARGS, EndpointMetaImpl.NO_RESPONSES, EndpointMetaImpl.NO_EXCEPTIONS);
			Object value = mParameters.get("meta");
			if (value instanceof String)
			{
				value = XMLUtils.parse(new ByteArrayInputStream(((String) value).getBytes(StandardCharsets.UTF_8))).getDocumentElement();
			}
			if (value != null) meta.addAdditionalField("meta", value);
			mMeta = meta;
		}
		return mMeta;
	}

	/** The scope a request found at that level runs in. */
	public IRequestScopeLevel dispatchScope(IRequestScopeLevel aLevel)
	{
		return aLevel;
	}

	public void onRequest(String aElement, INKFRequestContext aContext) throws Exception
	{
		throw unhandledVerb(aContext);
	}

	protected NKFException unhandledVerb(INKFRequestContext aContext)
	{
		return new NKFException("EX_VERB_NOT_HANDLED", RequestFactory.verbString(aContext.getThisRequest().getVerb()) + " is not handled by " + getClass().getName());
	}
}
