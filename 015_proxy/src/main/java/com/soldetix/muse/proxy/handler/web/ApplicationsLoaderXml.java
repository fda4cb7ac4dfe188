/*
 * Reads the Applications XML configuration file into a list of ApplicationDefinition objects, then
 * builds each application by reflection and loads its own configuration file. Results go back
 * through the parent ApplicationsHandlerXml: the expiry flag and status, the default context
 * configuration file, the file metadata and each loaded application context. Definitions are
 * returned to the caller, while loadApplicationsByDefinitions reads them from the parent's
 * getApplicationDefinitionsList, so that list must be set on the parent before it runs.
 * Usage-limit settings from the root element go to the UsageLimitsLoaderXml instance rather than
 * to the parent.
 */
package com.soldetix.muse.proxy.handler.web;

import com.soldetix.ice.util.ICEXmlUtil;
import com.soldetix.ice.util.configuration.ICEConfiguration;
import com.soldetix.muse.proxy.core.MuseProxy;
import com.soldetix.muse.proxy.handler.web.context.WebContext;
import com.soldetix.muse.proxy.handler.web.context.WebContextConfiguration;
import com.soldetix.muse.proxy.handler.web.context.WebContextConfigurationLoaderXml;
import com.soldetix.muse.proxy.handler.web.context.application.WebContextApplication;
import com.soldetix.muse.proxy.util.serial.MuseProxySerialLimitReachedException;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * This class reads an Applications XML file for loading the data.
 */
public class ApplicationsLoaderXml {
	
	/**
	 * Handler whose state this loader reads (definitions list, Applications, parent WebContexts)
	 * and writes (expiry settings, metadata, application contexts).
	 */
	private ApplicationsHandlerXml parent = null;
	/**
	 * Instance returned by UsageLimitsLoaderXml.getInstance(), used only for the default usage
	 * limits file path and the sampling rate.
	 */
	private UsageLimitsLoaderXml usageLimitsLoaderXml = UsageLimitsLoaderXml.getInstance();
	
	public ApplicationsLoaderXml(ApplicationsHandlerXml parent) {
		this.parent = parent;
	}
	
	/**
	 * It loads the application definitions list from the Applications XML configuration file.
	 */
	public List<ApplicationDefinition> loadApplicationDefinitionsList(String configurationFilePath) throws Exception {
		// Checked before new File, which would throw a NullPointerException on a null path instead
		// of this message.
		if (configurationFilePath == null) {
			throw new HandledException("Invalid Applications configuration file: \"null\".");
		}
		File applicationsFile = new File(configurationFilePath);
		if (!applicationsFile.exists()) {
			throw new HandledException("Invalid Applications configuration file: \"" + configurationFilePath + "\".");
		}

		Document applicationsDocument = null;
		try {
			applicationsDocument = ICEXmlUtil.createXmlDocument(applicationsFile, false);
		}
		catch (Exception e) {
			throw new HandledException("Invalid \"" + configurationFilePath + "\" XML Applications configuration file: " + e.getMessage());
		}

		Element documentRootElement = applicationsDocument.getDocumentElement();

		List<ApplicationDefinition> applicationDefinitionsList = new ArrayList<ApplicationDefinition>();
		try {
			// A HandledException is rethrown unchanged so its own message survives; any other
			// exception, such as the plain Exception parseApplication throws for a missing
			// IDENTIFIER, is wrapped with the file path. The list is returned only if every node
			// parses, so a failure discards all definitions read so far.
			parseRootElement(applicationDefinitionsList, documentRootElement);
			return applicationDefinitionsList;
		}
		catch (HandledException he) {
			throw he;
		}
		catch (Exception e) {
			throw new HandledException("Cannot load XML Applications configuration file: \"" + configurationFilePath + "\" : " + e.getMessage());
		}
	}

	/**
	 * It parses the '/ICE-CONFIG' node from the Applications XML configuration file.
	 */
	private void parseRootElement(List<ApplicationDefinition> applicationDefinitions, Element rootElement) throws Exception {
		 // Resets the expiry settings before scanning, so a file without an EXPIRY_ERROR node
		 // yields false and 410 rather than the values left by an earlier load.
		 parent.setExpiryError(false);
	   parent.setExpiryErrorStatus(410);
		
 	// Children are handled in document order and unknown element names are ignored.
 	// APPLICATION_DEFAULT_CONFIGURATION_FILE only serves as the fallback for applications that
 	// appear after it, because parseApplication reads the default at the moment each APPLICATION
 	// is parsed.
 	for (Node currentNode = rootElement.getFirstChild(); currentNode != null; currentNode = currentNode.getNextSibling()) {
 		if (currentNode.getNodeType() == Node.ELEMENT_NODE) {
 			String currentNodeName = currentNode.getNodeName();
 			if ("APPLICATIONS".equals(currentNodeName)) {
 				parseApplications(applicationDefinitions, (Element)currentNode);
 			}
 			else if ("APPLICATION_DEFAULT_CONFIGURATION_FILE".equals(currentNodeName)) {
 				// A blank value leaves any previously set default in place.
 				String defaultContextConfigurationFile = ICEXmlUtil.getNodeValue(currentNode).trim();
 				if (defaultContextConfigurationFile.length() > 0) {
 					parent.getApplications().setDefaultContextConfigurationFile(defaultContextConfigurationFile);
 				}
 			}
    else if ("EXPIRY_ERROR".equals(currentNodeName)) {
     // Boolean.valueOf gives true only for "true" in any letter case; any other text turns the
     // expiry error off.
     parent.setExpiryError(Boolean.valueOf(ICEXmlUtil.getNodeValue(currentNode).trim()));
     // getAttribute returns an empty string for a missing attribute, and Integer.valueOf then
     // throws, which is ignored: status="503" sets 503, while a missing or non-numeric status
     // keeps 410.
     String statusStr = ((Element)currentNode).getAttribute("status");
     try{
      parent.setExpiryErrorStatus(Integer.valueOf(statusStr));
     } catch (NumberFormatException e){}
    }
    else if ("APPLICATION_DEFAULT_USAGE_LIMITS_FILE".equals(currentNodeName)) {
     // Only the blank check uses the trimmed text; the path is stored with any surrounding
     // whitespace.
     String defaultUsageLimitsFile = ICEXmlUtil.getNodeValue(currentNode);
     if (defaultUsageLimitsFile != null && !defaultUsageLimitsFile.trim().isEmpty()) {
   	  /* Set the default value for the Usage Limits file */
    	 usageLimitsLoaderXml.setUsageLimitsFilePath(defaultUsageLimitsFile);
     }
    }
    else if ("USAGE_LIMITS_SAMPLING_RATE".equals(currentNodeName)) {
     String usageLimitSampleRate = ICEXmlUtil.getNodeValue(currentNode);
     /* By default, set the usage limits sample rate to 1 */
     int usageLimitsSampleRate = 1;
     // When the value is blank the setter is not called at all, so the loader keeps whatever rate
     // it already had and the local default of 1 is not applied.
     if (usageLimitSampleRate != null && !usageLimitSampleRate.trim().isEmpty()) {
      try {
       // The text is parsed without trimming, so a value such as " 5 " fails here, and the
       // HandledException aborts the whole definitions load.
       usageLimitsSampleRate = Integer.valueOf(usageLimitSampleRate);
      } catch (NumberFormatException nfe) {
       throw new HandledException("USAGE_LIMITS_SAMPLING_RATE does not represent a number in the Applications XML configuration file.");
      }
   	  /* Set the value for the Usage Limits sample rate */
    	 usageLimitsLoaderXml.setUsageLimitSampleRate(usageLimitsSampleRate);
     }
    }
 		}
 	}
 }
	
	/**
	 * It parses the '/ICE-CONFIG/APPLICATIONS' node from the Applications XML configuration file.
	 */
	private void parseApplications(List<ApplicationDefinition> applicationDefinitions, Element applicationsElement) throws Exception {
 	for (Node currentNode = applicationsElement.getFirstChild(); currentNode != null; currentNode = currentNode.getNextSibling()) {
 		if (currentNode.getNodeType() == Node.ELEMENT_NODE) {
 			String currentNodeName = currentNode.getNodeName();
 			if ("APPLICATION".equals(currentNodeName)) {
 				parseApplication(applicationDefinitions, (Element)currentNode);
 			}
 		}
 	}
 }
	
	/**
	 * It parses a '/ICE-CONFIG/APPLICATIONS/APPLICATION' node from the Applications XML configuration file.
	 */
	private void parseApplication(List<ApplicationDefinition> applicationDefinitions, Element applicationElement) throws Exception {
		String applicationIdentifier = null;
		String applicationDirectoryName = null;
		String applicationConfigurationFile = null;
		String applicationClassName = null;
  // Default code is the application's position in the list: the third APPLICATION gets 2 unless
  // its IDENTIFIER carries a numeric code attribute.
  int applicationCode = applicationDefinitions.size();

		// If a child element repeats, the last occurrence wins.
		for (Node currentNode = applicationElement.getFirstChild(); currentNode != null; currentNode = currentNode.getNextSibling()) {
			if (currentNode.getNodeType() == Node.ELEMENT_NODE) {
				String currentNodeName = currentNode.getNodeName();
				if ("IDENTIFIER".equals(currentNodeName)) {
					applicationIdentifier = ICEXmlUtil.getNodeValue(currentNode);
					try {
						// getAttribute returns an empty string rather than null for an absent
						// attribute, so an absent or non-numeric code reaches the catch below and
						// falls back to the list position; code="7" gives 7. Duplicate codes are
						// not checked.
						String appCode = ((Element) currentNode).getAttribute("code");
						if(appCode != null) {
							applicationCode = Integer.valueOf(appCode);
						}
					} catch (NumberFormatException e) {
						applicationCode = applicationDefinitions.size();
					}
				}
				else if ("CLASS".equals(currentNodeName)) {
					applicationClassName = ICEXmlUtil.getNodeValue(currentNode);
				}
				else if ("DIRECTORY".equals(currentNodeName)) {
					applicationDirectoryName = ICEXmlUtil.getNodeValue(currentNode);
				}
				else if ("CONFIGURATION_FILE".equals(currentNodeName)) {
					applicationConfigurationFile = ICEXmlUtil.getNodeValue(currentNode);
				}
			}
		}

		// An empty or missing CONFIGURATION_FILE falls back to the Applications default, which can
		// still be null if no default was read.
		if (applicationConfigurationFile == null || applicationConfigurationFile.length() == 0) {
			applicationConfigurationFile = parent.getApplications().getDefaultContextConfigurationFile();
		}

		// Identifier and class name are checked only for emptiness, not trimmed, so
		// whitespace-only values pass these checks.
		if (applicationIdentifier == null) {
			throw new Exception("The '/ICE-CONFIG/APPLICATIONS/APPLICATION/IDENTIFIER' node is missing from the Applications XML configuration file.");
		}
		if (applicationIdentifier.length() == 0) {
			throw new Exception("The '/ICE-CONFIG/APPLICATIONS/APPLICATION/IDENTIFIER' node contains an invalid Application identifier.");
		}

		if (applicationClassName == null) {
			throw new Exception("The '/ICE-CONFIG/APPLICATIONS/APPLICATION/CLASS' node is missing from the Applications XML configuration file.");
		}
		if (applicationClassName.length() == 0) {
			throw new Exception(" The '/ICE-CONFIG/APPLICATIONS/APPLICATION/CLASS' node does not contain a class name for the Application.");
		}

		if (applicationDirectoryName == null) {
			throw new Exception("The '/ICE-CONFIG/APPLICATIONS/APPLICATION/DIRECTORY' node is missing from the Applications XML configuration file.");
		}
		applicationDirectoryName = applicationDirectoryName.trim();
		if (applicationDirectoryName.length() == 0) {
			throw new Exception("The '/ICE-CONFIG/APPLICATIONS/APPLICATION/DIRECTORY' node contains an invalid Application directory path.");
		}

		// Variables are resolved only after validation, and the definition is added last, so an
		// application that fails a check adds nothing and its exception stops the parse.
		applicationDirectoryName = ICEConfiguration.resolveVariables(applicationDirectoryName);
		applicationDefinitions.add(new ApplicationDefinition(applicationIdentifier, applicationCode, applicationClassName, applicationDirectoryName, applicationConfigurationFile));
	}
	
	/**
	 * It loads in memory the Applications defined by the application definitions.
	 */
	public void loadApplicationsByDefinitions() throws Exception {
		List<ApplicationDefinition> applicationDefinitionsList = parent.getApplicationDefinitionsList();
		if (applicationDefinitionsList == null || applicationDefinitionsList.size() == 0) {
			return;
		}

		// An application that hits the serial limit is logged and skipped; any other exception
		// ends the loop, leaving applications already added registered on the parent.
		for (ApplicationDefinition applicationDefinition : applicationDefinitionsList) {
			try {
				WebContextApplication loadedApplication = loadApplicationByDefinition(applicationDefinition);
				parent.getApplications().addApplicationContext(applicationDefinition.getIdentifier(), loadedApplication);
			}
			catch (MuseProxySerialLimitReachedException le) {
				MuseProxy.log(1, this, le.getMessage());
				continue;
			}
			catch (Exception e) {
				throw e;
			}
		}
	}
	
	/**
	 * It loads in memory an Application defined by an application definition.
	 */
	public WebContextApplication loadApplicationByDefinition(ApplicationDefinition applicationDefinition) throws Exception {
		// Passes null metadata to the configuration loader.
		return loadApplicationByDefinition(applicationDefinition, null);
	}

	/**
	 * It loads in memory an Application defined by an application definition.
	 */
	public WebContextApplication loadApplicationByDefinition(ApplicationDefinition applicationDefinition, ConfigurationFileMetadata webContextConfigurationFileMetadata) throws Exception {
		File applicationDirectory = new File(applicationDefinition.getDirectory());

		String applicationClassName = applicationDefinition.getClassName();
		Class<?> applicationClass = null;
		try {
			applicationClass = Class.forName(applicationClassName);
		}
		catch (ClassNotFoundException e) {
			throw new Exception("The '/ICE-CONFIG/APPLICATIONS/APPLICATION/CLASS' node corresponding to " + applicationDefinition.getIdentifier() +
					" defines an invalid '" + applicationClassName + "' class that cannot be loaded:" + e.getMessage());
		}
		// The class must be a strict subclass of WebContext; one that is not a
		// WebContextApplication still fails at the cast below and is reported through the catch
		// there.
		if (applicationClass == WebContext.class || !WebContext.class.isAssignableFrom(applicationClass)) {
			throw new Exception("The '/ICE-CONFIG/APPLICATIONS/APPLICATION/CLASS' node defines an invalid '" + applicationClass + "' class that cannot be loaded: " + 
					"Class does not extends the '" + WebContext.class.getName() + "' class.");
		}

		String applicationIdentifier = applicationDefinition.getIdentifier();

		// create an application instance from the application class
		WebContextApplication application = null;
		try {
			// Requires a public constructor taking (String, File), since getConstructor finds only
			// public constructors.
			Constructor<?> constructor = applicationClass.getConstructor(new Class[]{String.class, File.class});
			application = (WebContextApplication)constructor.newInstance(applicationIdentifier, applicationDirectory);
			application.setCode(applicationDefinition.getCode());
		}
		catch (Exception e) {
			// Reflection wraps a constructor's own exception in InvocationTargetException, whose
			// message is often null, so the cause's message is used instead.
			String err = e.getMessage();
			if (err == null && e.getCause() != null) 
				err = e.getCause().getMessage();
			throw new Exception("The application " + applicationDefinition.getIdentifier() + " cannot be loaded: " + err);
		}

		// set up the application configuration
		String applicationConfigurationFile = applicationDefinition.getConfigurationFile();
		// File name and global custom HTTP headers supplier are set on the configuration before
		// the file is loaded, so the load can use them.
		WebContextConfiguration configuration = application.getConfiguration();
		configuration.setWebContextConfigurationFile(applicationConfigurationFile);
		configuration.setGlobalCustomHttpHeadersSupplier(parent.getParentWebContexts().getCustomHttpHeadersSupplier());
		
		// load the application configuration file
		WebContextConfigurationLoaderXml webContextConfigurationLoaderXml = configuration.getWebContextConfigurationLoaderXml(); 
		webContextConfigurationLoaderXml.setConfigurationFileName(applicationConfigurationFile);
		webContextConfigurationLoaderXml.setConfigurationFileDirectory(applicationDirectory);
		try {
			webContextConfigurationLoaderXml.load(webContextConfigurationFileMetadata);
			
			application.initSourcesPath();
			
   ApplicationsRefresher.checkApplicationDataModulesHandlerFile(application, null);
		}
		catch (MuseProxySerialLimitReachedException le) {
			// Serial-limit exceptions pass through unchanged so loadApplicationsByDefinitions can
			// skip just this application; HandledException keeps its message; anything else is
			// wrapped with the file name.
			throw le;
		}
		catch (HandledException he) {
			throw he;
		}
		catch (Exception e) {
			throw new Exception("The '/ICE-CONFIG/APPLICATIONS/APPLICATION/CONFIGURATION_FILE' node contains an invalid Application configuration file '" +
					applicationConfigurationFile + "' that cannot be loaded: " + e.getMessage());
		}

		return application;
	}

	/**
	 * It loads the metadata information of the Applications XML configuration file.
	 */
	public void saveConfigurationFileMetadata(String configurationFilePath) throws IOException {
			// Despite the name, reads metadata from the existing file and stores it on the parent;
			// a null or missing path raises IOException instead.
			if (configurationFilePath == null) {
				throw new IOException("Invalid Applications configuration file: \"null\".");
			}
			File applicationsFile = new File(configurationFilePath);
			if (!applicationsFile.exists()) {
				throw new IOException("Invalid Applications configuration file: \"" + configurationFilePath + "\".");
			}
			
			parent.setConfigurationFileMetadata(ConfigurationFileMetadata.getConfigurationFileMetadata(applicationsFile));
	}

	/**
	 * It sets the metadata information of the Applications XML configuration file.
	 */
	public void saveConfigurationFileMetadata(ConfigurationFileMetadata configurationFileMetadata) {
		// A null argument is ignored, keeping the parent's current metadata.
		if (configurationFileMetadata != null) {
			parent.setConfigurationFileMetadata(configurationFileMetadata);
		}
	}
}
