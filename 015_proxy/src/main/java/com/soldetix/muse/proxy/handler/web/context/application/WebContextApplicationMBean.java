/*
 * Declares three read-only values of an application web context and the ModelMBean metadata that
 * exposes them over JMX. Each attribute's descriptor names its getter through getMethod, and the
 * operations list repeats those getters. A RequiredModelMBean reads an attribute by invoking the
 * operation that getMethod names.
 */
package com.soldetix.muse.proxy.handler.web.context.application;

import javax.management.MBeanOperationInfo;
import javax.management.modelmbean.DescriptorSupport;
import javax.management.modelmbean.ModelMBeanAttributeInfo;
import javax.management.modelmbean.ModelMBeanConstructorInfo;
import javax.management.modelmbean.ModelMBeanInfo;
import javax.management.modelmbean.ModelMBeanInfoSupport;
import javax.management.modelmbean.ModelMBeanNotificationInfo;
import javax.management.modelmbean.ModelMBeanOperationInfo;

/**
 * The management interface of an application web context, with the ModelMBean metadata it is
 * registered with.
 */
public interface WebContextApplicationMBean
{
	public String getIdentifier();

	public String getName();

	/**
	 * Declared as "int" in both the CODE attribute and its operation, so those type strings must
	 * change together with this signature.
	 */
	public int getCode();

	/**
	 * Built when the interface is first initialized. If a descriptor's name does not match its
	 * attribute, the ModelMBeanAttributeInfo constructor throws and that initialization fails. All
	 * three attributes are readable and not writable, so no descriptor has a setMethod.
	 */
	public static final ModelMBeanInfo mBeanInfo = new ModelMBeanInfoSupport(
		"WebContextApplication",
		"An application web context",
		new ModelMBeanAttributeInfo[] {
			new ModelMBeanAttributeInfo("IDENTIFIER", "java.lang.String",
				"The identifier of the application.",
				true, false, false,
				new DescriptorSupport("name=IDENTIFIER", "descriptorType=attribute", "getMethod=getIdentifier")),
			new ModelMBeanAttributeInfo("NAME", "java.lang.String",
				"The name of the application.",
				true, false, false,
				new DescriptorSupport("name=NAME", "descriptorType=attribute", "getMethod=getName")),
			new ModelMBeanAttributeInfo("CODE", "int",
				"The numeric code of the application.",
				true, false, false,
				new DescriptorSupport("name=CODE", "descriptorType=attribute", "getMethod=getCode"))
		},
		new ModelMBeanConstructorInfo[] {},
		new ModelMBeanOperationInfo[] {
			new ModelMBeanOperationInfo("getIdentifier", "Retrieves the IDENTIFIER value.", null, "java.lang.String", MBeanOperationInfo.INFO),
			new ModelMBeanOperationInfo("getName", "Retrieves the NAME value.", null, "java.lang.String", MBeanOperationInfo.INFO),
			new ModelMBeanOperationInfo("getCode", "Retrieves the CODE value.", null, "int", MBeanOperationInfo.INFO)
		},
		new ModelMBeanNotificationInfo[] {});
}
