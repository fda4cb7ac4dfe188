/*
 * Declares the model MBean description of the administrator web context.
 */
package com.soldetix.muse.proxy.handler.web.context.administrator;

import com.soldetix.muse.proxy.jmx.ProxyMBeanUtil;

import javax.management.modelmbean.ModelMBeanInfo;

/**
 * The management interface of the Administrator Web Context.
 */
public interface WebContextAdministratorMBean
{
	/**
	 * Built once, when the interface is first initialized, and shared by every user of the
	 * constant.
	 */
	public static final ModelMBeanInfo mBeanInfo = ProxyMBeanUtil.webContextMBeanInfo("WebContextAdministrator",
		"The Administrator Web Context: the administration console of the proxy.");
}
