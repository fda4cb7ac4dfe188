/*
 * Declares the JMX model description of the context that answers the requests no other context
 * handles.
 */
package com.soldetix.muse.proxy.handler.web.context.notfound;

import com.soldetix.muse.proxy.jmx.ProxyMBeanUtil;

import javax.management.modelmbean.ModelMBeanInfo;

/**
 * The management interface of the NotFound Web Context.
 */
public interface WebContextNotFoundMBean
{
	/**
	 * Built once, through the shared web-context helper.
	 */
	public static final ModelMBeanInfo mBeanInfo = ProxyMBeanUtil.webContextMBeanInfo("WebContextNotFound",
		"The NotFound Web Context: answers the requests no other context handles.");
}
