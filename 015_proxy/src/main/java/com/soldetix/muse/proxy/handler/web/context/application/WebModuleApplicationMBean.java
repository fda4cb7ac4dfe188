/*
 * Declares the settings of an application web module as a management interface. Six read-only
 * values name classes, a configuration file and two pages, and nine read-write values cover the
 * authentication timeout alert, logout behaviour and the upstream proxy. The static mBeanInfo
 * describes the same values as ModelMBean attributes whose descriptors point at these getters and
 * setters by name, and it lists each of those methods again as an operation. A RequiredModelMBean
 * serves an attribute read or write by invoking the named operation. registerMBean and
 * unregisterMBean are left out of that metadata.
 */
package com.soldetix.muse.proxy.handler.web.context.application;

import javax.management.MBeanServer;
import javax.management.MBeanOperationInfo;
import javax.management.MBeanParameterInfo;
import javax.management.modelmbean.DescriptorSupport;
import javax.management.modelmbean.ModelMBeanAttributeInfo;
import javax.management.modelmbean.ModelMBeanConstructorInfo;
import javax.management.modelmbean.ModelMBeanInfo;
import javax.management.modelmbean.ModelMBeanInfoSupport;
import javax.management.modelmbean.ModelMBeanNotificationInfo;
import javax.management.modelmbean.ModelMBeanOperationInfo;

/**
 * The management interface of an application web module, with the ModelMBean metadata it is
 * registered with.
 */
public interface WebModuleApplicationMBean
{
	/**
	 * Exposed as the read-only attribute DATA_MODULES_HANDLER_CLASS; its attribute info has no
	 * setMethod and is marked not writable, so JMX clients cannot change it.
	 */
	public String getDataModulesHandlerClass();

	/**
	 * The attribute for this getter is named DATA_MODULES_HANDLER_CONFIGURATION_FILE, without the
	 * Class part of the method name. Attribute and method are tied only by the getMethod string
	 * and the operation name, so renaming either side means editing those strings.
	 */
	public String getDataModulesHandlerClassConfigurationFile();

	/**
	 * Read-only over JMX, like the other getters above that have no setter in this interface.
	 */
	public String getRequestAuthenticationManagerClass();

	public String getRequestSourceManagerClass();

	/**
	 * INDEX_PAGE_RELATIVE_PATH and LOGOUT_PAGE_RELATIVE_PATH are both read-only here, with no
	 * setMethod in their descriptors.
	 */
	public String getIndexPageRelativePath();

	public String getLogoutPageRelativePath();

	/**
	 * Declared long here and as "long" in the attribute, the getter operation and the setter's
	 * parameter; all four type strings must change together with this signature.
	 */
	public long getAuthenticationTimeoutAlertWindowDuration();
	/**
	 * Listed with impact ACTION, while the getters use INFO; its single parameter info must keep
	 * the same type as the argument here.
	 */
	public void setAuthenticationTimeoutAlertWindowDuration(long authenticationTimeoutAlertWindowDuration);

	/**
	 * Read and written as the attribute AUTHENTICATION_TIMEOUT_ALERT_WINDOW_TYPE. Its descriptor
	 * carries both getMethod and setMethod, and that is what lets a RequiredModelMBean write the
	 * attribute.
	 */
	public String getAuthenticationTimeoutAlertWindowType();
	public void setAuthenticationTimeoutAlertWindowType(String authenticationTimeoutAlertWindowType);

	/**
	 * Uses the get prefix rather than is, which matches the isIs flag passed as false for
	 * DELETE_CLIENT_SESSION_ON_LOGOUT.
	 */
	public boolean getDeleteClientSessionOnLogout();
	public void setDeleteClientSessionOnLogout(boolean deleteClientSessionOnLogout);

	/**
	 * PROXY_HOST is writable on its own; nothing in this interface ties it to PROXY_PORT or
	 * PROXY_PAC, so each is set separately.
	 */
	public String getProxyHost();
	public void setProxyHost(String proxyHost);

	/**
	 * A primitive int, so the attribute never holds null; its type is given as "int" rather than
	 * "java.lang.Integer" in both the attribute info and the operation info.
	 */
	public int getProxyPort();
	public void setProxyPort(int proxyPort);

	public String getProxyPac();
	public void setProxyPac(String proxyPac);

	/**
	 * PROXY_AUTHORIZATION_SCHEME, PROXY_AUTHORIZATION_USER_NAME and
	 * PROXY_AUTHORIZATION_USER_PASSWORD are separate writable attributes, and each is set through
	 * its own setMethod.
	 */
	public String getProxyAuthorizationScheme();
	/**
	 * Each setter is listed twice in mBeanInfo, once as the setMethod of its attribute and once as
	 * an operation. Dropping the operation entry makes setAttribute fail in a RequiredModelMBean
	 * even though the descriptor still names the method.
	 */
	public void setProxyAuthorizationScheme(String proxyAuthorizationScheme);

	public String getProxyAuthorizationUserName();
	public void setProxyAuthorizationUserName(String proxyAuthorizationUserName);

	/**
	 * The attribute info marks this value readable, so getAttribute returns it as a String like
	 * the other proxy values.
	 */
	public String getProxyAuthorizationUserPassword();
	public void setProxyAuthorizationUserPassword(String proxyAuthorizationUserPassword);

	/**
	 * Not in the operations list of mBeanInfo, so it is called directly from Java rather than
	 * through the MBean server.
	 */
	public void registerMBean(MBeanServer mbeanServer, String rootObjectName) throws Exception;
	/**
	 * Takes only the server and no name, so it depends on the name kept by registerMBean.
	 */
	public void unregisterMBean(MBeanServer mbeanServer) throws Exception;

	/**
	 * Constructed once when the interface is initialized, with the reported class name
	 * WebModuleApplication, no constructors and no notifications. Each DescriptorSupport must
	 * carry a name equal to its attribute name and descriptorType attribute; otherwise the
	 * ModelMBeanAttributeInfo constructor throws and the interface fails to initialize. The three
	 * booleans after each description are isReadable, isWritable and isIs, so only the nine
	 * attributes with a setMethod are marked writable. An operation with a null signature takes no
	 * arguments, and each setter carries one MBeanParameterInfo.
	 */
	public static final ModelMBeanInfo mBeanInfo = new ModelMBeanInfoSupport(
		"WebModuleApplication",
		"The web module that logs the users of an application in and opens its sources",
		new ModelMBeanAttributeInfo[] {
			new ModelMBeanAttributeInfo("DATA_MODULES_HANDLER_CLASS", "java.lang.String",
				"The class of the data modules handler.",
				true, false, false,
				new DescriptorSupport("name=DATA_MODULES_HANDLER_CLASS", "descriptorType=attribute", "getMethod=getDataModulesHandlerClass")),
			new ModelMBeanAttributeInfo("DATA_MODULES_HANDLER_CONFIGURATION_FILE", "java.lang.String",
				"The configuration file of the data modules handler.",
				true, false, false,
				new DescriptorSupport("name=DATA_MODULES_HANDLER_CONFIGURATION_FILE", "descriptorType=attribute", "getMethod=getDataModulesHandlerClassConfigurationFile")),
			new ModelMBeanAttributeInfo("REQUEST_AUTHENTICATION_MANAGER_CLASS", "java.lang.String",
				"The class of the request authentication manager.",
				true, false, false,
				new DescriptorSupport("name=REQUEST_AUTHENTICATION_MANAGER_CLASS", "descriptorType=attribute", "getMethod=getRequestAuthenticationManagerClass")),
			new ModelMBeanAttributeInfo("REQUEST_SOURCE_MANAGER_CLASS", "java.lang.String",
				"The class of the request source manager.",
				true, false, false,
				new DescriptorSupport("name=REQUEST_SOURCE_MANAGER_CLASS", "descriptorType=attribute", "getMethod=getRequestSourceManagerClass")),
			new ModelMBeanAttributeInfo("INDEX_PAGE_RELATIVE_PATH", "java.lang.String",
				"The page shown after login.",
				true, false, false,
				new DescriptorSupport("name=INDEX_PAGE_RELATIVE_PATH", "descriptorType=attribute", "getMethod=getIndexPageRelativePath")),
			new ModelMBeanAttributeInfo("LOGOUT_PAGE_RELATIVE_PATH", "java.lang.String",
				"The page shown after logout.",
				true, false, false,
				new DescriptorSupport("name=LOGOUT_PAGE_RELATIVE_PATH", "descriptorType=attribute", "getMethod=getLogoutPageRelativePath")),
			new ModelMBeanAttributeInfo("AUTHENTICATION_TIMEOUT_ALERT_WINDOW_DURATION", "long",
				"How long, in milliseconds, before the authentication expires the alert window is shown.",
				true, true, false,
				new DescriptorSupport("name=AUTHENTICATION_TIMEOUT_ALERT_WINDOW_DURATION", "descriptorType=attribute", "getMethod=getAuthenticationTimeoutAlertWindowDuration", "setMethod=setAuthenticationTimeoutAlertWindowDuration")),
			new ModelMBeanAttributeInfo("AUTHENTICATION_TIMEOUT_ALERT_WINDOW_TYPE", "java.lang.String",
				"The kind of the authentication timeout alert window.",
				true, true, false,
				new DescriptorSupport("name=AUTHENTICATION_TIMEOUT_ALERT_WINDOW_TYPE", "descriptorType=attribute", "getMethod=getAuthenticationTimeoutAlertWindowType", "setMethod=setAuthenticationTimeoutAlertWindowType")),
			new ModelMBeanAttributeInfo("DELETE_CLIENT_SESSION_ON_LOGOUT", "boolean",
				"Whether logout deletes the whole client session.",
				true, true, false,
				new DescriptorSupport("name=DELETE_CLIENT_SESSION_ON_LOGOUT", "descriptorType=attribute", "getMethod=getDeleteClientSessionOnLogout", "setMethod=setDeleteClientSessionOnLogout")),
			new ModelMBeanAttributeInfo("PROXY_HOST", "java.lang.String",
				"The host of the upstream proxy used for the sources of the application.",
				true, true, false,
				new DescriptorSupport("name=PROXY_HOST", "descriptorType=attribute", "getMethod=getProxyHost", "setMethod=setProxyHost")),
			new ModelMBeanAttributeInfo("PROXY_PORT", "int",
				"The port of the upstream proxy.",
				true, true, false,
				new DescriptorSupport("name=PROXY_PORT", "descriptorType=attribute", "getMethod=getProxyPort", "setMethod=setProxyPort")),
			new ModelMBeanAttributeInfo("PROXY_PAC", "java.lang.String",
				"The proxy auto-configuration URL.",
				true, true, false,
				new DescriptorSupport("name=PROXY_PAC", "descriptorType=attribute", "getMethod=getProxyPac", "setMethod=setProxyPac")),
			new ModelMBeanAttributeInfo("PROXY_AUTHORIZATION_SCHEME", "java.lang.String",
				"The authorization scheme of the upstream proxy.",
				true, true, false,
				new DescriptorSupport("name=PROXY_AUTHORIZATION_SCHEME", "descriptorType=attribute", "getMethod=getProxyAuthorizationScheme", "setMethod=setProxyAuthorizationScheme")),
			new ModelMBeanAttributeInfo("PROXY_AUTHORIZATION_USER_NAME", "java.lang.String",
				"The user name for the upstream proxy.",
				true, true, false,
				new DescriptorSupport("name=PROXY_AUTHORIZATION_USER_NAME", "descriptorType=attribute", "getMethod=getProxyAuthorizationUserName", "setMethod=setProxyAuthorizationUserName")),
			new ModelMBeanAttributeInfo("PROXY_AUTHORIZATION_USER_PASSWORD", "java.lang.String",
				"The password for the upstream proxy.",
				true, true, false,
				new DescriptorSupport("name=PROXY_AUTHORIZATION_USER_PASSWORD", "descriptorType=attribute", "getMethod=getProxyAuthorizationUserPassword", "setMethod=setProxyAuthorizationUserPassword"))
		},
		new ModelMBeanConstructorInfo[] {},
		new ModelMBeanOperationInfo[] {
			new ModelMBeanOperationInfo("getDataModulesHandlerClass", "Retrieves the DATA_MODULES_HANDLER_CLASS value.", null, "java.lang.String", MBeanOperationInfo.INFO),
			new ModelMBeanOperationInfo("getDataModulesHandlerClassConfigurationFile", "Retrieves the DATA_MODULES_HANDLER_CONFIGURATION_FILE value.", null, "java.lang.String", MBeanOperationInfo.INFO),
			new ModelMBeanOperationInfo("getRequestAuthenticationManagerClass", "Retrieves the REQUEST_AUTHENTICATION_MANAGER_CLASS value.", null, "java.lang.String", MBeanOperationInfo.INFO),
			new ModelMBeanOperationInfo("getRequestSourceManagerClass", "Retrieves the REQUEST_SOURCE_MANAGER_CLASS value.", null, "java.lang.String", MBeanOperationInfo.INFO),
			new ModelMBeanOperationInfo("getIndexPageRelativePath", "Retrieves the INDEX_PAGE_RELATIVE_PATH value.", null, "java.lang.String", MBeanOperationInfo.INFO),
			new ModelMBeanOperationInfo("getLogoutPageRelativePath", "Retrieves the LOGOUT_PAGE_RELATIVE_PATH value.", null, "java.lang.String", MBeanOperationInfo.INFO),
			new ModelMBeanOperationInfo("getAuthenticationTimeoutAlertWindowDuration", "Retrieves the AUTHENTICATION_TIMEOUT_ALERT_WINDOW_DURATION value.", null, "long", MBeanOperationInfo.INFO),
			new ModelMBeanOperationInfo("setAuthenticationTimeoutAlertWindowDuration", "Specifies the AUTHENTICATION_TIMEOUT_ALERT_WINDOW_DURATION value.",
				new MBeanParameterInfo[] { new MBeanParameterInfo("authenticationTimeoutAlertWindowDuration", "long", "The new AUTHENTICATION_TIMEOUT_ALERT_WINDOW_DURATION value.") },
				"void", MBeanOperationInfo.ACTION),
			new ModelMBeanOperationInfo("getAuthenticationTimeoutAlertWindowType", "Retrieves the AUTHENTICATION_TIMEOUT_ALERT_WINDOW_TYPE value.", null, "java.lang.String", MBeanOperationInfo.INFO),
			new ModelMBeanOperationInfo("setAuthenticationTimeoutAlertWindowType", "Specifies the AUTHENTICATION_TIMEOUT_ALERT_WINDOW_TYPE value.",
				new MBeanParameterInfo[] { new MBeanParameterInfo("authenticationTimeoutAlertWindowType", "java.lang.String", "The new AUTHENTICATION_TIMEOUT_ALERT_WINDOW_TYPE value.") },
				"void", MBeanOperationInfo.ACTION),
			new ModelMBeanOperationInfo("getDeleteClientSessionOnLogout", "Retrieves the DELETE_CLIENT_SESSION_ON_LOGOUT value.", null, "boolean", MBeanOperationInfo.INFO),
			new ModelMBeanOperationInfo("setDeleteClientSessionOnLogout", "Specifies the DELETE_CLIENT_SESSION_ON_LOGOUT value.",
				new MBeanParameterInfo[] { new MBeanParameterInfo("deleteClientSessionOnLogout", "boolean", "The new DELETE_CLIENT_SESSION_ON_LOGOUT value.") },
				"void", MBeanOperationInfo.ACTION),
			new ModelMBeanOperationInfo("getProxyHost", "Retrieves the PROXY_HOST value.", null, "java.lang.String", MBeanOperationInfo.INFO),
			new ModelMBeanOperationInfo("setProxyHost", "Specifies the PROXY_HOST value.",
				new MBeanParameterInfo[] { new MBeanParameterInfo("proxyHost", "java.lang.String", "The new PROXY_HOST value.") },
				"void", MBeanOperationInfo.ACTION),
			new ModelMBeanOperationInfo("getProxyPort", "Retrieves the PROXY_PORT value.", null, "int", MBeanOperationInfo.INFO),
			new ModelMBeanOperationInfo("setProxyPort", "Specifies the PROXY_PORT value.",
				new MBeanParameterInfo[] { new MBeanParameterInfo("proxyPort", "int", "The new PROXY_PORT value.") },
				"void", MBeanOperationInfo.ACTION),
			new ModelMBeanOperationInfo("getProxyPac", "Retrieves the PROXY_PAC value.", null, "java.lang.String", MBeanOperationInfo.INFO),
			new ModelMBeanOperationInfo("setProxyPac", "Specifies the PROXY_PAC value.",
				new MBeanParameterInfo[] { new MBeanParameterInfo("proxyPac", "java.lang.String", "The new PROXY_PAC value.") },
				"void", MBeanOperationInfo.ACTION),
			new ModelMBeanOperationInfo("getProxyAuthorizationScheme", "Retrieves the PROXY_AUTHORIZATION_SCHEME value.", null, "java.lang.String", MBeanOperationInfo.INFO),
			new ModelMBeanOperationInfo("setProxyAuthorizationScheme", "Specifies the PROXY_AUTHORIZATION_SCHEME value.",
				new MBeanParameterInfo[] { new MBeanParameterInfo("proxyAuthorizationScheme", "java.lang.String", "The new PROXY_AUTHORIZATION_SCHEME value.") },
				"void", MBeanOperationInfo.ACTION),
			new ModelMBeanOperationInfo("getProxyAuthorizationUserName", "Retrieves the PROXY_AUTHORIZATION_USER_NAME value.", null, "java.lang.String", MBeanOperationInfo.INFO),
			new ModelMBeanOperationInfo("setProxyAuthorizationUserName", "Specifies the PROXY_AUTHORIZATION_USER_NAME value.",
				new MBeanParameterInfo[] { new MBeanParameterInfo("proxyAuthorizationUserName", "java.lang.String", "The new PROXY_AUTHORIZATION_USER_NAME value.") },
				"void", MBeanOperationInfo.ACTION),
			new ModelMBeanOperationInfo("getProxyAuthorizationUserPassword", "Retrieves the PROXY_AUTHORIZATION_USER_PASSWORD value.", null, "java.lang.String", MBeanOperationInfo.INFO),
			new ModelMBeanOperationInfo("setProxyAuthorizationUserPassword", "Specifies the PROXY_AUTHORIZATION_USER_PASSWORD value.",
				new MBeanParameterInfo[] { new MBeanParameterInfo("proxyAuthorizationUserPassword", "java.lang.String", "The new PROXY_AUTHORIZATION_USER_PASSWORD value.") },
				"void", MBeanOperationInfo.ACTION)
		},
		new ModelMBeanNotificationInfo[] {});
}
