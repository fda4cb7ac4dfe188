/*
 * Reads each WEB_MODULE_AUTHENTICATION_RELATION child of its element into a
 * WebModuleAuthenticationRelation and adds it to the owning WebModuleAuthenticationRelations.
 * setConfigurationElement must come before load, and other children are skipped.
 */
package com.soldetix.muse.proxy.handler.web.context;

import com.soldetix.ice.util.ICEXmlUtil;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Reads the WEB_MODULE_AUTHENTICATION_RELATIONS element: each WEB_MODULE_AUTHENTICATION_RELATION
 * names its WEB_MODULE_IDENTIFIER and one or more AUTHENTICATED_BY web module identifiers.
 */
public class WebModuleAuthenticationRelationsLoaderXml
{
	private WebModuleAuthenticationRelations webModuleAuthenticationRelations = null;
	private Element configurationElement = null;

	public WebModuleAuthenticationRelationsLoaderXml(WebModuleAuthenticationRelations webModuleAuthenticationRelations)
	{
		this.webModuleAuthenticationRelations = webModuleAuthenticationRelations;
	}

	public void setConfigurationElement(Element configurationElement)
	{
		this.configurationElement = configurationElement;
	}

	public void load() throws Exception
	{
		for (Node currentNode = configurationElement.getFirstChild(); currentNode != null; currentNode = currentNode.getNextSibling())
		{
			if (currentNode.getNodeType() != Node.ELEMENT_NODE || !"WEB_MODULE_AUTHENTICATION_RELATION".equals(currentNode.getNodeName()))
			{
				continue;
			}
			String webModuleIdentifier = ICEXmlUtil.getChildValue((Element) currentNode, "WEB_MODULE_IDENTIFIER");
			String[] authenticatedBy = ICEXmlUtil.getChildrenValues((Element) currentNode, "AUTHENTICATED_BY");
			// An empty-string identifier passes this check; only a missing one fails. Relations
			// added before a failing entry stay in the owner, since load never clears it.
			if (webModuleIdentifier == null || authenticatedBy.length == 0)
			{
				throw new Exception("A 'ICE-CONFIG/WEB_MODULE_AUTHENTICATION_RELATIONS/WEB_MODULE_AUTHENTICATION_RELATION' needs a WEB_MODULE_IDENTIFIER and at least one AUTHENTICATED_BY.");
			}
			WebModuleAuthenticationRelation relation = new WebModuleAuthenticationRelation(webModuleIdentifier);
			// Values are added as read, untrimmed, and the set drops duplicates, so
			// AUTHENTICATED_BY "a", "a" gives one entry. Nothing here checks that the named
			// modules exist.
			for (String identifier : authenticatedBy)
			{
				relation.getAuthenticatedByWebModuleIdentifiers().add(identifier);
			}
			webModuleAuthenticationRelations.addWebModuleAuthenticationRelation(relation);
		}
	}
}
