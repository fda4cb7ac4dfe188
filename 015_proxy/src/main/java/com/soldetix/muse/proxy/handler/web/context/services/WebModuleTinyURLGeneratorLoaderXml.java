/*
 * Extends the generic module loading with the TinyURL settings. It builds a TinyURLConfiguration,
 * takes its path from PARAMETERS/TINY_URL_CONFIGURATION_FILE, and loads that file right away after
 * resolving variables through the parent context. It then attaches the configuration to the
 * module, even when no path was found.
 */
package com.soldetix.muse.proxy.handler.web.context.services;

import com.soldetix.ice.util.ICEXmlUtil;
import com.soldetix.muse.proxy.handler.web.context.WebModuleLoaderXml;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Reads the TinyURL generator parameters: PARAMETERS/TINY_URL_CONFIGURATION_FILE, the file with
 * the TinyURLs directory, timeout and linger, which is loaded at once. Without it the global
 * options keep their defaults.
 */
public class WebModuleTinyURLGeneratorLoaderXml extends WebModuleLoaderXml
{
	private WebModuleTinyURLGenerator tinyURLGenerator = null;

	public WebModuleTinyURLGeneratorLoaderXml(WebModuleTinyURLGenerator webModule)
	{
		super(webModule);
		this.tinyURLGenerator = webModule;
	}

	@Override
	public void load() throws Exception
	{
		// Must run first, because the loop below reads configurationElement.
		super.load();
		TinyURLConfiguration tinyURLConfiguration = new TinyURLConfiguration(tinyURLGenerator);
		// Every PARAMETERS child is scanned. If several give a file, the last one wins.
		for (Node currentNode = configurationElement.getFirstChild(); currentNode != null; currentNode = currentNode.getNextSibling())
		{
			if (currentNode.getNodeType() == Node.ELEMENT_NODE && "PARAMETERS".equals(currentNode.getNodeName()))
			{
				String configurationFile = ICEXmlUtil.getChildValue((Element) currentNode, "TINY_URL_CONFIGURATION_FILE");
				// A missing TINY_URL_CONFIGURATION_FILE leaves the path unset, so no file is
				// loaded.
				if (configurationFile != null)
				{
					tinyURLConfiguration.setConfigurationPath(configurationFile);
				}
			}
		}
		if (tinyURLConfiguration.getConfigurationPath() != null)
		{
			TinyURLConfigurationLoaderXml tinyURLConfigurationLoaderXml = tinyURLConfiguration.getTinyURLConfigurationLoaderXml();
			// Variables are resolved only for loading. The configuration keeps the path as
			// written.
			tinyURLConfigurationLoaderXml.setConfigurationFileName(tinyURLGenerator.getParentWebContext().resolveVariables(tinyURLConfiguration.getConfigurationPath()));
			tinyURLConfigurationLoaderXml.load();
		}
		// Set even without a file, so the module always gets a configuration object.
		tinyURLGenerator.setTinyURLConfiguration(tinyURLConfiguration);
	}
}
