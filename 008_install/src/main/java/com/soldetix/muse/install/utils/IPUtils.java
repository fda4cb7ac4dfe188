/*
 * Finds top-level elements of a parsed proxy configuration document by name.
 */
package com.soldetix.muse.install.utils;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

/**
 * Reads the listening addresses of the proxy configuration.
 */
public class IPUtils {

    /**
     * The first element with that name (e.g. PORT or SSL_PORT) directly under the document element,
     * or null.
     */
    public static Node getConfigurationNode(Document proxyConfiguration, String name) {
        // Walks only direct children of the root, skipping text and comment nodes. Deeper elements
        // with the same name are not found, and the first match wins.
        for (Node n = proxyConfiguration.getDocumentElement().getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n.getNodeType() == Node.ELEMENT_NODE && n.getNodeName().equals(name)) {
                return n;
            }
        }
        return null;
    }
}
