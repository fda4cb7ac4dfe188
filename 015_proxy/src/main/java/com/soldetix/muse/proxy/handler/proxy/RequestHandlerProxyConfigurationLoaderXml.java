/*
 * Fills a RequestHandlerProxyConfiguration from an XML file. The path is set with
 * setConfigurationFilePath, and load then scans the root's children once. AUTHENTICATION_TIMEOUT
 * sets the timeout, and each REQUEST_MAPPING under REQUEST_MAPPINGS appends a host pattern with
 * its JAAS context. Other elements are ignored and nothing is cleared first, so values already in
 * the configuration remain unless they are overwritten.
 */
package com.soldetix.muse.proxy.handler.proxy;

import com.soldetix.ice.util.ICEXmlUtil;

import java.io.File;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Loads RequestHandlerProxy.xml:
 * <pre>
 * &lt;ICE-CONFIG&gt;
 *   &lt;AUTHENTICATION_TIMEOUT&gt;1800000&lt;/AUTHENTICATION_TIMEOUT&gt;
 *   &lt;REQUEST_MAPPINGS&gt;
 *     &lt;REQUEST_MAPPING&gt;&lt;HOST&gt;*&lt;/HOST&gt;&lt;JAAS_CONTEXT&gt;proxy&lt;/JAAS_CONTEXT&gt;&lt;/REQUEST_MAPPING&gt;
 *   &lt;/REQUEST_MAPPINGS&gt;
 * &lt;/ICE-CONFIG&gt;
 * </pre>
 */
public class RequestHandlerProxyConfigurationLoaderXml {

    private final RequestHandlerProxyConfiguration configuration;
    private String configurationFilePath = null;

    public RequestHandlerProxyConfigurationLoaderXml(RequestHandlerProxyConfiguration configuration) {
        this.configuration = configuration;
    }

    public void setConfigurationFilePath(String configurationFilePath) {
        this.configurationFilePath = configurationFilePath;
    }

    public void load() throws Exception {
        // A missing path, a directory or a nonexistent file stops the method here, before any
        // parsing.
        if (configurationFilePath == null || !new File(configurationFilePath).isFile()) {
            throw new Exception("Invalid Proxy Request Handler configuration file: '" + configurationFilePath + "'.");
        }
        Document document = ICEXmlUtil.createXmlDocument(new File(configurationFilePath), false);
        for (Node node = document.getDocumentElement().getFirstChild(); node != null; node = node.getNextSibling()) {
            if (node.getNodeType() != Node.ELEMENT_NODE) {
                continue;
            }
            if ("AUTHENTICATION_TIMEOUT".equals(node.getNodeName())) {
                String value = ICEXmlUtil.getNodeValue(node);
                try {
                    // A repeated element overwrites the earlier timeout, so the last one wins. A
                    // non-numeric value such as "30m" raises a NumberFormatException, and a null
                    // value fails on trim; both land in the catch below with the raw text.
                    configuration.setAuthenticationTimeout(Long.parseLong(value.trim()));
                } catch (RuntimeException e) {
                    throw new Exception("'/ICE-CONFIG/AUTHENTICATION_TIMEOUT' contains an invalid long value '" + value + "'.");
                }
            } else if ("REQUEST_MAPPINGS".equals(node.getNodeName())) {
                for (Node mapping = node.getFirstChild(); mapping != null; mapping = mapping.getNextSibling()) {
                    // Only REQUEST_MAPPING children are read. Several REQUEST_MAPPINGS blocks all
                    // feed the same list in document order.
                    if (mapping.getNodeType() == Node.ELEMENT_NODE && "REQUEST_MAPPING".equals(mapping.getNodeName())) {
                        String host = ICEXmlUtil.getChildValue((Element) mapping, "HOST");
                        String jaasContext = ICEXmlUtil.getChildValue((Element) mapping, "JAAS_CONTEXT");
                        // A mapping lacking HOST or JAAS_CONTEXT stops the load, but the timeout
                        // and any mappings read before it stay in the configuration.
                        if (host == null || jaasContext == null) {
                            throw new Exception("'/ICE-CONFIG/REQUEST_MAPPINGS/REQUEST_MAPPING' needs HOST and JAAS_CONTEXT.");
                        }
                        // Both values are trimmed, so " * " is stored as "*".
                        configuration.getRequestMappings().add(new RequestHandlerProxyConfiguration.ProxyRequestMapping(host.trim(), jaasContext.trim()));
                    }
                }
            }
        }
    }
}
