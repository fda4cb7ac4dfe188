/*
 * Writes a web mapping's context identifier when it has one.
 */
package com.soldetix.muse.proxy.handler.web.mapping;

import com.soldetix.ice.util.ICEXmlUtil;
import com.soldetix.muse.proxy.handler.mapping.RequestMappingSaverXml;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Writes the WEB_CONTEXT_IDENTIFIER of a mapping that serves a single web context.
 */
public class RequestMappingWebSaverXml extends RequestMappingSaverXml
{
	public RequestMappingWebSaverXml(RequestMappingWeb requestMapping)
	{
		super(requestMapping);
	}

	@Override
	protected void saveElements(Document document, Element mappingElement)
	{
		// Reads the field directly. A null identifier omits the element, and this override does
		// not call the parent's saveElements.
		String webContextIdentifier = ((RequestMappingWeb) requestMapping).webContextIdentifier;
		if (webContextIdentifier != null)
		{
			mappingElement.appendChild(ICEXmlUtil.createElement(document, "WEB_CONTEXT_IDENTIFIER", webContextIdentifier));
		}
	}
}
