/*
 * The base class holds the directory, the context configuration, the variables and a FreeMarker
 * configuration. Subclasses supply MBean registration and may override specificSettings and
 * updateDocumentForSaveToDiskAction. The constructor sets the variables and the template loader
 * once. Because clone is shallow, every per-request clone shares these with the configured
 * context. For each request, handleRequest picks the first matching web module, clones it and
 * binds the clone to this context. Most getters delegate to the WebContextConfiguration, its
 * activation rules or its file sets.
 */
package com.soldetix.muse.proxy.handler.web.context;

import com.soldetix.ice.util.ICEProperties;
import com.soldetix.ice.util.ICEXmlUtil;
import com.soldetix.ice.util.configuration.ICEConfiguration;
import com.soldetix.muse.proxy.core.MuseProxy;
import com.soldetix.muse.proxy.core.Request;
import com.soldetix.muse.proxy.handler.web.RequestHandlerWeb;
import com.soldetix.muse.proxy.jmx.ProxyMBeanUtil;
import com.soldetix.muse.proxy.util.MuseProxyServerUtils;

import freemarker.cache.FileTemplateLoader;
import freemarker.template.Configuration;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.management.MBeanServer;

import org.w3c.dom.Document;

/**
 * A web context: a directory holding the context configuration (WEB-INF/web.xml), the resources
 * served from its www directory, and the web modules that handle its requests. The request
 * handler clones the configured context for every request, and the context hands the request to
 * the first web module mapping that maps it.
 */
public abstract class WebContext implements Cloneable
{
	/**
	 * The resources directory, relative to the context directory.
	 */
	public static final String RESOURCES_DIRECTORY_NAME = "www";

	/**
	 * The stylesheets directory, relative to the resources directory.
	 */
	public static final String STYLESHEETS_DIRECTORY_NAME = "stylesheets";

	protected String identifier = null;
	protected File directory = null;
	protected WebContextConfiguration configuration = null;
	/**
	 * Null until setParentRequestHandler is called after construction.
	 */
	protected RequestHandlerWeb parentRequestHandler = null;

	/**
	 * Shared by the clones, so templates are cached once per configured context.
	 */
	private Configuration fmConfiguration = null;

	/**
	 * The variables this context resolves besides the system ones: WEB_CONTEXT_HOME is the context
	 * directory.
	 */
	private ICEProperties variables = new ICEProperties();

	public WebContext(String identifier, File directory) throws Exception
	{
		this.identifier = identifier;
		this.directory = directory;
		// Uses the absolute path, not the canonical one, so symbolic links in the path stay as
		// they are.
		variables.setValue("WEB_CONTEXT_HOME", directory.getAbsolutePath());
		// An unresolved placeholder comes back as the same text. In that case MUSE_HOME is left
		// out rather than set to the literal "${MUSE_HOME}".
		String museHome = ICEConfiguration.resolveVariables("${MUSE_HOME}");
		if (!"${MUSE_HOME}".equals(museHome))
		{
			variables.setValue("MUSE_HOME", museHome);
		}
		configuration = new WebContextConfiguration(this);

		// setTemplateLoader is called only if www exists when the context is built. This class
		// sets the loader nowhere else, so a directory created later is not picked up.
		fmConfiguration = new Configuration(Configuration.VERSION_2_3_30);
		// The encoding used to read templates that do not declare their own.
		fmConfiguration.setDefaultEncoding("UTF-8");
		if (getResourcesDirectory().isDirectory())
		{
			fmConfiguration.setTemplateLoader(new FileTemplateLoader(getResourcesDirectory()));
		}
	}

	/**
	 * Hands the request to a clone of the web module chosen by the first web module mapping that
	 * maps it.
	 */
	public void handleRequest(Request request) throws Exception
	{
		WebModule mappedWebModule = null;
		// Iterates over a copy, so a change to the configuration's list during matching does not
		// affect this request.
		List<WebModuleMapping> webModuleMappings = new ArrayList<WebModuleMapping>(configuration.getWebModuleMappingsList());
		for (WebModuleMapping webModuleMapping : webModuleMappings)
		{
			// Null entries are skipped. The assignment inside the condition keeps the mapped
			// module, and the first non-null result ends the search, so mapping order decides: if
			// mappings A and B both match, A's module handles the request.
			if (webModuleMapping != null && (mappedWebModule = webModuleMapping.getMappedObject(request)) != null)
			{
				break;
			}
		}
		if (mappedWebModule == null)
		{
			throw new Exception("No Web Module of the \"" + identifier + "\" Web Context is mapped for the request: " + request.getURL());
		}
		// The mapped module is the configured one. Cloning gives this request its own instance, so
		// setParentContext applies to the clone.
		WebModule webModule = (WebModule) mappedWebModule.clone();
		webModule.setParentContext(this);
		MuseProxy.log(4, this, "[WebContext.id=" + identifier + "][WebModule.id=" + webModule.getIdentifier() + "] Assigned Web Module to handle the request.");
		webModule.handleRequest(request);
	}

	/**
	 * Called once the context configuration is loaded; contexts which publish global settings
	 * override it.
	 */
	public void specificSettings()
	{
	}

	public abstract void registerMBean(MBeanServer mbeanServer, String rootObjectName) throws Exception;

	public abstract void unregisterMBean(MBeanServer mbeanServer) throws Exception;

	public String getIdentifier()
	{
		return identifier;
	}

	public String getName()
	{
		return configuration.getName();
	}

	public String getDescription()
	{
		return configuration.getDescription();
	}

	public WebContextConfiguration getConfiguration()
	{
		return configuration;
	}

	public long getAuthenticationTimeout()
	{
		return configuration.getAuthenticationTimeout();
	}

	public File getDirectory()
	{
		return directory;
	}

	public File getResourcesDirectory()
	{
		// Builds a new File on every call, and nothing here checks that it exists.
		return new File(directory, RESOURCES_DIRECTORY_NAME);
	}

	public String getResourcesDirectoryCanonicalPath() throws IOException
	{
		// Resolves ".", ".." and links through the file system, so unlike getResourcesDirectory it
		// can throw IOException.
		return getResourcesDirectory().getCanonicalPath();
	}

	public File getStylesheetsDirectory()
	{
		return new File(getResourcesDirectory(), STYLESHEETS_DIRECTORY_NAME);
	}

	/**
	 * The location of a stylesheet of the JMX stylesheets directory.
	 */
	public String getJmxStylesheetLocation(String stylesheetName)
	{
		return ProxyMBeanUtil.getJmxStylesheetLocation(stylesheetName);
	}

	public Configuration getFMConfiguration()
	{
		return fmConfiguration;
	}

	public Map<String, WebContextMIMEMapping> getMIMEMappingsMap()
	{
		return configuration.getMimeMappingsMap();
	}

	/**
	 * The type of the first file set whose patterns match the path relative to the resources
	 * directory, or null when none does.
	 */
	public WebContextFileSetType getFileSetTypeForResource(String resourcePath)
	{
		return configuration.getFileSets().getFileSetTypeForResource(resourcePath);
	}

	/**
	 * Whether the matching file set asks for its files to go through FreeMarker; null when the
	 * file set does not say, or no file set matches.
	 */
	public Boolean isPreProcessingForResource(String resourcePath)
	{
		return configuration.getFileSets().isPreProcessingForResource(resourcePath);
	}

	public boolean isPrivateResource(String resourcePath)
	{
		// equals is called on the constant, so a null file-set type, which is what
		// getFileSetTypeForResource returns when nothing matches, gives false.
		return WebContextFileSetType.PRIVATE.equals(getFileSetTypeForResource(resourcePath));
	}

	public boolean isUseCanonicalPath()
	{
		return configuration.isUseCanonicalPath();
	}

	public List<URLPattern> getUrlRules()
	{
		return configuration.getWebContextActivationRules().getUrlRules();
	}

	public List<IPRule> getServerIpRules()
	{
		return configuration.getWebContextActivationRules().getServerIpRules();
	}

	public String getExpiry()
	{
		return configuration.getWebContextActivationRules().getExpiry();
	}

	/**
	 * Resolves ${WEB_CONTEXT_HOME}, ${MUSE_HOME} and the system variables in the text.
	 */
	public String resolveVariables(String text)
	{
		// Uses the variables built in the constructor, so "${WEB_CONTEXT_HOME}/www" becomes the
		// context directory's absolute path followed by "/www".
		return ICEConfiguration.resolveVariables(text, variables);
	}

	/**
	 * Turns a leading context or install directory back into its variable.
	 */
	public String revertVariables(String text)
	{
		// The third argument is true exactly when the file separator is a backslash, as on
		// Windows.
		return ICEConfiguration.revertVariables(text, variables, File.separatorChar == '\\', null);
	}

	public RequestHandlerWeb getParentRequestHandler()
	{
		return parentRequestHandler;
	}

	public void setParentRequestHandler(RequestHandlerWeb parentRequestHandler)
	{
		this.parentRequestHandler = parentRequestHandler;
	}

	/**
	 * The context configuration file, parsed anew.
	 */
	public Document createWebContextConfigurationDocument()
	{
		try
		{
			// Any failure while reading or parsing becomes an unchecked RuntimeException. Its
			// message carries the file and the cause's message, but not the cause itself.
			return ICEXmlUtil.createXmlDocument(getConfigurationFile(), false);
		}
		catch (Exception e)
		{
			throw new RuntimeException("Invalid '" + getConfigurationFile() + "' Web Context configuration file: " + e.getMessage());
		}
	}

	/**
	 * Lets the context update the document, then writes it over the context configuration file.
	 */
	public void saveUpdatedDocumentToDisk(Document configurationDocument)
	{
		// The subclass hook runs before the write so that its changes reach the file. If
		// saveFileToDisk returns false the method throws, and the hook's changes remain in the
		// document that was passed in.
		updateDocumentForSaveToDiskAction(configurationDocument);
		if (MuseProxyServerUtils.saveFileToDisk(getConfigurationFile(), configurationDocument))
		{
			MuseProxy.log(4, this, "Web Context configuration file " + getConfigurationFile().getAbsolutePath() + " was successfully saved.");
		}
		else
		{
			throw new RuntimeException("Cannot save the Web Context configuration file '" + getConfigurationFile() + "'.");
		}
	}

	/**
	 * Updates the configuration document before it is saved; the base changes nothing.
	 */
	protected void updateDocumentForSaveToDiskAction(Document configurationDocument)
	{
	}

	private File getConfigurationFile()
	{
		// Resolved against the context directory on every call, so the file name is read from the
		// configuration each time.
		return new File(directory, configuration.getWebContextConfigurationFileName());
	}

	/**
	 * The copy is shallow. Clones share the identifier, directory, configuration, variables and
	 * parent handler, so a change made to any of these through one clone is seen by all.
	 */
	@Override
	public Object clone() throws CloneNotSupportedException
	{
		return super.clone();
	}
}
