/*
 * Serves the services web context and exposes it over JMX as a model MBean. Registration puts the
 * context under its own name first and then registers its web modules beneath that name.
 * Unregistration removes the context first and touches the web modules only if that step reports
 * success.
 */
package com.soldetix.muse.proxy.handler.web.context.services;

import com.soldetix.muse.proxy.core.MuseProxy;
import com.soldetix.muse.proxy.handler.web.context.WebContext;
import com.soldetix.muse.proxy.jmx.ProxyMBeanUtil;

import java.io.File;

import javax.management.MBeanServer;

/**
 * The WebContext implementation for the <code>services</code> context.
 *
 */
public class WebContextServices extends WebContext implements WebContextServicesMBean
{
  /**
   * The name used for registering this class to the MBean server
   */
  private String mBeanRegistrationName = null;


  /**
   * Default constructor
   *
   * @param identifier This context identifier.
   * @param directory The directory of this context.
   *
   * @throws Exception if an error occurs.
   */
  public WebContextServices(String identifier, File directory) throws Exception
  {
    super(identifier, directory);
  }


  /**
   * Registers the MBean
   *
   * @param mbeanServer the MBean server connection
   *
   * @throws Exception If an error occurs.
   */
  @Override
  public void registerMBean(MBeanServer mbeanServer, String rootObjectName) throws Exception
  {
    // The name is plain concatenation, so rootObjectName must already end with whatever separator
    // the name needs; for example a root of "root:" and identifier "services" give
    // "root:type=services".
    mBeanRegistrationName = rootObjectName + "type=" + getIdentifier();
    ProxyMBeanUtil.registerModelMBean(mbeanServer, WebContextServicesMBean.mBeanInfo, this, mBeanRegistrationName);

    // Web modules are registered under a child name formed by appending ", name=WebModules" to
    // this context's name, which is why that name is built first.
    getConfiguration().getWebModules().registerMBean(mbeanServer, mBeanRegistrationName + ", name=WebModules");

    MuseProxy.log(4, this, "Registered JMX monitoring for the \"" + getIdentifier() + "\" Web Context MBean.");
  }


  /**
   * Unregisters the MBean
   *
   * @param mbeanServer the MBean server connection
   *
   * @throws Exception If an error occurs.
   */
  @Override
  public void unregisterMBean(MBeanServer mbeanServer) throws Exception
  {
    // Use a flag so we do not unregister the internals if the root context is not registered
    boolean mbeanUnregistered = ProxyMBeanUtil.unregisterModelMBean(mbeanServer, mBeanRegistrationName);

    // When the context was not unregistered, the web modules are left as they are and nothing is
    // logged.
    if (!mbeanUnregistered)
    {
      return;
    }

    getConfiguration().getWebModules().unregisterMBean(mbeanServer);

    MuseProxy.log(4, this, "Unregistered JMX monitoring for the \"" + getIdentifier() + "\" Web Context MBean.");
  }
}
