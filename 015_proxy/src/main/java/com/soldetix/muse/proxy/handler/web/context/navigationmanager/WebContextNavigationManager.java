package com.soldetix.muse.proxy.handler.web.context.navigationmanager;

import com.soldetix.muse.proxy.core.MuseProxy;
import com.soldetix.muse.proxy.handler.web.RemotePortsRefresher;
import com.soldetix.muse.proxy.handler.web.context.WebContext;
import com.soldetix.muse.proxy.jmx.ProxyMBeanUtil;

import java.io.File;

import javax.management.MBeanServer;

/**
 * Web Context for implementing Navigation Manager functions.
 */
public class WebContextNavigationManager extends WebContext implements WebContextNavigationManagerMBean
{
  /**
   * JMX Bean name.
   */
  private String mBeanRegistrationName = null;

  /**
   * Default timeout value, in milliseconds, after which a navigation session will be dumped from memory.
   */
  public static final long DEFAULT_NAVIGATION_SESSION_TIMEOUT = 1000l*60*30;

  /**
   * Constructor - inherit the current identifier.
   * @param identifier String
   * @throws Exception
   */
  public WebContextNavigationManager(String identifier, File configurationFile) throws Exception
  {
    // The stylesheet directory comes from the base Web Context, so it can only be read after super
    // returns. The options key below is global, so the most recently constructed context decides
    // its value.
    super(identifier, configurationFile);

    // add NavigationManager specific settings
    MuseProxy.getOptions().put("NAVIGATION_MANAGER_ERROR_STYLESHEET_FILE",
        new File(getStylesheetsDirectory(), "ProxyError.xsl").getAbsolutePath());
  }

  /**
   * Registers the MBean used for monitoring this Web Context.
   *
   * @param mBeanServer MBeanServer
   * @param mBeanRegistrationName String
   * @throws Exception
   */
  public void registerMBean(MBeanServer mBeanServer, String mBeanRegistrationName) throws Exception
  {
    // Register the MBean describing this Web Context
    this.mBeanRegistrationName = mBeanRegistrationName + "type=" + getIdentifier();
    // No separator is added before "type=", so the passed prefix must end with one. For example,
    // "Proxy:" with identifier "NM" gives "Proxy:type=NM". The Web Modules bean is then named
    // "Proxy:type=NM, name=WebModules".
    ProxyMBeanUtil.registerModelMBean(mBeanServer, WebContextNavigationManagerMBean.mBeanInfo, this, this.mBeanRegistrationName);

    // Register the MBean describing the Web Modules
    getConfiguration().getWebModules().registerMBean(mBeanServer, this.mBeanRegistrationName + ", name=WebModules");

    // Log event
    MuseProxy.log(4, this, "Registered JMX monitoring for the \"" + getIdentifier() + "\" Web Context MBean.");
  }

  /**
   * Unregisters the MBeans used for monitoring this Web Context.
   *
   * @param mBeanServer MBeanServer
   * @throws Exception
   */
  public void unregisterMBean(MBeanServer mBeanServer) throws Exception
  {
    // When nothing was unregistered, the method returns early and the Web Modules bean is left as
    // it is.
    boolean mBeanUnregistered = ProxyMBeanUtil.unregisterModelMBean(mBeanServer, mBeanRegistrationName);

    // no MBean Registered or Unregistered
    if (!mBeanUnregistered) {
      return;
    }

    // Unregister the MBean describing the Web Modules
    getConfiguration().getWebModules().unregisterMBean(mBeanServer);

    // Log event
    MuseProxy.log(4, this, "Unregistered JMX monitoring for the \"" + getIdentifier() + "\" Web Context MBean.");
  }

  /**
   * Read settings for Navigation Manager.
   */
  public void specificSettings() {
    // load the remote ports and keep them refreshed
    RemotePortsRefresher.getInstance().load(null);
    // Without a refreshers handler the remote ports are loaded once above and never refreshed.
    if (MuseProxy.getRefreshersHandler() != null) {
      MuseProxy.getRefreshersHandler().add(RemotePortsRefresher.getInstance());
    }

  }
}
