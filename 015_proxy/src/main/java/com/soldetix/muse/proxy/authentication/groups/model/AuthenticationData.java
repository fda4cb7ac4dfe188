/*
 * Holds the settings of one authentication entry in an authentication group. The XML loader
 * creates one per AUTHENTICATION element and fills in its identifier, level, class name and
 * handler data. The entry also keeps an ordered list of key/value configuration pairs, which only
 * the proxy host and proxy port methods add to.
 */
package com.soldetix.muse.proxy.authentication.groups.model;

import com.soldetix.muse.proxy.authentication.AuthenticationLevel;
import com.soldetix.muse.proxy.handler.web.Pair;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class AuthenticationData {

	/**
	 * Key stored in the pair that addProxyHostCfgProp appends.
	 */
	private static final String PROXY_HOST_CFG_PROPS_KEY = "proxyHost";

	/**
	 * Key stored in the pair that addProxyPortCfgProp appends.
	 */
	private static final String PROXY_PORT_CFG_PROPS_KEY = "proxyPort";

	/**
	 * identifier - unique identifier for this Authentication
	 */
	private String identifier = null;

	/**
	 * level - the authentication level of this Authentication
	 */
	private AuthenticationLevel level = null;

	/**
	 * Authentication with a specified class name
	 */
	private String className = null;

	/**
	 * The authentication handler data
	 */
	private AuthenticationModuleHandlerData handler = null;

	private String sourcesGroupIdentifier;

	/**
	 * Pairs are kept in the order they were added, and the same key may appear more than once.
	 */
	private List<Pair<String,String>> cfgProps;

	/**
	 * Constructor
	 */
	public AuthenticationData() {
		this.cfgProps = new ArrayList<>();
		// The handler exists from construction, so the loader's parseHandler can call
		// getHandler().setClassName and setParameter without a null check.
		this.setHandler( new AuthenticationModuleHandlerData());
	}

	public String getIdentifier() {
		return identifier;
	}

	public void setIdentifier( String identifier) {
		this.identifier = identifier;
	}

	public AuthenticationLevel getLevel() {
		return level;
	}

	public void setLevel( AuthenticationLevel level) {
		this.level = level;
	}

	public String getClassName() {
		return className;
	}

	public void setClassName( String className) {
		this.className = className;
	}

	public AuthenticationModuleHandlerData getHandler() {
		return handler;
	}

	public void setHandler( AuthenticationModuleHandlerData handler) {
		this.handler = handler;
	}

	public String getSourcesGroupIdentifier() {
		return sourcesGroupIdentifier;
	}

	public void setSourcesGroupIdentifier( String sourcesGroupIdentifier) {
		this.sourcesGroupIdentifier = sourcesGroupIdentifier;
	}

	public boolean isSourcesGroupIdentifierConfigured() {
		// Gives false for null or "", but true for " " because the value is not trimmed here.
		return Objects.nonNull (this.sourcesGroupIdentifier) && !this.sourcesGroupIdentifier.isEmpty();
	}

    /** Add proxy host cfg property */
    public void addProxyHostCfgProp(String aProxyHost) {
        addNewCfgProp(PROXY_HOST_CFG_PROPS_KEY, aProxyHost);
    }

    /** Add proxy port cfg property */
    public void addProxyPortCfgProp(String aProxyPort) {
        addNewCfgProp(PROXY_PORT_CFG_PROPS_KEY, aProxyPort);
    }

    /**
     * Appends a new pair without looking for an existing key. Calling addProxyPortCfgProp("8080")
     * twice leaves two "proxyPort" pairs.
     */
    private void addNewCfgProp(String aKey, String aValue) {
        Pair<String, String> newPair = new Pair<>();
        newPair.key = aKey;
        newPair.value = aValue;
        cfgProps.add(newPair);
    }

    /** Checking whether any cfg props are configured */
    public boolean hasAnyCfgPropsConfigured() {
        return !cfgProps.isEmpty();
    }

    /** Getting cfg props */
    public Pair<String,String>[] getCfgProps() {
        // Builds a new array on each call, in insertion order. Changes to the array do not touch
        // cfgProps, but the Pair objects in it are shared.
        return cfgProps.toArray(new Pair[cfgProps.size()]);
    }
}
