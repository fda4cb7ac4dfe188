/*
 * Reads one MIME_MAPPING element into the WebContextMIMEMapping it was created for;
 * setConfigurationElement must be called before load.
 */
package com.soldetix.muse.proxy.handler.web.context;

import com.soldetix.ice.util.ICEXmlUtil;

import org.w3c.dom.Element;

/**
 * Reads a MIME_MAPPING element: its EXTENSION (without the dot) and its MIME TYPE.
 */
public class WebContextMIMEMappingLoaderXml
{
	private WebContextMIMEMapping webContextMIMEMapping = null;
	private Element configurationElement = null;

	public WebContextMIMEMappingLoaderXml(WebContextMIMEMapping webContextMIMEMapping)
	{
		this.webContextMIMEMapping = webContextMIMEMapping;
	}

	public void setConfigurationElement(Element configurationElement)
	{
		this.configurationElement = configurationElement;
	}

	public void load() throws Exception
	{
		String extension = ICEXmlUtil.getChildValue(configurationElement, "EXTENSION");
		String type = ICEXmlUtil.getChildValue(configurationElement, "TYPE");
		// Both values are checked before either is set, so a failing load leaves the mapping as it
		// was.
		if (extension == null || extension.trim().length() == 0 || type == null || type.trim().length() == 0)
		{
			throw new Exception("'ICE-CONFIG/MIME_MAPPINGS/MIME_MAPPING' needs both an EXTENSION and a TYPE.");
		}
		// Values are stored trimmed: " html " becomes "html".
		webContextMIMEMapping.setExtension(extension.trim());
		webContextMIMEMapping.setType(type.trim());
	}
}
