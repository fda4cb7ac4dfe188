/*
 * Loads SAML web module settings from each PARAMETERS child of configurationElement once the base
 * load has run: the root path, admin path patterns, the admin-extend flag and the custom-header
 * switches. After that scan, unless the last ADMIN_PATHS element sets ignoreDefault="true", one
 * more admin path is added, built from the root path followed by REGEX. For the module whose
 * identifier is "WebModuleSAML", the root path is also written to the static
 * RequestMappingNavigationManager.SSO_RWP field, which all code in the process shares.
 */
package com.soldetix.muse.proxy.handler.web.context.root;

import com.soldetix.ice.util.ICEXmlUtil;
import com.soldetix.muse.proxy.handler.web.context.WebModule;
import com.soldetix.muse.proxy.handler.web.context.WebModuleLoaderXml;
import com.soldetix.muse.proxy.handler.web.context.application.WebModuleSAML;
import com.soldetix.muse.proxy.handler.web.mapping.RequestMappingNavigationManager;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class WebModuleSAMLLoaderXml extends WebModuleLoaderXml {

	private WebModuleSAML webModuleSAML = null;
	/**
	 * Appended to the root path: [^?]* stops at the first '?', so one of the listed sequences
	 * ("/.", ";" or a listed percent escape) must appear before any query string. For example,
	 * with root "/sso", "/sso/a;b" matches and "/sso/a?x;y" does not.
	 */
	private static final String REGEX = "[^?]*(/\\.|;|%00|%25|%2[dD]|%2[eE]|%2[fF]|%3[bB]|%5[cC]|%5[fF]|%3[0-9]|%4[1-9a-fA-F]|%5[0-9aA]|%6[1-9a-fA-F]|%7[0-9aA]|%7[eE]).*";

	public WebModuleSAMLLoaderXml(WebModule webModule)
	{
		super(webModule);
		webModuleSAML = (WebModuleSAML)webModule;
	}

	public void load() throws Exception
	{
		super.load();

		for(Node currentNode = configurationElement.getFirstChild(); currentNode != null; currentNode = currentNode.getNextSibling()) {

			if (currentNode.getNodeType() != Node.ELEMENT_NODE) continue;

			String currentNodeName = currentNode.getNodeName();


			if ("PARAMETERS".equals(currentNodeName)) {
				loadCustomRootParameters((Element)currentNode);
			}
		} //end for()

	}

	private void loadCustomRootParameters(Element parametersElement) throws Exception
	{
		// Starts false, so the default admin pattern is added unless ADMIN_PATHS opts out.
		boolean ignoreDefault = false;
		for(Node currentNode = parametersElement.getFirstChild(); currentNode != null; currentNode = currentNode.getNextSibling()) {

			if (currentNode.getNodeType() != Node.ELEMENT_NODE) continue;

			String currentNodeName = currentNode.getNodeName();

			if ("ROOT_PATH".equals(currentNodeName)) {
				webModule.setRootPath(ICEXmlUtil.getNodeValue(currentNode));
				String wmId = webModule.getIdentifier();
				if ("WebModuleSAML".equals(wmId)) {
					// The field is static, so if more than one module has this identifier, the
					// last root path loaded wins.
					RequestMappingNavigationManager.SSO_RWP = ICEXmlUtil.getNodeValue(currentNode);
				}
			} else if ("ADMIN_PATHS".equals(currentNodeName)) {
				Node pathNode;
				for (pathNode = currentNode.getFirstChild(); pathNode != null; pathNode = pathNode.getNextSibling())
                {
					// Only PATH children are added, in document order; other nodes under
					// ADMIN_PATHS are skipped.
					if (pathNode.getNodeType() == Node.ELEMENT_NODE && "PATH".equals(pathNode.getNodeName()))
                    {
						webModuleSAML.addAdminPath(ICEXmlUtil.getNodeValue(pathNode));
					}
                }
				// A missing attribute parses as false; with several ADMIN_PATHS elements, only the
				// last one's attributes count.
				ignoreDefault = Boolean.parseBoolean(((Element)currentNode).getAttribute("ignoreDefault"));
				webModuleSAML.setAdminPathNormalize(Boolean.parseBoolean(((Element) currentNode).getAttribute("normalize")));
			} else if ("ADMIN_EXTEND".equals(currentNodeName)) {
				webModuleSAML.setAdminExtend(Boolean.valueOf(ICEXmlUtil.getNodeValue(currentNode)));
			} else if ("DISABLE_CUSTOM_HEADERS_LOCAL".equals(currentNodeName)) {
				webModuleSAML.setDisableCustomHeadersLocal(Boolean.parseBoolean(ICEXmlUtil.getNodeValue(currentNode)));
			} else if ("DISABLE_CUSTOM_HEADERS_RELAY".equals(currentNodeName)) {
				webModuleSAML.setDisableCustomHeadersRelay(Boolean.parseBoolean(ICEXmlUtil.getNodeValue(currentNode)));
			}
		} //end for()
		// Runs after the loop, so it uses the root path from the last ROOT_PATH element; for
		// ROOT_PATH "/sso" the added pattern is "/sso" followed by REGEX.
		if(!ignoreDefault) {
			String rp = webModuleSAML.getRootPath();
			webModuleSAML.addAdminPath(rp + REGEX);
		}
	}

} //end class
