/*
 * Declares the JMX model description of the Public web context, built by the shared web-context
 * helper.
 */
package com.soldetix.muse.proxy.handler.web.context.publiccontext;

import com.soldetix.muse.proxy.jmx.ProxyMBeanUtil;

import javax.management.modelmbean.ModelMBeanInfo;

/**
 * The management interface of the Public Web Context.
 */
public interface WebContextPublicMBean
{
	public static final ModelMBeanInfo mBeanInfo = ProxyMBeanUtil.webContextMBeanInfo("WebContextPublic",
		"The Public Web Context: the static files and the error stylesheets.");
}
