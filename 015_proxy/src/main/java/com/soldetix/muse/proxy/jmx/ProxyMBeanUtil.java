/*
 * Builds and registers JMX model MBeans for the proxy's objects. registerModelMBean wraps a
 * managed resource in a RequiredModelMBean and replaces any MBean already registered under the
 * same name; unregisterModelMBean removes one. The attribute, operation and info helpers build
 * read-only descriptions whose attributes are routed to getters of the resource.
 * webContextMBeanInfo and webModuleMBeanInfo use them to give web contexts and web modules a
 * common set of attributes.
 */
package com.soldetix.muse.proxy.jmx;

import com.soldetix.muse.proxy.core.MuseProxy;

import java.io.File;

import javax.management.MBeanOperationInfo;
import javax.management.MBeanParameterInfo;
import javax.management.MBeanServer;
import javax.management.ObjectName;
import javax.management.modelmbean.DescriptorSupport;
import javax.management.modelmbean.ModelMBeanAttributeInfo;
import javax.management.modelmbean.ModelMBeanConstructorInfo;
import javax.management.modelmbean.ModelMBeanInfo;
import javax.management.modelmbean.ModelMBeanInfoSupport;
import javax.management.modelmbean.ModelMBeanNotificationInfo;
import javax.management.modelmbean.ModelMBeanOperationInfo;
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
    // A null server or name turns the call into a no-op, so callers need no JMX-enabled check of
    // their own.
    if (mbeanServer == null || objectName == null)
    {
      return;
    }
    RequiredModelMBean modelMBean = new RequiredModelMBean(mBeanInfo);
    // "ObjectReference" makes the model MBean invoke the described methods on this very object.
    modelMBean.setManagedResource(managedResource, "ObjectReference");
    ObjectName name = new ObjectName(objectName);
    // An existing registration under the name is removed first, so registering again replaces the
    // old MBean instead of failing as a duplicate.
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
    // Returns false for a null server or name and for a name that is not registered; failures,
    // including a malformed name, are logged at level 2 and also return false.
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
    // Requires MuseProxy options to be available; a relative JMX_STYLESHEETS_DIRECTORY is resolved
    // against the process working directory by getAbsolutePath.
    return new File(MuseProxy.getOptions().getString("JMX_STYLESHEETS_DIRECTORY"), stylesheetName).getAbsolutePath();
  }

  //--MBean descriptions--

  /**
   * A read-only attribute, read through the getter of the managed resource.
   */
  public static ModelMBeanAttributeInfo attribute(String name, String type, String description, String getter)
  {
    // Flags (true, false, false) mean readable, not writable and not an is-getter; the getMethod
    // entry routes reads to the named method.
    return new ModelMBeanAttributeInfo(name, type, description, true, false, false,
      new DescriptorSupport("name=" + name, "descriptorType=attribute", "getMethod=" + getter));
  }

  /**
   * An operation of the managed resource; one returning void is an action, any other an information.
   */
  public static ModelMBeanOperationInfo operation(String name, String description, String returnType, String... parameterTypes)
  {
    // Parameters are named p1, p2 and so on with empty descriptions; only their types matter for
    // invoking the operation.
    MBeanParameterInfo[] parameters = new MBeanParameterInfo[parameterTypes.length];
    for (int i = 0; i < parameterTypes.length; i++)
    {
      parameters[i] = new MBeanParameterInfo("p" + (i + 1), parameterTypes[i], "");
    }
    // The impact follows the return type: "void" gives ACTION and any other type gives INFO.
    return new ModelMBeanOperationInfo(name, description, parameters, returnType,
      "void".equals(returnType) ? MBeanOperationInfo.ACTION : MBeanOperationInfo.INFO);
  }

  public static ModelMBeanInfo info(String className, String description, ModelMBeanAttributeInfo[] attributes, ModelMBeanOperationInfo[] operations)
  {
    // No constructors or notifications are described; this constructor gives the MBean a default
    // descriptor.
    return new ModelMBeanInfoSupport(className, description, attributes, new ModelMBeanConstructorInfo[] {}, operations, new ModelMBeanNotificationInfo[] {});
  }

  /**
   * The description of a web context: its IDENTIFIER, NAME and DESCRIPTION.
   */
  public static ModelMBeanInfo webContextMBeanInfo(String className, String description)
  {
    // The three attributes match the three getters one to one, and each attribute description
    // doubles as its operation description.
    return info(className, description,
      new ModelMBeanAttributeInfo[] {
        attribute("IDENTIFIER", "java.lang.String", "The identifier of the Web Context.", "getIdentifier"),
        attribute("NAME", "java.lang.String", "The name of the Web Context.", "getName"),
        attribute("DESCRIPTION", "java.lang.String", "The description of the Web Context.", "getDescription")
      },
      new ModelMBeanOperationInfo[] {
        operation("getIdentifier", "The identifier of the Web Context.", "java.lang.String"),
        operation("getName", "The name of the Web Context.", "java.lang.String"),
        operation("getDescription", "The description of the Web Context.", "java.lang.String")
      });
  }

  /**
   * The description of a web module: its IDENTIFIER, DESCRIPTION and ROOT_PATH, then the module's own
   * read-only String attributes, given as name, description and getter triples.
   */
  public static ModelMBeanInfo webModuleMBeanInfo(String className, String description, String... extraAttributes)
  {
    // The nine fixed strings are the three base triples, and the extras are appended after them.
    // For example, one extra triple gives 12 strings and 4 attributes. A trailing incomplete
    // triple is dropped by the integer division by 3.
    String[] all = new String[9 + extraAttributes.length];
    System.arraycopy(new String[] {
      "IDENTIFIER", "The identifier of the Web Module.", "getIdentifier",
      "DESCRIPTION", "The description of the Web Module.", "getDescription",
      "ROOT_PATH", "The root path of the Web Module.", "getRootPath"}, 0, all, 0, 9);
    System.arraycopy(extraAttributes, 0, all, 9, extraAttributes.length);
    ModelMBeanAttributeInfo[] attributes = new ModelMBeanAttributeInfo[all.length / 3];
    ModelMBeanOperationInfo[] operations = new ModelMBeanOperationInfo[all.length / 3];
    for (int i = 0; i < attributes.length; i++)
    {
      attributes[i] = attribute(all[3 * i], "java.lang.String", all[3 * i + 1], all[3 * i + 2]);
      // Each operation is named after the triple's getter and reuses the attribute's description,
      // so every attribute also has an invokable getter.
      operations[i] = operation(all[3 * i + 2], all[3 * i + 1], "java.lang.String");
    }
    return info(className, description, attributes, operations);
  }
}
