package com.soldetix.muse.proxy.handler.web.context.notfound;

import javax.management.MBeanOperationInfo;
import javax.management.modelmbean.DescriptorSupport;
import javax.management.modelmbean.ModelMBeanAttributeInfo;
import javax.management.modelmbean.ModelMBeanConstructorInfo;
import javax.management.modelmbean.ModelMBeanInfo;
import javax.management.modelmbean.ModelMBeanInfoSupport;
import javax.management.modelmbean.ModelMBeanNotificationInfo;
import javax.management.modelmbean.ModelMBeanOperationInfo;

/**
 * The management interface of the NotFound Web Context.
 */
public interface WebContextNotFoundMBean
{
	public static final ModelMBeanInfo mBeanInfo = new ModelMBeanInfoSupport(
		"WebContextNotFound",
		"The NotFound Web Context: answers the requests no other context handles.",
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
