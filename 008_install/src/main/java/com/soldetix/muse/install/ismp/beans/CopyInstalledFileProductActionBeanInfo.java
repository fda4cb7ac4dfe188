/*
 * Describes CopyInstalledFileProductAction to bean tools: four editable properties and a bean
 * descriptor. Both are built on first request and cached in fields, so later calls return the same
 * objects.
 */
package com.soldetix.muse.install.ismp.beans;

import java.beans.BeanDescriptor;
import java.beans.IntrospectionException;
import java.beans.PropertyDescriptor;
import java.beans.SimpleBeanInfo;

public class CopyInstalledFileProductActionBeanInfo extends SimpleBeanInfo
{
  
  Class beanClass = CopyInstalledFileProductAction.class;
  
  private java.beans.BeanDescriptor bd = null;
  /**
   * Null until the first successful getPropertyDescriptors call; it stays null after an
   * introspection failure, so the next call tries again.
   */
  PropertyDescriptor[] pds = null;
  
  public CopyInstalledFileProductActionBeanInfo()
  {
    super();
  }
  
  public PropertyDescriptor[] getPropertyDescriptors()
  {
    if (pds != null) return pds;
    
    try
    {
      PropertyDescriptor _oldName =
        new PropertyDescriptor( "oldName", beanClass, "getOldName", "setOldName");
      
      PropertyDescriptor _newName =
        new PropertyDescriptor( "newName", beanClass, "getNewName", "setNewName");
      
      PropertyDescriptor _operationTime =
        new PropertyDescriptor( "operationTime", beanClass, "getOperationTime", "setOperationTime");
      
      PropertyDescriptor _requiredClassNames =
        new PropertyDescriptor( "requiredClassNames", beanClass, "getRequiredClassNames", "setRequiredClassNames");
      
      // Triples of display label, stored Integer value and an empty string, one per operation
      // time; for example, choosing Uninstall stores UNINSTALL_TIME.
      Object[] operationTimeObject =
        { "Install", new Integer( CopyInstalledFileProductAction.INSTALL_TIME), "", "Uninstall", new Integer( CopyInstalledFileProductAction.UNINSTALL_TIME), "", "Install and Uninstall", new Integer( CopyInstalledFileProductAction.INSTALL_AND_UNINSTALL_TIME), ""};
      try
      {
        // Loaded by name, so if the editor class is absent or rejects the values, operationTime
        // keeps a plain editor.
        Class enumerationPropertyEditorClass = Class.forName( "com.installshield.beans.editors.EnumerationPropertyEditor");
        _operationTime.setPropertyEditorClass( enumerationPropertyEditorClass);
        _operationTime.setValue( "enumerationValues", operationTimeObject);
      } catch (Exception e) {
        //fall through to plain property editor
      }
      
      pds = new PropertyDescriptor[] {
        _oldName,
        _newName,
        _operationTime,
        _requiredClassNames,
      };
      return pds;
    } catch (IntrospectionException ex) {
      ex.printStackTrace();//if an error occurs the bean info cannot report it
      // Callers get null, and nothing is cached.
      return null;
    }
  }
  
  public java.beans.BeanDescriptor getBeanDescriptor()
  {
    if( bd == null)
    {
      // The inherited method may return null, in which case a descriptor for beanClass is created
      // instead.
      bd = super.getBeanDescriptor();
      if (bd == null) bd = new BeanDescriptor(beanClass);
      bd.setValue( "details", "This is a custom wizard bean.");
    }
    return bd;
  }
}
