/*
 * Keeps the web modules of one web context by identifier, filled by WebModulesLoaderXml. It
 * registers or unregisters each module's MBean in map order.
 */
package com.soldetix.muse.proxy.handler.web.context;

import java.util.LinkedHashMap;
import java.util.Map;

import javax.management.MBeanServer;

/**
 * The web modules of a web context, by identifier, in the order they were defined.
 */
public class WebModules
{
	private WebContext parentWebContext = null;
	/**
	 * Insertion-ordered: a later module with an existing identifier replaces the earlier one but
	 * keeps its position.
	 */
	private Map<String, WebModule> webModulesMap = new LinkedHashMap<String, WebModule>();
	private WebModulesLoaderXml webModulesLoaderXml = new WebModulesLoaderXml(this);

	public WebModules(WebContext parentWebContext)
	{
		this.parentWebContext = parentWebContext;
	}

	public WebContext getParentWebContext()
	{
		return parentWebContext;
	}

	public Map<String, WebModule> getWebModulesMap()
	{
		return webModulesMap;
	}

	public WebModulesLoaderXml getWebModulesLoaderXml()
	{
		return webModulesLoaderXml;
	}

	public void registerMBean(MBeanServer mbeanServer, String rootObjectName) throws Exception
	{
		// An exception from one module ends the loop, so the modules after it are not registered.
		for (WebModule webModule : webModulesMap.values())
		{
			webModule.registerMBean(mbeanServer, rootObjectName);
		}
	}

	public void unregisterMBean(MBeanServer mbeanServer) throws Exception
	{
		for (WebModule webModule : webModulesMap.values())
		{
			webModule.unregisterMBean(mbeanServer);
		}
	}
}
