/*
 * Ties the sources index to its element name for reading and writing the file.
 */
package com.soldetix.muse.proxy.handler.web.context.application.conf.model;

/**
 * The data module index of the SOURCES element of the data modules configuration file.
 */
public class SourcesDataModuleMapIndex extends DataModuleMapIndex {

	public static final String ELEMENT_NAME = "SOURCES";
}
