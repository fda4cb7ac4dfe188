package com.soldetix.muse.proxy.handler.web.context;

import com.soldetix.muse.proxy.core.MuseProxy;
import com.soldetix.muse.proxy.handler.web.ConfigurationFileMetadata;
import com.soldetix.muse.proxy.handler.web.Pair;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Supplier;

/**
 * 
 * This class contains configuration definitions contained by a web context
 * 
 */
public class WebContextConfiguration
{
	/**
	 * Holds the settings of one web context. Collections are created empty by initDefaultValues
	 * and returned live, so the XML loader and other callers fill them in place.
	 */
	private WebContext webContext = null;
	private String webContextConfigurationFileName = null; // relative path to context configuration file
	private ConfigurationFileMetadata configurationFileMetadata = null; // configuration file's metadata
	
	private String 									name = null;
	private String 									description = null;
	/**
	 * -1 means no context-specific value. getAuthenticationTimeout then reads the global option.
	 */
	private long                                   authenticationTimeout = -1;
	private WebModules                             webModules = null;
	private List<WebModuleMapping>                 webModuleMappingsList = null;
	private WebModuleAuthenticationRelations       webModuleAuthenticationRelations = null;
	private WebContextFileSets                     fileSets = null;
	private Map<String, WebContextMIMEMapping>     mimeMappingsMap = null;
	
	/**
	 * Field initializers run before the constructor body, so the loader receives this instance
	 * while webContext is still null and the defaults are not yet set.
	 */
	private WebContextConfigurationLoaderXml       webContextConfigurationLoaderXml = new WebContextConfigurationLoaderXml(this);
	
	private WebContextActivationRules webContextActivationRules = null;
	/**
	 * The supplier is called on every read rather than its result being cached.
	 */
	private Supplier<List<Pair<String, String>>> globalCustomHttpHeadersSupplier = null;
	private List<Pair<String, String>> customHttpHeaders = null;
	
	/**
	 * Global headers are inherited unless turned off.
	 */
	private boolean inheritGlobalHttpHeaders = true;

	/**
	 * Off unless set.
	 */
	private boolean useCanonicalPath = false;
	
	/**
	 * Stays null unless set. No default locale is assigned.
	 */
	private Locale locale = null;
	
	/**
	 * 
	 * Creates a WebContextConfiguration
	 * 
	 */
	public WebContextConfiguration(WebContext webContext)
	{
		this.webContext = webContext;
		
		initDefaultValues();
	}
	
	/**
	 * 
	 * Initializes configuration values with default values
	 * 
	 */
	private void initDefaultValues()
	{
		// Empty strings rather than null, so name and description are non-null unless a setter
		// passes null.
		name = "";
		description = "";
		authenticationTimeout = -1;
		webContextActivationRules = new WebContextActivationRules();
		
		// Every collection starts empty and non-null. customHttpHeaders, locale and the header
		// supplier are not initialized here and stay null.
		webModules = new WebModules(webContext);
		webModuleMappingsList = new ArrayList<WebModuleMapping>();
		webModuleAuthenticationRelations = new WebModuleAuthenticationRelations();
		fileSets = new WebContextFileSets();
		mimeMappingsMap = new LinkedHashMap<String, WebContextMIMEMapping>();
	}
	
	/**
	 * 
	 * Sets the web context's name
	 * 
	 * @param name - the web context's name.
	 */
	public void setName(String name)
	{
		this.name = name;
	}
	
	/**
	 * 
	 * Returns the web context's name
	 * 
	 * @return the web context's name.
	 */
	public String getName()
	{
		return name;
	}
	
	/**
	 * 
	 * Sets the description for this context.
	 * 
	 * @param description - the context description.
	 */
	public void setDescription(String description)
	{
		this.description = description;
	}
	
	/**
	 * 
	 * Returns the description for this context.
	 * 
	 * @return the context description.
	 */
	public String getDescription()
	{
		return description;
	}
	
	/**
	 * 
	 * Returns this context authentication timeout.<br>This represent the maximum period (in milliseconds) between two consecutive requests made by the client browser; 
	 * if this value is exceeded the authentication object will be removed from this context configurations.<br>
	 * If this value is -1, the global authentication timeout (WEB_AUTHENTICATION_TIMEOUT) is returned. 
	 * 
	 * @return this context authentication timeout.<br>This represent the maximum period (in milliseconds) between two consecutive requests made by the client browser; 
	 * if this value is exceeded the authentication object will be removed from this context configurations.<br>
	 * If this value is -1, the global authentication timeout (WEB_AUTHENTICATION_TIMEOUT) is returned.
	 */
	public long getAuthenticationTimeout()
	{
		// Only exactly -1 falls back to WEB_AUTHENTICATION_TIMEOUT, read from the options on each
		// call. Any other value, other negatives included, is returned as is. Since expiry tests
		// elapsed <= timeout, a negative value makes every authentication expire at its next
		// check.
		if (authenticationTimeout == -1)
			return MuseProxy.getOptions().getLong("WEB_AUTHENTICATION_TIMEOUT");
		
		return authenticationTimeout;
	}
	
	/**
	 * 
	 * Sets the context authentication timeout value.<br>This represent the maximum period (in milliseconds) between two consecutive requests made by the client browser; 
	 * if this value is exceeded the authentication object will be removed from this context configurations.
	 * 
	 * @param authenticationTimeout - the context authentication timeout value.<br>This represent the maximum period (in milliseconds) between two consecutive requests made by the client browser; 
	 * if this value is exceeded the authentication object will be removed from this context configurations.
	 */
	public void setAuthenticationTimeout(long authenticationTimeout)
	{
		this.authenticationTimeout = authenticationTimeout;
	}
	
	/**
	 * 
	 * Returns a list of WebModuleMapping defined for this context.
	 * 
	 * @return a list of WebModuleMapping defined for this context.
	 */
	public List<WebModuleMapping> getWebModuleMappingsList()
	{
		// Returns the live list, so additions by the caller change this configuration.
		return webModuleMappingsList;
	}
	
	/**
	 * 
	 * Returns the WebModuleAuthenticationRelations defined for this context.
	 * 
	 * @return the WebModuleAuthenticationRelations defined for this context.
	 */
	public WebModuleAuthenticationRelations getWebModuleAuthenticationRelations()
	{
		return webModuleAuthenticationRelations;
	}
	
	/**
	 * 
	 * Returns the WebContextFileSets containing file sets definitions for this context
	 * 
	 * @return the WebContextFileSets containing file sets definitions for this context
	 */
	public WebContextFileSets getFileSets()
	{
		return fileSets;
	}
	
	/**
	 * 
	 * Returns the "Map" containing mime mappings definitions for this context.
	 * 
	 * @return the "Map" containing mime mappings definitions for this context.
	 */
	public Map<String, WebContextMIMEMapping> getMimeMappingsMap()
	{
		return mimeMappingsMap;
	}
	
	/**
	 * 
	 * Return the WebModules that are currently defined for this context.
	 * 
	 * @return the WebModules that are currently defined for this context.
	 */
	public WebModules getWebModules()
	{
		return webModules;
	}
	
	/**
	 * 
	 * Returns the responsible for loading configurations of this context from its webProfile configuration file.
	 * 
	 * @return the responsible for loading configurations of this context from its webProfile configuration file.
	 */
	public WebContextConfigurationLoaderXml getWebContextConfigurationLoaderXml()
	{
		return webContextConfigurationLoaderXml;
	}
	
	/**
	 * 
	 * Returns the context
	 * 
	 * @return the context
	 */
	public WebContext getWebContext()
	{
		return webContext;
	}
	
	/**
	 * 
	 * Returns the relative configuration path to this context's WebProfile file.
	 * 
	 * @return the relative configuration path to this context's WebProfile file.
	 */
	public String getWebContextConfigurationFileName()
	{
		return webContextConfigurationFileName;
	}
	
	/**
	 * 
	 * Sets the relative configuration path to this context's WebProfile file.
	 * 
	 * @param webContextConfigurationFileName - the relative configuration path to this context's WebProfile file.
	 */
	public void setWebContextConfigurationFile(String webContextConfigurationFileName)
	{
		this.webContextConfigurationFileName = webContextConfigurationFileName;
	}
	
	/**
	 * 
	 * Returns an Object containing rules to be used in activating this context.
	 * 
	 * @return an Object containing rules to be used in activating this context.
	 */
	public WebContextActivationRules getWebContextActivationRules()
	{
		return webContextActivationRules;
	}
	
	/**
	 * 
	 * Sets the configuration file metadata
	 * 
	 */
	public void setConfigurationFileMetadata(ConfigurationFileMetadata configurationFileMetadata)
	{
		this.configurationFileMetadata = configurationFileMetadata;
	}
	
	/**
	 * 
	 * Returns the configuration file metadata
	 * 
	 * @return the configuration file metadata
	 */
	public ConfigurationFileMetadata getConfigurationFileMetadata()
	{
		return configurationFileMetadata;
	}

	/**
	 * Returns the list of additional HTTP headers as pairs of key-value strings.
	 * 
	 * @return list of additional HTTP headers as pairs of key-value strings
	 */
	public List<Pair<String, String>> getGlobalCustomHttpHeaders() {
		if (globalCustomHttpHeadersSupplier != null) {
			// Invoked on each call, so the result can differ between calls. The method returns
			// null when no supplier has been set.
			return globalCustomHttpHeadersSupplier.get();
		}
		return null;
	}

	/**
	 * Sets a supplier to provide additional HTTP headers as list of pairs of key-value strings.
	 *
	 * @param globalCustomHttpHeadersSupplier the supplier of additional HTTP headers
	 */
	public void setGlobalCustomHttpHeadersSupplier(final Supplier<List<Pair<String, String>>> globalCustomHttpHeadersSupplier) {
		this.globalCustomHttpHeadersSupplier = globalCustomHttpHeadersSupplier;
	}

	/**
	 * @return true if global HTTP custom headers should be inherited, false otherwise
	 */
	public boolean isInheritGlobalHttpHeaders() {
		return inheritGlobalHttpHeaders;
	}

	/**
	 * @param inheritGlobalHttpHeaders true if global HTTP custom headers should be inherited, false otherwise
	 */
	public void setInheritGlobalHttpHeaders(final boolean inheritGlobalHttpHeaders) {
		this.inheritGlobalHttpHeaders = inheritGlobalHttpHeaders;
	}

	/**
	 * Returns true if the canonical path should be used.
	 *
	 * @return true if the canonical path should be used.
	 */
	public boolean isUseCanonicalPath() {
		return useCanonicalPath;
	}

	/**
	 * Set use canonical path
	 *
	 * @param useCanonicalPath true or false
	 */
	public void setUseCanonicalPath(boolean useCanonicalPath) {
		this.useCanonicalPath = useCanonicalPath;
	}

	public List<Pair<String, String>> getCustomHttpHeaders() {
		// Null until set. It is not created with the other collections.
		return customHttpHeaders;
	}

	public void setCustomHttpHeaders(final List<Pair<String, String>> customHttpHeaders) {
		this.customHttpHeaders = customHttpHeaders;
	}

	public Locale getLocale() {
		// Null until set.
		return locale;
	}

	public void setLocale(Locale locale) {
		this.locale = locale;
	}
}
