/*
 * Runs and manages the proxy's embedded Jetty servlet engine and exposes proxy settings and
 * lookups to code inside it. initSE prepares the Jetty temp directories, builds the server from
 * the XML file named by SERVLET_ENGINE_CONFIG, starts it and records its port. The server and the
 * XmlConfiguration that built it are held in static fields. stopSE, restartSE, getResourceBase and
 * getCredentials4Rwp all read those fields, so they only work once initSE has run. restartSE
 * serialises restarts through a lock, while the other getters read proxy options, the web
 * application registry or module class loaders.
 */
package com.soldetix.muse.proxy.core;

import com.soldetix.muse.proxy.Constants;
import com.soldetix.muse.proxy.handler.web.ApplicationsRefresher;
import com.soldetix.muse.proxy.handler.web.context.WebModule;
import com.soldetix.muse.proxy.handler.web.context.application.WebContextApplication;
import com.soldetix.muse.proxy.util.MuseProxyServerUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.BindException;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

import org.eclipse.jetty.security.HashLoginService;
import org.eclipse.jetty.server.Connector;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.util.IO;
import org.eclipse.jetty.util.resource.Resource;
import org.eclipse.jetty.util.resource.ResourceCollection;
import org.eclipse.jetty.webapp.WebAppContext;
import org.eclipse.jetty.xml.XmlConfiguration;

public class ServletEngineUtil {

 /**
  * Replaced on every initSE call. Null until the first call.
  */
 private static org.eclipse.jetty.server.Server serverJetty = null;
 /**
  * Kept after configure() so getResourceBase can look up handlers by their XML id.
  */
 private static XmlConfiguration configuration = null;
 /**
  * Only restartSE takes this lock. Direct calls to initSE or stopSE bypass it.
  */
 private static ReentrantLock lock = new ReentrantLock();

 private ServletEngineUtil() {
 }

 /**
  * Truncates a file to zero bytes and, for a directory, each file beneath it. Returns true only if
  * the given path was truncated. Opening a FileOutputStream on a directory throws
  * FileNotFoundException, so a directory yields false even when its contents were emptied. The
  * results of the recursive calls are ignored.
  */
 private static boolean zero(File file) {
  if (!file.exists()) {
   return false;
  }
  if (file.isDirectory()) {
   File[] files = file.listFiles();
   for (int i = 0;files != null && i < files.length;i++) {
    zero(files[i]);
   }
  }
  try {
   FileOutputStream fos = new FileOutputStream(file);
   fos.close();
   return true;
  }
  catch (IOException e) {
  }
  return false;
 }

 public static void initSE() {
  try {
   String jettyTmp = MuseProxy.getOptions().getString("TEMPORARY_DIRECTORY") + "/jetty";
   String adminTmp = jettyTmp + "/admin";
   try {
    File jettyTmpDir = new File(jettyTmp);
    // Existing subdirectories are deleted recursively. If one cannot be deleted, its files are
    // only emptied, and only when SERVLET_ENGINE_FORCE_CLEAN is set. Plain files directly in the
    // directory are left alone.
    if (jettyTmpDir.isDirectory()) {
     File[] files = jettyTmpDir.listFiles();
     for (int i = 0;files != null && i < files.length;i++) {
      if (files[i].isDirectory() && !IO.delete(files[i])) {
       if (MuseProxy.getOptions().getBoolean("SERVLET_ENGINE_FORCE_CLEAN")) {
        zero(files[i]);
       }
      }
     }
    } else {
     // A plain file occupying the temp path is removed so mkdir can create the directory.
     if (jettyTmpDir.exists()) {
      jettyTmpDir.delete();
     }
     jettyTmpDir.mkdir();
    }
    File adminTmpDir = new File(adminTmp);
    if (adminTmpDir.exists() && !adminTmpDir.isDirectory()) {
     adminTmpDir.delete();
    }
    adminTmpDir.mkdir();
   } catch (Exception e) {}

   // These are set before the XML is read, so any property references in the configuration can
   // resolve to the temp paths built above.
   System.setProperty("JETTY_TMP", jettyTmp);
   System.setProperty("JETTY_TMP_ADMIN", adminTmp);

   configuration = new XmlConfiguration(new FileInputStream(MuseProxy.getOptions().getString("SERVLET_ENGINE_CONFIG")));
   serverJetty = (org.eclipse.jetty.server.Server) configuration.configure();
   try {
    serverJetty.start();
   } catch (BindException ex) {
    System.err.println("Jetty port is already in use: " + MuseProxyServerUtils.getStackTrace(ex));
    MuseProxy.log(1, "MuseProxy", "Jetty Servlet Engine's port is already in use: " + MuseProxyServerUtils.getStackTrace(ex));
   } catch (Throwable ex) {
    MuseProxy.log(1, "MuseProxy", "Exception while starting Jetty Servlet Engine: " + MuseProxyServerUtils.getStackTrace(ex));
   }

   if (!serverJetty.isRunning()) {
    System.err.println("Jetty Servlet Engine server may not have properly started and some components such as SAML Service Provide may not work correctly. Please check log files and port.");
    // Only a failed server is stopped here. Either way the method returns before JETTY_PORT is
    // recorded.
    if (serverJetty.isFailed()) {
     try {
      serverJetty.stop();
     } catch (Throwable t) {
     }
    }
    return;
   }

   Connector[] cs = serverJetty.getConnectors();
   // Only the first ServerConnector is used. Its port is stored as a string, e.g. 8443 becomes
   // "8443" under JETTY_PORT.
   for (int i = 0;i < cs.length;i++) {
    if (cs[i] instanceof ServerConnector) {
     int jettyPort = ((ServerConnector) cs[i]).getPort();
     MuseProxy.getOptions().put("JETTY_PORT", "" + jettyPort);
     if (((ServerConnector) cs[i]).isFailed()) {
      System.err.println("Embedded Servlet Engine may not have started correctly - check the log files.");
     } else {
      System.out.println("Embedded Servlet Engine succesfully started.");
     }
     break;
    }
   }

  } catch (Throwable t) {
   MuseProxy.log(1, "MuseProxy", "Unexpected exception while starting Jetty Servlet Engine's: " + MuseProxyServerUtils.getStackTrace(t));
  }
 }

 /**
  * Returns true when the server is stopped or already failed, since a failed server has nothing to
  * stop. Returns false when no server exists or stop() throws.
  */
 public static boolean stopSE() {
  if (serverJetty != null) {
   if (serverJetty.isFailed()) {
    return true;
   }
   try {
    MuseProxy.log(4, ServletEngineUtil.class.getSimpleName(), "Shutting down " + ServletEngineUtil.getProductName() + " embedded Jetty.");
    serverJetty.stop();
    MuseProxy.log(4, ServletEngineUtil.class.getSimpleName(), ServletEngineUtil.getProductName() + " embedded Jetty was shut down.");
    return true;
   } catch (Exception ex) {
    MuseProxy.log(1, ServletEngineUtil.class.getSimpleName(), "Exception while shutting down " + ServletEngineUtil.getProductName() + " embedded Jetty." + MuseProxyServerUtils.getStackTrace(ex));
   }
  }
  return false;
 }

 public static Set<String> getApplicationIDs() {
  ApplicationsRefresher appRef = ApplicationsRefresher.getInstance();
  Map<String, WebContextApplication> wcaMap = appRef.getApplications().getApplicationContexts();
  return wcaMap.keySet();
 }

 public static List<String> getServerNames() {
  return (List<String>) MuseProxy.getOptions().get("SERVER_NAMES_SPLIT");
 }

 public static int getPort() {
  return MuseProxy.getOptions().getInteger("PORT");
 }

 public static String getAuthToken() {
  return MuseProxy.getAuthenticationTokensManager().getAuthenticationTokenFactory().createAuthenticationToken().getTokenValue(false);
 }

 public static String getTemporary() {
  return MuseProxy.getOptions().getString("TEMPORARY_DIRECTORY");
 }

 public static String getRawTemporary() {
  return MuseProxy.getOptions().getRawString("TEMPORARY_DIRECTORY");
 }

 public static String getProductName() {
  return Constants.getProperty("PRODUCT_NAME");
 }

 /**
  * Returns true only if the engine is running afterwards. The first tryLock succeeds immediately
  * when the lock is free. Otherwise the caller waits up to 10 seconds, then logs that a restart is
  * in progress and gives up.
  */
 public static boolean restartSE() {
  try {
    if (lock.tryLock() || lock.tryLock(10, TimeUnit.SECONDS)) {
      if (serverJetty != null && (serverJetty.isStarted() || serverJetty.isFailed())) {
        try {
          if (stopSE()) {
            if (!serverJetty.isFailed()) {
              // Waits for the server threads to finish before the 5 second pause. A failed server
              // is not joined.
              serverJetty.join();
            }
            Thread.sleep(5000);
            // initSE replaces serverJetty, so the checks below look at the new instance.
            initSE();
            if (serverJetty.isFailed()) {
              return false;
            }
            if (!serverJetty.isRunning()) {
              return false;
            }
            return true;
          } else {
            return false;
          }
        } catch (Throwable t) {
          MuseProxy.log(1, "MuseProxy", "Jetty Servlet Engine's restarting exception:" + MuseProxyServerUtils.getStackTrace(t));
          return false;
        }
      }
      // Reached only when the server is not started and not failed, i.e. it was never created, is
      // stopped, or is starting or stopping. Only the first two cases start it.
      try {
        if (serverJetty == null || serverJetty.isStopped()) {
          initSE();
          if (serverJetty.isFailed()) {
            return false;
          }
          if (serverJetty.isRunning()) {
            return true;
          } else {
            return false;
          }
        }
      } catch (Throwable t) {
        MuseProxy.log(1, "MuseProxy", "Jetty Servlet Engine's starting exception:" + MuseProxyServerUtils.getStackTrace(t));
        return false;
      }
      // A server that is still starting or stopping cannot be restarted here.
      MuseProxy.log(1, "MuseProxy", "Jetty Servlet Engine's is in starting process; stopping it is not possible.");
      return false;
    } else {
      MuseProxy.log(1, "MuseProxy", "Jetty Servlet Engine's is already restarting.");
      return false;
    }
  } catch (InterruptedException e) {
   return false;
  } finally {
   // Guarded because the lock is not held when both tryLock attempts fail.
   if (lock.isHeldByCurrentThread()) {
    lock.unlock();
   }
  }
 }

 /**
  * Returns the base resource path of the WebAppContext registered under this XML id, or null for
  * any missing piece or error.
  */
 public static String getResourceBase(String contextId) {
  try {
   if (contextId == null || serverJetty == null || !serverJetty.isRunning()) {
    return null;
   }
   if (configuration == null) {
    return null;
   }
   Object handler = configuration.getIdMap().get(contextId);
   if (!(handler instanceof WebAppContext)) {
    return null;
   }
   Resource rc = ((WebAppContext) handler).getBaseResource();
   // For a resource collection, the first entry whose path lacks "/jetty/" is returned. This skips
   // entries under the JETTY_TMP directory set in initSE.
   if (rc instanceof ResourceCollection) {
    Resource[] r = ((ResourceCollection) rc).getResources();
    for (int i = 0;i < r.length;i++) {
     if (!r[i].toString().contains("/jetty/")) {
      return r[i].toString();
     }
    }
    return null;
   }
   return rc.toString();
  } catch (Throwable t) {
  }
  return null;
 }

 /**
  * Finds the first user in the login service's properties file whose last role is "rwp". Values
  * have the form password,role,... so "admin=secret,rwp" yields {"admin","secret"}. Properties
  * iterate in hash order, so with several matches which one wins is not fixed.
  */
 public static String[] getCredentials4Rwp() {
  FileInputStream fis = null;
  try {
   if (serverJetty == null || !serverJetty.isRunning()) {
    return null;
   }
   if (configuration == null) {
    return null;
   }
   HashLoginService hls = serverJetty.getBean(HashLoginService.class);
   Properties prp = new Properties();
   fis = new FileInputStream(hls.getConfig());
   prp.load(fis);
   Set<Map.Entry<Object, Object>> entries = prp.entrySet();
   for (Map.Entry<Object, Object> entry : entries) {
    String value = String.valueOf(entry.getValue());
    String[] credentials = value.trim().split(",");
    // Entries with only a password and no role are skipped.
    if (credentials.length <= 1) {
     continue;
    }
    if ("rwp".equals(credentials[credentials.length - 1])) {
     return new String[]{String.valueOf(entry.getKey()), credentials[0]};
    }
   }
  } catch (Throwable t) {
   MuseProxy.log(1, "MuseProxy", "Exception while obtaining credentials for reverse proxy security: " + MuseProxyServerUtils.getStackTrace(t));
  } finally {
   if (fis != null) {
    try {
     fis.close();
    } catch (IOException e) {
    }
   }
  }
  return null;
 }

 /**
  * Uses the root path of the first web module the map yields. Falls back to "/" plus the id, e.g.
  * "app1" becomes "/app1", when the application is unknown, has no modules or the first root is
  * null.
  */
 public static String getAppRootById(String applicationID) {
  String theRoot = null;
  try {
   WebContextApplication wca = ApplicationsRefresher.getInstance().getApplications().getApplicationContextByIdentifier(applicationID);
   Collection<WebModule> wmc = wca.getConfiguration().getWebModules().getWebModulesMap().values();
   for (WebModule webModule: wmc) {
    theRoot = webModule.getRootPath();
    break;
   }
  }
  catch (Throwable t) {
   theRoot = null;
  }
  if (theRoot == null) {
   theRoot = "/" + applicationID;
  }
  return theRoot;
 }

 /**
  * Checks the name against the login modules' class loader. Only Exceptions such as
  * ClassNotFoundException give false. Errors from loading, like NoClassDefFoundError, propagate to
  * the caller.
  */
 public static boolean loginModuleClassExists(String fqdn) {
  boolean exists = false;
  try {
   MuseProxy.getProxyLoginModulesManager().getClassLoader().loadClass(fqdn);
   exists = true;
  } catch (Exception e) {
  }
  return exists;
 }

 /**
  * Same check as loginModuleClassExists, but against the source modules' class loader.
  */
 public static boolean sourceModuleClassExists(String fqdn) {
  boolean exists = false;
  try {
   MuseProxy.getProxySourceModulesManager().getClassLoader().loadClass(fqdn);
   exists = true;
  } catch (Exception e) {
  }
  return exists;
 }

 /**
  * Test
  * @param args String[]
  */
 public static void main(String[] args) {
  // Runs zero on a single file path and prints markers around the call.
  System.out.println("zeroing");
  zero(new File("D:\\muse\\proxy\\tmp\\jetty\\a.txt"));
  System.out.println("end zero");
 }


}
