/*
 * Ties the sources groups index to its element name for reading and writing the file.
 */
package com.soldetix.muse.proxy.handler.web.context.application.conf.model;

/**
 * The data module index of the SOURCES_GROUPS element of the data modules configuration file.
 */
public class SourcesGroupsDataModuleMapIndex extends DataModuleMapIndex {

	public static final String ELEMENT_NAME = "SOURCES_GROUPS";
}
