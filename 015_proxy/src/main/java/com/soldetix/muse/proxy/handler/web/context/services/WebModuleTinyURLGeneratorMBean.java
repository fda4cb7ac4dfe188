/*
 * Declares the JMX view of the TinyURL generator service, with its name and configuration file as
 * read-only attributes.
 */
package com.soldetix.muse.proxy.handler.web.context.services;

import com.soldetix.muse.proxy.jmx.ProxyMBeanUtil;

import javax.management.modelmbean.ModelMBeanInfo;

/**
 * The management interface of the TinyURL generator service.
 */
public interface WebModuleTinyURLGeneratorMBean
{
	public String getServiceName();

	public String getTinyURLConfigurationFile();

	/**
	 * Each extra attribute is given as a name, a description and a getter, and those getters are
	 * the methods declared above.
	 */
	public static final ModelMBeanInfo mBeanInfo = ProxyMBeanUtil.webModuleMBeanInfo("WebModuleTinyURLGenerator",
		"The TinyURL generator service: creates TinyURLs from POST requests.",
		"SERVICE_NAME", "The name of the service.", "getServiceName",
		"TINY_URL_CONFIGURATION_FILE", "The file with the TinyURLs configuration.", "getTinyURLConfigurationFile");
}
