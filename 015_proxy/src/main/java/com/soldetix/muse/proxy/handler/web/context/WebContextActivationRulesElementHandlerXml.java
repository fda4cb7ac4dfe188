/*
 * Fills a WebContextActivationRules from its CONTEXT_ACTIVATION_RULES element. The owner passes
 * itself to the constructor. setWebContextActivationRulesElement must be called before load, and
 * setConfigurationFilePath too if the error messages should name the file. load walks the direct
 * children once: it reads the EXPIRY text, each URL_RULE's pattern and root path, and every
 * element under SERVER_IP_RULES as an IP rule.
 */
package com.soldetix.muse.proxy.handler.web.context;

import com.soldetix.ice.util.ICEXmlUtil;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Reads the CONTEXT_ACTIVATION_RULES element:
 * URL_RULES/URL_RULE{URL_PATTERN, ROOT_PATH}, SERVER_IP_RULES{ALLOW, DENY} and EXPIRY.
 * A new load replaces the rules of the previous one.
 */
public class WebContextActivationRulesElementHandlerXml
{
	private WebContextActivationRules webContextActivationRules = null;
	private Element webContextActivationRulesElement = null;
	private String configurationFilePath = null;

	public WebContextActivationRulesElementHandlerXml(WebContextActivationRules webContextActivationRules)
	{
		this.webContextActivationRules = webContextActivationRules;
	}

	public void setWebContextActivationRulesElement(Element webContextActivationRulesElement)
	{
		this.webContextActivationRulesElement = webContextActivationRulesElement;
	}

	/**
	 * The file the element comes from, named in error messages.
	 */
	public void setConfigurationFilePath(String configurationFilePath)
	{
		this.configurationFilePath = configurationFilePath;
	}

	public void load() throws Exception
	{
		// Clearing comes first, so when load throws midway, the rules read before the failing
		// entry stay in the lists and the older ones are gone.
		webContextActivationRules.getUrlRules().clear();
		webContextActivationRules.getServerIpRules().clear();
		webContextActivationRules.setExpiry(null);
		// Only direct element children count and unknown names are skipped; with several EXPIRY
		// elements the last one wins.
		for (Node currentNode = webContextActivationRulesElement.getFirstChild(); currentNode != null; currentNode = currentNode.getNextSibling())
		{
			if (currentNode.getNodeType() != Node.ELEMENT_NODE)
			{
				continue;
			}
			String currentNodeName = currentNode.getNodeName();
			if ("EXPIRY".equals(currentNodeName))
			{
				webContextActivationRules.setExpiry(ICEXmlUtil.getNodeValue(currentNode));
			}
			else if ("URL_RULES".equals(currentNodeName))
			{
				for (Node ruleNode = currentNode.getFirstChild(); ruleNode != null; ruleNode = ruleNode.getNextSibling())
				{
					if (ruleNode.getNodeType() == Node.ELEMENT_NODE && "URL_RULE".equals(ruleNode.getNodeName()))
					{
						String pattern = ICEXmlUtil.getChildValue((Element) ruleNode, "URL_PATTERN");
						// A missing or blank pattern stops the load; the message names
						// configurationFilePath, which is null when it was never set.
						if (pattern == null || pattern.trim().length() == 0)
						{
							throw new Exception("A 'CONTEXT_ACTIVATION_RULES/URL_RULES/URL_RULE' of '" + configurationFilePath + "' has no URL_PATTERN.");
						}
						// The pattern is trimmed, while the ROOT_PATH value is passed exactly as
						// read.
						webContextActivationRules.getUrlRules().add(new URLPattern(pattern.trim(), ICEXmlUtil.getChildValue((Element) ruleNode, "ROOT_PATH")));
					}
				}
			}
			else if ("SERVER_IP_RULES".equals(currentNodeName))
			{
				for (Node ruleNode = currentNode.getFirstChild(); ruleNode != null; ruleNode = ruleNode.getNextSibling())
				{
					if (ruleNode.getNodeType() == Node.ELEMENT_NODE)
					{
						// Every element child becomes a rule, in document order: its node name
						// (ALLOW, DENY or any other) gives the kind and its text gives the value.
						webContextActivationRules.getServerIpRules().add(new IPRule(ruleNode.getNodeName(), ICEXmlUtil.getNodeValue(ruleNode)));
					}
				}
			}
		}
	}
}
