/*
 * Declares the JMX view of the Root web module, including its three JAAS settings and their
 * getters.
 */
package com.soldetix.muse.proxy.handler.web.context.root;

import com.soldetix.muse.proxy.jmx.ProxyMBeanUtil;

import javax.management.modelmbean.ModelMBeanInfo;

/**
 * The management interface of the Root Web Module.
 */
public interface WebModuleRootMBean
{
	public String getJAASContext();

	public String getJAASUserGroup();

	public String getDefaultJAASUserName();

	/**
	 * After the name and description, each group of three arguments gives an attribute name, its
	 * description and its getter. Those getters are the methods declared above.
	 */
	public static final ModelMBeanInfo mBeanInfo = ProxyMBeanUtil.webModuleMBeanInfo("WebModuleRoot",
		"The Root Web Module: the start pages and the documents, for anonymous and authenticated users.",
		"JAAS_CONTEXT", "The JAAS login configuration entry used to authenticate the requests.", "getJAASContext",
		"JAAS_USER_GROUP", "The user group the authenticated users must belong to.", "getJAASUserGroup",
		"DEFAULT_JAAS_USER_NAME", "The user name used for the JAAS login.", "getDefaultJAASUserName");
}
