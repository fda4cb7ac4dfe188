/*
 * Reads the root web module's XML settings. After the base loader's load runs, it scans the direct
 * element children of configurationElement for PARAMETERS and copies the root path, JAAS settings
 * and HTTPS flag from their children onto the module. The constructor casts the module to
 * WebModuleRoot, so any other module type fails there with a ClassCastException.
 */
package com.soldetix.muse.proxy.handler.web.context.root;

import com.soldetix.ice.util.ICEXmlUtil;
import com.soldetix.muse.proxy.handler.web.context.WebModule;
import com.soldetix.muse.proxy.handler.web.context.WebModuleLoaderXml;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class WebModuleRootLoaderXml extends WebModuleLoaderXml
{
	/**
	 * The same object as the inherited webModule, typed as WebModuleRoot so that the JAAS and
	 * HTTPS setters can be reached.
	 */
	private WebModuleRoot root = null;

	public WebModuleRootLoaderXml(WebModule webModule)
	{
		super(webModule);
		root = (WebModuleRoot)webModule;
	}
	/**
	 * @throws Exception
	 */
	public void load() throws Exception
	{
		super.load();

		for(Node currentNode = configurationElement.getFirstChild(); currentNode != null; currentNode = currentNode.getNextSibling()) {

			if (currentNode.getNodeType() != Node.ELEMENT_NODE) continue;

			String currentNodeName = currentNode.getNodeName();


			// Every PARAMETERS element is read in document order, so a value repeated in a later
			// element overrides an earlier one.
			if ("PARAMETERS".equals(currentNodeName)) {
				loadCustomRootParameters((Element)currentNode);
			}
		} //end for()

	}
	/*
	 * @throws Exception
	 */
	private void loadCustomRootParameters(Element parametersElement) throws Exception
	{
		for(Node currentNode = parametersElement.getFirstChild(); currentNode != null; currentNode = currentNode.getNextSibling()) {

			if (currentNode.getNodeType() != Node.ELEMENT_NODE) continue;

			String currentNodeName = currentNode.getNodeName();

			// Child names not listed here are ignored without error.
			if ("ROOT_PATH".equals(currentNodeName)) {
				webModule.setRootPath(ICEXmlUtil.getNodeValue(currentNode));
			} else if ("JAAS_CONTEXT".equals(currentNodeName)) {
				root.setJaasContext(ICEXmlUtil.getNodeValue(currentNode));
			} else if ("JAAS_USER_GROUP".equals(currentNodeName)) {
				root.setJaasUserGroup(ICEXmlUtil.getNodeValue(currentNode));
			} else if ("DEFAULT_JAAS_USER_NAME".equals(currentNodeName)) {
				root.setDefaultJaasUserName(ICEXmlUtil.getNodeValue(currentNode));
			} else if ("ENFORCE_HTTPS".equals(currentNodeName)) {
				String enforceHttpsString = ICEXmlUtil.getNodeValue(currentNode);
				try {
					// parseBoolean yields true only for "true" in any letter case; any other text,
					// or null, sets the flag to false.
					root.setEnforceHTTPS(Boolean.parseBoolean(enforceHttpsString));
				} catch (Exception e) {
					throw new Exception("'ICE-CONFIG/WEB_MODULES/WEB_MODULE/PARAMETERS/ENFORCE_HTTPS' contains an invalid boolean value '" + enforceHttpsString + "'.");
				}
			}
		} //end for()
	}
} //end class
