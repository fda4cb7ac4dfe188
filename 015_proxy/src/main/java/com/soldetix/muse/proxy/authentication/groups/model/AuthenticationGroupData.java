/*
 * Holds one authentication group: its identifier, name, sources group identifier, login path,
 * interface options, its authentication entries and optional pre-authentication rules. The XML
 * loader creates one group per AUTHENTICATION_GROUP element. It sets the text fields, writes LABEL
 * and DESCRIPTION into the interface options object, and appends each parsed AuthenticationData to
 * the list returned by getAuthenticationDataList.
 */
package com.soldetix.muse.proxy.authentication.groups.model;

import com.soldetix.muse.proxy.authentication.rules.model.AuthenticationRulesData;

import java.util.ArrayList;
import java.util.List;

public class AuthenticationGroupData {

	/** 
	 * unique identifier for this Authentication Group
	 */
	private String identifier = null;

	/**
	 * authentication group's name
	 */
	private String name = null;

	/** 
	 * unique identifier for the authorized SourcesGroup
	 */
	private String sourcesGroupIdentifier = null;

	/** 
	 * relative Login page path
	 */
	private String loginRelativePath = null;

	/** 
	 * Authentication interface
	 */
	private AuthenticationGroupInterfaceOptionsData interfaceOption = null;

	/** 
	 * the list of all authentications loaded for this Authentication Group
	 */
	private List<AuthenticationData> authenticationDataList = null;

	/** 
	 * the pre-authentication rules loaded for this Authentication Group
	 */
	private AuthenticationRulesData preAuthenticationRulesData = null;

	/**
	 * Constructor
	 */
	public AuthenticationGroupData() {
		// Both objects are created here so the loader can write into getInterfaceOption() and add
		// to getAuthenticationDataList() directly. preAuthenticationRulesData is left null.
		this.interfaceOption = new AuthenticationGroupInterfaceOptionsData();
		this.authenticationDataList = new ArrayList<AuthenticationData>();
	}

	public String getIdentifier() {
		return identifier;
	}

	public void setIdentifier( String identifier) {
		this.identifier = identifier;
	}

	public String getName() {
		return name;
	}

	public void setName( String name) {
		this.name = name;
	}

	public String getSourcesGroupIdentifier() {
		return sourcesGroupIdentifier;
	}

	public void setSourcesGroupIdentifier( String sourcesGroupIdentifier) {
		this.sourcesGroupIdentifier = sourcesGroupIdentifier;
	}

	public String getLoginRelativePath() {
		return loginRelativePath;
	}

	public void setLoginRelativePath( String loginRelativePath) {
		this.loginRelativePath = loginRelativePath;
	}

	public AuthenticationGroupInterfaceOptionsData getInterfaceOption() {
		return interfaceOption;
	}

	public void setInterfaceOption( AuthenticationGroupInterfaceOptionsData interfaceOption) {
		this.interfaceOption = interfaceOption;
	}

	/**
	 * Returns the list this object holds, not a copy. Adding to the result changes this group's
	 * entries.
	 */
	public List<AuthenticationData> getAuthenticationDataList() {
		return authenticationDataList;
	}

	/**
	 * Replaces the held list. Later adds through getAuthenticationDataList go to the new list, and
	 * a null here makes those adds fail.
	 */
	public void setAuthenticationDataList( List<AuthenticationData> authenticationDataList) {
		this.authenticationDataList = authenticationDataList;
	}

	public AuthenticationRulesData getPreAuthenticationRulesData() {
		return preAuthenticationRulesData;
	}

	public void setPreAuthenticationRulesData( AuthenticationRulesData preAuthenticationRulesData) {
		this.preAuthenticationRulesData = preAuthenticationRulesData;
	}

	/**
	 * Returns the group to the state the constructor leaves it in.
	 */
	public void clear() {
		this.identifier = null;
		this.name = null;
		this.sourcesGroupIdentifier = null;
		this.loginRelativePath = null;
		// New objects are assigned rather than the old ones being emptied. A list or options
		// object fetched before clear keeps its old contents and is no longer linked to this
		// group.
		this.interfaceOption = new AuthenticationGroupInterfaceOptionsData();
		this.authenticationDataList = new ArrayList<AuthenticationData>();
		this.preAuthenticationRulesData = null;
	}
}
