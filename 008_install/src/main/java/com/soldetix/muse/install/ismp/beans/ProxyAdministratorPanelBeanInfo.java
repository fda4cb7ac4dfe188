/*
 * Supplies the JavaBeans metadata that describes ProxyAdministratorPanel to the wizard builder.
 * getPropertyDescriptors creates one descriptor per property from named getter and setter pairs,
 * marks the internal ones hidden, and caches the array. getBeanDescriptor caches a descriptor
 * carrying a details value. Both methods build their result once and then return the cached
 * object.
 */
package com.soldetix.muse.install.ismp.beans;

import java.beans.BeanDescriptor;
import java.beans.IntrospectionException;
import java.beans.PropertyDescriptor;
import java.beans.SimpleBeanInfo;

public class ProxyAdministratorPanelBeanInfo extends SimpleBeanInfo{

    private Class beanClass = ProxyAdministratorPanel.class;
    private BeanDescriptor bd = null;
    /**
     * Holds the cached descriptors. It stays null after a failed build, so the next call tries
     * again.
     */
    PropertyDescriptor[] pds = null;

    /**
     * A misspelled or absent accessor name throws IntrospectionException. That exception is
     * printed, and null is returned instead of any descriptors.
     */
    public PropertyDescriptor[] getPropertyDescriptors(){
        if( pds != null ){
            return pds;
        }

        try{
            PropertyDescriptor _confirmPassword = new PropertyDescriptor("confirmPassword", beanClass,
            "getConfirmPassword", "setConfirmPassword");

            PropertyDescriptor _encryption = new PropertyDescriptor("encryption", beanClass,
            "getEncryption", "setEncryption");

            PropertyDescriptor _password = new PropertyDescriptor("password", beanClass,
            "getPassword", "setPassword");

            PropertyDescriptor _passwordPanelDescription = new PropertyDescriptor("passwordPanelDescription", beanClass,
            "getPasswordPanelDescription", "setPasswordPanelDescription");

            PropertyDescriptor _passwordsFile = new PropertyDescriptor("passwordsFile", beanClass,
            "getPasswordsFile", "setPasswordsFile");

            PropertyDescriptor _passwordsXmlEntries = new PropertyDescriptor("passwordsXmlEntries", beanClass,
            "getPasswordsXmlEntries", "setPasswordsXmlEntries");

            PropertyDescriptor _pathToMuseProxyXml = new PropertyDescriptor("pathToMuseProxyXml", beanClass,
            "getPathToMuseProxyXml", "setPathToMuseProxyXml");

            PropertyDescriptor _passwordsFileAtBuild = new PropertyDescriptor("passwordsFileAtBuild", beanClass,
            "getPasswordsFileAtBuild", "setPasswordsFileAtBuild");

            PropertyDescriptor _userRecordElemName = new PropertyDescriptor("userRecordElemName", beanClass,
            "getUserRecordElemName", "setUserRecordElemName");

            PropertyDescriptor _userIDElemName = new PropertyDescriptor("userIDElemName", beanClass,
            "getUserIDElemName", "setUserIDElemName");

            PropertyDescriptor _userPwdElemName = new PropertyDescriptor("userPwdElemName", beanClass,
            "getUserPwdElemName", "setUserPwdElemName");
            
            PropertyDescriptor _path = new PropertyDescriptor("path", beanClass,
            "getPath", "setPath");

            PropertyDescriptor _user = new PropertyDescriptor("user", beanClass,
            "getUser", "setUser");

            PropertyDescriptor _onlyForUser = new PropertyDescriptor("onlyForUser", beanClass,
            "isOnlyForUser", "setOnlyForUser");
        
            // The editor class is found by name. If it cannot be loaded, the description keeps the
            // default editor.
            try {
                    java.lang.Class editorClass = java.lang.Class.forName("com.installshield.beans.editors.StringMultiLineEditor" );
                    _passwordPanelDescription.setPropertyEditorClass( editorClass );
            } catch( Exception e ) {}

            // These are hidden from normal editing. confirmPassword is set by execute and the
            // console panel, passwordsXmlEntries by build, and the rest describe file locations or
            // layout.
            _passwordsFileAtBuild.setHidden(true);
            _passwordsXmlEntries.setHidden(true);
            _confirmPassword.setHidden(true);
            _pathToMuseProxyXml.setHidden(true);
            _userRecordElemName.setHidden(true);
            _userIDElemName.setHidden(true);
            _userPwdElemName.setHidden(true);

            // Hidden descriptors are included too, so every property takes part in introspection.
            pds = new PropertyDescriptor[]{
              _confirmPassword,
              _encryption,
              _passwordsXmlEntries,              
              _password,
              _passwordPanelDescription,
              _passwordsFile,
              _pathToMuseProxyXml,
              _passwordsFileAtBuild,
              _userRecordElemName,
              _userIDElemName,
              _userPwdElemName,
              _path,
              _user,
              _onlyForUser
            };

            return pds ;

        } catch( IntrospectionException ex ){
            ex.printStackTrace();
            return null;
        }
    }

    public BeanDescriptor getBeanDescriptor(){

        if( bd == null ){
            // SimpleBeanInfo returns null here by default, so the fallback below normally creates
            // the descriptor.
            bd = super.getBeanDescriptor();

            if( bd == null ){
                bd = new BeanDescriptor(beanClass);
            }

            bd.setValue("details", "This is a custom wizard bean.");
        }

        return bd;
    }
}
