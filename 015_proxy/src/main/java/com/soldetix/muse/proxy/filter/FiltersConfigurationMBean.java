/*
 * Describes the JMX model MBean for a filters configuration: a single read-only string attribute
 * backed by getConfigurationPath.
 */
package com.soldetix.muse.proxy.filter;

import javax.management.modelmbean.DescriptorSupport;
import javax.management.modelmbean.ModelMBeanAttributeInfo;
import javax.management.modelmbean.ModelMBeanConstructorInfo;
import javax.management.modelmbean.ModelMBeanInfo;
import javax.management.modelmbean.ModelMBeanInfoSupport;
import javax.management.modelmbean.ModelMBeanNotificationInfo;
import javax.management.modelmbean.ModelMBeanOperationInfo;

/**
 * @muse.mbean.class description="The Navigation Manager filters configuration of this Web Module"
 */
public interface FiltersConfigurationMBean
{
  /**
   * @muse.mbean.attribute name="FILTERS_CONFIGURATION_FILE" description="The file listing the Navigation Manager filters."
   */
  public String getConfigurationPath();

  /**
   * Read-only: readable true, writable false, not an "is" getter. The descriptor's getMethod is
   * also listed as an operation because a model MBean finds getMethod among its declared
   * operations; the null signature means no parameters. There are no constructors or
   * notifications, and the null descriptor takes the default.
   */
  public static final ModelMBeanInfo mBeanInfo = new ModelMBeanInfoSupport(
            /* Class name */
            "FiltersConfiguration",
            /* Class description */
            "The Navigation Manager filters configuration",
            /* Attribute list */
            new ModelMBeanAttributeInfo[]
            {
                new ModelMBeanAttributeInfo(
                        "FILTERS_CONFIGURATION_FILE",
                        "java.lang.String",
                        "The file listing the Navigation Manager filters.",
                        true,
                        false,
                        false,
                        new DescriptorSupport(
                                "name=FILTERS_CONFIGURATION_FILE",
                                "descriptorType=attribute",
                                "getMethod=getConfigurationPath"
                        ))
            },
            /* Constructor list */
            new ModelMBeanConstructorInfo[] {},
            /* Operation list */
            new ModelMBeanOperationInfo[]
            {
                new ModelMBeanOperationInfo("getConfigurationPath", "The file listing the Navigation Manager filters.",
                        null, "java.lang.String", ModelMBeanOperationInfo.INFO)
            },
            /* Notification list */
            new ModelMBeanNotificationInfo[] {},
            /* MBeanDescriptor */
            null);
}
