/*
 * Writes a mapping back to XML through save; subclasses add their own elements by overriding
 * saveElements rather than save. CLASS holds the runtime class name, so a subclass is written
 * under its own name.
 */
package com.soldetix.muse.proxy.handler.mapping;

import com.soldetix.ice.util.ICEXmlUtil;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Writes a request mapping as a REQUEST_MAPPING element, in the form its loader reads: CLASS,
 * IDENTIFIER, HOST, then the elements added by subclasses.
 */
public class RequestMappingSaverXml
{
	protected RequestMapping<?> requestMapping = null;

	public RequestMappingSaverXml(RequestMapping<?> requestMapping)
	{
		this.requestMapping = requestMapping;
	}

	public Element save(Document document)
	{
		// The element is created in the given document but not attached to it; the caller appends
		// the returned element where it belongs.
		Element mappingElement = document.createElement("REQUEST_MAPPING");
		mappingElement.appendChild(ICEXmlUtil.createElement(document, "CLASS", requestMapping.getClass().getName()));
		// A null identifier is left out rather than written empty. An empty host list writes no
		// HOST element, which the loader reads back as accepting every host.
		if (requestMapping.getIdentifier() != null)
		{
			mappingElement.appendChild(ICEXmlUtil.createElement(document, "IDENTIFIER", requestMapping.getIdentifier()));
		}
		for (String host : requestMapping.getHosts())
		{
			mappingElement.appendChild(ICEXmlUtil.createElement(document, "HOST", host));
		}
		saveElements(document, mappingElement);
		return mappingElement;
	}

	/**
	 * Appends the elements of a subclass to the mapping element. The base adds none.
	 */
	protected void saveElements(Document document, Element mappingElement)
	{
	}
}
