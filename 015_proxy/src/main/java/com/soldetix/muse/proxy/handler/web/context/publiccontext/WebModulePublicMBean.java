/*
 * Declares the JMX model description of the Public web module, built by the shared web-module
 * helper.
 */
package com.soldetix.muse.proxy.handler.web.context.publiccontext;

import com.soldetix.muse.proxy.jmx.ProxyMBeanUtil;

import javax.management.modelmbean.ModelMBeanInfo;

/**
 * The management interface of the Public Web Module.
 */
public interface WebModulePublicMBean
{
	public static final ModelMBeanInfo mBeanInfo = ProxyMBeanUtil.webModuleMBeanInfo("WebModulePublic",
		"The Public Web Module: serves the static files of the context.");
}
