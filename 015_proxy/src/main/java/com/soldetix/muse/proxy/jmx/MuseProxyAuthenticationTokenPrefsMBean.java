/*
 * Declares the managed operations of the authentication token preferences, together with the model
 * MBean description a JMX client sees. The descriptor maps the single attribute
 * AUTHENTICATION_TOKEN_TIMEOUT to the getter and setter, so reads and writes of the attribute are
 * routed to these methods on the managed resource. saveToDisk is exposed as a separate action, so
 * a value that has been set is only persisted when a client invokes it.
 */
package com.soldetix.muse.proxy.jmx;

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
 * The management interface of the MuseProxyAuthenticationToken filter preferences.
 */
public interface MuseProxyAuthenticationTokenPrefsMBean
{
	/**
	 * The value is in milliseconds, as the attribute description states.
	 */
	public long getAuthenticationTokenTimeout();

	/**
	 * A change made here is held in memory until saveToDisk is invoked.
	 */
	public void setAuthenticationTokenTimeout(long authenticationTokenTimeout);

	public void saveToDisk();

	/**
	 * The attribute flags are readable, writable and not an is-getter. The final null makes
	 * ModelMBeanInfoSupport build a default MBean descriptor, and empty constructor and
	 * notification arrays mean none are offered. The getter is marked INFO and the setter and
	 * saveToDisk are marked ACTION.
	 */
	public static final ModelMBeanInfo mBeanInfo = new ModelMBeanInfoSupport(
		"MuseProxyAuthenticationTokenPrefs",
		"The preferences of the MuseProxyAuthenticationToken filter.",
		new ModelMBeanAttributeInfo[] {
			new ModelMBeanAttributeInfo("AUTHENTICATION_TOKEN_TIMEOUT", "long", "The time, in milliseconds, an unused authentication token is kept; at least two minutes more than the Navigation Session timeout.", true, true, false,
				new DescriptorSupport("name=AUTHENTICATION_TOKEN_TIMEOUT", "descriptorType=attribute", "getMethod=getAuthenticationTokenTimeout", "setMethod=setAuthenticationTokenTimeout"))
		},
		new ModelMBeanConstructorInfo[] {},
		new ModelMBeanOperationInfo[] {
			new ModelMBeanOperationInfo("getAuthenticationTokenTimeout", "The time, in milliseconds, an unused authentication token is kept; at least two minutes more than the Navigation Session timeout.", null, "long", MBeanOperationInfo.INFO),
			new ModelMBeanOperationInfo("setAuthenticationTokenTimeout", "The time, in milliseconds, an unused authentication token is kept; at least two minutes more than the Navigation Session timeout.", new MBeanParameterInfo[] { new MBeanParameterInfo("authenticationTokenTimeout", "long", "The time, in milliseconds, an unused authentication token is kept; at least two minutes more than the Navigation Session timeout.") }, "void", MBeanOperationInfo.ACTION),
			new ModelMBeanOperationInfo("saveToDisk", "Writes the preferences to the filter configuration file.", null, "void", MBeanOperationInfo.ACTION)
		},
		new ModelMBeanNotificationInfo[] {},
		null);
}
