/*
 * Declares the management methods of the proxy request handler, together with the ModelMBeanInfo
 * that describes them to a JMX server by name. The metadata wires AUTHENTICATION_TIMEOUT to its
 * getter and setter, exposes REQUEST_MAPPINGS read-only, and offers saveToDisk as an operation.
 * Every method and attribute is referenced only through strings, so a renamed method must also be
 * renamed in these descriptors, or the model MBean can no longer reach it.
 */
package com.soldetix.muse.proxy.handler.proxy;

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
 * @muse.mbean.class description="Can be used to configure the Proxy Request Handler"
 */
public interface RequestHandlerProxyMBean
{
  /**
   * @muse.mbean.attribute name="AUTHENTICATION_TIMEOUT" description="The time, in milliseconds, a proxy authentication stays valid."
   */
  public long getAuthenticationTimeout();
  /**
   * @muse.mbean.attribute name="AUTHENTICATION_TIMEOUT"
   */
  public void setAuthenticationTimeout(long authenticationTimeout);

  /**
   * @muse.mbean.attribute name="REQUEST_MAPPINGS" description="The target hosts that need a proxy authentication."
   */
  public String getRequestMappings();

  /**
   * @muse.mbean.operation description="Perform in real time the operation of writting this configuration to disk."
   */
  public void saveToDisk();

  /**
   * Built once, when the interface is first initialised, and shared by every handler registered
   * with it. In each ModelMBeanAttributeInfo the three booleans are readable, writable and
   * is-getter, so AUTHENTICATION_TIMEOUT is read-write and REQUEST_MAPPINGS is read-only. The
   * getMethod and setMethod names in the descriptors must also appear in the operations list,
   * because a model MBean routes attribute access through those operations. The setter's single
   * long parameter must match setAuthenticationTimeout(long) for the call to resolve. The getters
   * are INFO and the others ACTION. The empty constructor and notification arrays mean no
   * constructors or notifications are offered.
   */
  public static final ModelMBeanInfo mBeanInfo = new ModelMBeanInfoSupport(

            /* Class name */
            "RequestHandlerProxy",

            /* Class description */
            "Can be used to configure the Proxy Request Handler",

            /* Attribute list */
            new ModelMBeanAttributeInfo[]
            {
                new ModelMBeanAttributeInfo(
                        "AUTHENTICATION_TIMEOUT",
                        "long",
                        "The time, in milliseconds, a proxy authentication stays valid.",
                        true,
                        true,
                        false,
                        new DescriptorSupport(
                                "name=AUTHENTICATION_TIMEOUT",
                                "descriptorType=attribute",
                                "getMethod=getAuthenticationTimeout",
                                "setMethod=setAuthenticationTimeout"
                        )),
                new ModelMBeanAttributeInfo(
                        "REQUEST_MAPPINGS",
                        "java.lang.String",
                        "The target hosts that need a proxy authentication.",
                        true,
                        false,
                        false,
                        new DescriptorSupport(
                                "name=REQUEST_MAPPINGS",
                                "descriptorType=attribute",
                                "getMethod=getRequestMappings"
                        ))
            },

            /* Constructor list */
            new ModelMBeanConstructorInfo[]{},

            /* Operator list */
            new ModelMBeanOperationInfo[]{
                new ModelMBeanOperationInfo(
                        "saveToDisk",
                        "Saves the current configuration to the disk.",
                        null,
                        "void",
                        MBeanOperationInfo.ACTION
                ),
                new ModelMBeanOperationInfo(
                        "getAuthenticationTimeout",
                        "Retrieves the time, in milliseconds, a proxy authentication stays valid.",
                        null,
                        "long",
                        MBeanOperationInfo.INFO
                ),
                new ModelMBeanOperationInfo(
                        "setAuthenticationTimeout",
                        "Specifies the time, in milliseconds, a proxy authentication stays valid.",
                        new MBeanParameterInfo[]{
                            new MBeanParameterInfo("authenticationTimeout", "long", "The time, in milliseconds.")},
                        "void",
                        MBeanOperationInfo.ACTION
                ),
                new ModelMBeanOperationInfo(
                        "getRequestMappings",
                        "Retrieves the target hosts that need a proxy authentication.",
                        null,
                        "java.lang.String",
                        MBeanOperationInfo.INFO
                )
            },

            /* Notification list */
            new ModelMBeanNotificationInfo[]{}
  );
}
