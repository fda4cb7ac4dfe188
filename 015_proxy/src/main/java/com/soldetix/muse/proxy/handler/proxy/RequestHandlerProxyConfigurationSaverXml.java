/*
 * Builds an element holding the proxy handler settings inside a document that the caller supplies.
 * Calls must come in order: setDocument, then setSaveRequestMappingsAlso(true) if the mappings are
 * wanted, then save, then getSavedElement. The element is created through the document but never
 * appended to it, so placing it is the caller's job. The authentication timeout is always written.
 */
package com.soldetix.muse.proxy.handler.proxy;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Writes the configuration as an ICE-CONFIG element into a given document, in the format the
 * loader reads; the request mappings only when asked.
 */
public class RequestHandlerProxyConfigurationSaverXml implements Cloneable {

    private final RequestHandlerProxyConfiguration configuration;
    private Document document = null;
    /**
     * Stays null until a save completes. A save that throws leaves the element from an earlier
     * call in place.
     */
    private Element savedElement = null;
    private boolean saveRequestMappingsAlso = false;

    public RequestHandlerProxyConfigurationSaverXml(RequestHandlerProxyConfiguration configuration) {
        this.configuration = configuration;
    }

    public void setDocument(Document document) {
        this.document = document;
    }

    public void setSaveRequestMappingsAlso(boolean saveRequestMappingsAlso) {
        this.saveRequestMappingsAlso = saveRequestMappingsAlso;
    }

    public Element getSavedElement() {
        return savedElement;
    }

    public void save() throws Exception {
        if (document == null) {
            // Throws before anything is built when setDocument was never called.
            throw new Exception("No document to save the Proxy Request Handler configuration to.");
        }
        Element root = document.createElement("ICE-CONFIG");
        // The long is written as decimal text, so a timeout of 30000 becomes the text node
        // "30000".
        append(root, "AUTHENTICATION_TIMEOUT", String.valueOf(configuration.getAuthenticationTimeout()));
        if (saveRequestMappingsAlso) {
            Element mappings = document.createElement("REQUEST_MAPPINGS");
            for (RequestHandlerProxyConfiguration.ProxyRequestMapping mapping : configuration.getRequestMappings()) {
                Element element = document.createElement("REQUEST_MAPPING");
                append(element, "HOST", mapping.getHostPattern());
                append(element, "JAAS_CONTEXT", mapping.getJaasContext());
                mappings.appendChild(element);
            }
            root.appendChild(mappings);
        }
        // Assigned only after the whole tree is built, so a caller never sees a half-built
        // element.
        savedElement = root;
    }

    /**
     * Gives each field its own element with a single text child, all created by the current
     * document so they can be appended under parent.
     */
    private void append(Element parent, String name, String value) {
        Element element = document.createElement(name);
        element.appendChild(document.createTextNode(value));
        parent.appendChild(element);
    }

    /**
     * The copy is shallow: the clone shares the configuration, document and saved element with
     * this saver.
     */
    @Override
    public Object clone() throws CloneNotSupportedException {
        return super.clone();
    }
}
