/*
 * Keeps the proxy's named web contexts in an insertion-ordered map, together with an Applications
 * collection and the custom HTTP headers, and drives reloading through a WebContextsLoaderXml
 * bound to this object. A refresh unregisters the contexts' MBeans, reloads, refreshes the filter
 * manager, and re-registers the contexts. The map and header fields are volatile, so a whole
 * replacement is seen by other threads, while `addWebContext` changes the current map in place.
 */
package com.soldetix.muse.proxy.handler.web;

import com.soldetix.muse.proxy.core.MuseProxy;
import com.soldetix.muse.proxy.handler.web.context.WebContext;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

import javax.management.MBeanServer;

public class WebContexts {
	/**
	 * Prefix passed to every context when it registers its MBean.
	 */
	public static final String WEB_CONTEXT_MBEAN_ROOT_OBJECT_REGISTRATION_NAME = "com.soldetix.muse.proxy.handler.web.context:";
	public static final String WEB_CONTEXT_DEFAULT_CONFIGURATION_FILE = "WEB-INF/web.xml";
	private volatile String defaultContextConfigurationFile = null;
	private volatile Map<String, WebContext> webContexts = null;
	private WebContextsLoaderXml webContextsLoaderXml = new WebContextsLoaderXml(this);
	private Applications applications = null;
	protected volatile List<Pair<String, String>> customHttpHeaders = null;
	/**
	 * Bound in the constructor to `getCustomHttpHeaders`, so each call reads the field and sees
	 * later `setCustomHttpHeaders` replacements.
	 */
	protected volatile Supplier<List<Pair<String, String>>> customHttpHeadersSupplier  = null ;

	public WebContexts() {
		customHttpHeadersSupplier = this::getCustomHttpHeaders;
		webContexts = new LinkedHashMap<>();
		applications = new Applications();
	}

	/**
	 * The flag makes re-registration happen, even after a load failure, only when unregistering
	 * finished. It then registers whatever contexts the map holds at that point.
	 */
	public synchronized void refresh() throws Exception{
		boolean unregistered = false;
		try {
			unregisterMBeanExcApps();
			unregistered = true;
			webContextsLoaderXml.load(true, true);
			MuseProxy.getFilterManager().refresh();
		} finally {
			if(unregistered) {
				registerMBeanExcApps();
			}
		}
	}

	/**
	 * Runs the loader only; MBeans and the filter manager are left alone.
	 */
	public synchronized void refreshCustomHttpHeaders() throws Exception{
		webContextsLoaderXml.load(false, true);

	}

	public WebContext getWebContextByIdentifier(String identifier) {
		if(identifier == null) { return null; }
		
		return webContexts.get(identifier);
	}

	/**
	 * Adds a context to the contexts map.
	 *
	 * @param webContextIdentifier the context identifier
	 * @param webContext the context
	 */
	public void addWebContext(String webContextIdentifier, WebContext webContext) {
		// Blank identifiers and null contexts are ignored, and an existing identifier is
		// overwritten.
		if(webContextIdentifier == null || webContextIdentifier.length() == 0) { return; }
		if(webContext == null) { return; }
		
		webContexts.put(webContextIdentifier, webContext);
	}

	/**
	 * Replaces the actual context map with the given one.
	 *
	 * @param theNewMap the new map
	 */
	public void replaceWebContexts(Map<String, WebContext> theNewMap) {
		// Swaps the reference rather than copying; later `addWebContext` calls change the given
		// map.
		webContexts = theNewMap;
	}

	public String getDefaultContextConfigurationFile() {
		return defaultContextConfigurationFile;
	}

	public void setDefaultContextConfigurationFile(String defaultContextConfigurationFile) {
		this.defaultContextConfigurationFile = defaultContextConfigurationFile;
	}

	public WebContextsLoaderXml getWebContextLoaderXml() {
		return webContextsLoaderXml;
	}

	public Applications getApplications() {
		return applications;
	}

	public void setApplications(Applications applications) {
		this.applications = applications;
	}

	public List<Pair<String, String>> getCustomHttpHeaders() {
		return customHttpHeaders;
	}

	public Supplier<List<Pair<String, String>>> getCustomHttpHeadersSupplier() {
		return customHttpHeadersSupplier;
	}

	public void setCustomHttpHeaders(List<Pair<String, String>> customHttpHeaders) {
		this.customHttpHeaders = customHttpHeaders;
	}

	/**
	 * Registers both the web contexts and the application contexts. The `ExcApps` variants handle
	 * only the web contexts, so a refresh leaves application MBeans as they are.
	 */
	public void registerMBean(MBeanServer mbeanServer) throws Exception {
		for(String webContextIdentifier : webContexts.keySet()) {
			WebContext webContext = webContexts.get(webContextIdentifier);
			webContext.registerMBean(mbeanServer, WEB_CONTEXT_MBEAN_ROOT_OBJECT_REGISTRATION_NAME);
		}

		for(String applicationIdentifier : applications.getApplicationContexts().keySet() ) {
			WebContext webContext = applications.getApplicationContextByIdentifier(applicationIdentifier);
			webContext.registerMBean(mbeanServer, WEB_CONTEXT_MBEAN_ROOT_OBJECT_REGISTRATION_NAME);
		}
	}

	public void unregisterMBeanExcApps() throws Exception {
		MBeanServer mbeanServer = MuseProxy.getMBeanServer();
		for(String webContextIdentifier : webContexts.keySet()) {
			WebContext webContext = webContexts.get(webContextIdentifier);
			webContext.unregisterMBean(mbeanServer);
		}
	}

	public void registerMBeanExcApps() throws Exception {
		MBeanServer mbeanServer = MuseProxy.getMBeanServer();
		for(String webContextIdentifier : webContexts.keySet()) {
			WebContext webContext = webContexts.get(webContextIdentifier);
			webContext.registerMBean(mbeanServer, WEB_CONTEXT_MBEAN_ROOT_OBJECT_REGISTRATION_NAME);
		}
	}
}
