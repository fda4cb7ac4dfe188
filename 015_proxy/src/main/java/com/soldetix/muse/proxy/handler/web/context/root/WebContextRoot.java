/*
 * Root web context whose own code handles JMX registration and passes saving of its configuration
 * to the base class. registerMBean registers the context under the root name plus "type=" and its
 * identifier, then its web modules under that name with ", name=WebModules" appended;
 * unregisterMBean removes the context first and the modules only if that succeeded.
 */
package com.soldetix.muse.proxy.handler.web.context.root;

import com.soldetix.muse.proxy.core.MuseProxy;
import com.soldetix.muse.proxy.handler.web.context.WebContext;
import com.soldetix.muse.proxy.jmx.ProxyMBeanUtil;

import java.io.File;

import javax.management.MBeanServer;

import org.w3c.dom.Document;

public class WebContextRoot extends WebContext implements WebContextRootMBean
{
  /**
   * Holds the name from registerMBean; unregisterMBean reuses it, so it stays null until
   * registration.
   */
  private String	mBeanRegistrationName = null;
	
	/**
	 * The default constructor. 
	 */
	public WebContextRoot(String identifier, File directory) throws Exception
	{ super(identifier, directory); }

	/**
	 * Registers the mBean associated with this object  
	 */
	public void registerMBean(MBeanServer mbeanServer, String rootObjectName) throws Exception
	{
		mBeanRegistrationName = rootObjectName + "type=" + getIdentifier();
		ProxyMBeanUtil.registerModelMBean(mbeanServer, WebContextRootMBean.mBeanInfo, this, mBeanRegistrationName);
		
		getConfiguration().getWebModules().registerMBean(mbeanServer, mBeanRegistrationName + ", name=WebModules");
		
		MuseProxy.log(4, this, "Registered JMX monitoring for the \"" + getIdentifier() + "\" Web Context MBean.");
	}

	/**
	 * Unregisters  the mBean associated with this object
	 */
	public void unregisterMBean(MBeanServer mbeanServer) throws Exception
	{
		boolean mbeanUnregistered = ProxyMBeanUtil.unregisterModelMBean(mbeanServer, mBeanRegistrationName);
		if (!mbeanUnregistered) return;
		getConfiguration().getWebModules().unregisterMBean(mbeanServer);
		
		MuseProxy.log(4, this, "Unregistered JMX monitoring for the \"" + getIdentifier() + "\" Web Context MBean.");
	}
	
	/**
	 * Adds no steps of its own to the base update of the saved document.
	 */
	protected void updateDocumentForSaveToDiskAction(Document configurationDocument)
	{ 
		super.updateDocumentForSaveToDiskAction(configurationDocument);
	}
}
