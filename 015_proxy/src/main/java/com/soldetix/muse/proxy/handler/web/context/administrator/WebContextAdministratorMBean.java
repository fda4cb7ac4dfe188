package com.soldetix.muse.proxy.handler.web.context.administrator;

import javax.management.MBeanOperationInfo;
import javax.management.modelmbean.DescriptorSupport;
import javax.management.modelmbean.ModelMBeanAttributeInfo;
import javax.management.modelmbean.ModelMBeanConstructorInfo;
import javax.management.modelmbean.ModelMBeanInfo;
import javax.management.modelmbean.ModelMBeanInfoSupport;
import javax.management.modelmbean.ModelMBeanNotificationInfo;
import javax.management.modelmbean.ModelMBeanOperationInfo;

/**
 * The management interface of the Administrator Web Context.
 */
public interface WebContextAdministratorMBean
{
	public static final ModelMBeanInfo mBeanInfo = new ModelMBeanInfoSupport(
		"WebContextAdministrator",
		"The Administrator Web Context: the administration console of the proxy.",
		new ModelMBeanAttributeInfo[] {
			new ModelMBeanAttributeInfo("IDENTIFIER", "java.lang.String", "The identifier of the Web Context.", true, false, false,
				new DescriptorSupport("name=IDENTIFIER", "descriptorType=attribute", "getMethod=getIdentifier")),
			new ModelMBeanAttributeInfo("NAME", "java.lang.String", "The name of the Web Context.", true, false, false,
				new DescriptorSupport("name=NAME", "descriptorType=attribute", "getMethod=getName")),
			new ModelMBeanAttributeInfo("DESCRIPTION", "java.lang.String", "The description of the Web Context.", true, false, false,
				new DescriptorSupport("name=DESCRIPTION", "descriptorType=attribute", "getMethod=getDescription"))
		},
		new ModelMBeanConstructorInfo[] {},
		new ModelMBeanOperationInfo[] {
			new ModelMBeanOperationInfo("getIdentifier", "The identifier of the Web Context.", null, "java.lang.String", MBeanOperationInfo.INFO),
			new ModelMBeanOperationInfo("getName", "The name of the Web Context.", null, "java.lang.String", MBeanOperationInfo.INFO),
			new ModelMBeanOperationInfo("getDescription", "The description of the Web Context.", null, "java.lang.String", MBeanOperationInfo.INFO)
		},
		new ModelMBeanNotificationInfo[] {},
		null);
}
