package com.soldetix.muse.proxy.jmx;

import com.soldetix.muse.proxy.core.MuseProxy;

import java.io.File;

import javax.management.MBeanServer;
import javax.management.ObjectName;
import javax.management.modelmbean.ModelMBeanInfo;
import javax.management.modelmbean.RequiredModelMBean;

/**
 * Helpers shared by the proxy objects that expose themselves as JMX model MBeans.
 */
public class ProxyMBeanUtil
{
  /**
   * Registers the managed resource as a model MBean described by mBeanInfo under the given name.
   * Nothing is done when there is no MBean server (JMX disabled).
   */
  public static void registerModelMBean(MBeanServer mbeanServer, ModelMBeanInfo mBeanInfo, Object managedResource, String objectName) throws Exception
  {
    if (mbeanServer == null || objectName == null)
    {
      return;
    }
    RequiredModelMBean modelMBean = new RequiredModelMBean(mBeanInfo);
    modelMBean.setManagedResource(managedResource, "ObjectReference");
    ObjectName name = new ObjectName(objectName);
    if (mbeanServer.isRegistered(name))
    {
      mbeanServer.unregisterMBean(name);
    }
    mbeanServer.registerMBean(modelMBean, name);
  }

  /**
   * Unregisters the named MBean.
   *
   * @return true when an MBean was registered under that name and is now removed
   */
  public static boolean unregisterModelMBean(MBeanServer mbeanServer, String objectName)
  {
    if (mbeanServer == null || objectName == null)
    {
      return false;
    }
    try
    {
      ObjectName name = new ObjectName(objectName);
      if (!mbeanServer.isRegistered(name))
      {
        return false;
      }
      mbeanServer.unregisterMBean(name);
      return true;
    } catch (Exception e)
    {
      MuseProxy.log(2, "[com.soldetix.muse.proxy.jmx.ProxyMBeanUtil]", "Cannot unregister the \"" + objectName + "\" MBean: " + e.getMessage());
      return false;
    }
  }

  /**
   * @return the path of the named stylesheet in the JMX_STYLESHEETS_DIRECTORY
   */
  public static String getJmxStylesheetLocation(String stylesheetName)
  {
    return new File(MuseProxy.getOptions().getString("JMX_STYLESHEETS_DIRECTORY"), stylesheetName).getAbsolutePath();
  }
}
