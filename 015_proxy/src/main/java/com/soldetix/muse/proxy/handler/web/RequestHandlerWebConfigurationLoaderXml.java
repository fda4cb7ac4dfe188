/*
 * Reads an XML file into the RequestHandlerWebConfiguration passed at construction;
 * setConfigurationFilePath must be called before load. load checks that the file exists and parses
 * it, then walks the root's direct child elements: two timeouts parsed as long values, a nested
 * web contexts file loaded at once through the configuration's WebContexts loader, and
 * REQUEST_MAPPINGS entries that are instantiated reflectively and appended to the configuration's
 * mapping list. Unknown elements are ignored. The configuration is changed in place as each
 * element is handled, so a failure partway through leaves earlier values applied. Errors reach the
 * caller as HandledException with a message naming the file or XML path.
 */
package com.soldetix.muse.proxy.handler.web;

import com.soldetix.ice.util.ICEXmlUtil;
import com.soldetix.ice.util.configuration.ICEConfiguration;
import com.soldetix.muse.proxy.handler.mapping.RequestMappingLoaderXml;
import com.soldetix.muse.proxy.handler.web.mapping.RequestMappingWeb;

import java.io.File;
import java.lang.reflect.Constructor;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * This class will be responsible for loading RequestHandlerWeb configuration.
 * The XML configuration file is opened and all the elements are read and, if the 
 * syntax corresponds, the specific object properties are filled with appropiate
 * values.
 */
public class RequestHandlerWebConfigurationLoaderXml {

    /** 
     * The RequestHandlerWebConfiguration object attached to this class 
     * where all the configurations will be saved.
     */
    private RequestHandlerWebConfiguration configuration = null;

    /**
     * Path to the XML file
     */
    private String configurationFilePath = null;

    /**
     * Creates a new instance with the specified parameter.
     * 
     * @param configuration the RequestHandlerWebConfiguration object correspondent to the one being 
     * initialized through the XML parsing
     */
    public RequestHandlerWebConfigurationLoaderXml(RequestHandlerWebConfiguration configuration) {
        // Not checked for null; a null configuration would fail during parsing, and load would
        // wrap that failure as a HandledException.
        this.configuration = configuration;
    }

    //---------------------------------------------------------------
    // Public methods
    //---------------------------------------------------------------
    /**
     * Specifies the location of the file that contains the XML configuration for this loader.
     * 
     * @param configurationFilePath String specifying the path of the XML configuration file.
     */
    public void setConfigurationFilePath(String configurationFilePath) {
        this.configurationFilePath = configurationFilePath;
    }

    //------------------------------------------------------------
    // Loading methods
    //------------------------------------------------------------
    /** 
     * Loads the XML document and parses it to create the correspondent
     * RequestHandlerWebConfiguration object
     * 
     * @exception   Exception thrown whenever a parsing error was encountered
     * during the XML documentparsing.
     */
    public void load() throws Exception {
        if (configurationFilePath == null) {
            throw new HandledException("Invalid Web Request Handler configuration file name: 'null'.");
        }

        // The existence check lets load report a missing file separately from the XML parse
        // failure reported below.
        File configurationFile = new File(configurationFilePath);
        if ((configurationFile == null) || (configurationFile.exists() == false)) {
            throw new HandledException("Invalid Web Request Handler configuration file: '" + configurationFilePath + "'.");
        }

        Document configurationDocument = null;
        try {
            configurationDocument = ICEXmlUtil.createXmlDocument(configurationFile, false);
        } catch (Exception e) {
            throw new HandledException("Invalid '" + configurationFilePath + "' XML Web Request Handler configuration file: " + e.getMessage());
        }

        Element documentRootElement = configurationDocument.getDocumentElement();
        // An exception that is already a HandledException passes through unchanged. Any other
        // exception, including the plain Exception messages built by the parse methods, gets the
        // generic file prefix.
        try {
            parseRootElement(documentRootElement);
        } catch (HandledException he) {
            throw he;
        } catch (Exception e) {
            throw new HandledException("Invalid Web Request Handler configuration file. " + e.getMessage());
        }
    }

    /**
     * Parses the 'ICE-CONFIG' root node element
     */
    private void parseRootElement(Element rootElement) throws Exception {
        // Only direct children are visited, in document order, so a repeated timeout element
        // overrides the earlier one, and each REQUEST_MAPPINGS element adds more mappings.
        for (Node currentNode = rootElement.getFirstChild(); currentNode != null; currentNode = currentNode.getNextSibling()) {
            if (currentNode.getNodeType() != Node.ELEMENT_NODE) {
                continue;
            }
            String currentNodeName = currentNode.getNodeName();
            // For example, a value of "30000" is stored as 30000. A value of "30s" throws
            // NumberFormatException, which becomes the message below, and so does a null value,
            // because Long.parseLong rejects null that way.
            if ("CLIENT_SESSION_TIMEOUT".equals(currentNodeName)) {
                String valueAsString = null;
                long valueAsLong = 0;
                try {
                    valueAsString = ICEXmlUtil.getNodeValue(currentNode);
                    valueAsLong = Long.parseLong(valueAsString);
                    configuration.setClientSessionTimeout(valueAsLong);
                } catch (NumberFormatException e) {
                    throw new Exception("'/ICE-CONFIG/CLIENT_SESSION_TIMEOUT' contains an invalid long value '" + valueAsString + "'.");
                }
            } else if ("AUTHENTICATION_TIMEOUT".equals(currentNodeName)) {
                String valueAsString = null;
                long valueAsLong = 0;
                try {
                    valueAsString = ICEXmlUtil.getNodeValue(currentNode);
                    valueAsLong = Long.parseLong(valueAsString);
                    configuration.setAuthenticationTimeout(valueAsLong);
                } catch (NumberFormatException e) {
                    throw new Exception("'/ICE-CONFIG/AUTHENTICATION_TIMEOUT' contains an invalid long value '" + valueAsString + "'.");
                }
            } else if ("WEB_CONTEXTS_CONFIGURATION_FILE".equals(currentNodeName)) {
                // The nested file is loaded as soon as this element is met. A REQUEST_MAPPINGS
                // element placed earlier in the file would already have received the WebContexts
                // object before it was filled.
                String webContextsFile = ICEXmlUtil.getNodeValue(currentNode);
                webContextsFile = ICEConfiguration.resolveVariables(webContextsFile);

                WebContexts webContexts = configuration.getWebContexts();

                WebContextsLoaderXml webContextsLoaderXml = webContexts.getWebContextLoaderXml();
                webContextsLoaderXml.setConfigurationFilePath(webContextsFile);
                webContextsLoaderXml.load(false, false);
            } else if ("REQUEST_MAPPINGS".equals(currentNodeName)) {
                parseRequestMappings((Element) currentNode);
            }
        }
    }

    /**
     * Parses the 'ICE-CONFIG/Request Mappings' node element
     */
    private void parseRequestMappings(Element requestMappingsElement) throws Exception {
        for (Node currentNode = requestMappingsElement.getFirstChild(); currentNode != null; currentNode = currentNode.getNextSibling()) {
            if (currentNode.getNodeType() != Node.ELEMENT_NODE) {
                continue;
            }
            String currentNodeName = currentNode.getNodeName();
            // Other element names are skipped. Parsed mappings are appended in document order with
            // no duplicate check.
            if ("REQUEST_MAPPING".equals(currentNodeName)) {
                RequestMappingWeb requestMapping = parseRequestMapping((Element) currentNode);
                configuration.getRequestMappingsList().add(requestMapping);
            }
        }
    }

    /**
     * Parses the 'ICE-CONFIG/Request Mappings/Request Mapping' node element
     */
    private RequestMappingWeb parseRequestMapping(Element requestMappingElement) throws Exception {
        // Stays null unless a CLASS element is reached. The missing-node error below depends on
        // it.
        String requestMappingClassString = null;

        // The first CLASS element decides the outcome: it either returns a mapping or throws, so
        // later CLASS elements are never read.
        for (Node currentNode = requestMappingElement.getFirstChild(); currentNode != null; currentNode = currentNode.getNextSibling()) {
            if (currentNode.getNodeType() != Node.ELEMENT_NODE) {
                continue;
            }
            String currentNodeName = currentNode.getNodeName();
            if ("CLASS".equals(currentNodeName)) {
                RequestMappingWeb requestMapping = null;

                requestMappingClassString = ICEXmlUtil.getNodeValue(currentNode);
                Class<?> requestMappingClass = null;
                try {
                    requestMappingClass = Class.forName(requestMappingClassString);
                } catch (ClassNotFoundException e) {
                    throw new Exception("The '/ICE-CONFIG/REQUEST_MAPPINGS/REQUEST_MAPPING/CLASS' defines an invalid '" + requestMappingClassString + "' class that cannot be loaded: " + e.getMessage());
                }

                // Only proper subclasses of RequestMappingWeb are accepted
                if (requestMappingClass.getName().equals(RequestMappingWeb.class.getName())
                        || RequestMappingWeb.class.isAssignableFrom(requestMappingClass) == false) {
                    throw new Exception("The '/ICE-CONFIG/REQUEST_MAPPINGS/REQUEST_MAPPING/CLASS' defines an invalid '" + requestMappingClassString + "' class that cannot be loaded: Class does not extends the " + RequestMappingWeb.class.getName() + " class.");
                }

                try {
                    // getConstructor finds only a public constructor taking exactly a WebContexts.
                    // Its absence raises NoSuchMethodException, which is reported below as a class
                    // that cannot be instantiated. Every mapping built here shares the
                    // configuration's single WebContexts.
                    Constructor<?> constructor = requestMappingClass.getConstructor(new Class<?>[]{WebContexts.class});
                    requestMapping = (RequestMappingWeb) constructor.newInstance(new Object[]{configuration.getWebContexts()});

                    RequestMappingLoaderXml requestMappingLoaderXml = requestMapping.getRequestMappingLoaderXml();
                    // The whole REQUEST_MAPPING element goes to the mapping's own loader, so
                    // children other than CLASS are interpreted there.
                    requestMappingLoaderXml.setConfigurationElement(requestMappingElement);
                    requestMapping.getRequestMappingLoaderXml().load();
                    return requestMapping;
                } catch (Exception e) {
                    throw new Exception("The '/ICE-CONFIG/REQUEST_MAPPINGS/REQUEST_MAPPING/CLASS' defines an invalid '" + requestMappingClassString + "' class that cannot be instantiated: " + e.getMessage());
                }
            }
        }

        // Any CLASS element already returned or threw inside the loop, so reaching here means the
        // element had no CLASS child.
        if (requestMappingClassString == null) {
            throw new Exception("The '/ICE-CONFIG/REQUEST_MAPPINGS/REQUEST_MAPPING/CLASS' node is missing.");
        }
        return null;
    }

}
