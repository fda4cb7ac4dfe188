/*
 * Declares the JMX model description of the Navigation Manager web context as a constant, built
 * from a name and a description.
 */
package com.soldetix.muse.proxy.handler.web.context.navigationmanager;

import com.soldetix.muse.proxy.jmx.ProxyMBeanUtil;

import javax.management.modelmbean.ModelMBeanInfo;

/**
 * The management interface of the Navigation Manager Web Context.
 */
public interface WebContextNavigationManagerMBean
{
	/**
	 * Built once, when the interface is first initialized, and shared by every user of the
	 * constant.
	 */
	public static final ModelMBeanInfo mBeanInfo = ProxyMBeanUtil.webContextMBeanInfo("WebContextNavigationManager",
		"The Navigation Manager Web Context: the rewritten requests.");
}
