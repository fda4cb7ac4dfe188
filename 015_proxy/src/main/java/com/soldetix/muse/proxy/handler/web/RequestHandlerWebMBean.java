/*
 * Pairs the web handler's JMX methods with static ModelMBeanInfo that names them by string. Each
 * timeout attribute is wired to its getter and setter through descriptor fields, and
 * REQUEST_MAPPINGS is read-only. saveToDisk and refreshApplications exist only as operations. A
 * method added to the interface stays invisible to JMX until it is also listed in the metadata,
 * and a renamed one stops resolving.
 */
package com.soldetix.muse.proxy.handler.web;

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
 * The management interface of the Web request handler, together with the ModelMBean metadata it
 * is registered with.
 */
public interface RequestHandlerWebMBean
{
	public long getClientSessionTimeout();
	public void setClientSessionTimeout(long clientSessionTimeout);

	public long getAuthenticationTimeout();
	public void setAuthenticationTimeout(long authenticationTimeout);

	/**
	 * Unlike the timeout accessors, this may fail with a checked exception.
	 */
	public String getRequestMappings() throws Exception;

	public void saveToDisk();

	/**
	 * Returns a String and may throw. The metadata lists it as an ACTION operation with no
	 * parameters and no matching attribute.
	 */
	public String refreshApplications() throws Exception;

	/**
	 * The booleans after each description are readable, writable and is-getter, so both timeouts
	 * are read-write and REQUEST_MAPPINGS is read-only. Every getMethod and setMethod named here
	 * also appears in the operations list, which a model MBean needs in order to route attribute
	 * access. The final null descriptor makes ModelMBeanInfoSupport use its default MBean
	 * descriptor.
	 */
	public static final ModelMBeanInfo mBeanInfo = new ModelMBeanInfoSupport(
		"RequestHandlerWeb",
		"The request handler which handles the requests whose URL starts with \"/\"",
		new ModelMBeanAttributeInfo[] {
			new ModelMBeanAttributeInfo("CLIENT_SESSION_TIMEOUT", "long",
				"The time, in milliseconds, after which an unused client session is removed.",
				true, true, false,
				new DescriptorSupport("name=CLIENT_SESSION_TIMEOUT", "descriptorType=attribute",
					"getMethod=getClientSessionTimeout", "setMethod=setClientSessionTimeout")),
			new ModelMBeanAttributeInfo("AUTHENTICATION_TIMEOUT", "long",
				"The time, in milliseconds, between two requests after which an authentication expires.",
				true, true, false,
				new DescriptorSupport("name=AUTHENTICATION_TIMEOUT", "descriptorType=attribute",
					"getMethod=getAuthenticationTimeout", "setMethod=setAuthenticationTimeout")),
			new ModelMBeanAttributeInfo("REQUEST_MAPPINGS", "java.lang.String",
				"The request mappings which choose the web context of each request.",
				true, false, false,
				new DescriptorSupport("name=REQUEST_MAPPINGS", "descriptorType=attribute",
					"getMethod=getRequestMappings"))
		},
		new ModelMBeanConstructorInfo[] {},
		new ModelMBeanOperationInfo[] {
			new ModelMBeanOperationInfo("getClientSessionTimeout", "Retrieves the client session timeout.", null, "long", MBeanOperationInfo.INFO),
			new ModelMBeanOperationInfo("setClientSessionTimeout", "Specifies the client session timeout.",
				new MBeanParameterInfo[] { new MBeanParameterInfo("clientSessionTimeout", "long", "The client session timeout, in milliseconds.") },
				"void", MBeanOperationInfo.ACTION),
			new ModelMBeanOperationInfo("getAuthenticationTimeout", "Retrieves the authentication timeout.", null, "long", MBeanOperationInfo.INFO),
			new ModelMBeanOperationInfo("setAuthenticationTimeout", "Specifies the authentication timeout.",
				new MBeanParameterInfo[] { new MBeanParameterInfo("authenticationTimeout", "long", "The authentication timeout, in milliseconds.") },
				"void", MBeanOperationInfo.ACTION),
			new ModelMBeanOperationInfo("getRequestMappings", "Retrieves the request mappings.", null, "java.lang.String", MBeanOperationInfo.INFO),
			new ModelMBeanOperationInfo("saveToDisk", "Writes the current configuration to its file.", null, "void", MBeanOperationInfo.ACTION),
			new ModelMBeanOperationInfo("refreshApplications", "Reloads the applications.", null, "java.lang.String", MBeanOperationInfo.ACTION)
		},
		new ModelMBeanNotificationInfo[] {},
		null);
}
