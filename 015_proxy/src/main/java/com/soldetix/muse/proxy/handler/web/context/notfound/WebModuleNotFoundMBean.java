/*
 * Declares the JMX model description of the NotFound web module, built by the shared web-module
 * helper.
 */
package com.soldetix.muse.proxy.handler.web.context.notfound;

import com.soldetix.muse.proxy.jmx.ProxyMBeanUtil;

import javax.management.modelmbean.ModelMBeanInfo;

/**
 * The management interface of the NotFound Web Module.
 */
public interface WebModuleNotFoundMBean
{
	public static final ModelMBeanInfo mBeanInfo = ProxyMBeanUtil.webModuleMBeanInfo("WebModuleNotFound",
		"The NotFound Web Module: replies 404 Not Found.");
}
