/*
 * Names one web module and the set of module identifiers that together authenticate it.
 */
package com.soldetix.muse.proxy.handler.web.context;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * A web module counts as authenticated once all the web modules of this relation are
 * authenticated.
 */
public class WebModuleAuthenticationRelation
{
	private String webModuleIdentifier = null;
	/**
	 * Insertion-ordered set: a module listed twice counts once, and the configured order is kept.
	 */
	private Set<String> authenticatedByWebModuleIdentifiers = new LinkedHashSet<String>();

	public WebModuleAuthenticationRelation(String webModuleIdentifier)
	{
		this.webModuleIdentifier = webModuleIdentifier;
	}

	public String getWebModuleIdentifier()
	{
		return webModuleIdentifier;
	}

	public Set<String> getAuthenticatedByWebModuleIdentifiers()
	{
		return authenticatedByWebModuleIdentifiers;
	}
}
