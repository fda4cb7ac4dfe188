/*
 * Declares the JMX model description of the Services web context, built by the shared web-context
 * helper.
 */
package com.soldetix.muse.proxy.handler.web.context.services;

import com.soldetix.muse.proxy.jmx.ProxyMBeanUtil;

import javax.management.modelmbean.ModelMBeanInfo;

/**
 * The management interface of the Services Web Context.
 */
public interface WebContextServicesMBean
{
	public static final ModelMBeanInfo mBeanInfo = ProxyMBeanUtil.webContextMBeanInfo("WebContextServices",
		"The Services Web Context: the proxy information and the TinyURL generator.");
}
