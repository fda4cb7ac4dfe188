/*
 * Holds the interface options data, together with the file and web context that an interface
 * options load needs. load() delegates the reading to a new InterfaceOptionsLoaderXml that is
 * given this handler.
 */
package com.soldetix.muse.proxy.handler.web.context.application.conf.impl;

import com.soldetix.muse.proxy.handler.web.context.WebContext;
import com.soldetix.muse.proxy.handler.web.context.application.conf.model.InterfaceOptionsData;

/**
 * Loads the interface options of the sources page (display types, page sizes, orders) from the
 * file set with setConfigurationFile, through InterfaceOptionsLoaderXml.
 */
public class InterfaceOptionsHandlerXml {

	private InterfaceOptionsData interfaceOptionsData = null;

	private String configurationFile = null;

	private WebContext parentWebContext = null;

	public InterfaceOptionsHandlerXml(InterfaceOptionsData interfaceOptionsData) {
		this.interfaceOptionsData = interfaceOptionsData;
	}

	public void load() throws Exception {
		// Passes the path exactly as set, which is null if setConfigurationFile was never called;
		// each call creates a fresh loader.
		new InterfaceOptionsLoaderXml(this).load(configurationFile);
	}

	public InterfaceOptionsData getInterfaceOptionsData() {
		return interfaceOptionsData;
	}

	public void setConfigurationFile(String configurationFile) {
		this.configurationFile = configurationFile;
	}

	public WebContext getParentWebContext() {
		return parentWebContext;
	}

	public void setParentWebContext(WebContext parentWebContext) {
		this.parentWebContext = parentWebContext;
	}
}
