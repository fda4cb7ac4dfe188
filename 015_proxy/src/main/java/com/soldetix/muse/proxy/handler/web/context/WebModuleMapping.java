/*
 * Maps a request to a web module by matching the request's file against the URL patterns read from
 * its element. The constructor installs a RequestMappingLoaderXml whose loadElement hook fills the
 * identifier and the pattern list. getMappedObject then resolves the identifier in WebModules at
 * request time.
 */
package com.soldetix.muse.proxy.handler.web.context;

import com.soldetix.ice.util.ICEXmlUtil;
import com.soldetix.muse.proxy.core.Request;
import com.soldetix.muse.proxy.handler.mapping.RequestMapping;
import com.soldetix.muse.proxy.handler.mapping.RequestMappingLoaderXml;
import com.soldetix.muse.proxy.handler.mapping.URLPatternMatcher;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;

/**
 * Maps the requests whose file matches one of its URL_PATTERN elements to the web module named by
 * WEB_MODULE_IDENTIFIER.
 */
public class WebModuleMapping extends RequestMapping<WebModule>
{
	private WebModules webModules = null;
	private String webModuleIdentifier = null;
	private List<String> urlPatternsList = new ArrayList<String>();

	public WebModuleMapping(WebModules webModules)
	{
		this.webModules = webModules;
		setRequestMappingLoaderXml(new RequestMappingLoaderXml(this)
		{
			@Override
			protected void loadElement(Element element) throws Exception
			{
				if ("WEB_MODULE_IDENTIFIER".equals(element.getNodeName()))
				{
					// With several WEB_MODULE_IDENTIFIER elements the last one wins.
					webModuleIdentifier = ICEXmlUtil.getNodeValue(element);
				}
				else if ("URL_PATTERN".equals(element.getNodeName()))
				{
					// Patterns are kept untrimmed and in document order, and the first match
					// decides.
					urlPatternsList.add(ICEXmlUtil.getNodeValue(element));
				}
			}
		});
	}

	@Override
	public WebModule getMappedObject(Request request) throws Exception
	{
		String urlFile = request.getFile();
		if (urlFile == null)
		{
			return null;
		}
		if (urlFile.length() == 0)
		{
			// An empty file is matched as "/", so a request for the bare host reaches the patterns
			// that cover the root.
			urlFile = "/";
		}
		for (String urlPattern : urlPatternsList)
		{
			if (URLPatternMatcher.matchURLFilePattern(urlFile, urlPattern))
			{
				// The module is looked up on every match; an identifier that names no module gives
				// null, the same as no match.
				return webModules.getWebModulesMap().get(webModuleIdentifier);
			}
		}
		return null;
	}
}
