/*
 * Builds the web modules of a context from the WEB_MODULE children. For each one it instantiates
 * the CLASS by reflection with the parent WebContext and lets the module's own WebModuleLoaderXml
 * read the element. It then stores the module under the identifier that loader set.
 * setConfigurationElement must come before load.
 */
package com.soldetix.muse.proxy.handler.web.context;

import com.soldetix.ice.util.ICEXmlUtil;
import com.soldetix.muse.proxy.handler.web.HandledException;

import java.lang.reflect.Constructor;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Reads the WEB_MODULES element: each WEB_MODULE names its CLASS, a WebModule subclass with a
 * public constructor taking the parent WebContext, and the module's own loader reads the rest of
 * the element (IDENTIFIER, DESCRIPTION, PARAMETERS).
 */
public class WebModulesLoaderXml
{
	private WebModules webModules = null;
	private Element configurationElement = null;

	public WebModulesLoaderXml(WebModules webModules)
	{
		this.webModules = webModules;
	}

	public void setConfigurationElement(Element configurationElement)
	{
		this.configurationElement = configurationElement;
	}

	public void load() throws Exception
	{
		for (Node currentNode = configurationElement.getFirstChild(); currentNode != null; currentNode = currentNode.getNextSibling())
		{
			if (currentNode.getNodeType() != Node.ELEMENT_NODE || !"WEB_MODULE".equals(currentNode.getNodeName()))
			{
				continue;
			}
			String webModuleClassName = ICEXmlUtil.getChildValue((Element) currentNode, "CLASS");
			if (webModuleClassName == null || webModuleClassName.trim().length() == 0)
			{
				throw new HandledException("The 'ICE-CONFIG/WEB_MODULES/WEB_MODULE/CLASS' node is missing or empty.");
			}
			WebModule webModule = null;
			try
			{
				// The class name is trimmed. A class that cannot be loaded, has no public
				// WebContext constructor, has a failing constructor or is not a WebModule all end
				// in the catch below.
				Class<?> webModuleClass = Class.forName(webModuleClassName.trim());
				Constructor<?> constructor = webModuleClass.getConstructor(WebContext.class);
				webModule = (WebModule) constructor.newInstance(webModules.getParentWebContext());
			}
			catch (Exception e)
			{
				throw new HandledException("The 'ICE-CONFIG/WEB_MODULES/WEB_MODULE/CLASS' node defines an invalid '" + webModuleClassName + "' class that cannot be instantiated: " + e);
			}
			// A module may install a subclass loader in its constructor, as WebModuleAdministrator
			// does, so its own parameters are read here too.
			WebModuleLoaderXml webModuleLoaderXml = webModule.getWebModuleLoaderXml();
			webModuleLoaderXml.setConfigurationElement((Element) currentNode);
			webModuleLoaderXml.load();
			// Stored only after load has set the identifier; a repeated identifier replaces the
			// earlier module.
			webModules.getWebModulesMap().put(webModule.getIdentifier(), webModule);
		}
	}
}
