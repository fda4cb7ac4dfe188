/*
 * Base for source modules: it keeps the request parameters, the source module data and the parent
 * web context and module passed in at construction, and subclasses implement process and
 * getUrl2Reuse. Subclasses can call testIpRedirects to check whether the client address and the
 * requested sourceID match one of the parent application's IP redirect rules. The two static
 * helpers pass URI component encoding and decoding to the global functions of a JavaScript script
 * engine.
 */
package com.soldetix.muse.proxy.application.sources.modules;

import com.soldetix.muse.proxy.application.sources.model.SourceModuleData;
import com.soldetix.muse.proxy.handler.web.context.WebContext;
import com.soldetix.muse.proxy.handler.web.context.WebModule;
import com.soldetix.muse.proxy.handler.web.context.application.WebModuleApplication;
import com.soldetix.muse.proxy.handler.web.parameters.RequestParameters;
import com.soldetix.muse.proxy.session.NavigationSession;
import com.soldetix.muse.proxy.util.MuseProxyServerUtils;

import javax.script.Invocable;
import javax.script.ScriptEngine;
import javax.script.ScriptEngineManager;
import javax.script.ScriptException;

/**
 * Abstract class for source module
 *
 */
public abstract class SourceModule {
	
	/** Request parameters **/
	protected RequestParameters requestParameters = null;
	
	/** Source Module Data **/
	protected SourceModuleData sourceModuleData = null;
	
	/** parent web-context **/
	protected WebContext parentWebContext = null;
	
	/** parent module **/
	protected WebModule parentWebModule = null;

	public SourceModule(RequestParameters requestParameters, SourceModuleData sourceModuleData,
			WebContext parentWebContext, WebModule parentWebModule) {
		this.requestParameters = requestParameters;
		this.sourceModuleData = sourceModuleData;
		this.parentWebContext = parentWebContext;
		this.parentWebModule = parentWebModule;
	}

	public abstract void process(NavigationSession navigationSession) throws Exception;
	
	public abstract String getUrl2Reuse();
	
	protected boolean testIpRedirects() {
		try {
			if (parentWebModule instanceof WebModuleApplication) {
				var sources = ( (WebModuleApplication) parentWebModule ).getIpRedirects();
				if (sources != null) {
					var endUserIP = parentWebModule.getHandledRequest().getClient().getInetAddress();
					var sourceID = (String) requestParameters.getParameterFirstValue("sourceID");
					for (var source : sources) {
						if (MuseProxyServerUtils.matchIpRules(endUserIP, source.value, false))
							if (MuseProxyServerUtils.matchRewritingPatterns(null, "http://" + sourceID, source.key))
								return true;
					}
				}
			}
		} catch (Throwable ignoreException) {
			// Any failure while reading the client address, the parameters or the rules counts as
			// no match.
			return false;
		}
		return false;
	}
	
	/**
	 * A new engine manager and engine are built on every call. If no JavaScript engine is
	 * registered, getEngineByName returns null and the invokeFunction call throws
	 * NullPointerException.
	 */
	public static String encodeURIComponent(String string2Encode) throws ScriptException, NoSuchMethodException {
		ScriptEngineManager tmpMgr = new ScriptEngineManager();
		ScriptEngine tmpJSEngine = tmpMgr.getEngineByName("JavaScript");
		Invocable invocableEngine = (Invocable) tmpJSEngine;
	    return invocableEngine.invokeFunction("encodeURIComponent", string2Encode).toString();
	}
	
	/**
	 * Works like encodeURIComponent but calls the script's decodeURIComponent, with the same
	 * per-call engine creation and the same null-engine failure.
	 */
	public static String decodeURIComponent(String string2Decode) throws ScriptException, NoSuchMethodException {
		ScriptEngineManager tmpMgr = new ScriptEngineManager();
		ScriptEngine tmpJSEngine = tmpMgr.getEngineByName("JavaScript");
		Invocable invocableEngine = (Invocable) tmpJSEngine;
	    return invocableEngine.invokeFunction("decodeURIComponent", string2Decode).toString();
	}
}
