package com.soldetix.muse.proxy.handler.web;

import com.soldetix.ice.util.ICEXmlUtil;
import com.soldetix.ice.util.configuration.ICEConfiguration;
import com.soldetix.muse.proxy.core.MuseProxy;
import com.soldetix.muse.proxy.handler.web.context.WebContext;
import com.soldetix.muse.proxy.handler.web.context.WebContextConfiguration;
import com.soldetix.muse.proxy.handler.web.context.WebContextConfigurationLoaderXml;
import com.soldetix.muse.proxy.util.MuseProxyUtils;

import java.io.File;
import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * This loads the configuration for the WebContext objects.
 */
public class WebContextsLoaderXml {
	
	private WebContexts webContexts = null;
	private String configurationFilePath = null;
	
	/**
	 * Constructor.
	 */
	public WebContextsLoaderXml(WebContexts webContexts) {
		this.webContexts = webContexts;
	}
	
	/**
	 * Set the Web Context configuration file path.
	 * @param	configurationFilePath path of the configuration file
	 */
	public void setConfigurationFilePath(String configurationFilePath) {
		this.configurationFilePath = configurationFilePath;
	}
	
	/**
	 * Load the configuration file.
	 * @param	refreshNonApp this is true when the load is performed whithout refreshing the applications 
	 * @param	refreshCHH true when only the proxy custom http headers has changed
	 * @throws	Exception any underlying exception
	 */
	public void load(boolean refreshNonApp, boolean refreshCHH)
	throws Exception {
		
		if (configurationFilePath == null) {
			throw new HandledException("Invalid Web Contexts file name: 'null'.");
		}
		
		// build a file object
		File configurationFile = new File(configurationFilePath);
		// Only existence is checked. A directory path passes here and fails when parsed as XML.
		if ((configurationFile == null) || !(configurationFile.exists())) {
			throw new HandledException("Invalid Web Contexts file: '" + configurationFilePath + "'.");
		}
		
		// get the XML document for the configuration file
		Document configurationDocument = null;
		try {
			configurationDocument = ICEXmlUtil.createXmlDocument(configurationFile, false);
		}
		catch(Exception e) {
			// Read and parse errors are reported together with the file path.
			throw new HandledException("Invalid '" + configurationFilePath + "' XML Web Contexts file: " + e.getMessage());
		}
		
		// process the XML document
		Element documentRootElement = configurationDocument.getDocumentElement();
		try {
			parseRootElement(documentRootElement, refreshNonApp, refreshCHH);
		}
		catch(HandledException he) {
			throw he;
		}
		catch(Exception e) {
			throw new HandledException("Invalid Web Contexts file: " + e.getMessage());
		}
	}
	
	/**
	 * Parse the root element of the XML document.
	 * @param	rootElement xml root element
	 * @param	refreshNonApp this is true when the load is performed whithout refreshing the applications 
	 * @param	refreshCHH true when only the proxy custom http headers has changed
	 */
	private void parseRootElement(Element rootElement, boolean refreshNonApp, boolean refreshCHH)
	throws Exception {
		
		String applicationsContextsConfigurationFile = null;
		
		// for every children node of the root element
		for (Node currentNode = rootElement.getFirstChild(); currentNode != null; currentNode = currentNode.getNextSibling()) {
			if (currentNode.getNodeType() == Node.ELEMENT_NODE) {
				String currentNodeName = currentNode.getNodeName();
				
				// the MuseProxy core has specific processing for the following nodes:
				if ("WEB_CONTEXT_DEFAULT_CONFIGURATION_FILE".equals(currentNodeName)) {
					String defaultContextConfigurationFileString = ICEXmlUtil.getNodeValue(currentNode);
					// The emptiness check runs on the raw text, before variables are resolved, so
					// a value that resolves to an empty string is accepted.
					if (defaultContextConfigurationFileString.length() == 0) {
						throw new Exception("The '/ICE-CONFIG/WEB_CONTEXT_DEFAULT_CONFIGURATION_FILE' node contains an invalid configuration file path '" + defaultContextConfigurationFileString + "'.");
					}
					webContexts.setDefaultContextConfigurationFile(ICEConfiguration.resolveVariables(defaultContextConfigurationFileString));
				}
				else if ("WEB_CONTEXTS".equals(currentNodeName)) {
					// When refreshNonApp is set, every context is parsed into a fresh map and
					// swapped in with one replaceWebContexts call. A parse failure throws before
					// the swap, so the current contexts stay in place. Without the flag, and when
					// refreshCHH is not set, each context is added as soon as it is parsed. With
					// only refreshCHH set, WEB_CONTEXTS is skipped.
					if(refreshNonApp) {
						Map<String, WebContext> theNewMap = new LinkedHashMap<String, WebContext>();
						parseWebContexts((Element)currentNode, theNewMap);
						webContexts.replaceWebContexts(theNewMap);
					}
					else if(!refreshCHH) {
						parseWebContexts((Element)currentNode, null);
					}
				}
				else if ("APPLICATIONS_CONFIGURATION_FILE".equals(currentNodeName)) {
        			// The applications file is read only on a full load, when neither refresh flag
        			// is set.
        			if(!refreshNonApp && !refreshCHH) {
						applicationsContextsConfigurationFile = ICEConfiguration.resolveVariables(ICEXmlUtil.getNodeValue(currentNode));
						// Here the value is checked after resolution. An empty path is only
						// logged, and the applications are left untouched.
						if (applicationsContextsConfigurationFile.length() == 0) {
							MuseProxy.log(2, this, "The Applications Configuration File node is empty.");
						}
						else {
							try {
								parseApplications(applicationsContextsConfigurationFile);
							}
							catch (HandledException he) {
								throw he;
							} catch (Exception e) {
								throw new HandledException("Unexpected Exception while parsing \"" + applicationsContextsConfigurationFile + "\" Applications configuration file: " + e.getMessage());
							}
						}
	        		}
	        	}
	        	else if("CUSTOM_HTTP_HEADERS".equals(currentNodeName)) {
	        		// A malformed CUSTOM_HTTP_HEADERS block is only logged and does not fail the
	        		// load. It is processed under every combination of refresh flags.
	        		try {
		        		webContexts.setCustomHttpHeaders(parseCustomHttpHeaders((Element)currentNode));
		        	}
		        	catch(Exception e) {
		        		MuseProxy.log(1, this, "CUSTOM_HTTP_HEADERS could not be parsed : " + MuseProxyUtils.getStackTrace(e));
		        	}
	        	}
	        }
		}
	}
	
	/**
	 * Load the Applications configuration file.
	 * @param	applicationsConfigurationFile full filepath of the applications configuration file
	 * @throws	Exception any underlying exception
	 */
	private void parseApplications(String applicationsConfigurationFile)
	throws Exception {

		if (applicationsConfigurationFile == null) {
			return;
		}
		
		// get the Applications object
		Applications applications = webContexts.getApplications();
		
		// set Applications specific objects
		ApplicationsHandlerXml applicationsHandler = new ApplicationsHandlerXml(applications, webContexts);
		// The handler is attached to the Applications object before load, so it is already set
		// when loading starts.
		applications.setApplicationsHandlerXml(applicationsHandler);
		
		// set the Applications configuration file
		applicationsHandler.setConfigurationFilePath(applicationsConfigurationFile);
		
		// load the Applications configuration file
		applicationsHandler.load();
	}
	
	/**
	 * Parse the WEB_CONTEXTS element.
	 * @param	webContextsElement xml element
	 * @param	theNewMap this is the new map created for the folowing element processing only if the app effects requires this
	 * @throws	Exception any underlying exception
	 */
	private void parseWebContexts(Element webContextsElement, Map<String, WebContext> theNewMap) 
	throws Exception {
	    
		// for every children node of the WEB_CONTEXTS element
		for (Node currentNode = webContextsElement.getFirstChild(); currentNode != null; currentNode = currentNode.getNextSibling()) {
			if (currentNode.getNodeType() == Node.ELEMENT_NODE) {
				String currentNodeName = currentNode.getNodeName();
			
				// the MuseProxy core has specific processing for the following nodes:
				if ("WEB_CONTEXT".equals(currentNodeName)) {
					parseWebContext((Element)currentNode, theNewMap);
				}
			}
		}
	}
	
	/**
	 * Parse the CUSTOM_HTTP_HEADERS element.
	 * @param	customHeadersElement xml element
	 * @return	the name/value pairs of the headers that have both a NAME and a VALUE
	 */
	public static List<Pair<String, String>> parseCustomHttpHeaders(Element customHeadersElement) {
		List<Pair<String, String>> tmpList = new ArrayList<Pair<String, String>>();
		
		for (Node currentNode = customHeadersElement.getFirstChild(); currentNode != null; currentNode = currentNode.getNextSibling()) {
			if (currentNode.getNodeType() == Node.ELEMENT_NODE) {
				String currentNodeName = currentNode.getNodeName();
				if ("CUSTOM_HTTP_HEADER".equals(currentNodeName)) {
					Pair<String, String> p = new Pair<String, String>();
					
					for(Node cNode = ((Element)currentNode).getFirstChild(); cNode != null; cNode = cNode.getNextSibling()) {
						if (cNode.getNodeType() == Node.ELEMENT_NODE) {
							String cNodeName = cNode.getNodeName();
							
							if("NAME".equals(cNodeName)) {
								p.key = ICEXmlUtil.getNodeValue(cNode);
							}
							else if ("VALUE".equals(cNodeName)) {
								p.value = ICEXmlUtil.getNodeValue(cNode);
							}
						}
					}
					
					// A header without both NAME and VALUE is dropped. An empty string still
					// counts as present. If NAME or VALUE is repeated, the last one wins.
					if(p.key != null && p.value != null) {
						tmpList.add(p);
					}
				}
			}
		}
		
		return tmpList;
	}
	
	/**
	 * Parse the WEB_CONTEXT element.
	 * @param	webContextElement xml element
	 * @param	theNewMap this is the new map created for the some app effects
	 * @throws	Exception any underlying exception
	 */
	private void parseWebContext(Element webContextElement, Map<String, WebContext> theNewMap) 
	throws Exception {
	    	
		String webContextIdentifier = null;
		String webContextClassName = null;
		String webContextDirectoryName = null;
		String webContextContextConfigurationFile = null;

		// for every children node of the WEB_CONTEXT element
		for (Node currentNode = webContextElement.getFirstChild(); currentNode != null; currentNode = currentNode.getNextSibling()) {
			if (currentNode.getNodeType() == Node.ELEMENT_NODE) {
				String currentNodeName = currentNode.getNodeName();
			
				if ("IDENTIFIER".equals(currentNodeName)) {
					webContextIdentifier = ICEXmlUtil.getNodeValue(currentNode);
				}
				else if ("CLASS".equals(currentNodeName)) {
					webContextClassName = ICEXmlUtil.getNodeValue(currentNode);
				}
				else if ("DIRECTORY".equals(currentNodeName)) {
					webContextDirectoryName = ICEXmlUtil.getNodeValue(currentNode);
				}
				else if ("CONTEXT_CONFIGURATION_FILE".equals(currentNodeName)) {
					webContextContextConfigurationFile = ICEXmlUtil.getNodeValue(currentNode);
				}
			}
		}
		if (webContextIdentifier == null) {
			throw new Exception("The '/ICE-CONFIG/WEB_CONTEXTS/WEB_CONTEXT/IDENTIFIER' node is missing from the Web Contexts XML configuration file.");
		}
		if (webContextIdentifier.length() == 0) {
			throw new Exception("The '/ICE-CONFIG/WEB_CONTEXTS/WEB_CONTEXT/IDENTIFIER' node contains an empty value.");
		}
		if (webContextClassName == null) {
			throw new Exception("The '/ICE-CONFIG/WEB_CONTEXTS/WEB_CONTEXT/CLASS' node is missing from the Web Contexts XML configuration file.");
		}
		if (webContextClassName.length() == 0) {
			throw new Exception("The '/ICE-CONFIG/WEB_CONTEXTS/WEB_CONTEXT/CLASS' does not contain a class name for the Web Context.");
		}
		if (webContextDirectoryName == null) {
			throw new Exception("The '/ICE-CONFIG/WEB_CONTEXTS/WEB_CONTEXT/DIRECTORY' node is missing from the Web Contexts XML configuration file.");
		}
		// Only DIRECTORY is trimmed, and that happens before variable resolution. IDENTIFIER and
		// CLASS are compared untrimmed, so a value that is only whitespace passes their emptiness
		// checks.
		if ((webContextDirectoryName = webContextDirectoryName.trim()).length() == 0) {
			throw new Exception("The '/ICE-CONFIG/WEB_CONTEXTS/WEB_CONTEXT/DIRECTORY' node contains an empty value.");
		}
		
		//resolve possible created variables
		webContextDirectoryName = ICEConfiguration.resolveVariables(webContextDirectoryName);
		
		// A missing or empty CONTEXT_CONFIGURATION_FILE falls back to the default read from
		// WEB_CONTEXT_DEFAULT_CONFIGURATION_FILE. The root children are handled in document order,
		// so that node must come before WEB_CONTEXTS or the default is whatever was set before
		// this load.
		if(webContextContextConfigurationFile == null || webContextContextConfigurationFile.length() == 0) {
			webContextContextConfigurationFile = webContexts.getDefaultContextConfigurationFile();
		}
		
		// build the directory
		File webContextDirectory = new File(webContextDirectoryName);

		// instantiate the Web Context
		Class<?> webContextClass = null;
		try {
			webContextClass = Class.forName(webContextClassName);
		}
		catch (ClassNotFoundException e) {
			throw new Exception("The '/ICE-CONFIG/WEB_CONTEXTS/WEB_CONTEXT/CLASS' node defines an invalid '" + webContextClassName + "' class that cannot be loaded:" + e.getMessage());
		}
		// WebContext itself is rejected as well as anything that does not extend it, so CLASS must
		// name a subclass.
		if (webContextClass == WebContext.class || !(WebContext.class.isAssignableFrom(webContextClass)) ) {
			throw new Exception("The '/ICE-CONFIG/WEB_CONTEXTS/WEB_CONTEXT/CLASS' node defines an invalid '" + webContextClass + "' class that cannot be loaded: Class does not extends the " + (WebContext.class.getName()) + " class.");
		}

		// initialize the Web Context
		WebContext context = null;
		try {
			// The subclass needs a public constructor taking (String identifier, File directory).
			// A missing constructor or any exception it throws is reported as an invalid class.
			Constructor<?> constructor = webContextClass.getConstructor(new Class[] { String.class, File.class });
			context = (WebContext) constructor.newInstance(new Object[] { webContextIdentifier, webContextDirectory });
		}
		catch (Exception e) {
			throw new Exception("The '/ICE-CONFIG/WEB_CONTEXTS/WEB_CONTEXT/CLASS' node defines an invalid '" + webContextClass + "' class that cannot be loaded:" + e.getMessage());
		}
		if (context == null) {
			throw new Exception("The '/ICE-CONFIG/WEB_CONTEXTS/WEB_CONTEXT/CLASS' node defines an invalid '" + webContextClass + "' class that cannot be loaded.");
		}
		
		// read the Web Context configuration file
		WebContextConfiguration configuration = context.getConfiguration();
		// The configuration file name is set both on the configuration and on its loader. The
		// loader resolves that name against the context directory.
		configuration.setWebContextConfigurationFile(webContextContextConfigurationFile);
		// The supplier is taken from webContexts rather than from the parsed header list.
		configuration.setGlobalCustomHttpHeadersSupplier(webContexts.getCustomHttpHeadersSupplier());
		WebContextConfigurationLoaderXml webContextConfigurationLoaderXml = configuration.getWebContextConfigurationLoaderXml();
		webContextConfigurationLoaderXml.setConfigurationFileName(webContextContextConfigurationFile);
		webContextConfigurationLoaderXml.setConfigurationFileDirectory(webContextDirectory);
		try {
			webContextConfigurationLoaderXml.load();
		}
		catch (HandledException he) {
			throw he;
		}
		catch (Exception e) {
			throw new HandledException("The '/ICE-CONFIG/WEB_CONTEXTS/WEB_CONTEXT/CONTEXT_CONFIGURATION_FILE' node contains an invalid Web Context configuration file '" + webContextContextConfigurationFile + "', that cannot be loaded: " + e.getMessage());
		}
		
		// specific settings
		context.specificSettings();
		
		// store the Web Context
		if(theNewMap == null) {
			// On a full load, contexts are added to the live collection one by one. A later
			// failure leaves the earlier ones added.
			webContexts.addWebContext(webContextIdentifier, context);
		}
		else {
			// A repeated IDENTIFIER overwrites the earlier entry. LinkedHashMap keeps the position
			// of the first insertion.
			theNewMap.put(webContextIdentifier, context);
		}
	}
}
