/* Stand-in of the DorviTor kernel (no registry serves it): only what the HTTP modules call. */
package org.dorvitor.layer0.nkf.impl;

import java.util.Map;

import org.dorvitor.container.IKernel;
import org.dorvitor.layer0.meta.IEndpointMeta;
import org.dorvitor.layer0.nkf.INKFKernelContext;
import org.dorvitor.layer0.nkf.INKFRequest;
import org.dorvitor.layer0.nkf.INKFRequestContext;
import org.dorvitor.layer0.nkf.INKFRequestReadOnly;
import org.dorvitor.layer0.nkf.INKFResolutionContext;
import org.dorvitor.layer0.nkf.INKFResponse;
import org.dorvitor.layer0.nkf.INKFResponseReadOnly;
import org.dorvitor.layer0.nkf.NKFException;
import org.dorvitor.module.standard.StandardSpace;
import org.dorvitor.module.standard.endpoint.IStandardEndpoint;
import org.dorvitor.module.standard.endpoint.StandardEndpointImpl;
import org.dorvitor.module.standard.endpoint.StandardTransreptorImpl;
import org.dorvitor.request.IRequestScopeLevel;
import org.dorvitor.request.impl.RequestFactory;
import org.dorvitor.request.impl.RequestScopeLevelImpl;
import org.dorvitor.urii.IEndpoint;
import org.dorvitor.urii.IMetaRepresentation;
import org.dorvitor.urii.ISpace;

/**
 * The context an endpoint runs in, and the kernel's request handling: synchronous, no cache. A
 * request is resolved by walking its scope from the head, asking each space's endpoints in order;
 * the endpoint found runs with the request's grammar arguments added, and its answer is
 * transrepted to the representation class asked for.
 */
public class NKFContextImpl implements INKFRequestContext, INKFResolutionContext, INKFKernelContext
{
	private final IKernel mKernel;
	private final StandardEndpointImpl mEndpoint;
	private final INKFRequestReadOnly mRequest;
	private final IRequestScopeLevel mScope;
	private ResponseImpl mResponse;

	public NKFContextImpl(IKernel aKernel, StandardEndpointImpl aEndpoint, INKFRequestReadOnly aRequest, IRequestScopeLevel aScope)
	{
		mKernel = aKernel;
		mEndpoint = aEndpoint;
		mRequest = aRequest;
		mScope = aScope;
	}

	public INKFKernelContext getKernelContext() { return this; }
	public IKernel getKernel() { return mKernel; }
	public IRequestScopeLevel getRequestScope() { return mScope; }
	public INKFRequestReadOnly getThisKernelRequest() { return mRequest; }
	public INKFRequestReadOnly getThisRequest() { return mRequest; }
	public INKFRequestReadOnly getRequestToResolve() { return mRequest; }
	public Object getParamValue(String aName) { return mEndpoint == null ? null : mEndpoint.getParameter(aName); }
	public INKFRequest createRequest(String aIdentifier) { return new RequestImpl(aIdentifier, false); }
	public INKFRequest createRequestToEndpoint(String aEndpointId) { return new RequestImpl(aEndpointId, true); }

	public INKFResponse createResponseFrom(Object aRepresentation)
	{
		mResponse = new ResponseImpl(aRepresentation);
		return mResponse;
	}

	public Object issueRequest(INKFRequest aRequest) throws NKFException
	{
		return issueRequestForResponse(aRequest).getRepresentation();
	}

	public INKFResponseReadOnly issueRequestForResponse(INKFRequest aRequest) throws NKFException
	{
		RequestImpl req = (RequestImpl) aRequest;
		IRequestScopeLevel scope = req.getRequestScope() != null ? req.getRequestScope() : mScope;
		String id = req.getIdentifier();
		ResponseImpl response;
		if (req.getVerb() == INKFRequestReadOnly.VERB_TRANSREPT)
		{
			response = new ResponseImpl(transrept(req.getPrimary(), req.getRepresentationClass(), scope));
		}
		else if (id.startsWith("arg:") && mRequest instanceof RequestImpl)
		{
			response = argument((RequestImpl) mRequest, id.substring(4));
		}
		else if (id.startsWith("param:"))
		{
			response = new ResponseImpl(getParamValue(id.substring(6)));
		}
		else
		{
			response = dispatch(req, scope);
		}
		Object rep = response.getRepresentation();
		Class c = req.getRepresentationClass();
		if (rep != null && c != null && !c.isInstance(rep))
		{
			response = new ResponseImpl(response);
			response.setRepresentation(transrept(rep, c, scope));
		}
		return response;
	}

	/** arg:NAME: the value of an argument passed by value, else the source of its identifier. */
	private ResponseImpl argument(RequestImpl aRequest, String aName) throws NKFException
	{
		if (!aRequest.hasArgument(aName))
		{
			throw new NKFException("EX_NO_ARGUMENT", "No argument " + aName + " on " + aRequest.getIdentifier());
		}
		if (aRequest.isByValue(aName))
		{
			return new ResponseImpl(aRequest.getArgument(aName));
		}
		return dispatch(new RequestImpl(aRequest.getArgumentValue(aName), false), mScope);
	}

	/** The endpoint of the space that accepts the request, and its element id; null when none does. */
	public static Object[] resolveIn(ISpace aSpace, INKFResolutionContext aContext) throws Exception
	{
		for (IStandardEndpoint ep : ((StandardSpace) aSpace).getMappings())
		{
			String element = ((StandardEndpointImpl) ep).resolveElement(aContext);
			if (element != null) return new Object[] { ep, element };
		}
		return null;
	}

	private ResponseImpl dispatch(RequestImpl aRequest, IRequestScopeLevel aScope) throws NKFException
	{
		String id = aRequest.getIdentifier();
		Object[] found = null;
		IRequestScopeLevel level = aScope;
		if (aRequest.isToEndpoint())
		{
			IEndpoint ep = mKernel.getEndpoint(id);
			found = ep == null ? null : new Object[] { ep, id };
		}
		else
		{
			NKFContextImpl resolution = new NKFContextImpl(mKernel, null, aRequest, aScope);
			try
			{
				for (IRequestScopeLevel l = aScope; l != null && found == null; l = l.isOrphaned() ? null : l.getParent())
				{
					found = resolveIn(l.getSpace(), resolution);
					level = l;
				}
			}
			catch (NKFException e)
			{
				throw e;
			}
			catch (Exception e)
			{
				throw new NKFException("Request Resolution Failure", id, e);
			}
		}
		if (found == null)
		{
			throw new NKFException("Request Resolution Failure", RequestFactory.verbString(aRequest.getVerb()) + " " + id);
		}
		if (level.isOrphaned())
		{
			// what an orphaned level finds sees the levels below it
			level = RequestScopeLevelImpl.createNonDurableScopeLevel(level.getSpace(), level.getParent());
		}
		StandardEndpointImpl ep = (StandardEndpointImpl) found[0];
		String element = (String) found[1];
		RequestImpl req = aRequest.getIssuableClone();
		req.setRequestScope(level);
		try
		{
			IMetaRepresentation meta = ep.getElementMeta(element);
			if (meta instanceof IEndpointMeta && ((IEndpointMeta) meta).getIdentifierGrammar() != null)
			{
				Map<String, String> args = ((IEndpointMeta) meta).getIdentifierGrammar().parse(id);
				if (args != null) args.forEach(req::addArgument);
			}
		}
		catch (Exception e)
		{
			throw new NKFException("Request Resolution Failure", id, e);
		}
		return invoke(ep, element, req, ep.dispatchScope(level));
	}

	private ResponseImpl invoke(StandardEndpointImpl aEndpoint, String aElement, RequestImpl aRequest, IRequestScopeLevel aScope) throws NKFException
	{
		NKFContextImpl context = new NKFContextImpl(mKernel, aEndpoint, aRequest, aScope);
		try
		{
			aEndpoint.onRequest(aElement, context);
		}
		catch (NKFException e)
		{
			throw e;
		}
		catch (Throwable t)
		{
			throw new NKFException(t.getClass().getName(), t.getMessage(), t);
		}
		return context.mResponse != null ? context.mResponse : new ResponseImpl(null);
	}

	public <T> T transrept(Object aRepresentation, Class<T> aClass) throws NKFException
	{
		return (T) transrept(aRepresentation, aClass, mScope);
	}

	/** As is when already an instance; else a transreptor in scope; else a built-in transreption. */
	private Object transrept(Object aValue, Class aClass, IRequestScopeLevel aScope) throws NKFException
	{
		if (aValue == null || aClass == null || aClass.isInstance(aValue)) return aValue;
		for (IRequestScopeLevel level = aScope; level != null; level = level.getParent())
		{
			for (IStandardEndpoint ep : ((StandardSpace) level.getSpace()).getMappings())
			{
				if (ep instanceof StandardTransreptorImpl && ((StandardTransreptorImpl) ep).fits(aValue, aClass))
				{
					RequestImpl req = new RequestImpl("transrept:" + aClass.getName(), false);
					req.setVerb(INKFRequestReadOnly.VERB_TRANSREPT);
					req.addPrimaryArgument(aValue);
					req.setRepresentationClass(aClass);
					req.setRequestScope(level);
					return invoke((StandardEndpointImpl) ep, null, req, level).getRepresentation();
				}
			}
		}
		Object result;
		try
		{
			result = BuiltInTransreption.transrept(aValue, aClass);
		}
		catch (Exception e)
		{
			throw new NKFException("EX_TRANSREPTION_FAILED", aValue.getClass().getName() + " to " + aClass.getName(), e);
		}
		if (result == null)
		{
			throw new NKFException("EX_NO_TRANSREPTION", aValue.getClass().getName() + " to " + aClass.getName());
		}
		return result;
	}

	public <T> T source(String aIdentifier, Class<T> aClass) throws NKFException
	{
		INKFRequest req = createRequest(aIdentifier);
		req.setRepresentationClass(aClass);
		return (T) issueRequest(req);
	}

	public <T> T sourcePrimary(Class<T> aClass) throws NKFException
	{
		return transrept(mRequest.getPrimary(), aClass);
	}

	public void sink(String aIdentifier, Object aValue) throws NKFException
	{
		INKFRequest req = createRequest(aIdentifier);
		req.setVerb(INKFRequestReadOnly.VERB_SINK);
		req.addPrimaryArgument(aValue);
		issueRequest(req);
	}

	/** The meta of the endpoint commissioned with that id. */
	public IMetaRepresentation meta(String aEndpointId) throws NKFException
	{
		IEndpoint ep = mKernel.getEndpoint(aEndpointId);
		if (ep == null) throw new NKFException("Request Resolution Failure", "META " + aEndpointId);
		try
		{
			return ((StandardEndpointImpl) ep).getElementMeta(aEndpointId);
		}
		catch (Exception e)
		{
			throw new NKFException("EX_META", aEndpointId, e);
		}
	}

	public NKFException createFormattedException(String aId, String aMessageId, String aLocation, Throwable aCause, Object... aArgs)
	{
		return new NKFException(aId, formatMessage(aMessageId != null ? aMessageId : aId, aArgs), aCause);
	}

	public String formatMessage(String aId, Object... aArgs) { return mKernel.getLogger().formatMessage(aId, aArgs); }
	public void logFormatted(int aLevel, String aId, Object... aArgs) { logRaw(aLevel, formatMessage(aId, aArgs)); }
	public void logRaw(int aLevel, String aText) { mKernel.getLogger().log(aLevel, aText); }
	public boolean shouldLog(int aLevel) { return mKernel.getLogger().shouldLog(aLevel); }
}
