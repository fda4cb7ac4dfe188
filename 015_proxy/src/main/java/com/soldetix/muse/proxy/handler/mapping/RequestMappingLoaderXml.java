/*
 * Reads a mapping's XML element child by child in document order. IDENTIFIER and HOST are handled
 * here, and every other element is passed to loadElement, which subclasses override.
 * setConfigurationElement must be called before load. Hosts are appended to the mapping's existing
 * list, so loading twice keeps the hosts from the first pass.
 */
package com.soldetix.muse.proxy.handler.mapping;

import com.soldetix.ice.util.ICEXmlUtil;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Reads the settings common to every request mapping from its XML element: IDENTIFIER and any
 * number of HOST elements. Subclasses read their own elements after calling load of this class.
 */
public class RequestMappingLoaderXml
{
	protected RequestMapping<?> requestMapping = null;

	/**
	 * The REQUEST_MAPPING (or WEB_MODULE_MAPPING) element, CLASS child included.
	 */
	protected Element configurationElement = null;

	public RequestMappingLoaderXml(RequestMapping<?> requestMapping)
	{
		this.requestMapping = requestMapping;
	}

	public void setConfigurationElement(Element configurationElement)
	{
		this.configurationElement = configurationElement;
	}

	public void load() throws Exception
	{
		if (configurationElement == null)
		{
			throw new Exception("No configuration element was provided for the request mapping.");
		}
		for (Node currentNode = configurationElement.getFirstChild(); currentNode != null; currentNode = currentNode.getNextSibling())
		{
			if (currentNode.getNodeType() != Node.ELEMENT_NODE)
			{
				continue;
			}
			String currentNodeName = currentNode.getNodeName();
			if ("IDENTIFIER".equals(currentNodeName))
			{
				// A repeated IDENTIFIER overwrites the earlier one, and the value is stored as
				// read, without trimming.
				requestMapping.setIdentifier(ICEXmlUtil.getNodeValue(currentNode));
			}
			else if ("HOST".equals(currentNodeName))
			{
				String host = ICEXmlUtil.getNodeValue(currentNode);
				// Blank HOST elements are skipped so they cannot make the list non-empty and turn
				// validateHost from accepting every host into rejecting nearly every one. Values
				// are trimmed, so " a.org " is stored as "a.org".
				if (host != null && host.trim().length() > 0)
				{
					requestMapping.getHosts().add(host.trim());
				}
			}
			else
			{
				// CLASS and any subclass-specific element arrive here. The base ignores them, so
				// an unknown element is not an error.
				loadElement((Element) currentNode);
			}
		}
	}

	/**
	 * Reads one element that this class does not know; subclasses override it for their own
	 * elements. The base ignores it.
	 */
	protected void loadElement(Element element) throws Exception
	{
	}
}
