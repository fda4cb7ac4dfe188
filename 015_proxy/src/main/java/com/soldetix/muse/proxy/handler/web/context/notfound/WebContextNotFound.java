/*
 * Web context for requests that no other context handles; beyond its base WebContext behaviour it
 * only exposes itself to JMX. registerMBean publishes the context under a name built from the root
 * name and its identifier, then registers its web modules under that name, and unregisterMBean
 * undoes both in the same order.
 */
package com.soldetix.muse.proxy.handler.web.context.notfound;

import com.soldetix.muse.proxy.core.MuseProxy;
import com.soldetix.muse.proxy.handler.web.context.WebContext;
import com.soldetix.muse.proxy.jmx.ProxyMBeanUtil;

import java.io.File;

import javax.management.MBeanServer;

/**
 * She is the WebContext that processes any request not processed. 
 */
public class WebContextNotFound extends WebContext implements WebContextNotFoundMBean
{		 
  /**
   * Set by registerMBean and read by unregisterMBean, so registration must come first.
   */
  private String	mBeanRegistrationName = null;	
	
	/**
	 * The default constructor. 
	 */
	public WebContextNotFound(String identifier, File directory)throws Exception
	{ super(identifier, directory); }

	/**
	 * Registers the mBean associated with this object  
	 */
	public void registerMBean(MBeanServer mbeanServer, String rootObjectName) throws Exception
	{
		mBeanRegistrationName = rootObjectName + "type=" + getIdentifier();
		ProxyMBeanUtil.registerModelMBean(mbeanServer, WebContextNotFoundMBean.mBeanInfo, this, mBeanRegistrationName);
		
		// The modules' name extends the context's, e.g. root "X:" and identifier "nf" give
		// "X:type=nf, name=WebModules".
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
}
