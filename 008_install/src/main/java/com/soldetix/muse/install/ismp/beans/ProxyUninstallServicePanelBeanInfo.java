/*
 * Describes the editable properties of ProxyUninstallServicePanel to java.beans introspection,
 * naming each getter and setter explicitly. The descriptor array and the bean descriptor are built
 * on first request and cached in fields, so later calls return the same objects.
 */
package com.soldetix.muse.install.ismp.beans;

import java.beans.BeanDescriptor;
import java.beans.IntrospectionException;
import java.beans.PropertyDescriptor;
import java.beans.SimpleBeanInfo;

/**
 * Client bean information class
 */
public class ProxyUninstallServicePanelBeanInfo extends SimpleBeanInfo {
	/**
	 * Class against whose accessor methods every descriptor below is resolved.
	 */
	Class beanClass = ProxyUninstallServicePanel.class;
	
	private BeanDescriptor bd = null;
	/**
	 * Cached descriptors; null until the first successful build.
	 */
	PropertyDescriptor[] pds = null;
	
	/**
	 * Builds all descriptors in one pass. If any accessor name does not exist on the panel,
	 * PropertyDescriptor throws IntrospectionException and nothing is cached.
	 */
	public PropertyDescriptor[] getPropertyDescriptors() {

		if ( pds != null ) {
			return pds;
		}

		try {

			// Each name string must match a public method of the panel exactly; renaming an
			// accessor there without updating its string here breaks introspection.
			PropertyDescriptor _nonWindowsServicesFileName  = new PropertyDescriptor ( "nonWindowsServicesFileName", beanClass, "getNonWindowsServicesFileName", "setNonWindowsServicesFileName" );
			PropertyDescriptor _nonWindowsServicesFileNameNew  = new PropertyDescriptor ( "nonWindowsServicesFileNameNew", beanClass, "getNonWindowsServicesFileNameNew", "setNonWindowsServicesFileNameNew" );
			PropertyDescriptor _nonWindowsServicesLauncherFileName  = new PropertyDescriptor ( "nonWindowsServicesLauncherFileName", beanClass, "getNonWindowsServicesLauncherFileName", "setNonWindowsServicesLauncherFileName" );
			PropertyDescriptor _nonWindowsServicesStopperFileName  = new PropertyDescriptor ( "nonWindowsServicesStopperFileName", beanClass, "getNonWindowsServicesStopperFileName", "setNonWindowsServicesStopperFileName" );
			PropertyDescriptor _proxyServerFeatureUID  = new PropertyDescriptor ( "proxyServerFeatureUID", beanClass, "getProxyServerFeatureUID", "setProxyServerFeatureUID" );
			PropertyDescriptor _proxyServiceNonWindowsIdentifier  = new PropertyDescriptor ( "proxyServiceNonWindowsIdentifier", beanClass, "getProxyServiceNonWindowsIdentifier", "setProxyServiceNonWindowsIdentifier" );
			PropertyDescriptor _proxyServiceWindows9xCommand  = new PropertyDescriptor ( "proxyServiceWindows9xCommand", beanClass, "getProxyServiceWindows9xCommand", "setProxyServiceWindows9xCommand" );
			PropertyDescriptor _proxyServiceWindowsIdentifier  = new PropertyDescriptor ( "proxyServiceWindowsIdentifier", beanClass, "getProxyServiceWindowsIdentifier", "setProxyServiceWindowsIdentifier" );
			PropertyDescriptor _proxyServiceWindowsNon9xInstallCommand  = new PropertyDescriptor ( "proxyServiceWindowsNon9xInstallCommand", beanClass, "getProxyServiceWindowsNon9xInstallCommand", "setProxyServiceWindowsNon9xInstallCommand" );
			PropertyDescriptor _proxyServiceWindowsNon9xUninstallCommand  = new PropertyDescriptor ( "proxyServiceWindowsNon9xUninstallCommand", beanClass, "getProxyServiceWindowsNon9xUninstallCommand", "setProxyServiceWindowsNon9xUninstallCommand" );
			PropertyDescriptor _inittabFileLocation  = new PropertyDescriptor ( "inittabFileLocation", beanClass, "getInittabFileLocation", "setInittabFileLocation" );
			PropertyDescriptor _notAdminMessage  = new PropertyDescriptor ( "notAdminMessage", beanClass, "getNotAdminMessage", "setNotAdminMessage" );
			PropertyDescriptor _notAdminServicesInstructionsWindows  = new PropertyDescriptor ( "notAdminServicesInstructionsWindows", beanClass, "getNotAdminServicesInstructionsWindows", "setNotAdminServicesInstructionsWindows" );
			PropertyDescriptor _notAdminServicesInstructionsLinux  = new PropertyDescriptor ( "notAdminServicesInstructionsLinux", beanClass, "getNotAdminServicesInstructionsLinux", "setNotAdminServicesInstructionsLinux" );
			// A null setter makes this property read-only, matching the panel, which exposes only
			// isFoundInstalledMuseService.
			PropertyDescriptor _foundInstalledMuseService  = new PropertyDescriptor ( "foundInstalledMuseService", beanClass, "isFoundInstalledMuseService", null );
			PropertyDescriptor _rc_local_FileName  = new PropertyDescriptor ( "rc_local_FileName", beanClass, "getRc_local_FileName", "setRc_local_FileName" );
			PropertyDescriptor _rc_local_update_lines  = new PropertyDescriptor ( "rc_local_update_lines", beanClass, "getRc_local_update_lines", "setRc_local_update_lines" );
			PropertyDescriptor _requiredClassNames  = new PropertyDescriptor ( "requiredClassNames", beanClass, "getRequiredClassNames", "setRequiredClassNames" );
			PropertyDescriptor _uninstallServicesLabel  = new PropertyDescriptor ( "uninstallServicesLabel", beanClass, "getUninstallServicesLabel", "setUninstallServicesLabel" );
			PropertyDescriptor _busyMessage  = new PropertyDescriptor ( "busyMessage", beanClass, "getBusyMessage", "setBusyMessage" );

			// Hidden from tools that list properties, because its value is produced only by
			// detectServices.
			_foundInstalledMuseService.setHidden( true );


			// Holds all twenty descriptors created above.
			pds = new PropertyDescriptor[] { _foundInstalledMuseService, _rc_local_FileName , _rc_local_update_lines , _requiredClassNames , _uninstallServicesLabel , _busyMessage , _nonWindowsServicesFileName, _nonWindowsServicesFileNameNew, _nonWindowsServicesLauncherFileName, _nonWindowsServicesStopperFileName, _proxyServerFeatureUID, _proxyServiceNonWindowsIdentifier, _proxyServiceWindows9xCommand, _proxyServiceWindowsIdentifier, _proxyServiceWindowsNon9xInstallCommand, _proxyServiceWindowsNon9xUninstallCommand, _inittabFileLocation, _notAdminMessage, _notAdminServicesInstructionsWindows, _notAdminServicesInstructionsLinux };

			return pds;


		} catch ( IntrospectionException ex ) {
			
			// Returning null tells the java.beans Introspector to fall back to reflection. pds
			// stays null, so the next call tries to build the descriptors again.
			ex.printStackTrace();
			return null;
			
		}
	}

	/**
	 * The getBeanDescriptor inherited from SimpleBeanInfo returns null, so on the first call a
	 * descriptor for the panel class is created here, tagged with a details value and cached.
	 */
	public BeanDescriptor getBeanDescriptor() {
		if( bd == null)
		{
			bd = super.getBeanDescriptor();

			if ( bd == null )
			{
				bd = new BeanDescriptor( beanClass );
			}
			bd.setValue("details", "This is a custom wizard bean.");
		}

		return bd;
	}
}
