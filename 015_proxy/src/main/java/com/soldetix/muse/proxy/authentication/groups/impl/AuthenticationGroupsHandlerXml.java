/*
 * Hands load and filter to a fresh XML loader or filter object on each call, passing the
 * CONFIGURATION_FILE parameter, which is null when that parameter was never set.
 */
package com.soldetix.muse.proxy.authentication.groups.impl;

import com.soldetix.muse.proxy.authentication.groups.AuthenticationGroupsHandler;
import com.soldetix.muse.proxy.authentication.groups.model.AuthenticationGroupsData;

/**
 * Authentication groups handler over the XML file named by the CONFIGURATION_FILE parameter.
 */
public class AuthenticationGroupsHandlerXml extends AuthenticationGroupsHandler {

	public AuthenticationGroupsHandlerXml(AuthenticationGroupsData authenticationGroupsData) {
		super(authenticationGroupsData);
	}

	@Override
	public void load() throws Exception {
		new AuthenticationGroupsLoaderXml(this).load(configurationParameters.get("CONFIGURATION_FILE"));
	}

	@Override
	public void filter() throws Exception {
		new AuthenticationGroupsFilterXml(this).filter(configurationParameters.get("CONFIGURATION_FILE"));
	}
}
