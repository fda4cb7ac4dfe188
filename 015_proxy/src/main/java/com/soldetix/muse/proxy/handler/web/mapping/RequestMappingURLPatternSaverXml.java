/*
 * Writes a URL pattern mapping as the web context element followed by one URL_PATTERN element per
 * pattern.
 */
package com.soldetix.muse.proxy.handler.web.mapping;

import com.soldetix.ice.util.ICEXmlUtil;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Writes the WEB_CONTEXT_IDENTIFIER and the URL_PATTERN elements of a URL pattern mapping.
 */
public class RequestMappingURLPatternSaverXml extends RequestMappingWebSaverXml
{
	public RequestMappingURLPatternSaverXml(RequestMappingURLPattern requestMapping)
	{
		super(requestMapping);
	}

	@Override
	protected void saveElements(Document document, Element mappingElement)
	{
		// The parent runs first, so WEB_CONTEXT_IDENTIFIER precedes the patterns. The patterns
		// follow in list order, and an empty list writes none.
		super.saveElements(document, mappingElement);
		for (String urlPattern : ((RequestMappingURLPattern) requestMapping).getUrlPatternsList())
		{
			mappingElement.appendChild(ICEXmlUtil.createElement(document, "URL_PATTERN", urlPattern));
		}
	}
}
