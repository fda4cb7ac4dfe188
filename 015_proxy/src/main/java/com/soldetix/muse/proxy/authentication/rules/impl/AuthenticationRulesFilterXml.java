/*
 * Builds the rule set for a PRE section by finding its RULES child, reading the operator and
 * errorMessage attributes and passing the RULE elements to the per-rule parser.
 */
package com.soldetix.muse.proxy.authentication.rules.impl;

import com.soldetix.ice.util.ICEXmlUtil;
import com.soldetix.muse.proxy.authentication.rules.model.AuthenticationRuleData;
import com.soldetix.muse.proxy.authentication.rules.model.AuthenticationRulesData;

import java.io.IOException;
import java.util.List;
import java.util.Objects;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Class that load the authentication rules of the <PRE> section from the specified xml file
 */
public class AuthenticationRulesFilterXml {

    private AuthenticationRulesFilterXml() {
    }

    public static AuthenticationRulesData parseAuthenticationRules(Element parentRulesElement, String configurationFilePath) throws IOException {
        Node rulesNode = ICEXmlUtil.getNodeByXPath(parentRulesElement, "RULES");
        // Returns null, not an empty rule set, when there is no RULES element or it yields no
        // rules.
        if (Objects.nonNull(rulesNode) && rulesNode.getNodeType() == Node.ELEMENT_NODE) {
            Element rulesElement = (Element) rulesNode;

            // An absent operator reads as an empty string, which the rule set maps to AND;
            // errorMessage is kept as read, empty when absent.
            String operator = rulesElement.getAttribute("operator");
            String errorMessage = rulesElement.getAttribute("errorMessage");

            List<AuthenticationRuleData> rules = AuthenticationRuleFilterXml.parseRules(rulesElement, configurationFilePath);
            if (!rules.isEmpty()) {
                return new AuthenticationRulesData(rules, operator, errorMessage);
            }

        }
        return null;
    }

}
