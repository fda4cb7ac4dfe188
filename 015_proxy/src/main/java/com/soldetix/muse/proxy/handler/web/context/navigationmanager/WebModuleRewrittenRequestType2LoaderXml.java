/*
 * Reads a web module's XML configuration: the base loader runs first, then every direct child
 * element named PARAMETERS is scanned and each recognised child applies a setting to the module,
 * while unrecognised elements are skipped. For the filters and navigation session files, the path
 * as written is stored on the matching configuration object, variables are resolved through the
 * parent web context, and the file is loaded by that configuration's own loader. Any load or parse
 * failure becomes an IOException naming the element's slash path. Once all parameters are read,
 * the module's Filters object is put into the global options under NAVIGATION_MANAGER_FILTERS.
 */
package com.soldetix.muse.proxy.handler.web.context.navigationmanager;

import com.soldetix.ice.util.ICEXmlUtil;
import com.soldetix.muse.proxy.core.MuseProxy;
import com.soldetix.muse.proxy.filter.Filters;
import com.soldetix.muse.proxy.filter.FiltersConfiguration;
import com.soldetix.muse.proxy.filter.FiltersConfigurationLoaderXml;
import com.soldetix.muse.proxy.handler.web.RemotePortsRefresher;
import com.soldetix.muse.proxy.handler.web.context.WebModuleLoaderXml;

import java.io.IOException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Loads a 'Rewritten Request Type 2' web module from a DOM document.
 *
 */
public class WebModuleRewrittenRequestType2LoaderXml extends WebModuleLoaderXml {
    
    /**
     * Typed as the specific module so that its own getters and setters can be called without
     * casts; the same object is also given to the base loader.
     */
    private WebModuleRewrittenRequestType2 webModuleRewrittenRequestType2 = null;
    

    /**
     * Creates a new instance of WebModuleRewrittenRequestType2LoaderXml
     */
    public WebModuleRewrittenRequestType2LoaderXml(WebModuleRewrittenRequestType2 webModuleRewrittenRequestType2) {
        super(webModuleRewrittenRequestType2);
        this.webModuleRewrittenRequestType2 = webModuleRewrittenRequestType2;
    }


    /**
     * Loads the xml to initialize the 'Rewritten Request Type 2' module.
     */
    @Override
    public void load() throws Exception {
        // The base loading runs before the type-specific parameters below are read.
        super.load();
        
        String elementName = "";
        // Only direct children are visited, so several PARAMETERS elements are each processed in
        // document order, and for plain setters a later value replaces an earlier one.
        for (Node currentNode = configurationElement.getFirstChild(); currentNode != null; currentNode = currentNode.getNextSibling()){
            if (currentNode.getNodeType() != Node.ELEMENT_NODE){
                continue;           // ignore anything but element
            }
            elementName = currentNode.getNodeName();

            if ("PARAMETERS".equals(elementName)) {
                loadCustomRewrittenRequestType2Parameters((Element) currentNode);
                
            }
        }

        // Stored only after the loop, so the Filters object already has its filters configuration
        // loaded when other code looks it up under this key.
        MuseProxy.getOptions().put("NAVIGATION_MANAGER_FILTERS", webModuleRewrittenRequestType2.getFilters()) ;
    }

    /**
     * Loads the xml to initialize the 'custom parameters' for a Rewritten Request Type 2 module.
     *
     */
    private void loadCustomRewrittenRequestType2Parameters(Element parametersElement) throws Exception {

        String elementName = "";
        // Each branch ends in continue, so an element name is matched by at most one branch; names
        // not listed fall through and are ignored.
        for (Node currentNode = parametersElement.getFirstChild(); currentNode != null; currentNode = currentNode.getNextSibling()){
            if (currentNode.getNodeType() != Node.ELEMENT_NODE){
                continue;           // ignore anything but element
            }
            elementName = currentNode.getNodeName();

            if ("JAAS_CONTEXT".equals(elementName)) {
                webModuleRewrittenRequestType2.setJaasContext(ICEXmlUtil.getNodeValue(currentNode));
                continue;
            }

            if ("JAAS_USER_GROUP".equals(elementName)) {
                webModuleRewrittenRequestType2.setJaasUserGroup(ICEXmlUtil.getNodeValue(currentNode));
                continue;
            }

            if ("DEFAULT_JAAS_USER_NAME".equals(elementName)) {
                webModuleRewrittenRequestType2.setDefaultJaasUserName(ICEXmlUtil.getNodeValue(currentNode));
                // Setting the default user name also adds the module to the RemotePortsRefresher
                // instance, and this happens again each time the element appears.
                RemotePortsRefresher.getInstance().add(webModuleRewrittenRequestType2);
                continue;
            }

            if ("DEFAULT_JAAS_USER_PASSWORD".equals(elementName)) {
                webModuleRewrittenRequestType2.setDefaultJaasUserPassword(ICEXmlUtil.getNodeValue(currentNode));
                continue;
            }

            if ("FILTERS_CONFIGURATION_FILE".equals(elementName)) {
                // the internal filters configuration
                Filters filters = webModuleRewrittenRequestType2.getFilters();
                FiltersConfiguration filtersConfiguration = filters.getFiltersConfiguration();
        
                String configurationFilePath = ICEXmlUtil.getNodeValue(currentNode);
                // The path is stored as written, before variable resolution, so
                // getFiltersConfigurationFile reports the unresolved form while the resolved one
                // is used for loading.
                filtersConfiguration.setConfigurationPath(configurationFilePath);

                // make sure that any variable reference is replaced with its value
                configurationFilePath = filters.getParentWebModule().getParentWebContext().resolveVariables(configurationFilePath);
        
                try{
                    FiltersConfigurationLoaderXml filtersConfigurationLoaderXml = filtersConfiguration.getFiltersConfigurationLoaderXml();
                    filtersConfigurationLoaderXml.setConfigurationFilePath(configurationFilePath);
                    filtersConfigurationLoaderXml.load();
                } catch (Exception exception) {
                    // The failure is rethrown as an IOException that keeps only the cause's
                    // message, prefixed with the element path built by getElementPath, in the
                    // shape /root/PARAMETERS/FILTERS_CONFIGURATION_FILE.
                    StringBuilder elementPath = new StringBuilder();
                    getElementPath((Element) currentNode, elementPath);
                    throw new IOException("'" + elementPath +
                                          "' defines a Navigation Manager filters configuration file '" + configurationFilePath +
                                          "' that cannot be loaded: " + exception.getMessage());
                }
                continue;
            }

            if ("NAVIGATION_SESSION_CONFIGURATION_FILE".equals(elementName)) {
                String navigationSessionsConfigurationFilePath = ICEXmlUtil.getNodeValue(currentNode);
                NavigationSessionConfiguration navigationSessionConfiguration = webModuleRewrittenRequestType2.getNavigationSessionConfiguration();
                // Same pattern as the filters file: the raw path is kept on the configuration,
                // while the path resolved against the parent web context is the one loaded.
                navigationSessionConfiguration.setConfigurationFilePath(navigationSessionsConfigurationFilePath);
            
                // internal navigation session root configuration element loader
                NavigationSessionConfigurationLoaderXml navigationSessionsConfigurationFileLoaderXml = navigationSessionConfiguration.getNavigationSessionConfigurationLoaderXml();

                // make sure that any variable reference is replaced with its value
                navigationSessionsConfigurationFilePath = webModuleRewrittenRequestType2.getParentWebContext().resolveVariables(navigationSessionsConfigurationFilePath);
            
                try{
                    // set the absolute navigation session configuration path and load the navigation session configuration file
                    navigationSessionsConfigurationFileLoaderXml.setConfigurationFilePath(navigationSessionsConfigurationFilePath);
                    navigationSessionsConfigurationFileLoaderXml.load();
                } catch (Exception exception) {
                    StringBuilder elementPath = new StringBuilder();
                    getElementPath((Element) currentNode, elementPath);
                    throw new IOException("'" + elementPath +
                                          "' defines a Navigation Sessions configuration file '" + navigationSessionsConfigurationFilePath +
                                          "' that cannot be loaded: " + exception.getMessage());
                }
                continue;
            }
                
            if ("MAX_SUBSEQUENT_CLIENTS".equals(elementName)) {
                
                // obtain the new integer value
                String maxSubsequentClientsString = ICEXmlUtil.getNodeValue(currentNode);
                // This initial value is never used, because a parse failure throws instead of
                // falling back to it.
                int maxSubsequentClients = -1;
                try {
                    // A value that is not a plain decimal int, such as "abc", an empty string or
                    // one beyond the int range, makes parseInt throw and is reported as invalid.
                    maxSubsequentClients = Integer.parseInt(maxSubsequentClientsString);
                }catch(Exception exception){
                    StringBuilder elementPath = new StringBuilder();
                    getElementPath((Element) currentNode, elementPath);
                    throw new IOException("'" + elementPath + "' defines an invalid integer value '" + maxSubsequentClientsString + "'.");
                }
                
                // validate the new value
                if (maxSubsequentClients < -1){
                    StringBuilder elementPath = new StringBuilder();
                    getElementPath((Element) currentNode, elementPath);
                    throw new IOException("'" + elementPath + "' defines an invalid integer value '" + maxSubsequentClientsString + "'." +
                                          " Only values greater or equal to '-1' are allowed.");
                }
                
                // now really set the new maximum number of subsequent clients for the module
                webModuleRewrittenRequestType2.setMaxSubsequentClients(maxSubsequentClients);

                continue;
            }
            
            if ("DISABLE_CUSTOM_HEADERS_LOCAL".equals(elementName)) {
                
                // parseBoolean gives true only for "true" in any letter case; any other text, or
                // null, turns the flag off.
                boolean disableCustHdrLocal = Boolean.parseBoolean(ICEXmlUtil.getNodeValue(currentNode));
                webModuleRewrittenRequestType2.setDisableCustomHeadersLocal(disableCustHdrLocal);
                continue;
            }
            
            if ("DISABLE_CUSTOM_HEADERS_RELAY".equals(elementName)) {
                
                boolean disableCustHdrRelay = Boolean.parseBoolean(ICEXmlUtil.getNodeValue(currentNode));
                webModuleRewrittenRequestType2.setDisableCustomHeadersRelay(disableCustHdrRelay);
                continue;
            }

        }
    }
        
        
    /**
     * Builds the slash-separated path from the top element down to currentElement by recursing to
     * the parent before appending, so a C under B under top element A yields "/A/B/C"; every
     * parent above the top is assumed to be an Element.
     */
    private void getElementPath(Element currentElement, StringBuilder currentPath) {
            
        // Recursion stops at a node that has no parent or whose parent is the Document itself,
        // i.e. the top element.
        if (currentElement.getParentNode() == null || currentElement.getParentNode() instanceof Document){
            currentPath.append("/");
            currentPath.append(currentElement.getNodeName());
            return;
        }
          
        // Recursing first places all ancestor names ahead of this element's name.
        getElementPath((Element) currentElement.getParentNode(), currentPath);
            
        currentPath.append("/");
        currentPath.append(currentElement.getNodeName());
    }
}
