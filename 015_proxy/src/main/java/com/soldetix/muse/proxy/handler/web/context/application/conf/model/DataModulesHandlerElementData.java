/*
 * Each instance owns one DataModulesData and one element handler bound to itself. That handler's
 * load() fills the class name and parameters here and then loads the data.
 */
package com.soldetix.muse.proxy.handler.web.context.application.conf.model;

import com.soldetix.muse.proxy.handler.web.context.application.conf.impl.DataModulesHandlerElementHandlerXml;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The DATA_MODULES_HANDLER element of an application web module: the data modules handler class,
 * its parameters and the data modules it loaded.
 */
public class DataModulesHandlerElementData {

	private String className = null;

	private Map<String, String> configurationParameters = new LinkedHashMap<String, String>();

	/**
	 * Created eagerly, so getDataModulesData never returns null, even before a load.
	 */
	private DataModulesData dataModulesData = new DataModulesData();

	private DataModulesHandlerElementHandlerXml dataModulesHandlerElementHandler = null;

	public DataModulesHandlerElementData() {
		dataModulesHandlerElementHandler = new DataModulesHandlerElementHandlerXml(this);
	}

	public String getClassName() {
		return className;
	}

	public void setClassName(String className) {
		this.className = className;
	}

	public Map<String, String> getConfigurationParameters() {
		return configurationParameters;
	}

	/**
	 * Returns null for an absent parameter; values are the trimmed strings read from PARAMETERS,
	 * typed as Object.
	 */
	public Object getConfigurationParameter(String name) {
		return configurationParameters.get(name);
	}

	public DataModulesData getDataModulesData() {
		return dataModulesData;
	}

	public DataModulesHandlerElementHandlerXml getDataModulesHandlerElementHandler() {
		return dataModulesHandlerElementHandler;
	}
}
