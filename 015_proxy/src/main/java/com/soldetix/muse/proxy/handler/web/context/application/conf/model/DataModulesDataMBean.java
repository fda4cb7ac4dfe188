/*
 * Lists the four string getters through which the data modules are read over JMX. The shared
 * mBeanInfo constant maps each attribute to its getter through the getMethod descriptor field.
 */
package com.soldetix.muse.proxy.handler.web.context.application.conf.model;

import javax.management.MBeanOperationInfo;
import javax.management.modelmbean.DescriptorSupport;
import javax.management.modelmbean.ModelMBeanAttributeInfo;
import javax.management.modelmbean.ModelMBeanConstructorInfo;
import javax.management.modelmbean.ModelMBeanInfo;
import javax.management.modelmbean.ModelMBeanInfoSupport;
import javax.management.modelmbean.ModelMBeanNotificationInfo;
import javax.management.modelmbean.ModelMBeanOperationInfo;

/**
 * The management interface of the data modules of an application web module, with the ModelMBean
 * metadata it is registered with.
 */
public interface DataModulesDataMBean
{
	/**
	 * Backs the DEFAULT_DATA_MODULE_TYPE attribute through its getMethod descriptor.
	 */
	public String getDefaultDataModuleType();

	/**
	 * Backs the SOURCES_INDEX attribute; the next two getters back SOURCES_GROUPS_INDEX and
	 * AUTHENTICATION_GROUPS_INDEX the same way.
	 */
	public String getSourcesIndex();

	public String getSourcesGroupsIndex();

	public String getAuthenticationGroupsIndex();

	/**
	 * Being an interface field, this metadata is static, final and shared by every implementation.
	 * Each attribute is readable, not writable and not an is-getter. Its getMethod descriptor
	 * names one of the listed operations, which a ModelMBean invokes to read the value. Every
	 * operation takes no parameters, given as a null signature, and has INFO impact, as it returns
	 * a value without changing state. No constructors or notifications are described.
	 */
	public static final ModelMBeanInfo mBeanInfo = new ModelMBeanInfoSupport(
		"DataModulesData",
		"The data modules (sources, sources groups and authentication groups) of an application web module",
		new ModelMBeanAttributeInfo[] {
			new ModelMBeanAttributeInfo("DEFAULT_DATA_MODULE_TYPE", "java.lang.String",
				"The data module type used by the indexes that select no type.",
				true, false, false,
				new DescriptorSupport("name=DEFAULT_DATA_MODULE_TYPE", "descriptorType=attribute", "getMethod=getDefaultDataModuleType")),
			new ModelMBeanAttributeInfo("SOURCES_INDEX", "java.lang.String",
				"The HTML view of the sources data modules.",
				true, false, false,
				new DescriptorSupport("name=SOURCES_INDEX", "descriptorType=attribute", "getMethod=getSourcesIndex")),
			new ModelMBeanAttributeInfo("SOURCES_GROUPS_INDEX", "java.lang.String",
				"The HTML view of the sources groups data modules.",
				true, false, false,
				new DescriptorSupport("name=SOURCES_GROUPS_INDEX", "descriptorType=attribute", "getMethod=getSourcesGroupsIndex")),
			new ModelMBeanAttributeInfo("AUTHENTICATION_GROUPS_INDEX", "java.lang.String",
				"The HTML view of the authentication groups data modules.",
				true, false, false,
				new DescriptorSupport("name=AUTHENTICATION_GROUPS_INDEX", "descriptorType=attribute", "getMethod=getAuthenticationGroupsIndex"))
		},
		new ModelMBeanConstructorInfo[] {},
		new ModelMBeanOperationInfo[] {
			new ModelMBeanOperationInfo("getDefaultDataModuleType", "Retrieves the DEFAULT_DATA_MODULE_TYPE value.", null, "java.lang.String", MBeanOperationInfo.INFO),
			new ModelMBeanOperationInfo("getSourcesIndex", "Retrieves the SOURCES_INDEX value.", null, "java.lang.String", MBeanOperationInfo.INFO),
			new ModelMBeanOperationInfo("getSourcesGroupsIndex", "Retrieves the SOURCES_GROUPS_INDEX value.", null, "java.lang.String", MBeanOperationInfo.INFO),
			new ModelMBeanOperationInfo("getAuthenticationGroupsIndex", "Retrieves the AUTHENTICATION_GROUPS_INDEX value.", null, "java.lang.String", MBeanOperationInfo.INFO)
		},
		new ModelMBeanNotificationInfo[] {});
}
