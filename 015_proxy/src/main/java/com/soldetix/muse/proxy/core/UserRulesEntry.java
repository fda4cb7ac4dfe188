/*
 * Holds one user's port rules, built either from given pairs or from a USER_RULE DOM node, and
 * turns them back into XML. Rules keep their source order, and toXMLNode writes them in that
 * order.
 */
package com.soldetix.muse.proxy.core;

import java.util.Vector;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * One USER_RULE of the hosts file: a user ID and the remote ports it may or may not reach.
 * <pre>&lt;USER_RULE&gt;&lt;ID&gt;user&lt;/ID&gt;&lt;REMOTE_PORTS&gt;&lt;ALLOW&gt;80&lt;/ALLOW&gt;&lt;DENY&gt;*&lt;/DENY&gt;&lt;/REMOTE_PORTS&gt;&lt;/USER_RULE&gt;</pre>
 * The rules are kept as {"ALLOW"|"DENY", ports} pairs in file order.
 */
public class UserRulesEntry {

    private String id = null;
    private Vector<String[]> rules = new Vector<String[]>();

    /**
     * Each element is cast to String[], so any other element type throws ClassCastException. A
     * null vector leaves the rules empty.
     */
    public UserRulesEntry(String id, Vector rules) {
        this.id = id;
        if (rules != null) {
            for (Object rule : rules) {
                this.rules.add((String[]) rule);
            }
        }
    }

    /**
     * Only direct children are read. A later ID overrides an earlier one, and id stays null if
     * there is none. Elements other than ALLOW and DENY inside REMOTE_PORTS are ignored.
     */
    public UserRulesEntry(Node node) {
        for (Node child = node.getFirstChild(); child != null; child = child.getNextSibling()) {
            if ("ID".equals(child.getNodeName())) {
                id = child.getTextContent().trim();
            } else if ("REMOTE_PORTS".equals(child.getNodeName())) {
                for (Node rule = child.getFirstChild(); rule != null; rule = rule.getNextSibling()) {
                    if ("ALLOW".equals(rule.getNodeName()) || "DENY".equals(rule.getNodeName())) {
                        // The element name is kept as the first item so toXMLNode can write the
                        // same tag back; both values are trimmed.
                        rules.add(new String[] {rule.getNodeName(), rule.getTextContent().trim()});
                    }
                }
            }
        }
    }

    public String getId() {
        return id;
    }

    /**
     * Returns the live vector, so changes made through it show up in toXMLNode.
     */
    public Vector<String[]> getRules() {
        return rules;
    }

    public Node toXMLNode(Document document) {
        Element userRule = document.createElement("USER_RULE");
        Element idElement = document.createElement("ID");
        idElement.appendChild(document.createTextNode(id));
        userRule.appendChild(idElement);
        Element remotePorts = document.createElement("REMOTE_PORTS");
        for (String[] rule : rules) {
            Element element = document.createElement(rule[0]);
            element.appendChild(document.createTextNode(rule[1]));
            remotePorts.appendChild(element);
        }
        userRule.appendChild(remotePorts);
        return userRule;
    }
}
