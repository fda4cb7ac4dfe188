/*
 * Reads a web mapping. Only WEB_CONTEXT_IDENTIFIER is handled at this level.
 */
package com.soldetix.muse.proxy.handler.web.mapping;

import com.soldetix.ice.util.ICEXmlUtil;
import com.soldetix.muse.proxy.handler.mapping.RequestMappingLoaderXml;

import org.w3c.dom.Element;

/**
 * Reads the WEB_CONTEXT_IDENTIFIER of a mapping that serves a single web context.
 */
public class RequestMappingWebLoaderXml extends RequestMappingLoaderXml
{
	public RequestMappingWebLoaderXml(RequestMappingWeb requestMapping)
	{
		super(requestMapping);
	}

	@Override
	protected void loadElement(Element element) throws Exception
	{
		// Any other element name is passed over here without being handed to the parent loader.
		if ("WEB_CONTEXT_IDENTIFIER".equals(element.getNodeName()))
		{
			((RequestMappingWeb) requestMapping).setWebContextIdentifier(ICEXmlUtil.getNodeValue(element));
		}
	}
}
