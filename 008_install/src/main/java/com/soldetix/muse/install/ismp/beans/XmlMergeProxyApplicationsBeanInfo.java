/*
 * Describes XmlMergeProxyApplications to bean tooling by exposing two editable properties,
 * xmlPathAtInstall and skipNewApps, and a descriptor with a "details" text. Both results are built
 * on first request and cached in fields.
 */
package com.soldetix.muse.install.ismp.beans;

import java.beans.BeanDescriptor;
import java.beans.IntrospectionException;
import java.beans.PropertyDescriptor;
import java.beans.SimpleBeanInfo;

public class XmlMergeProxyApplicationsBeanInfo extends SimpleBeanInfo {


	Class beanClass = XmlMergeProxyApplications.class;

	private BeanDescriptor bd = null;

	PropertyDescriptor[] pds = null;


	public PropertyDescriptor[] getPropertyDescriptors(){

		// Cached after the first successful build.
		if ( pds != null ) {

			return pds;
		}
		try {
			PropertyDescriptor _xmlPathAtInstall = new PropertyDescriptor("xmlPathAtInstall", beanClass,
				"getXmlPathAtInstall", "setXmlPathAtInstall");

			PropertyDescriptor _skipNewApps = new PropertyDescriptor("skipNewApps", beanClass,
				"getSkipNewApps", "setSkipNewApps");

			pds = new PropertyDescriptor[] {
				_xmlPathAtInstall,
				_skipNewApps
			};

			return pds;

		} catch ( IntrospectionException ex ) {

			ex.printStackTrace();
			// The failure is not cached, so the next call tries again.
			return null;

		}
	}


	public BeanDescriptor getBeanDescriptor() {

		if ( bd == null ) {

			// SimpleBeanInfo returns null here, so a descriptor for the bean class is created.
			bd = super.getBeanDescriptor();

			if ( bd == null ) {

				bd = new BeanDescriptor(beanClass);
			}

			bd.setValue("details", "Merge proxy Applications files.");

		}

		return bd;

	}


}
