/*
 * Base state for a sources loader, plus a reflective factory. createAndLoad instantiates the class
 * named by a data module map and hands it a fresh SourcesData, the map's configuration parameters
 * and the parent web context. It then calls load(), so the result is ready through
 * getSourcesData().
 */
package com.soldetix.muse.proxy.application.sources.configuration;

import com.soldetix.muse.proxy.application.sources.model.SourcesData;
import com.soldetix.muse.proxy.handler.web.context.WebContext;
import com.soldetix.muse.proxy.handler.web.context.application.conf.model.DataModuleMap;

import java.lang.reflect.Constructor;
import java.util.HashMap;
import java.util.Map;

/**
 * Base of the sources handlers. A handler is named by the CLASS of the sources data module map and
 * is created through its public (SourcesData) constructor; load() fills that data object.
 */
public abstract class SourcesHandler {

	protected SourcesData sourcesData = null;

	/** the PARAMETERS of the data module map, e.g. CONFIGURATION_FILE **/
	protected Map<String, String> configurationParameters = new HashMap<String, String>();

	/** the parameters of one load, e.g. REDIRECTS=true to read the IP redirects too **/
	protected Map<String, Object> actionParameters = new HashMap<String, Object>();

	protected WebContext parentWebContext = null;

	public SourcesHandler(SourcesData sourcesData) {
		this.sourcesData = sourcesData;
	}

	/**
	 * Loads every source.
	 */
	public abstract void load() throws Exception;

	/**
	 * Creates the handler named by the CLASS of a sources data module map and loads every source
	 * with it.
	 */
	public static SourcesHandler createAndLoad(DataModuleMap sourcesDataModuleMap, WebContext parentWebContext) throws Exception {
		// The class must be on the classpath, have a public constructor taking exactly SourcesData
		// and extend SourcesHandler, or this line or the cast below throws.
		Constructor<?> constructor = Class.forName(sourcesDataModuleMap.getClassName()).getConstructor(new Class[] { SourcesData.class });
		SourcesHandler handler = (SourcesHandler) constructor.newInstance(new Object[] { new SourcesData() });
		// The parameters and the context are set before load() because implementations read them
		// inside it.
		handler.setConfigurationParameters(sourcesDataModuleMap.getConfigurationParameters());
		handler.setParentWebContext(parentWebContext);
		// No action parameters are set here, so a handler made this way has an empty action map
		// and SourcesHandlerXml skips IP_REDIRECTS.
		handler.load();
		return handler;
	}

	public SourcesData getSourcesData() {
		return sourcesData;
	}

	public Map<String, Object> getActionParameters() {
		return actionParameters;
	}

	public void setConfigurationParameters(Map<String, String> configurationParameters) {
		this.configurationParameters = configurationParameters;
	}

	public WebContext getParentWebContext() {
		return parentWebContext;
	}

	public void setParentWebContext(WebContext parentWebContext) {
		this.parentWebContext = parentWebContext;
	}
}
