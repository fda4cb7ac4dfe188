/*
 * Holds the state a sources groups loader works on: the target SourcesGroupsData, the sources
 * module map, the configuration and action parameters, and the parent web context. Callers set the
 * configuration parameters and the parent context before calling load() or filter(). Before
 * filter(), they also fill the map returned by getActionParameters(), since subclasses read all of
 * these during the call.
 */
package com.soldetix.muse.proxy.application.sources.configuration;

import com.soldetix.muse.proxy.application.sources.model.SourcesGroupsData;
import com.soldetix.muse.proxy.handler.web.context.WebContext;
import com.soldetix.muse.proxy.handler.web.context.application.conf.model.DataModuleMap;

import java.util.HashMap;
import java.util.Map;

/**
 * Base of the sources groups handlers. A handler is named by the CLASS of the sources groups data
 * module map and is created through its public (SourcesGroupsData, DataModuleMap) constructor,
 * the second argument being the sources data module map from which the sources of the groups are
 * read.
 */
public abstract class SourcesGroupsHandler {

	/**
	 * The target that load() and filter() add groups to; it comes from the caller, and
	 * getSourcesGroupsData() returns that same object.
	 */
	protected SourcesGroupsData sourcesGroupsData = null;

	/** the data module map of the sources **/
	protected DataModuleMap sourcesDataModuleMap = null;

	/** the PARAMETERS of the sources groups data module map, e.g. CONFIGURATION_FILE **/
	protected Map<String, String> configurationParameters = new HashMap<String, String>();

	/** the parameters of one filter run: SOURCES_GROUP_ID and SOURCE_ID **/
	protected Map<String, Object> actionParameters = new HashMap<String, Object>();

	/**
	 * Used by subclasses to resolve variables in configured file paths; it stays null until
	 * setParentWebContext is called.
	 */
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

	public SourcesGroupsData getSourcesGroupsData() {
		return sourcesGroupsData;
	}

	public Map<String, Object> getActionParameters() {
		return actionParameters;
	}

	/**
	 * Replaces the map rather than copying it, so later changes the caller makes to it are seen by
	 * the handler.
	 */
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
