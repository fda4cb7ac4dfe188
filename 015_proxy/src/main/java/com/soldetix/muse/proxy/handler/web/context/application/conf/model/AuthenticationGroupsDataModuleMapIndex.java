/*
 * Ties the authentication groups index to its element name, used when reading and writing the
 * file.
 */
package com.soldetix.muse.proxy.handler.web.context.application.conf.model;

/**
 * The data module index of the AUTHENTICATION_GROUPS element of the data modules configuration file.
 */
public class AuthenticationGroupsDataModuleMapIndex extends DataModuleMapIndex {

	public static final String ELEMENT_NAME = "AUTHENTICATION_GROUPS";
}
