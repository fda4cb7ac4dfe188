/*
 * Records that a client session is authenticated in one authentication group, linking that group
 * to its sources group and to the subject that logged in. All values are set by the constructor,
 * and no setter exists, so an instance does not change after creation.
 */
package com.soldetix.muse.proxy.authentication.session;

import java.io.Serializable;

/**
 * The authentication of a client session in one authentication group of an application, with the
 * sources group that the authentication group gives access to.
 */
public class GroupAuthentication implements Serializable {

	private static final long serialVersionUID = 1L;

	/** true when the group is the default authentication group of the application **/
	private boolean defaultAuthenticationGroup = false;

	private String authenticationGroupID = null;

	private String sourcesGroupID = null;

	private AuthenticationSubject authenticationSubject = null;

	public GroupAuthentication(boolean defaultAuthenticationGroup, String authenticationGroupID, String sourcesGroupID, AuthenticationSubject authenticationSubject) {
		this.defaultAuthenticationGroup = defaultAuthenticationGroup;
		this.authenticationGroupID = authenticationGroupID;
		this.sourcesGroupID = sourcesGroupID;
		this.authenticationSubject = authenticationSubject;
	}

	public boolean isDefaultAuthenticationGroup() {
		return defaultAuthenticationGroup;
	}

	public String getAuthenticationGroupID() {
		return authenticationGroupID;
	}

	public String getSourcesGroupID() {
		return sourcesGroupID;
	}
}
