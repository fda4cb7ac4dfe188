/*
 * Plain holder filled by DataModulesHandlerXml.parseMap and written back by DataModulesSaverXml.
 */
package com.soldetix.muse.proxy.handler.web.context.application.conf.model;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * One data module of a data module index: its type, the handler class that reads the data and the
 * handler's configuration parameters (e.g. CONFIGURATION_FILE).
 */
public class DataModuleMap {

	private String type = null;

	private String className = null;

	/**
	 * Insertion ordered, so parameters are written back in the order they were read. There is no
	 * setter, so callers fill this live map.
	 */
	private Map<String, String> configurationParameters = new LinkedHashMap<String, String>();

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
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
}
