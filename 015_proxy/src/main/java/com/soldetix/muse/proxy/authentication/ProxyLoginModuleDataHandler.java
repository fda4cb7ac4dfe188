/*
 * Base for the objects that supply a login module with its configuration. Each one is bound at
 * construction to a single authentication identifier and to the HANDLER parameters of that
 * authentication. Subclasses read their own settings from those parameters, and the identifier is
 * there to name the authentication in their messages.
 */
package com.soldetix.muse.proxy.authentication;

import com.soldetix.muse.proxy.authentication.groups.model.AuthenticationModuleHandlerParametersData;

/**
 * Base of the handlers that supply a proxy login module with its configuration data. A handler is
 * built by ProxyLoginModule.loadLoginModuleDataHandler from the HANDLER element of the
 * authentication configured in the authentication groups file.
 */
public abstract class ProxyLoginModuleDataHandler {

	/** identifier of the authentication this handler serves **/
	protected String authenticationIdentifier = null;

	/** the HANDLER/PARAMETERS of the authentication **/
	protected AuthenticationModuleHandlerParametersData authenticationModuleHandlerParametersData = null;

	/**
	 * Both values are kept as given, with no copy and no null check.
	 */
	public ProxyLoginModuleDataHandler(String authenticationIdentifier, AuthenticationModuleHandlerParametersData authenticationModuleHandlerParametersData) {
		this.authenticationIdentifier = authenticationIdentifier;
		this.authenticationModuleHandlerParametersData = authenticationModuleHandlerParametersData;
	}

	public String getAuthenticationIdentifier() {
		return authenticationIdentifier;
	}

	public AuthenticationModuleHandlerParametersData getAuthenticationModuleHandlerParametersData() {
		return authenticationModuleHandlerParametersData;
	}
}
