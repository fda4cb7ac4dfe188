/*
 * Starts and stops the JMX remote access of the proxy and registers its managed objects with the
 * platform MBean server. startRMIServer creates an RMI registry and a JMX connector server that
 * share one port and one socket factory, so both listen on the same address. stopRMIServer tears
 * them down again, and start can run once more afterwards. The register methods each wrap a proxy
 * object in a model MBean through ProxyMBeanUtil under an ObjectName below ROOT_OBJECT_NAME.
 * Registration failures are logged rather than thrown, so one bad MBean does not stop the others.
 * The MBean descriptions are static, read-only views built with the ProxyMBeanUtil helpers.
 */
package com.soldetix.muse.proxy.jmx;

import com.soldetix.ice.util.log.ICELog;
import com.soldetix.muse.proxy.core.MuseProxy;
import com.soldetix.muse.proxy.core.Server;
import com.soldetix.muse.proxy.core.ServersManager;
import com.soldetix.muse.proxy.handler.RequestHandler;
import com.soldetix.muse.proxy.handler.RequestHandlersManager;
import com.soldetix.muse.proxy.update.UpdatesManager;
import com.soldetix.muse.proxy.util.MuseProxyServerUtils;

import java.io.File;
import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;
import java.rmi.server.RMIServerSocketFactory;
import java.rmi.server.UnicastRemoteObject;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import javax.management.MBeanServer;
import javax.management.ObjectName;
import javax.management.modelmbean.ModelMBeanAttributeInfo;
import javax.management.modelmbean.ModelMBeanInfo;
import javax.management.modelmbean.ModelMBeanOperationInfo;
import javax.management.remote.JMXConnectorServer;
import javax.management.remote.JMXConnectorServerFactory;
import javax.management.remote.JMXServiceURL;
import javax.management.remote.rmi.RMIConnectorServer;

import static com.soldetix.muse.proxy.jmx.ProxyMBeanUtil.attribute;
import static com.soldetix.muse.proxy.jmx.ProxyMBeanUtil.info;
import static com.soldetix.muse.proxy.jmx.ProxyMBeanUtil.operation;

/**
 * Publishes the proxy's MBeans: an RMI registry and JMX connector on JMX_PORT (bound to
 * RMI_SERVER_ADDRESS when it is set), and the registration of the logs, the request handlers with
 * their web contexts and modules, the monitor, the configuration, the server IPs and the updater.
 * A JMX client connects to <code>service:jmx:rmi:///jndi/rmi://address:port/jmxrmi</code>.
 */
public class ProxyMBeanManager
{
  /**
   * The JMX domain of every ObjectName built here, for example
   * com.soldetix.muse.proxy:type=Monitor.
   */
  public static final String ROOT_OBJECT_NAME = "com.soldetix.muse.proxy";

  private final String rmiServerAddress;
  private final int jmxPort;
  /**
   * The JVM-wide MBean server, so the proxy's MBeans appear next to the platform MBeans to any JMX
   * client of this process.
   */
  private final MBeanServer mbeanServer = ManagementFactory.getPlatformMBeanServer();
  /**
   * Set by startRMIServer and cleared by stopRMIServer or by a failed start; together with
   * connectorServer it is guarded by this object's lock.
   */
  private Registry registry = null;
  private JMXConnectorServer connectorServer = null;

  private ProxyMBeanManager(String rmiServerAddress, int jmxPort)
  {
    // Null and blank both become the empty string, which the rest of the class reads as "bind to
    // every address".
    this.rmiServerAddress = rmiServerAddress == null ? "" : rmiServerAddress.trim();
    this.jmxPort = jmxPort;
  }

  public static ProxyMBeanManager create(String rmiServerAddress, int jmxPort)
  {
    return new ProxyMBeanManager(rmiServerAddress, jmxPort);
  }

  public MBeanServer getMBeanServer()
  {
    return mbeanServer;
  }

  /**
   * @return the address the RMI server binds to, "*" for every address
   */
  public String getLoggedRMIServerAddress()
  {
    // Only for log messages; the empty string, which means every address, is shown as "*".
    return rmiServerAddress.isEmpty() ? "*" : rmiServerAddress;
  }

  /**
   * @return true when no RMI_SERVER_ADDRESS is set or when a server of the proxy listens on it
   */
  public boolean verifyRMIServerAddress(ServersManager serversManager)
  {
    // Nothing to check when every address is used or no servers manager is given, so the check
    // passes.
    if (rmiServerAddress.isEmpty() || serversManager == null)
    {
      return true;
    }
    try
    {
      // Resolving both sides to InetAddress lets a host name and a numeric address for the same
      // interface compare equal.
      InetAddress address = InetAddress.getByName(rmiServerAddress);
      for (Server server : serversManager.getAllServers())
      {
        String bindAddress = server.getBindAddress();
        // A server with no bind address listens on every interface, which includes the RMI
        // address, so it also counts as a match.
        if (bindAddress == null || bindAddress.isEmpty() || InetAddress.getByName(bindAddress).equals(address))
        {
          return true;
        }
      }
    } catch (IOException e)
    {
      // Failure to resolve either name lands here, because UnknownHostException is an IOException;
      // the check then fails with false.
      MuseProxy.log(1, this, "Invalid RMI_SERVER_ADDRESS \"" + rmiServerAddress + "\": " + e.getMessage());
    }
    return false;
  }

  public synchronized void startRMIServer() throws Exception
  {
    // Calling start while the connector is already active does nothing, so the method can be
    // called more than once.
    if (rmiServerIsActive())
    {
      return;
    }
    final InetAddress bindAddress = rmiServerAddress.isEmpty() ? null : InetAddress.getByName(rmiServerAddress);
    RMIServerSocketFactory serverSocketFactory = new BoundServerSocketFactory(bindAddress);
    // The host written into the service URL: the local host name when binding to every address,
    // otherwise the configured address as given.
    String host = bindAddress == null ? InetAddress.getLocalHost().getHostName() : rmiServerAddress;
    if (bindAddress != null)
    {
      // the stubs handed to the clients name the address the objects listen on
      System.setProperty("java.rmi.server.hostname", rmiServerAddress);
    }
    // The registry and, through the environment below, the connector are exported with the same
    // factory, so both bind only to the chosen address.
    registry = LocateRegistry.createRegistry(jmxPort, null, serverSocketFactory);
    Map<String, Object> environment = new HashMap<String, Object>();
    environment.put(RMIConnectorServer.RMI_SERVER_SOCKET_FACTORY_ATTRIBUTE, serverSocketFactory);
    JMXServiceURL url = new JMXServiceURL("service:jmx:rmi://" + host + ":" + jmxPort + "/jndi/rmi://" + host + ":" + jmxPort + "/jmxrmi");
    connectorServer = JMXConnectorServerFactory.newJMXConnectorServer(url, environment, mbeanServer);
    try
    {
      connectorServer.start();
    } catch (Exception e)
    {
      // Unexports the registry when the connector cannot start, so the port is freed and the
      // fields are reset; a later call can then retry from scratch.
      UnicastRemoteObject.unexportObject(registry, true);
      registry = null;
      connectorServer = null;
      throw e;
    }
  }

  public synchronized boolean rmiServerIsActive()
  {
    // Only the connector is checked; a registry without a connector does not count as active.
    return connectorServer != null && connectorServer.isActive();
  }

  public synchronized void stopRMIServer() throws Exception
  {
    // The finally block clears the state and frees the registry even when stop throws; the
    // exception still reaches the caller.
    try
    {
      if (connectorServer != null)
      {
        connectorServer.stop();
      }
    } finally
    {
      connectorServer = null;
      if (registry != null)
      {
        UnicastRemoteObject.unexportObject(registry, true);
        registry = null;
      }
    }
  }

  /**
   * Registers a log under type=Log and the name of its file.
   */
  public void registerICELog(ICELog log)
  {
    if (log == null)
    {
      return;
    }
    // Uses only the last path element of the log file name, so logs/a.log becomes name="a.log"
    // after quoting; a log with no file name is called "log". Two logs with the same file name
    // share one ObjectName, and the later registration replaces the earlier one.
    String name = log.getLogFileName() == null ? "log" : new File(log.getLogFileName()).getName();
    register(LOG_MBEAN_INFO, log, ROOT_OBJECT_NAME + ":type=Log,name=" + ObjectName.quote(name));
  }

  /**
   * Registers every request handler, which registers its web contexts and their modules.
   */
  public void registerRequestHandlersManager(RequestHandlersManager requestHandlersManager)
  {
    if (requestHandlersManager == null)
    {
      return;
    }
    // Each handler is registered in its own try block, so a failing handler is logged and the
    // others still get registered. Every handler receives the same type=RequestHandler prefix and
    // builds its own full name from it.
    for (RequestHandler requestHandler : requestHandlersManager.getAvailableRequestHandlers())
    {
      try
      {
        requestHandler.registerMBean(mbeanServer, ROOT_OBJECT_NAME + ":type=RequestHandler");
      } catch (Exception e)
      {
        MuseProxy.log(1, this, "Cannot register the request handler MBean: " + MuseProxyServerUtils.getStackTrace(e));
      }
    }
  }

  public void registerProxyMonitor()
  {
    if (MuseProxy.getMonitor() != null)
    {
      register(MONITOR_MBEAN_INFO, MuseProxy.getMonitor(), ROOT_OBJECT_NAME + ":type=Monitor");
    }
  }

  public void registerProxyConfiguration()
  {
    if (MuseProxy.getOptions() != null)
    {
      register(CONFIGURATION_MBEAN_INFO, MuseProxy.getOptions(), ROOT_OBJECT_NAME + ":type=Configuration");
    }
  }

  public void registerServerIPs()
  {
    if (MuseProxy.getServersManager() == null)
    {
      return;
    }
    // Iterates over a copy of the server list, so changes made to it during registration do not
    // affect this loop. Each name is the IP and port, for example name="ip:8080".
    for (Server server : new ArrayList<Server>(MuseProxy.getServersManager().getAllServers()))
    {
      register(SERVER_MBEAN_INFO, server, ROOT_OBJECT_NAME + ":type=Server,name=" + ObjectName.quote(server.getServerIP() + ":" + server.getPort()));
    }
  }

  public void registerUpdatesManager(UpdatesManager updatesManager)
  {
    if (updatesManager != null)
    {
      register(UPDATES_MANAGER_MBEAN_INFO, updatesManager, ROOT_OBJECT_NAME + ":type=UpdatesManager");
    }
  }

  /**
   * The single path for the MBeans of this class: success is logged at level 4, and any failure,
   * including a malformed ObjectName, is logged at level 1 with its stack trace and never thrown.
   */
  private void register(ModelMBeanInfo mBeanInfo, Object managedResource, String objectName)
  {
    try
    {
      ProxyMBeanUtil.registerModelMBean(mbeanServer, mBeanInfo, managedResource, objectName);
      MuseProxy.log(4, this, "Registered JMX monitoring for the \"" + objectName + "\" MBean.");
    } catch (Exception e)
    {
      MuseProxy.log(1, this, "Cannot register the \"" + objectName + "\" MBean: " + MuseProxyServerUtils.getStackTrace(e));
    }
  }

  /**
   * Creates the server sockets of the RMI registry and connector on one address (every address
   * for null).
   */
  private static class BoundServerSocketFactory implements RMIServerSocketFactory
  {
    private final InetAddress bindAddress;

    BoundServerSocketFactory(InetAddress bindAddress)
    {
      this.bindAddress = bindAddress;
    }

    /**
     * A backlog of 50; a null bindAddress makes ServerSocket listen on every local address.
     */
    public ServerSocket createServerSocket(int port) throws IOException
    {
      return new ServerSocket(port, 50, bindAddress);
    }
  }

  //--MBean descriptions--

  private static final ModelMBeanInfo LOG_MBEAN_INFO = info("ICELog", "A log of the proxy.",
    new ModelMBeanAttributeInfo[] {
      attribute("LoggingLevel", "int", "The logging level mask (1 error, 2 warning, 4 notice, 8 debug).", "getLoggingLevel"),
      attribute("LogFileName", "java.lang.String", "The file the log writes to.", "getLogFileName"),
      attribute("Enabled", "boolean", "Whether the log writes messages.", "isEnabled")
    },
    new ModelMBeanOperationInfo[] {
      operation("getLoggingLevel", "The logging level mask.", "int"),
      operation("getLogFileName", "The file the log writes to.", "java.lang.String"),
      operation("isEnabled", "Whether the log writes messages.", "boolean"),
      operation("setLoggingLevel", "Sets the logging level: NONE, ERROR, WARNING, NOTICE, DEBUG or a mask.", "void", "java.lang.String"),
      operation("setEnabled", "Enables or disables the log.", "void", "boolean")
    });

  /**
   * Read-only view of the monitor: two getters, with no setters exposed.
   */
  private static final ModelMBeanInfo MONITOR_MBEAN_INFO = info("HandlersMonitor", "Keeps track of the connection handlers.",
    new ModelMBeanAttributeInfo[] {
      attribute("ClientKeepAliveInterval", "int", "The keep-alive interval of the client connections.", "getClientKeepAliveInterval"),
      attribute("ClientRequestTimeout", "long", "The timeout of the client requests.", "getClientRequestTimeout")
    },
    new ModelMBeanOperationInfo[] {
      operation("getClientKeepAliveInterval", "The keep-alive interval of the client connections.", "int"),
      operation("getClientRequestTimeout", "The timeout of the client requests.", "long")
    });

  /**
   * Besides the file name, getString reads any configuration key, taking the key as its single
   * String parameter.
   */
  private static final ModelMBeanInfo CONFIGURATION_MBEAN_INFO = info("Options", "The configuration of the proxy (MuseProxy.xml).",
    new ModelMBeanAttributeInfo[] {
      attribute("FileName", "java.lang.String", "The configuration file.", "getFileName")
    },
    new ModelMBeanOperationInfo[] {
      operation("getFileName", "The configuration file.", "java.lang.String"),
      operation("getString", "The value of a configuration key.", "java.lang.String", "java.lang.String")
    });

  /**
   * One MBean per listening server, with its IP, port and SSL flag all read-only.
   */
  private static final ModelMBeanInfo SERVER_MBEAN_INFO = info("Server", "A listening address of the proxy.",
    new ModelMBeanAttributeInfo[] {
      attribute("ServerIP", "java.lang.String", "The IP the server listens on.", "getServerIP"),
      attribute("Port", "int", "The port the server listens on.", "getPort"),
      attribute("UsingSSL", "boolean", "Whether the server accepts SSL connections.", "isUsingSSL")
    },
    new ModelMBeanOperationInfo[] {
      operation("getServerIP", "The IP the server listens on.", "java.lang.String"),
      operation("getPort", "The port the server listens on.", "int"),
      operation("isUsingSSL", "Whether the server accepts SSL connections.", "boolean")
    });

  /**
   * Exposes only the name of the updates configuration file.
   */
  private static final ModelMBeanInfo UPDATES_MANAGER_MBEAN_INFO = info("UpdatesManager", "Checks the updates of the proxy's packages.",
    new ModelMBeanAttributeInfo[] {
      attribute("ConfigurationFileName", "java.lang.String", "The updates configuration file.", "getConfigurationFileName")
    },
    new ModelMBeanOperationInfo[] {
      operation("getConfigurationFileName", "The updates configuration file.", "java.lang.String")
    });
}
