/*
 * Stores the configured relations in a list and looks them up by the identifier of the module they
 * authenticate. Its loader adds the relations in document order.
 */
package com.soldetix.muse.proxy.handler.web.context;

import java.util.ArrayList;
import java.util.List;

/**
 * The authentication relations between the web modules of a web context.
 */
public class WebModuleAuthenticationRelations
{
	private List<WebModuleAuthenticationRelation> relations = new ArrayList<WebModuleAuthenticationRelation>();
	private WebModuleAuthenticationRelationsLoaderXml webModuleAuthenticationRelationsLoaderXml = new WebModuleAuthenticationRelationsLoaderXml(this);

	public void addWebModuleAuthenticationRelation(WebModuleAuthenticationRelation relation)
	{
		relations.add(relation);
	}

	/**
	 * The relations through which the given web module can be authenticated.
	 */
	public List<WebModuleAuthenticationRelation> getWebModuleAuthenticationRelations(WebModule webModule)
	{
		// Returns a new list on each call, empty for a null module or identifier; a module may
		// have several relations, and they come back in configured order.
		List<WebModuleAuthenticationRelation> result = new ArrayList<WebModuleAuthenticationRelation>();
		if (webModule == null || webModule.getIdentifier() == null)
		{
			return result;
		}
		for (WebModuleAuthenticationRelation relation : relations)
		{
			// Identifiers are compared exactly, with equals.
			if (webModule.getIdentifier().equals(relation.getWebModuleIdentifier()))
			{
				result.add(relation);
			}
		}
		return result;
	}

	public WebModuleAuthenticationRelationsLoaderXml getWebModuleAuthenticationRelationsLoaderXml()
	{
		return webModuleAuthenticationRelationsLoaderXml;
	}
}
