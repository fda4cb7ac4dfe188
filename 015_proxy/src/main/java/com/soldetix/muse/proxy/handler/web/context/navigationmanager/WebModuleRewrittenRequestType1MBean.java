/*
 * Describes a web module to JMX as a model MBean with five read-only string attributes and five
 * operations, one per attribute. Each attribute's descriptor names its getter through getMethod,
 * and that getter is also listed among the operations, because a model MBean reads an attribute by
 * invoking the named operation. The three getters declared here must exist on the implementing
 * module. The descriptor's getIdentifier and getDescription are not declared in this interface.
 */
package com.soldetix.muse.proxy.handler.web.context.navigationmanager;

import javax.management.MBeanOperationInfo;
import javax.management.modelmbean.DescriptorSupport;
import javax.management.modelmbean.ModelMBeanAttributeInfo;
import javax.management.modelmbean.ModelMBeanConstructorInfo;
import javax.management.modelmbean.ModelMBeanInfo;
import javax.management.modelmbean.ModelMBeanInfoSupport;
import javax.management.modelmbean.ModelMBeanNotificationInfo;
import javax.management.modelmbean.ModelMBeanOperationInfo;

/**
 * The management interface of the Web Module handling the Type1 rewritten requests.
 */
public interface WebModuleRewrittenRequestType1MBean
{
	/**
	 * Backs JAAS_CONTEXT through the getMethod descriptor below. Renaming it means changing the
	 * descriptor and the operation name too.
	 */
	public String getJAASContext();

	/**
	 * Backs JAAS_USER_GROUP. Its name must match the getMethod value and the operation entry.
	 */
	public String getJAASUserGroup();

	/**
	 * Backs DEFAULT_JAAS_USER_NAME. Its name must match the getMethod value and the operation
	 * entry.
	 */
	public String getDefaultJAASUserName();

	/**
	 * Every attribute is readable, not writable and not an "is" getter. There are no constructors
	 * or notifications. The trailing null makes ModelMBeanInfoSupport build a default MBean
	 * descriptor.
	 */
	public static final ModelMBeanInfo mBeanInfo = new ModelMBeanInfoSupport(
		"WebModuleRewrittenRequestType1",
		"The Web Module handling the signed Type1 rewritten requests.",
		new ModelMBeanAttributeInfo[] {
			new ModelMBeanAttributeInfo("IDENTIFIER", "java.lang.String", "The identifier of the Web Module.", true, false, false,
				new DescriptorSupport("name=IDENTIFIER", "descriptorType=attribute", "getMethod=getIdentifier")),
			new ModelMBeanAttributeInfo("DESCRIPTION", "java.lang.String", "The description of the Web Module.", true, false, false,
				new DescriptorSupport("name=DESCRIPTION", "descriptorType=attribute", "getMethod=getDescription")),
			new ModelMBeanAttributeInfo("JAAS_CONTEXT", "java.lang.String", "The JAAS login configuration entry used to authenticate the requests.", true, false, false,
				new DescriptorSupport("name=JAAS_CONTEXT", "descriptorType=attribute", "getMethod=getJAASContext")),
			new ModelMBeanAttributeInfo("JAAS_USER_GROUP", "java.lang.String", "The user group the authenticated users must belong to.", true, false, false,
				new DescriptorSupport("name=JAAS_USER_GROUP", "descriptorType=attribute", "getMethod=getJAASUserGroup")),
			new ModelMBeanAttributeInfo("DEFAULT_JAAS_USER_NAME", "java.lang.String", "The user name used for the JAAS login.", true, false, false,
				new DescriptorSupport("name=DEFAULT_JAAS_USER_NAME", "descriptorType=attribute", "getMethod=getDefaultJAASUserName"))
		},
		new ModelMBeanConstructorInfo[] {},
		new ModelMBeanOperationInfo[] {
			new ModelMBeanOperationInfo("getIdentifier", "The identifier of the Web Module.", null, "java.lang.String", MBeanOperationInfo.INFO),
			new ModelMBeanOperationInfo("getDescription", "The description of the Web Module.", null, "java.lang.String", MBeanOperationInfo.INFO),
			new ModelMBeanOperationInfo("getJAASContext", "The JAAS login configuration entry used to authenticate the requests.", null, "java.lang.String", MBeanOperationInfo.INFO),
			new ModelMBeanOperationInfo("getJAASUserGroup", "The user group the authenticated users must belong to.", null, "java.lang.String", MBeanOperationInfo.INFO),
			new ModelMBeanOperationInfo("getDefaultJAASUserName", "The user name used for the JAAS login.", null, "java.lang.String", MBeanOperationInfo.INFO)
		},
		new ModelMBeanNotificationInfo[] {},
		null);
}
