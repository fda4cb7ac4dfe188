/*
 * Reads the FILE_SET children of its configuration element into the WebContextFileSets it was
 * created for, with one addFileSet call per set. setConfigurationElement must be called before
 * load, and other children are skipped.
 */
package com.soldetix.muse.proxy.handler.web.context;

import com.soldetix.ice.util.ICEXmlUtil;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Reads the FILE_SETS element: FILE_SET elements with a TYPE (PUBLIC, PRIVATE, AUTHENTICATED or
 * AUTHENTICATION_FLOW), an optional PRE_PROCESSING (true or false) and URL_PATTERN elements.
 */
public class WebContextFileSetsLoaderXml
{
	private WebContextFileSets webContextFileSets = null;
	private Element configurationElement = null;

	public WebContextFileSetsLoaderXml(WebContextFileSets webContextFileSets)
	{
		this.webContextFileSets = webContextFileSets;
	}

	public void setConfigurationElement(Element configurationElement)
	{
		this.configurationElement = configurationElement;
	}

	public void load() throws Exception
	{
		// load only adds and never clears, so calling it twice on the same object lists every file
		// set twice.
		for (Node fileSetNode = configurationElement.getFirstChild(); fileSetNode != null; fileSetNode = fileSetNode.getNextSibling())
		{
			if (fileSetNode.getNodeType() != Node.ELEMENT_NODE || !"FILE_SET".equals(fileSetNode.getNodeName()))
			{
				continue;
			}
			String typeString = ICEXmlUtil.getChildValue((Element) fileSetNode, "TYPE");
			WebContextFileSetType type = null;
			try
			{
				// The name must match a constant exactly: "PUBLIC" passes and "public" does not. A
				// missing TYPE gives a null string whose trim fails in the same try, so the
				// message shows 'null'.
				type = WebContextFileSetType.valueOf(typeString.trim());
			}
			catch (Exception e)
			{
				throw new Exception("'ICE-CONFIG/FILE_SETS/FILE_SET/TYPE' contains an invalid value '" + typeString + "'.");
			}
			String preProcessingString = ICEXmlUtil.getChildValue((Element) fileSetNode, "PRE_PROCESSING");
			Boolean preProcessing = null;
			if (preProcessingString != null && preProcessingString.trim().length() > 0)
			{
				// Boolean.valueOf gives true only for "true" in any letter case; "yes" or "1" read
				// as false, and a blank value leaves the flag null.
				preProcessing = Boolean.valueOf(preProcessingString.trim());
			}
			List<String> urlPatterns = new ArrayList<String>();
			for (String urlPattern : ICEXmlUtil.getChildrenValues((Element) fileSetNode, "URL_PATTERN"))
			{
				// Each pattern is trimmed; a set without patterns is still added but never
				// matches.
				urlPatterns.add(urlPattern.trim());
			}
			webContextFileSets.addFileSet(type, preProcessing, urlPatterns);
		}
	}
}
