/*
 * Maps REST-style logical endpoints onto the endpoints of a delegate space and picks one target
 * per HTTP request. The constructor reads basepath, strict and auto404 from param:config.
 * initialize then groups delegate endpoints with /meta/rest metadata under logical grammars made
 * from basepath plus their simple grammar, turns endpoints whose meta field is not a DOM Element
 * into pass-through entries, and publishes all of them as mSpaceElements. getResolvedElement
 * returns the first entry whose metadata matches. onRequest narrows that entry's targets by HTTP
 * headers, may redirect to HTTPS, forwards the arguments to the chosen target and may compress its
 * response.
 */
package org.dorvitor.http.rest;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.dorvitor.container.IKernel;
import org.dorvitor.container.IMessages;
import org.dorvitor.layer0.meta.IEndpointMeta;
import org.dorvitor.layer0.meta.ISpaceElements;
import org.dorvitor.layer0.meta.ISpaceMeta;
import org.dorvitor.layer0.meta.impl.EndpointMetaBuilder;
import org.dorvitor.layer0.meta.impl.EndpointMetaImpl;
import org.dorvitor.layer0.meta.impl.MetadataUtils;
import org.dorvitor.layer0.meta.impl.SpaceElementsImpl;
import org.dorvitor.layer0.nkf.INKFRequest;
import org.dorvitor.layer0.nkf.INKFRequestContext;
import org.dorvitor.layer0.nkf.INKFRequestReadOnly;
import org.dorvitor.layer0.nkf.INKFResolutionContext;
import org.dorvitor.layer0.nkf.INKFResponse;
import org.dorvitor.layer0.nkf.INKFResponseReadOnly;
import org.dorvitor.layer0.nkf.NKFException;
import org.dorvitor.layer0.representation.IHDSNode;
import org.dorvitor.layer0.representation.IHDSNodeList;
import org.dorvitor.layer0.representation.impl.HDSFactory;
import org.dorvitor.layer0.urii.SimpleIdentifierImpl;
import org.dorvitor.layer0.util.FastXPath;
import org.dorvitor.layer0.util.TupleList;
import org.dorvitor.layer0.util.XMLUtils;
import org.dorvitor.module.standard.endpoint.ConfiguredOverlayImpl;
import org.dorvitor.request.IRequestResponseFields;
import org.dorvitor.request.IRequestScopeLevel;
import org.dorvitor.request.impl.RequestScopeLevelImpl;
import org.dorvitor.urii.IIdentifier;
import org.dorvitor.urii.IMetaRepresentation;
import org.dorvitor.urii.ISpace;
import org.dorvitor.urii.ISpaceWithIdentity;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class RESTOverlayConfig implements ConfiguredOverlayImpl.IConfig
{
	private RESTOverlay					mRESTOverlay;
	private ISpace									mDelegateSpace;
	private ISpaceMeta								mDelegateSpaceMeta;
	private String									mBasePath;
	/**
	 * Keyed by logical identifier. The LinkedHashMap's insertion order is the order in which
	 * getResolvedElement tries entries, so the auto-404 entry, which initialize puts last, is
	 * tried only after all the others.
	 */
	private Map<String, LogicalEndpointData> mLogicalEndpoints = new LinkedHashMap<String, LogicalEndpointData>();
	/**
	 * Set only by the presence of a strict element in the config. In strict mode, targets that
	 * lack the value a stage compares are not kept as fallbacks, and more than one remaining
	 * target gives a 406 instead of the first being picked.
	 */
	private boolean									mStrict;
	/**
	 * Set by the presence of an auto404 element. When true, initialize adds a logical endpoint for
	 * basepath plus {404}, and every request it receives is answered with a plain 404.
	 */
	private boolean									mAuto404;
	private String									mAuto404EndpointIdentifier;
	private ISpaceElements							mSpaceElements;
	/**
	 * Maps each pass-through element id to itself; these are delegate endpoints whose meta field
	 * is not a DOM Element.
	 */
	private Map<String, String>						mPassThroughEndpoints = new HashMap<String, String>();
	
	public RESTOverlayConfig(ISpace aDelegateSpace, ISpaceMeta aDelegateSpaceMeta, INKFRequestContext aContext, RESTOverlay	aRESTOverlay) throws Exception
	{
		mDelegateSpace = aDelegateSpace;
		mDelegateSpaceMeta = aDelegateSpaceMeta;
		mRESTOverlay = aRESTOverlay;
		
		Document cfg = aContext.source("param:config", Document.class);
		// Example: basepath /api/ and a target's simple grammar users/{id} give the logical
		// grammar /api/users/{id}, which constructMetadata prefixes to res:/api/users/{id}.
		mBasePath = XMLUtils.getText(FastXPath.getSingleNode(cfg.getDocumentElement(), "basepath"));
		
		mStrict = FastXPath.getSingleNode(cfg.getDocumentElement(), "strict")!=null;
		mAuto404 = FastXPath.getSingleNode(cfg.getDocumentElement(), "auto404")!=null;
		
		// Earlier problems are cleared before initialize runs, because initialize records
		// ambiguous grammars through setInitialisationProblem.
		aRESTOverlay.clearInitialisationProblems();
		initialize(aContext, aRESTOverlay);
	}
	
	public ISpaceElements getElements(INKFRequestContext aContext) throws Exception
	{
		return mSpaceElements;
	}

	public IMetaRepresentation getElementMeta(String aElementId)
	{
		// The element ids handed out by getElements and getResolvedElement are all keys of this
		// map, whether they are logical, pass-through or auto-404 entries.
		LogicalEndpointData led = mLogicalEndpoints.get(aElementId);
		return led.mEndpointMeta;
	}

	public String getResolvedElement(INKFResolutionContext aContext) throws Exception
	{
		String result = null;
		INKFRequestReadOnly toResolve = aContext.getRequestToResolve();
		// Entries are tried in insertion order and the first match wins; null is returned when
		// nothing matches. Logical entries match on their generated res: grammar, and pass-through
		// entries match on the delegate endpoint's own metadata.
		for (String key : mLogicalEndpoints.keySet())
		{
			IMetaRepresentation meta = mLogicalEndpoints.get(key).mEndpointMeta;
			if (MetadataUtils.match((IEndpointMeta)meta, toResolve, aContext))
			{
				result = key;
				break;
			}
		}
		return result;
	}

	/**
	 * Runs the negotiation stages in a fixed order: method, Accept, Content-Type, then
	 * Accept-Language. Each stage filters the candidates, and in non-strict mode the stages stop
	 * as soon as exactly one target remains.
	 */
	public void onRequest(String aElementId, INKFRequestContext aContext) throws Exception
	{  
		//if we are using auto404 then good performance optimisation
		//is to only consult headers when request is not for auto-404
		if(mAuto404 && aElementId.equals(mAuto404EndpointIdentifier))
		{
			// The auto-404 entry has no targets, so it is answered here before any header is read.
			INKFResponse resp = aContext.createResponseFrom("404 Resource not found");
			resp.setMimeType("text/plain");
			resp.setHeader("httpResponse:/code", 404);
			return;
		}
		
		LogicalEndpointData led = mLogicalEndpoints.get(aElementId);
		//special endpoint passthrough for pass through endpoints
		if (led.mMappings==null)
		{
			String targetID = mPassThroughEndpoints.get(aElementId);
			// Pass-through entries have no mappings list. The current request is cloned and
			// reissued, and its reply becomes this response.
			INKFRequest req = aContext.getThisRequest().getIssuableClone();
			aContext.createResponseFrom(aContext.issueRequestForResponse(req));
			return;
		}
		
		ArrayList<TargetEndpointData> mappings = led.mMappings;
		HttpServletRequest sreq;
		try
		{
			// The servlet request supplies the method, content type, scheme and URL used below. If
			// it cannot be sourced, the failure becomes an NKFException saying HTTPBridge must be
			// in the request scope.
			sreq = aContext.source("httpRequest:/advanced/HttpServletRequest", HttpServletRequest.class);
		}
		catch (Exception e)
		{
			throw new NKFException("RESTOverlay cannot find HTTPBridge", "RESTOverlay can only be called when HTTPBridge is in the request scope");
		}
		String method = sreq.getMethod();
		INKFRequest req = null;
		// candidates holds the targets still in play, matches holds the exact hits of the current
		// stage, and possibles holds its fallbacks. filterLists rebuilds candidates from the other
		// two after each stage.
		ArrayList<TargetEndpointData> candidates = new ArrayList<TargetEndpointData>(4);
		ArrayList matches = new ArrayList<TargetEndpointData>(4);
		ArrayList possibles = new ArrayList<TargetEndpointData>(4);
		//OK we have many candidates, first we look just against appropriate HTTP methods
		//whether GET, PUT, POST or DELETE
		IHDSNode accepts = aContext.source("httpRequest:/accept", IHDSNode.class);
		
		// Method stage. Example: a POST to a logical endpoint with targets for GET and POST leaves
		// only the POST target.
		for (TargetEndpointData ted : mappings)
		{
			if (method.equals(ted.mMethod))
			{
				matches.add(ted);
				continue;
			}
			if (!mStrict && ted.mMethod==null)
			{
				possibles.add(ted);
			}
		}
		filterLists(candidates, matches, possibles);
		// In non-strict mode a single surviving target is used at once. Zero or several targets,
		// or strict mode, go on to Accept negotiation, and a request left with no target ends in
		// the 406 further down.
		if (mStrict || candidates.size()!=1)
		{
			//OK now we apply content-type negotiation - a wildcard
			//matches as a prefix of the produced type
			IHDSNodeList nl = accepts.getNodes("/headers/Accept/entry");
			// With no Accept entries this stage is skipped and the candidates stay as they were.
			if (nl.size()>0)
			{
				for (IHDSNode n : nl)
				{
					String type = (String)n.getFirstValue("value");
					Float q = (Float)n.getFirstValue("q");
					int wildcard = type.indexOf('*');
					if (wildcard >=0) type = type.substring(0, wildcard);
					for (TargetEndpointData ted : candidates)
					{
						if (ted.mProduces!=null)
						{
							if (ted.mProduces.startsWith(type) && q.floatValue() != 0.0f)	
							{
								// Only the first match per Accept entry is taken, and an endpoint
								// that an earlier entry took is not added again.
								if (!matches.contains(ted)) matches.add(ted);
								break;
							}
						}
						else
						{
							// Targets with no produces value are kept as fallbacks only in
							// non-strict mode, and only if the scan reaches them before it breaks
							// on a producing match.
							if (!mStrict) possibles.add(ted);
						}
					}		
				}
				// Producing targets that matched no Accept entry are dropped here. Matched targets
				// come first, then the fallbacks.
				filterLists(candidates, matches, possibles);
			}

			if (mStrict || candidates.size()!=1)
			{
				//also if we have PUT, PATCH or POST we can have content-type on request
				if (method.equals("POST") || method.equals("PUT") || method.equals("PATCH"))
				{
					// Scanning stops at the first target whose consumes equals the media type, so
					// targets later in the list are not kept as fallbacks. Example: a body sent as
					// application/json; charset=UTF-8 is compared as application/json. With no
					// Content-Type header, no target with a consumes value matches.
					String contentType = sreq.getContentType();
					for (TargetEndpointData ted : candidates)
					{
						//special exception - in strict mode then we don't allow default endpoints
						if (!mStrict && ted.mConsumes==null)
						{
							possibles.add(ted);
						}
						else
						{
							// Parameters such as charset are not part of the compared media type.
							if (contentType != null && contentType.split(";")[0].trim().equals(ted.mConsumes))	
							{
								matches.add(ted);
								break;
							}
						}
					}
					// This filter runs even when nothing matched, so in strict mode a request with
					// no matching consumes leaves no candidates and leads to the 406 below.
					filterLists(candidates, matches, possibles);				
				}
					
				if (mStrict || candidates.size()!=1)
				{
					//same rules for language accept
					nl = accepts.getNodes("/headers/Accept-Language/entry");
					if (nl.size()>0)
					{
						for (IHDSNode n : nl)
						{
							// Languages are compared by exact string equality, so an entry of en
							// does not match a target declaring en-GB.
							String type = (String)n.getFirstValue("value");
							Float q = (Float)n.getFirstValue("q");
							for (TargetEndpointData ted : candidates)
							{
								if (ted.mLanguage!=null)
								{
									if (ted.mLanguage.equals(type) && q.floatValue() != 0.0f)	
									{
										matches.add(ted);
										break;
									}
								}
								else
								{
									if (!mStrict) possibles.add(ted);
								}
							}		
						}
						filterLists(candidates, matches, possibles);
					}
					// in strict mode more than one remaining candidate is ambiguous - it's a 406 error,
					// otherwise the first candidate is used
					if (candidates.size()>1 && mStrict)
					{
						INKFResponse resp = aContext.createResponseFrom("406 Resource found but more than one possible endpoint so not acceptable in strict mode");
						resp.setMimeType("text/plain");
						resp.setHeader("httpResponse:/code", 406);
						return;
					}
					// Reached when the earlier stages ruled out every target.
					if (candidates.size()<1)
					{
						INKFResponse resp = aContext.createResponseFrom("406 Resource found but not acceptable");
						resp.setMimeType("text/plain");
						resp.setHeader("httpResponse:/code", 406);
						return;
					}
				}
			}
		}
		
		// Matches are placed ahead of possibles, so the first candidate is an exact hit of the
		// last stage that filtered, whenever that stage had one.
		TargetEndpointData target = candidates.get(0);
		//if it's https only and it's not https then throw a 302 redirect
		if(target.mMustBeSSL && !"https".equals(sreq.getScheme()))
		{
			INKFResponse resp = aContext.createResponseFrom("302 Redirect - you must use SSL for this service");
			resp.setMimeType("text/plain");
			//rather naive switch for now...
			resp.setHeader("httpResponse:/redirect", sreq.getRequestURL().toString().replaceFirst("http://", "https://")); 
			return;
		}	


		//we copy the arguments of the logical request
		//to the target request. It is up to the grammars to ensure everything is kosher
		req = prepareRequest(aContext, target.mIdentifier);
		// The requested representation class is passed on, so the target is asked for the same
		// type the caller asked of this endpoint.
		req.setRepresentationClass(aContext.getThisRequest().getRepresentationClass());
		Object resp = aContext.issueRequestForResponse(req);
		// Compression needs a compress element on the target and a GET, POST or PATCH request. The
		// first Accept-Encoding entry naming gzip or deflate with a nonzero q decides, so an
		// Accept-Encoding of deflate, gzip selects deflate.
		if (target.mCompress && (method.equals("GET") || method.equals("POST") || method.equals("PATCH")))
		{
			//we use the first acceptable encoding of gzip or deflate
			IHDSNodeList nl = accepts.getNodes("/headers/Accept-Encoding/entry");
			if (nl.size()>0)
			{
				for (IHDSNode n : nl)
				{
					String type = (String)n.getFirstValue("value");
					Float q = (Float)n.getFirstValue("q");
					if (type.equals("gzip") && q.floatValue() != 0.0f)	
					{
						//this is not pretty!  We construct a request to the compressor helper
						//and set it to have scope to the HTTP tools 
						IRequestScopeLevel scope = getWormholeScopeToHTTPTools(aContext);
						// The compressor helpers are resolved in the space
						// urn:org:dorvitor:tpt:http through the scope that
						// getWormholeScopeToHTTPTools builds. They receive the target's response
						// as their operand argument.
						INKFResponseReadOnly roresp = (INKFResponseReadOnly)resp;
						INKFRequest compressRequest = aContext.createRequest("active:httpGZIPCompress");
						compressRequest.setRequestScope(scope);
						compressRequest.addArgumentFromResponse("operand", roresp);
						INKFResponseReadOnly cresp = aContext.issueRequestForResponse(compressRequest);
						INKFResponse compressedresp = aContext.createResponseFrom(cresp);
						// The target response's headers are copied onto the compressed response
						// before Content-Encoding is set.
						relayHeaders(roresp, compressedresp);
						compressedresp.setHeader("httpResponse:/header/Content-Encoding", "gzip");
						resp = compressedresp;
						aContext.createResponseFrom(resp);
						return;
					}
					if (type.equals("deflate") && q.floatValue() != 0.0f)	
					{
						//this is not pretty!  We construct a request to the compressor helper
						//and set it to have scope to the HTTP tools 
						IRequestScopeLevel scope = getWormholeScopeToHTTPTools(aContext);
						INKFResponseReadOnly roresp = (INKFResponseReadOnly)resp;
						INKFRequest compressRequest = aContext.createRequest("active:httpDeflateCompress");
						compressRequest.setRequestScope(scope);
						compressRequest.addArgumentFromResponse("operand", roresp);
						INKFResponseReadOnly cresp = aContext.issueRequestForResponse(compressRequest);
						INKFResponse compressedresp = aContext.createResponseFrom(cresp);
						relayHeaders(roresp, compressedresp);
						compressedresp.setHeader("httpResponse:/header/Content-Encoding", "deflate");
						resp = compressedresp;
						// Leaving the loop sends the deflated response out through the final
						// createResponseFrom below.
						break;
					}
				}
			}
		}
		// Reached with the target's uncompressed response or, after deflate, with the compressed
		// one.
		aContext.createResponseFrom(resp);
	}

	private void relayHeaders(INKFResponseReadOnly oldresp, INKFResponse newresp)
	{
		// Each header is copied by index, in the order the fields hold them.
		IRequestResponseFields fields = oldresp.getHeaders();
		for (int i=0; i<fields.size(); i++)
		{
			String key = fields.getKey(i);
			Object value = fields.getValue(i);
			newresp.setHeader(key, value);
		}
	}

	private IRequestScopeLevel getWormholeScopeToHTTPTools(INKFRequestContext aContext) throws Exception
	{
		IKernel kernel = aContext.getKernelContext().getKernel();
		String spaceId = "urn:org:dorvitor:tpt:http";
		// The space is looked up by a fixed identifier. When the kernel has no such space, a
		// formatted EX_SPACE_NOT_FOUND exception naming the id is thrown.
		ISpaceWithIdentity space = (ISpaceWithIdentity)kernel.getSpace(new SimpleIdentifierImpl(spaceId), null, null);
		if (space == null)
	        {
	            throw aContext.createFormattedException("EX_SPACE_NOT_FOUND",
	                                                       "MSG_SPACE_NOT_FOUND",
	                                                       null,
	                                                       null,
	                                                       new Object[] { spaceId });
	         }
		// The scope level is rooted at that space and built from the current request scope.
		return RequestScopeLevelImpl.createOrphanedRootScopeLevel(space, aContext.getKernelContext().getRequestScope());
	}

	/**
	 * Example: matches [A] and possibles [B] give candidates [A, B], so A is the one taken by
	 * candidates.get(0). Both input lists are then emptied for the next stage.
	 */
	private void filterLists(ArrayList candidates, ArrayList matches, ArrayList possibles)
	{
		candidates.clear();
		for (Object o : matches)
		{
			candidates.add(o);
		}
		for (Object o : possibles)
		{
			candidates.add(o);
		}
		matches.clear();
		possibles.clear();
	}

	private INKFRequest prepareRequest(INKFRequestContext aContext, String aTargetId) throws Exception
	{
		INKFRequest req = aContext.createRequestToEndpoint(aTargetId);
		INKFRequestReadOnly logicalReq = aContext.getThisRequest();
		// Copying runs in argument order and stops at the first argument named argType or scheme,
		// so no argument after it is copied either.
		for (int i=0; i<logicalReq.getArgumentCount() ; i++)
		{
			String argName = logicalReq.getArgumentName(i);
			//stop copying at the specially handled parameters
			if(argName.equals("argType") || argName.equals("scheme")) break;
			String argValue = logicalReq.getArgumentValue(i);
			req.addArgument(argName, argValue);
		}
		return req;
	}

	
	public ISpace[] getSpaces(INKFRequestContext aContext) throws Exception
	{
		// The delegate is the only space this overlay exposes beneath it.
		return new ISpace[] { mDelegateSpace };
	}
	
	private void initialize(INKFRequestContext aContext, RESTOverlay aOverlay) throws Exception
	{
		//suck in delegate definitions
		ISpaceMeta sm = mDelegateSpaceMeta;
		ISpaceElements sme = sm.getElements();
		Map<String, String> uniqueGrammars = new HashMap<String, String>();
		boolean errors = false;
		StringBuilder errorBuilder = new StringBuilder();
		
		for (int i=0; i<sme.size(); i++)
		{
			IIdentifier id = sme.getIdentifier(i);
			// Elements with a null identifier are skipped.
			if (id!=null)
			{
				String targetEPID = id.toString();	
				IMetaRepresentation meta = aContext.meta(targetEPID);
				IRequestResponseFields state  = meta.getAdditionalFields();
				Object value = state.getValue("meta");
				// Only an additional field named meta that holds a DOM Element with a /meta/rest
				// node makes the element a REST target. An Element without that node leaves the
				// element out altogether.
				if (value instanceof Element)
				{	
					IHDSNode n = HDSFactory.parseDOM((Element)value);
					n = n.getFirstNode("/meta/rest");
					if (n != null)
					{
						String simple = (String)n.getFirstValue("simple");
						// A missing simple value makes the basepath alone the logical grammar.
						if (simple==null) simple = "";
						String grammar = mBasePath + simple;
						String identifier = constructIdentifier(grammar);
						LogicalEndpointData led = mLogicalEndpoints.get(identifier);
						// Targets that share a logical grammar accumulate in one entry's mappings,
						// which form the set onRequest negotiates among.
						if (led==null)
						{
							led = new LogicalEndpointData(identifier, grammar, aContext.getKernelContext().getKernel().getLogger());
						}
						//target endpoints whose grammars duplicate one another are reported
						//as an initialisation problem
						if (meta instanceof IEndpointMeta)
						{
							IEndpointMeta epm = (IEndpointMeta)meta;
							// Uniqueness is checked on each target's own identifier grammar, not
							// on the logical one. A repeated grammar logs a level 1 warning and
							// records a problem, but the target is still added to the mappings.
							String gs = epm.getIdentifierGrammar().toString();
							String existingGrammar = uniqueGrammars.get(gs);
							if (existingGrammar!=null)
							{
								//Ambiguity!
								aContext.logFormatted(1, "WARNING_RESTOVERLAY_AMBIGUOUSGRAMMAR", new Object[] {existingGrammar, targetEPID});
								errors = true;
								errorBuilder.append("Ambiguous Grammar - the target endpoint ["+targetEPID+"]  has a non-unique grammar ["+existingGrammar+"]\n");
							}
							else
							{
								uniqueGrammars.put(gs, gs);
							}
						}	
						led.mMappings.add(new TargetEndpointData(targetEPID, n));
						//just in case it's different (may contain same grammar on several parts)
						mLogicalEndpoints.put(led.mIdentifier, led);
					}
				}
				else
				{
					//we may have elements without meta
					if (meta instanceof IEndpointMeta)
					{
						// These entries are keyed by their own id and carry the delegate's
						// metadata, which getResolvedElement matches against.
						mLogicalEndpoints.put(targetEPID, new LogicalEndpointData(targetEPID, meta));
						mPassThroughEndpoints.put(targetEPID, targetEPID);
					}
				}
			}
			if (errors)
			{
				aOverlay.setInitialisationProblem(errorBuilder.toString());
			}
		}
		// Each row holds an identifier, the owning space and the overlay, so every logical and
		// pass-through identifier resolves back to this overlay.
		TupleList tl = new TupleList(3, mLogicalEndpoints.size());
		for(String key : mLogicalEndpoints.keySet())
		{
			tl.put(new Object[]{new SimpleIdentifierImpl(key), mRESTOverlay.getOwningSpace(), mRESTOverlay});
		}
		if (mAuto404)
		{
			// Example: basepath /api/ gives the identifier /api/{404}. Its map entry and element
			// row are added last, after all the others.
			String grammar = mBasePath + "{404}";
			mAuto404EndpointIdentifier = constructIdentifier(grammar);
			LogicalEndpointData led = new LogicalEndpointData(mAuto404EndpointIdentifier, grammar, aContext.getKernelContext().getKernel().getLogger());
			mLogicalEndpoints.put(led.mIdentifier, led);
			tl.put(new Object[]{new SimpleIdentifierImpl(mAuto404EndpointIdentifier), mRESTOverlay.getOwningSpace(), mRESTOverlay});
		}
		mSpaceElements = new SpaceElementsImpl(tl);	
	}
	
	/**
	 * Data class for reference to physical endpoint
	 *
	 */
	private  class TargetEndpointData
	{
		/**
		 * Holds one target endpoint and the negotiation criteria read from its /meta/rest node.
		 */
		public String mIdentifier;
		public IHDSNode mMeta;
		public String mMethod;
		public String mProduces;
		public String mConsumes;
		public String mLanguage;
		public boolean mCompress;
		public boolean mMustBeSSL;
		
		public TargetEndpointData(String aIdentifier, IHDSNode aMeta)
		{
			mIdentifier = aIdentifier;
			mMeta = aMeta;
			analyseMeta();
		}

		private void analyseMeta() 
		{
			// The method defaults to GET and is upper-cased, so post becomes POST. Produces,
			// consumes and language stay null when absent, and compress and mustBeSSL are true
			// whenever their element is present, whatever its content.
			String method = (String)mMeta.getFirstValue("method");
			if (method==null) method = "GET";
			mMethod = method.toUpperCase();
			mProduces = (String)mMeta.getFirstValue("produces");
			mConsumes = (String)mMeta.getFirstValue("consumes");
			mLanguage = (String)mMeta.getFirstValue("language");
			mCompress = (mMeta.getFirstNode("compress")!=null);
			mMustBeSSL = (mMeta.getFirstNode("mustBeSSL")!=null);
		}
	}
	
	/**
	 * Data class for description of logical endpoint grammar
	 *
	 */
	private class LogicalEndpointData
	{
		public String mIdentifier;
		public ArrayList<TargetEndpointData> mMappings;
		public IMetaRepresentation mEndpointMeta;
		
		/**
		 * This constructor builds a pass-through entry with the delegate's metadata and a null
		 * mappings list, which onRequest tests for. The grammar constructor below generates the
		 * metadata and starts an empty list.
		 */
		public LogicalEndpointData(String aIdentifier, IMetaRepresentation aEndpointMeta)
		{
			mEndpointMeta = aEndpointMeta;
			mIdentifier = aIdentifier;
		}

		public LogicalEndpointData(String aIdentifier, String aGrammar, IMessages aMessages) throws Exception
		{
			mIdentifier = aIdentifier;
			constructMetadata(aGrammar, aMessages);
			mMappings = new ArrayList<TargetEndpointData>();
		}
		private void constructMetadata(String aGrammar, IMessages aMessages) throws Exception
		{
			// Example: the grammar /api/users/{id} becomes res:/api/users/{id} inside grammar and
			// simple elements. Only the identifier grammar parsed from it is kept, with no
			// arguments, responses or exceptions declared.
			String grammarImpl = "res:"+aGrammar;
			String grammar = "<grammar><simple>"+grammarImpl+"</simple></grammar>";
			Document gd = XMLUtils.parse(new ByteArrayInputStream(grammar.getBytes()));
			
			EndpointMetaBuilder epm = new EndpointMetaBuilder();
			MetadataUtils.parseGrammar(gd.getDocumentElement(), epm, aMessages);
			IEndpointMeta meta = epm.getMeta(aMessages);
			mEndpointMeta = new EndpointMetaImpl(grammarImpl, "Auto-generated RESTOverlay logical endpoint", null, null, 1, meta.getIdentifierGrammar(), EndpointMetaImpl.NO_ARGS, EndpointMetaImpl.NO_RESPONSES, EndpointMetaImpl.NO_EXCEPTIONS);
		}
	}

	/**
	 * Returns its input unchanged, so a logical identifier equals its grammar without the res:
	 * prefix.
	 */
	public String constructIdentifier(String aId)
	{
		return aId;		
	}	
}
