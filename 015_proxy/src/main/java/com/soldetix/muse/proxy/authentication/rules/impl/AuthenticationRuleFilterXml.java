/*
 * Turns the RULE children of a RULES element into rule objects. Each rule takes its key, value
 * source and fallback results from its attributes, and its ALLOW and DENY children become ordered
 * match patterns. The rule-set parser calls parseRules and keeps the list in document order. Only
 * element nodes are examined, so whitespace, text and comments are skipped, and elements with
 * other names are ignored.
 */
package com.soldetix.muse.proxy.authentication.rules.impl;

import com.soldetix.ice.util.ICEXmlUtil;
import com.soldetix.muse.proxy.authentication.rules.model.AuthenticationRuleData;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Class that loads an authentication rule data based on xml file
 */
public class AuthenticationRuleFilterXml {
    private AuthenticationRuleFilterXml() {
    }

    /**
     * Returns the rules in document order, possibly empty; one RULE without a key rejects the
     * whole section with an IOException naming the configuration file.
     */
    protected static List<AuthenticationRuleData> parseRules(Element rulesElement, String configurationFilePath) throws IOException {
        List<AuthenticationRuleData> authenticationRules = new ArrayList<>();

        for (Node currentNode = rulesElement.getFirstChild(); currentNode != null; currentNode = currentNode.getNextSibling()) {
            if (currentNode.getNodeType() == Node.ELEMENT_NODE) {
                String currentNodeName = currentNode.getNodeName();
                Element currentElement = (Element) currentNode;

                if ("RULE".equals(currentNodeName)) {
                    String key = currentElement.getAttribute("key");
                    // getAttribute gives an empty string for an absent attribute, so this catches
                    // absent and empty keys alike; a key of only spaces is not trimmed and passes.
                    if (key.isEmpty()) {
                        throw new IOException("The \"/ICE-CONFIG/AUTHENTICATION_GROUPS/AUTHENTICATION_GROUP/AUTHENTICATIONS/PRE/RULES/RULE/@key\" attribute value is empty in the \"" + configurationFilePath + "\" configuration file.");
                    }

                    String from = currentElement.getAttribute("from");
                    // A missing or blank source falls back to request parameters; other values are
                    // resolved later against the known sources, ignoring case.
                    if (from.trim().isEmpty()) {
                        from = "parameters";
                    }

                    String ifMissingReturnStr = currentElement.getAttribute("ifMissingReturn");
                    String ifNoMatchReturnStr = currentElement.getAttribute("ifNoMatchReturn");
                    // Both fallbacks default to true when their attribute is absent or blank; any
                    // other text except true in any case parses as false, so "yes" gives false.
                    boolean ifMissingReturn = true;
                    boolean ifNoMatchReturn = true;
                    if (!ifMissingReturnStr.trim().isEmpty()) {
                        ifMissingReturn = Boolean.parseBoolean(ifMissingReturnStr);
                    }
                    if (!ifNoMatchReturnStr.trim().isEmpty()) {
                        ifNoMatchReturn = Boolean.parseBoolean(ifNoMatchReturnStr);
                    }

                    AuthenticationRuleData authenticationRuleData = new AuthenticationRuleData(key, from, ifMissingReturn, ifNoMatchReturn);
                    parseAndSetAllowDenyRules(authenticationRuleData, currentElement);

                    authenticationRules.add(authenticationRuleData);
                }
            }
        }

        return authenticationRules;
    }

    private static void parseAndSetAllowDenyRules(AuthenticationRuleData authenticationRuleData, Element rulesElement) {
        for (Node currentNode = rulesElement.getFirstChild(); currentNode != null; currentNode = currentNode.getNextSibling()) {
            if (currentNode.getNodeType() == Node.ELEMENT_NODE) {
                String currentNodeName = currentNode.getNodeName();
                Element currentElement = (Element) currentNode;

                if ("ALLOW".equals(currentNodeName)) {
                    // Blank ALLOW or DENY bodies are dropped; cs of true selects case-sensitive
                    // matching, and an absent or other value means case-insensitive.
                    String pattern = ICEXmlUtil.getNodeValue(currentNode).trim();
                    if(!pattern.isEmpty()) {
                        authenticationRuleData.addAllowMatchRule(pattern, Boolean.valueOf(currentElement.getAttribute("cs")));
                    }
                } else if ("DENY".equals(currentNodeName)) {
                    String pattern = ICEXmlUtil.getNodeValue(currentNode).trim();
                    if(!pattern.isEmpty()) {

                        authenticationRuleData.addDenyMatchRule(pattern, Boolean.valueOf(currentElement.getAttribute("cs")));
                    }
                }

            }
        }
    }
}
