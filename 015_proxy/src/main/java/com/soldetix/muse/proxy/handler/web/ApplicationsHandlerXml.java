package com.soldetix.muse.proxy.handler.web;

import com.soldetix.muse.proxy.core.MuseProxy;
import com.soldetix.muse.proxy.handler.web.context.application.DataHandler;
import com.soldetix.muse.proxy.handler.web.context.application.WebContextApplication;
import com.soldetix.muse.proxy.util.limits.UsageLimitsManager;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * This class manages a DataHandler where data is erased or modified consistently and
 * allows to save all elements as Applications XML objects.
 */
public class ApplicationsHandlerXml extends DataHandler {

 private Applications applications = null;
	private String configurationFilePath = null;
	private ConfigurationFileMetadata configurationFileMetadata = null;
	private List<ApplicationDefinition> applicationDefinitionsList = null;
	private ApplicationsLoaderXml configurationLoaderXml = null;
	private ApplicationsSaverXml configurationSaverXml = null;
	private WebContexts parentWebContexts = null;
 
 private boolean expiryError = false;
 /**
  * Default status. Each parse resets it to 410, and an EXPIRY_ERROR element can override it.
  */
 private int expiryErrorStatus = 410; 
 
 public ApplicationsHandlerXml(Applications applications, WebContexts parentWebContexts) {
 	this.applications = applications;
 	this.parentWebContexts = parentWebContexts;
		configurationLoaderXml = new ApplicationsLoaderXml(this);
		configurationSaverXml = new ApplicationsSaverXml(this);
		// Starts empty rather than null, so the getter returns a list before the first load.
		applicationDefinitionsList = new ArrayList<ApplicationDefinition>();
 }

	/**
	 * It loads the application definitions list from the Applications XML configuration file.
	 */
	public List<ApplicationDefinition> loadApplicationDefinitionsList() throws Exception {
		// Returns the parsed list without storing it or loading applications. Parsing still resets
		// and updates the expiry settings, the default configuration file and the usage limits
		// settings.
		return configurationLoaderXml.loadApplicationDefinitionsList(configurationFilePath);
	}
	
 /**
  * It loads data from xml files
  */
 public void load() throws Exception {
 	// The list is stored before applications are built because the loader reads it back from this
 	// handler. If a later step throws, the new list stays in place.
 	applicationDefinitionsList = configurationLoaderXml.loadApplicationDefinitionsList(configurationFilePath);
  loadApplicationsByDefinitions();
  // Metadata is taken only after every application loaded, so a failed load keeps the previous
  // metadata.
  configurationLoaderXml.saveConfigurationFileMetadata(configurationFilePath);
  
  /* For each application defined by an application definition, read de usage limits from the file defined by that application (if there is one) */
  UsageLimitsManager usageLimitsManager = MuseProxy.getUsageLimitsManager();
  // Usage limits are read only when a manager exists, using the same list just stored.
  if (usageLimitsManager != null){
	  usageLimitsManager.load(applicationDefinitionsList);
  }
 }
 
 public void loadApplicationsByDefinitions() throws Exception {
 	configurationLoaderXml.loadApplicationsByDefinitions();
 }
 
 public WebContextApplication loadApplicationByDefinition(ApplicationDefinition applicationDefinition, ConfigurationFileMetadata webContextConfigurationFileMetadata) throws Exception {
  return configurationLoaderXml.loadApplicationByDefinition(applicationDefinition, webContextConfigurationFileMetadata);
 }
 
 /**
  * It saves the Applications as XML file.
  */
 public void save() throws Exception {
 	configurationSaverXml.save(configurationFilePath);
 }
 
 public Applications getApplications() {
  return applications;
 }
 
 public void setApplications(Applications applications) {
 	this.applications = applications;
 }

 /**
  * It returns the Applications XML configuration file path.
  */
 public String getConfigurationFilePath() {
  return configurationFilePath;
 }

 /**
  * It sets the Applications XML configuration file path.
  */
 public void setConfigurationFilePath(String configurationFilePath) {
  this.configurationFilePath = configurationFilePath;
 }
 
 public void setConfigurationFileMetadata(ConfigurationFileMetadata configurationFileMetadata) {
 	this.configurationFileMetadata = configurationFileMetadata;
 }
 
 public ConfigurationFileMetadata getConfigurationFileMetadata() {
 	return configurationFileMetadata;
 }

 /**
  * It loads the metadata information of the Applications XML configuration file.
  */
 public void saveConfigurationFileMetadata() throws IOException {
 	configurationLoaderXml.saveConfigurationFileMetadata(configurationFilePath);
 }

 /**
  * It sets the metadata information of the Applications XML configuration file.
  */
 public void saveConfigurationFileMetadata(ConfigurationFileMetadata configurationFileMetadata) {
 	// A null argument is ignored and the current metadata is kept.
 	configurationLoaderXml.saveConfigurationFileMetadata(configurationFileMetadata);
 }
 
 public void setApplicationDefinitionsList(List<ApplicationDefinition> applicationDefinitionsList) {
 	this.applicationDefinitionsList = applicationDefinitionsList;
 }

 public List<ApplicationDefinition> getApplicationDefinitionsList() {
 	return applicationDefinitionsList;
 }

	public WebContexts getParentWebContexts() {
		return parentWebContexts;
	}

 public int getExpiryErrorStatus() {
  return expiryErrorStatus;
 }
 public void setExpiryErrorStatus(int expiryErrorStatus) {
  this.expiryErrorStatus = expiryErrorStatus;
 }
 public boolean isExpiryError() {
  return expiryError;
 }
 public void setExpiryError(boolean expiryError) {
  this.expiryError = expiryError;
 }
}
