/*
 * Declares the JMX view of the Proxy Information service, whose one extra attribute is read
 * through getServiceName.
 */
package com.soldetix.muse.proxy.handler.web.context.services;

import com.soldetix.muse.proxy.jmx.ProxyMBeanUtil;

import javax.management.modelmbean.ModelMBeanInfo;

/**
 * The management interface of the Proxy Information service.
 */
public interface WebModuleProxyInformationMBean
{
	public String getServiceName();

	/**
	 * The extra attribute is given as a name, a description and a getter.
	 */
	public static final ModelMBeanInfo mBeanInfo = ProxyMBeanUtil.webModuleMBeanInfo("WebModuleProxyInformation",
		"The Proxy Information service: the proxy ID, version and filters as XML.",
		"SERVICE_NAME", "The name of the service.", "getServiceName");
}
