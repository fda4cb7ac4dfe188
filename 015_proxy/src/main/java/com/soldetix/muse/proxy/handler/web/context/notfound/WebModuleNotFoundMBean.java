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
 * The management interface of the NotFound Web Module.
 */
public interface WebModuleNotFoundMBean
{
	public static final ModelMBeanInfo mBeanInfo = new ModelMBeanInfoSupport(
		"WebModuleNotFound",
		"The NotFound Web Module: replies 404 Not Found.",
		new ModelMBeanAttributeInfo[] {
			new ModelMBeanAttributeInfo("IDENTIFIER", "java.lang.String", "The identifier of the Web Module.", true, false, false,
				new DescriptorSupport("name=IDENTIFIER", "descriptorType=attribute", "getMethod=getIdentifier")),
			new ModelMBeanAttributeInfo("DESCRIPTION", "java.lang.String", "The description of the Web Module.", true, false, false,
				new DescriptorSupport("name=DESCRIPTION", "descriptorType=attribute", "getMethod=getDescription")),
			new ModelMBeanAttributeInfo("ROOT_PATH", "java.lang.String", "The root path of the Web Module.", true, false, false,
				new DescriptorSupport("name=ROOT_PATH", "descriptorType=attribute", "getMethod=getRootPath"))
		},
		new ModelMBeanConstructorInfo[] {},
		new ModelMBeanOperationInfo[] {
			new ModelMBeanOperationInfo("getIdentifier", "The identifier of the Web Module.", null, "java.lang.String", MBeanOperationInfo.INFO),
			new ModelMBeanOperationInfo("getDescription", "The description of the Web Module.", null, "java.lang.String", MBeanOperationInfo.INFO),
			new ModelMBeanOperationInfo("getRootPath", "The root path of the Web Module.", null, "java.lang.String", MBeanOperationInfo.INFO)
		},
		new ModelMBeanNotificationInfo[] {},
		null);
}
