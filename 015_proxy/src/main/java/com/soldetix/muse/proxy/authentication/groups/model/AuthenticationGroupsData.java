/*
 * Top-level container for the loaded authentication groups, the default group identifier and the
 * use-first-authenticated-group flag. The XML loader sets the identifier and flag from tags read
 * from the whole document, then appends each group as it parses it.
 */
package com.soldetix.muse.proxy.authentication.groups.model;

import com.soldetix.muse.proxy.authentication.groups.AuthenticationGroupsHandler;

import java.util.ArrayList;
import java.util.List;

public class AuthenticationGroupsData {

	private AuthenticationGroupsHandler authenticationGroupsHandler = null;

	private String defaultAuthenticationGroupIdentifier = null;

	/**
	 * The loader sets this with Boolean.valueOf, so any text other than "true", in any letter
	 * case, gives false.
	 */
	private boolean useFirstAuthenticatedGroup = false;

	private List<AuthenticationGroupData> authenticationGroupDataList = null;

	public AuthenticationGroupsData() {
		// Starts with an empty list so addAuthenticationGroup works right after construction.
		this.setAuthenticationGroupDataList( new ArrayList<AuthenticationGroupData>());
	}

	/**
	 * Appends in document order and does not check for repeated group identifiers, so two groups
	 * with the same IDENTIFIER are both kept.
	 */
	public void addAuthenticationGroup ( AuthenticationGroupData authenticationGroupData) {
		this.authenticationGroupDataList.add( authenticationGroupData);
	}

	public List<AuthenticationGroupData> getAuthenticationGroupDataList() {
		return this.authenticationGroupDataList;
	}

	public void setAuthenticationGroupDataList( List<AuthenticationGroupData> authenticationGroupDataList) {
		this.authenticationGroupDataList = authenticationGroupDataList;
	}

	public AuthenticationGroupsHandler getAuthenticationGroupsHandler() {
		return authenticationGroupsHandler;
	}

	public void setAuthenticationGroupsHandler( AuthenticationGroupsHandler authenticationGroupsHandler) {
		this.authenticationGroupsHandler = authenticationGroupsHandler;
	}

	public String getDefaultAuthenticationGroupIdentifier() {
		return this.defaultAuthenticationGroupIdentifier;
	}

	public void setDefaultAuthenticationGroupIdentifier( String defaultAuthenticationGroupIdentifier) {
		this.defaultAuthenticationGroupIdentifier = defaultAuthenticationGroupIdentifier;
	}

	public boolean isUseFirstAuthenticatedGroup() {
		return this.useFirstAuthenticatedGroup;
	}

	public void setUseFirstAuthenticatedGroup( boolean useFirstAuthenticatedGroup) {
		this.useFirstAuthenticatedGroup = useFirstAuthenticatedGroup;
	}
}
