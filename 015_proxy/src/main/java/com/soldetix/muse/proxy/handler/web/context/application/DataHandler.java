package com.soldetix.muse.proxy.handler.web.context.application;

/**
 * Base of the handlers that load a configuration into its data objects and save it back.
 */
public abstract class DataHandler {

	/**
	 * Loads the data from the configuration.
	 */
	public abstract void load() throws Exception;

	/**
	 * Saves the data to the configuration.
	 */
	public abstract void save() throws Exception;
}
