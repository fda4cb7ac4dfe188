/*
 * Serializable holder of a source's module class name and configuration path, both filled by
 * SourcesHandlerXml from the MODULE element of a source.
 */
package com.soldetix.muse.proxy.application.sources.model;

import java.io.Serializable;

/**
 * The source module of a source: the module class that creates the navigation session for the
 * source and the module configuration file.
 */
public class SourceModuleData implements Serializable {

	private static final long serialVersionUID = 1L;

	/** the source module class name, loaded through the source modules class loader **/
	private String moduleClassName = null;

	/** the resolved path of the source module configuration file **/
	private String configurationFilePath = null;

	/** true when the source was found from its URL and not from its identifier **/
	private boolean shortcutURL = false;

	public String getModuleClassName() {
		return moduleClassName;
	}

	public void setModuleClassName(String moduleClassName) {
		this.moduleClassName = moduleClassName;
	}

	public String getConfigurationFilePath() {
		return configurationFilePath;
	}

	public void setConfigurationFilePath(String configurationFilePath) {
		// Receives a path whose variables are already expanded; it is null when the MODULE element
		// has no CONFIGURATION_FILE.
		this.configurationFilePath = configurationFilePath;
	}

	public boolean isShortcutURL() {
		return shortcutURL;
	}

	/**
	 * The XML loader never sets this flag, so it is false on every freshly loaded module.
	 */
	public void setShortcutURL(boolean shortcutURL) {
		this.shortcutURL = shortcutURL;
	}
}
