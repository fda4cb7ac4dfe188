/*
 * Web context for public resources that, besides JMX registration, publishes context-wide settings
 * into the shared MuseProxy options. specificSettings stores absolute paths of the error and JMX
 * stylesheets under this context's stylesheets directory. It also installs processCHH as the
 * custom header source, which reads the configuration each time it runs. registerMBean names the
 * context from the root name and identifier and registers its web modules beneath it;
 * unregisterMBean removes the modules only after the context itself was unregistered.
 */
package com.soldetix.muse.proxy.handler.web.context.publiccontext;

import com.soldetix.muse.proxy.core.MuseProxy;
import com.soldetix.muse.proxy.handler.web.Pair;
import com.soldetix.muse.proxy.handler.web.context.WebContext;
import com.soldetix.muse.proxy.handler.web.context.WebModule;
import com.soldetix.muse.proxy.jmx.ProxyMBeanUtil;

import java.io.File;
import java.util.function.Consumer;

import javax.management.MBeanServer;

public class WebContextPublic extends WebContext implements WebContextPublicMBean
{
  private String	mBeanRegistrationName = null;
	
	/**
	 * The default constructor. 
	 */
	public WebContextPublic(String identifier, File directory) throws Exception
	{ super(identifier, directory); }
	
	public void specificSettings()
	{
		MuseProxy.getOptions().put("ERROR_STYLESHEET_FILE", new File(getStylesheetsDirectory(), "ProxyError.xsl").getAbsolutePath());
    MuseProxy.getOptions().put("ERROR_NO_RESOURCES_STYLESHEET_FILE", new File(getStylesheetsDirectory(), "ProxyErrorNoResources.xsl").getAbsolutePath());
    MuseProxy.getOptions().put("JMX_STYLESHEETS_DIRECTORY", new File(getStylesheetsDirectory(), "jmx").getAbsolutePath());
    
    // A method reference bound to this instance, so whoever reads CUSTOM_HTTP_HEADERS gets headers
    // from this context's current configuration rather than a snapshot.
    Consumer<Consumer<Pair<String,String>>> headerProcessor= this::processCHH;  
    MuseProxy.getOptions().put("CUSTOM_HTTP_HEADERS", headerProcessor);
	}
        
        public void processCHH(Consumer<Pair<String,String>> cons)
        {
          if(cons==null) return;
          // When inheritance is on, global headers are passed to the consumer before the context's
          // own headers.
          if(super.getConfiguration().isInheritGlobalHttpHeaders()) 
          {
            WebModule.addHeaders(cons, super.getConfiguration().getGlobalCustomHttpHeaders());
          }
          WebModule.addHeaders(cons, super.getConfiguration().getCustomHttpHeaders());
        }
        
        

	/**
	 * Registers the mBean associated with this object  
	 */
	public void registerMBean(MBeanServer mbeanServer, String rootObjectName) throws Exception
	{
		mBeanRegistrationName = rootObjectName + "type=" + getIdentifier();
		ProxyMBeanUtil.registerModelMBean(mbeanServer, WebContextPublicMBean.mBeanInfo, this, mBeanRegistrationName);

		getConfiguration().getWebModules().registerMBean(mbeanServer, mBeanRegistrationName + ", name=WebModules");

		MuseProxy.log(4, this, "Registered JMX monitoring for the \"" + getIdentifier() + "\" Web Context MBean.");
	}

	/**
	 * Unregisters  the mBean associated with this object
	 */
	public void unregisterMBean(MBeanServer mbeanServer) throws Exception
	{
		boolean mbeanUnregistered = ProxyMBeanUtil.unregisterModelMBean(mbeanServer, mBeanRegistrationName);
		// A false result leaves the web modules registered and skips the log.
		if (!mbeanUnregistered) return;
		getConfiguration().getWebModules().unregisterMBean(mbeanServer);

		MuseProxy.log(4, this, "Unregistered JMX monitoring for the \"" + getIdentifier() + "\" Web Context MBean.");
	}
}
