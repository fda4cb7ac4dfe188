/*
 * Sets the identifier, description and root path of a WebModule from its WEB_MODULE element.
 * WebModulesLoaderXml gives the element to the module's own loader and calls load. It then stores
 * the module under the identifier set here.
 */
package com.soldetix.muse.proxy.handler.web.context;

import com.soldetix.ice.util.ICEXmlUtil;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Reads the settings every web module has from its WEB_MODULE element: IDENTIFIER, DESCRIPTION
 * and PARAMETERS/ROOT_PATH. Subclasses call this load first, then read their own parameters.
 */
public class WebModuleLoaderXml
{
	/**
	 * Protected, so subclasses can read further parameters from the same module and element.
	 */
	protected WebModule webModule = null;
	protected Element configurationElement = null;

	public WebModuleLoaderXml(WebModule webModule)
	{
		this.webModule = webModule;
	}

	public void setConfigurationElement(Element configurationElement)
	{
		this.configurationElement = configurationElement;
	}

	public void load() throws Exception
	{
		String identifier = ICEXmlUtil.getChildValue(configurationElement, "IDENTIFIER");
		// An identifier is required, and the exception is not caught by WebModulesLoaderXml, so
		// the whole WEB_MODULES load stops.
		if (identifier == null || identifier.length() == 0)
		{
			throw new Exception("The 'ICE-CONFIG/WEB_MODULES/WEB_MODULE/IDENTIFIER' node is missing or empty.");
		}
		webModule.setIdentifier(identifier);
		webModule.setDescription(ICEXmlUtil.getChildValue(configurationElement, "DESCRIPTION"));
		// Every PARAMETERS child is scanned, so with several the last ROOT_PATH wins; without one,
		// the module keeps the root path it already had.
		for (Node currentNode = configurationElement.getFirstChild(); currentNode != null; currentNode = currentNode.getNextSibling())
		{
			if (currentNode.getNodeType() == Node.ELEMENT_NODE && "PARAMETERS".equals(currentNode.getNodeName()))
			{
				String rootPath = ICEXmlUtil.getChildValue((Element) currentNode, "ROOT_PATH");
				if (rootPath != null)
				{
					webModule.setRootPath(rootPath);
				}
			}
		}
	}
}
