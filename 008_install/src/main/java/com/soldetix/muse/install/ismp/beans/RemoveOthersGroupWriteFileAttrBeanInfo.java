/*
 * Exposes the single fileToDirPaths property of RemoveOthersGroupWriteFileAttr to java.beans
 * introspection and caches the descriptors it builds.
 */
package com.soldetix.muse.install.ismp.beans;

import java.beans.BeanDescriptor;
import java.beans.IntrospectionException;
import java.beans.PropertyDescriptor;
import java.beans.SimpleBeanInfo;

/**
 * Title: RemoveOthersGroupWriteFileAttrBeanInfo
 * Description: This is a custom wizard bean for removing others and group write permission for files or directories.
 */
public class RemoveOthersGroupWriteFileAttrBeanInfo extends SimpleBeanInfo
{
  PropertyDescriptor[] pds = null;
  private final static Class beanClass = RemoveOthersGroupWriteFileAttr.class;
  private BeanDescriptor bd = null;
  
  public PropertyDescriptor[] getPropertyDescriptors()
  {
    if (pds != null)
      return pds;

    try
    {
      // The getter and setter names must match the bean's methods, or IntrospectionException is
      // thrown.
      PropertyDescriptor _fileToDirPaths  = new PropertyDescriptor ( "fileToDirPaths", beanClass, "getFileToDirPaths", "setFileToDirPaths" );

      pds = new PropertyDescriptor[] { _fileToDirPaths };

      return pds;
    }
    catch( IntrospectionException ex)
    {
      // A null result lets the Introspector fall back to reflection. pds stays null, so the next
      // call retries.
      ex.printStackTrace();
      return null;
    }
  }

  public BeanDescriptor getBeanDescriptor()
  {
    // Built once: SimpleBeanInfo returns null here, so a new descriptor with a details value is
    // created and cached.
    if( bd == null)
    {
      bd = super.getBeanDescriptor();
      if( bd == null)
        bd = new BeanDescriptor( beanClass);
      bd.setValue( "details", "This is a custom wizard bean for removing others and group write permission for files or directories." );
    }
    return bd;
  }
}
