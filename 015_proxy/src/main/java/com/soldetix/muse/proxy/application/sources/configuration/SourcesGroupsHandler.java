package com.soldetix.muse.proxy.application.sources.configuration;

import com.soldetix.muse.proxy.application.sources.model.SourcesData;
import com.soldetix.muse.proxy.application.sources.model.SourcesGroupsData;
import com.soldetix.muse.proxy.handler.web.context.WebContext;
import com.soldetix.muse.proxy.handler.web.context.application.conf.model.DataModuleMap;

import java.lang.reflect.Constructor;
import java.util.HashMap;
import java.util.Map;

/**
 * Base of the sources groups handlers. A handler is named by the CLASS of the sources groups data
 * module map and is created through its public (SourcesGroupsData, DataModuleMap) constructor,
 * the second argument being the sources data module map from which the sources of the groups are
 * read.
 */
public abstract class SourcesGroupsHandler {

	protected SourcesGroupsData sourcesGroupsData = null;

	/** the data module map of the sources **/
	protected DataModuleMap sourcesDataModuleMap = null;

	/** the PARAMETERS of the sources groups data module map, e.g. CONFIGURATION_FILE **/
	protected Map<String, String> configurationParameters = new HashMap<String, String>();

	/** the parameters of one filter run: SOURCES_GROUP_ID and SOURCE_ID **/
	protected Map<String, Object> actionParameters = new HashMap<String, Object>();

	protected WebContext parentWebContext = null;

	public SourcesGroupsHandler(SourcesGroupsData sourcesGroupsData, DataModuleMap sourcesDataModuleMap) {
		this.sourcesGroupsData = sourcesGroupsData;
		this.sourcesDataModuleMap = sourcesDataModuleMap;
	}

	/**
	 * Loads every sources group with its sources.
	 */
	public abstract void load() throws Exception;

	/**
	 * Loads only the group named by the SOURCES_GROUP_ID action parameter and, when SOURCE_ID is
	 * given, only that source of it.
	 */
	public abstract void filter() throws Exception;

	/**
	 * Loads all sources through the handler class of the sources data module map.
	 */
	protected SourcesData loadSources() throws Exception {
		String className = sourcesDataModuleMap == null ? null : sourcesDataModuleMap.getClassName();
		if (className == null || className.trim().isEmpty()) {
			throw new Exception("The Sources Data Module Map handler class name is invalid: \"" + className + "\".");
		}
		SourcesData sourcesData = new SourcesData();
		SourcesHandler sourcesHandler = null;
		try {
			Constructor<?> constructor = Class.forName(className).getConstructor(new Class[] { SourcesData.class });
			sourcesHandler = (SourcesHandler) constructor.newInstance(new Object[] { sourcesData });
		} catch (Exception e) {
			throw new Exception("Sources Handler class \"" + className + "\" cannot be instantiated: " + e.getMessage());
		}
		sourcesHandler.setConfigurationParameters(sourcesDataModuleMap.getConfigurationParameters());
		sourcesHandler.setParentWebContext(parentWebContext);
		sourcesHandler.load();
		return sourcesData;
	}

	public SourcesGroupsData getSourcesGroupsData() {
		return sourcesGroupsData;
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
