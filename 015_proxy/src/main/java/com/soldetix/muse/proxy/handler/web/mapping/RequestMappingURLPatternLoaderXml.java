/*
 * Reads a URL pattern mapping. Each URL_PATTERN element adds one pattern, in document order, and
 * every other element goes to the web mapping loader.
 */
package com.soldetix.muse.proxy.handler.web.mapping;

import com.soldetix.ice.util.ICEXmlUtil;

import org.w3c.dom.Element;

/**
 * Reads the WEB_CONTEXT_IDENTIFIER and the URL_PATTERN elements of a URL pattern mapping.
 */
public class RequestMappingURLPatternLoaderXml extends RequestMappingWebLoaderXml
{
	public RequestMappingURLPatternLoaderXml(RequestMappingURLPattern requestMapping)
	{
		super(requestMapping);
	}

	@Override
	protected void loadElement(Element element) throws Exception
	{
		// One pattern is added per URL_PATTERN element. Other names fall through to the parent,
		// which handles WEB_CONTEXT_IDENTIFIER.
		if ("URL_PATTERN".equals(element.getNodeName()))
		{
			((RequestMappingURLPattern) requestMapping).addUrlPatternToList(ICEXmlUtil.getNodeValue(element));
		}
		else
		{
			super.loadElement(element);
		}
	}
}
