/*
 * Gives every data modules handler the shared state its load() needs: the DataModulesData to fill,
 * the parent web context and the handler parameters. The element handler sets the context and the
 * parameters before it calls load(), so subclasses can read both fields there.
 */
package com.soldetix.muse.proxy.handler.web.context.application.conf;

import com.soldetix.muse.proxy.handler.web.context.WebContext;
import com.soldetix.muse.proxy.handler.web.context.application.conf.model.DataModulesData;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Base of the data modules handlers. The handler is named by DATA_MODULES_HANDLER/CLASS of an
 * application web module and is created through its public (DataModulesData) constructor; load()
 * fills that data object with the data module maps of the application.
 */
public abstract class DataModulesHandler {

	protected DataModulesData dataModulesData = null;

	protected WebContext parentWebContext = null;

	/** the DATA_MODULES_HANDLER/PARAMETERS, e.g. CONFIGURATION_FILE **/
	protected Map<String, String> configurationParameters = new LinkedHashMap<String, String>();

	/**
	 * Must stay public with exactly this parameter, because the element handler finds it by
	 * reflection with getConstructor(DataModulesData.class).
	 */
	public DataModulesHandler(DataModulesData dataModulesData) {
		this.dataModulesData = dataModulesData;
	}

	public abstract void load() throws Exception;

	public DataModulesData getDataModulesData() {
		return dataModulesData;
	}

	public WebContext getParentWebContext() {
		return parentWebContext;
	}

	public void setParentWebContext(WebContext parentWebContext) {
		this.parentWebContext = parentWebContext;
	}

	public Map<String, String> getConfigurationParameters() {
		return configurationParameters;
	}

	/**
	 * Replaces the map rather than copying into it, so the handler then shares the caller's map.
	 */
	public void setConfigurationParameters(Map<String, String> configurationParameters) {
		this.configurationParameters = configurationParameters;
	}
}
