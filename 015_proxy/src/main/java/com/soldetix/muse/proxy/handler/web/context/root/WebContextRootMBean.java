/*
 * Declares the JMX model description of the Root web context, built by the shared helper.
 */
package com.soldetix.muse.proxy.handler.web.context.root;

import com.soldetix.muse.proxy.jmx.ProxyMBeanUtil;

import javax.management.modelmbean.ModelMBeanInfo;

/**
 * The management interface of the Root Web Context.
 */
public interface WebContextRootMBean
{
	public static final ModelMBeanInfo mBeanInfo = ProxyMBeanUtil.webContextMBeanInfo("WebContextRoot",
		"The Root Web Context: the start pages of the proxy.");
}
