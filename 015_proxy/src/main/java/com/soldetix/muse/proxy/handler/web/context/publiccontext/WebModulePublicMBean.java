package com.soldetix.muse.proxy.handler.web.context.publiccontext;

import javax.management.MBeanOperationInfo;
import javax.management.modelmbean.DescriptorSupport;
import javax.management.modelmbean.ModelMBeanAttributeInfo;
import javax.management.modelmbean.ModelMBeanConstructorInfo;
import javax.management.modelmbean.ModelMBeanInfo;
import javax.management.modelmbean.ModelMBeanInfoSupport;
import javax.management.modelmbean.ModelMBeanNotificationInfo;
import javax.management.modelmbean.ModelMBeanOperationInfo;

/**
 * The management interface of the Public Web Module.
 */
public interface WebModulePublicMBean
{
	public static final ModelMBeanInfo mBeanInfo = new ModelMBeanInfoSupport(
		"WebModulePublic",
		"The Public Web Module: serves the static files of the context.",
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
