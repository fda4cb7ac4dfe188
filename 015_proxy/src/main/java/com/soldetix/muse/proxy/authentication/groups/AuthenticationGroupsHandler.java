/*
 * Base for the objects that fill an AuthenticationGroupsData. The constructor links the data
 * object back to its handler. The caller sets configurationParameters and the parent web context,
 * may place entries in actionParameters, and then calls load for every group or filter for just
 * one. Subclasses read those maps while filling the data.
 */
package com.soldetix.muse.proxy.authentication.groups;

import com.soldetix.muse.proxy.authentication.groups.model.AuthenticationGroupsData;
import com.soldetix.muse.proxy.handler.web.context.WebContext;

import java.util.HashMap;
import java.util.Map;

/**
 * Base of the authentication groups handlers. A handler is named by the CLASS of the
 * authentication groups data module map and is created through its public
 * (AuthenticationGroupsData) constructor; it fills that data object.
 */
public abstract class AuthenticationGroupsHandler {

	/** the data filled by this handler **/
	protected AuthenticationGroupsData authenticationGroupsData = null;

	/** the PARAMETERS of the data module map, e.g. CONFIGURATION_FILE **/
	protected Map<String, String> configurationParameters = new HashMap<String, String>();

	/** the parameters of one filter run, e.g. AUTHENTICATION_GROUP_IDENTIFIER **/
	protected Map<String, Object> actionParameters = new HashMap<String, Object>();

	protected WebContext parentWebContext = null;

	public AuthenticationGroupsHandler(AuthenticationGroupsData authenticationGroupsData) {
		this.authenticationGroupsData = authenticationGroupsData;
		// Registers this handler on the data object, so code holding only the data can reach the
		// handler that fills it.
		authenticationGroupsData.setAuthenticationGroupsHandler(this);
	}

	/**
	 * Loads every authentication group.
	 */
	public abstract void load() throws Exception;

	/**
	 * Loads only the authentication group named by the AUTHENTICATION_GROUP_IDENTIFIER action
	 * parameter, or the default group when it is absent.
	 */
	public abstract void filter() throws Exception;

	public AuthenticationGroupsData getAuthenticationGroupsData() {
		return authenticationGroupsData;
	}

	public Map<String, Object> getActionParameters() {
		// The live map is returned, so callers fill it directly before calling filter.
		return actionParameters;
	}

	public Map<String, String> getConfigurationParameters() {
		return configurationParameters;
	}

	public void setConfigurationParameters(Map<String, String> configurationParameters) {
		// Replaces the whole map with the caller's instance and does not copy it.
		this.configurationParameters = configurationParameters;
	}

	public WebContext getParentWebContext() {
		return parentWebContext;
	}

	public void setParentWebContext(WebContext parentWebContext) {
		this.parentWebContext = parentWebContext;
	}
}
