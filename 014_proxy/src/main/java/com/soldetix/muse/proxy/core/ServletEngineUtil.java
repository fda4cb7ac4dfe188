package com.soldetix.muse.proxy.core;

import com.soldetix.ice.util.ICEXmlUtil;
import com.soldetix.muse.proxy.Constants;
import com.soldetix.muse.proxy.handler.web.ApplicationsRefresher;
import com.soldetix.muse.proxy.handler.web.context.WebModule;
import com.soldetix.muse.proxy.handler.web.context.application.WebContextApplication;
import com.soldetix.muse.proxy.util.MuseProxyServerUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.StringReader;
import java.net.BindException;
import java.net.Socket;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.eclipse.jetty.security.HashLoginService;
import org.eclipse.jetty.server.Connector;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.util.IO;
import org.eclipse.jetty.util.resource.Resource;
import org.eclipse.jetty.util.resource.ResourceCollection;
import org.eclipse.jetty.webapp.WebAppContext;
import org.eclipse.jetty.xml.XmlConfiguration;
import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

/**
 * Utility class for embedded Jetty Servlet Engine.
 * 
 */
public class ServletEngineUtil
{

    /**
     * Embedded Jetty server object
     */
    private static org.eclipse.jetty.server.Server serverJetty   = null;

    /**
     * Embedded Jetty configuration object
     */
    private static XmlConfiguration                configuration = null;

    /**
     * Embedded Jetty re-entrant lock to avoid multiple restarting at the same moment
     */
    private static ReentrantLock                   lock          = new ReentrantLock();

    /**
     * Private constructor to avoid instantiation
     */
    private ServletEngineUtil()
    {
    }

    /**
     * Internal method that truncates the given file to zero length. For a directory, its content
     * is truncated recursively first.
     * 
     * @param fileOrDir
     *            file or directory whose content is to be obliterated
     * @return true if the given file could be opened for writing and truncated, false otherwise
     */
    private static boolean zero(File fileOrDir)
    {
        // cannot zero if not exists
        if (!fileOrDir.exists()) { return false; }

        if (fileOrDir.isDirectory())
        {
            File[] files = fileOrDir.listFiles();
            // listFiles() returns null on an I/O error, which is treated here as an empty
            // directory.
            for (int i = 0; files != null && i < files.length; i++)
            {
                zero(files[i]);
            }
        }
        try
        {
            // Opening a FileOutputStream truncates an existing file to zero length. A directory
            // cannot be opened this way and throws, so for a directory the result is false after
            // its children have been processed.
            FileOutputStream fos = new FileOutputStream(fileOrDir);
            fos.close();
        }
        catch (IOException e)
        {
            return false;
        }
        return true;
    }

    /**
     * Prepares a new start of the Servlet Engine: the server and configuration of an earlier
     * start are forgotten, so initSE builds them again.
     */
    public static void init()
    {
        serverJetty = null;
        configuration = null;
    }

    /**
     * Start embedded Jetty server / Servlet Engine. Prepare the server's configuration and its
     * directories.
     * 
     */
    public static void initSE()
    {
        try
        {
            /* Start of configuring embedded Jetty props and paths */
            String jettyTmp = MuseProxy.getOptions().getString("TEMPORARY_DIRECTORY") + "/jetty";
            String adminTmp = jettyTmp + "/admin";
            try
            {
                File jettyTmpDir = new File(jettyTmp);
                if (jettyTmpDir.isDirectory())
                {
                    File[] files = jettyTmpDir.listFiles();
                    for (int i = 0; files != null && i < files.length; i++)
                    {
                        // IO.delete removes a directory together with its contents. Only
                        // subdirectories of the Jetty temporary directory are removed; plain files
                        // directly inside it are left in place.
                        if (files[i].isDirectory() && !IO.delete(files[i]))
                        {
                            // When deletion fails, the directory's files are truncated instead, so
                            // stale content is emptied even though the entries remain.
                            if (MuseProxy.getOptions().getBoolean("SERVLET_ENGINE_FORCE_CLEAN"))
                            {
                                // option to zero the folders that cannot be deleted
                                zero(files[i]);
                            }
                        }
                    }
                }
                else
                {
                    // A plain file at this path would make mkdir() fail, so it is removed first.
                    // mkdir() creates one level only, needs the TEMPORARY_DIRECTORY parent to
                    // exist, and its result is not checked.
                    if (jettyTmpDir.exists())
                    {
                        jettyTmpDir.delete();
                    }
                    jettyTmpDir.mkdir();
                }

                // recreate admin dir
                File adminTmpDir = new File(adminTmp);
                // The same replacement of a non-directory entry is applied to the admin directory.
                // An existing admin directory is kept as it is.
                if (adminTmpDir.exists() && !adminTmpDir.isDirectory())
                {
                    adminTmpDir.delete();
                }
                adminTmpDir.mkdir();
            }
            catch (Exception e)
            {
                // cleanup failures are ignored
            }

            // Both properties are set before configure() runs, so they are in place while the XML
            // configuration is applied.
            System.setProperty("JETTY_TMP", jettyTmp);
            System.setProperty("JETTY_TMP_ADMIN", adminTmp);
            /* End of configuring embedded Jetty props and paths */

            /* Start of configuring and running the embedded Jetty server */
            configuration = new XmlConfiguration(new FileInputStream(MuseProxy.getOptions().getString(
                    "SERVLET_ENGINE_CONFIG")));
            // configure() returns Object, so the top-level element of the configuration file must
            // build a Jetty Server or this cast throws.
            serverJetty = (org.eclipse.jetty.server.Server) configuration.configure();
            try
            {
                // A failed start is only logged, never rethrown. The isRunning() check below
                // decides what is reported.
                serverJetty.start();
            }
            catch (BindException ex)
            {
                System.err.println("Jetty port is already in use: " + MuseProxyServerUtils.getStackTrace(ex));
                MuseProxy.log(1, "MuseProxy", "Jetty Servlet Engine's port is already in use: "
                        + MuseProxyServerUtils.getStackTrace(ex));
            }
            catch (Throwable ex)
            {
                MuseProxy.log(1, "MuseProxy", "Exception while starting Jetty Servlet Engine: "
                        + MuseProxyServerUtils.getStackTrace(ex));
            }
            /* End of configuring and running the embedded Jetty server */

            /*
             * Start of setting Jetty port into MuseProxyOptions
             */
            if (serverJetty.isRunning())
            {
                // Only the first ServerConnector's port is stored as JETTY_PORT, as a string;
                // later connectors are ignored.
                Connector[] cs = serverJetty.getConnectors();
                for (int i = 0; i < cs.length; i++)
                {
                    if (cs[i] instanceof ServerConnector)
                    {
                        int jettyPort = ((ServerConnector) cs[i]).getPort();
                        // store port number as option
                        MuseProxy.getOptions().put("JETTY_PORT", jettyPort + "");
                        if (((ServerConnector) cs[i]).isFailed())
                        {
                            System.err.println("Embedded Servlet Engine may not have started correctly - check the log files.");
                        }
                        else
                        {
                            System.out.println("Embedded Servlet Engine succesfully started.");
                        }
                        break;
                    }
                }
                /* End of getting embedded Jetty server port */
            }
            else
            {
                System.err.println("Jetty Servlet Engine server may not have properly started and some components such as SAML Service Provide may not work correctly. Please check log files and port.");
                // A failed server is stopped so that any components that did start are shut down.
                // Errors from stopping are dropped.
                if (serverJetty.isFailed())
                {
                    try
                    {
                        serverJetty.stop();
                    }
                    catch (Throwable stopEx)
                    {
                        // shutting down server failed but we prefer to just ignore exception and continue
                    }
                }
            }
        }
        catch (Throwable ex)
        {
            MuseProxy.log(1, "MuseProxy", "Unexpected exception while starting Jetty Servlet Engine's: "
                    + MuseProxyServerUtils.getStackTrace(ex));
        }
    }

    /**
     * Stop embedded Jetty server
     * 
     * @return true if the embedded Jetty server is successfully shut down or has failed, false if
     *         there is no server or shutting it down threw an exception
     * 
     * @see #getProductName()
     */
    public static boolean stopSE()
    {
        // A failed server counts as already shut down. A null server gives false, which makes
        // restartSE() abort its restart branch.
        if (serverJetty != null)
        {
            if (serverJetty.isFailed())
            {
                return true;
            }
            try
            {
                MuseProxy.log(4, ServletEngineUtil.class.getSimpleName(), "Shutting down "
                        + getProductName() + " embedded Jetty.");
                serverJetty.stop();
                MuseProxy.log(4, ServletEngineUtil.class.getSimpleName(), getProductName()
                        + " embedded Jetty was shut down.");
                return true;
            }
            catch (Exception ex)
            {
                MuseProxy.log(1, ServletEngineUtil.class.getSimpleName(),
                        "Exception while shutting down " + getProductName() + " embedded Jetty."
                                + MuseProxyServerUtils.getStackTrace(ex));
                return false;
            }
        }
        else
        {
            return false;
        }
    }

    /**
     * Get the list of application IDs from the MuseProxy configuration
     * 
     * @return a Set of Strings containing all Application IDs
     */
    public static Set<String> getApplicationIDs()
    {
        ApplicationsRefresher appRef = ApplicationsRefresher.getInstance();
        Map<String, WebContextApplication> wcaMap = appRef.getApplications().getApplicationContexts();
        Set<String> applicationIDs = wcaMap.keySet();
        return applicationIDs;
    }

    /**
     * Return the server names from options. Options return this list parsed.
     * 
     * @return a list of Strings containing all the server names from the options
     */
    public static List<String> getServerNames()
    {
        return (List<String>) MuseProxy.getOptions().get("SERVER_NAMES_SPLIT");
    }

    /**
     * Return the port number on which this server is listening.
     * 
     * @return a primitive int representing the port number
     */
    public static int getPort()
    {
        return MuseProxy.getOptions().getInteger("PORT");
    }

    /**
     * Get the SSL external port for this server.
     * 
     * @return a primitive int representing the configured SSL external port number for this server
     */
    public static int getSSLPortExternal()
    {
        return MuseProxy.getOptions().getInteger("SSL_PORT_EXTERNAL");
    }

    /**
     * Method that creates a new authentication token and returns its value.
     * 
     * @return a String which represents the value of the newly created authentication token
     */
    public static String getAuthToken()
    {
        return MuseProxy.getAuthenticationTokensManager().getAuthenticationTokenFactory()
                .createAuthenticationToken().getTokenValue(false);
    }

    /**
     * Method that returns the temporary directory of MuseProxy.
     * 
     * @return the temporary directory of MuseProxy given by TEMPORARY_DIRECTORY option
     */
    public static String getTemporary()
    {
        return MuseProxy.getOptions().getString("TEMPORARY_DIRECTORY");
    }

    /**
     * Method that returns the raw temporary directory of MuseProxy Options (without variables
     * replaced).
     * 
     * @return the temporary directory of MuseProxy given by TEMPORARY_DIRECTORY option
     */
    public static String getRawTemporary()
    {
        return MuseProxy.getOptions().getRawString("TEMPORARY_DIRECTORY");
    }

    /**
     * Return the Product name as a String from Constants class
     * 
     * @return the name of the product
     * 
     * @see Constants#getProperty(String)
     */
    public static String getProductName()
    {
        return Constants.getProperty("PRODUCT_NAME");
    }

    /**
     * Restart the embedded Jetty server, or start it if it is not running.
     * 
     * @return true if the server is running after the operation, false otherwise
     */
    public static boolean restartSE()
    {
        try
        {
            // The first tryLock() takes a free lock at once without waiting; only when it is held
            // elsewhere does the timed call wait up to 10 seconds. A thread already holding the
            // lock re-enters it, because ReentrantLock counts holds per thread.
            if (!lock.tryLock() && !lock.tryLock(10, TimeUnit.SECONDS))
            {
                MuseProxy.log(1, "MuseProxy", "Jetty Servlet Engine's is already restarting.");
                return false;
            }

            // Restarting applies only to a started or failed server. A null, stopped, starting or
            // stopping server goes to the branch below, where only null or stopped lead to a fresh
            // start.
            if (serverJetty != null && (serverJetty.isStarted() || serverJetty.isFailed()))
            {
                try
                {
                    // proceed with restart
                    if (stopSE())
                    {
                        // wait for server finish shutting down
                        if (!serverJetty.isFailed())
                        {
                            serverJetty.join();
                        }
                    }
                    else
                    {
                        return false;
                    }

                    // prevent inconsistent states delay thread
                    Thread.sleep(5000L);

                    // initSE() never throws: it logs its failures and leaves the outcome in
                    // serverJetty. If configure() fails, serverJetty keeps the previous, stopped
                    // instance, so the checks below report false.
                    initSE();

                    if (serverJetty.isFailed())
                    {
                        return false;
                    }
                    else
                    {
                        if (serverJetty.isRunning())
                        {
                            return true;
                        }
                        else
                        {
                            return false;
                        }
                    }
                }
                catch (Throwable t)
                {
                    // just to see which exception is caught here
                    MuseProxy.log(1, "MuseProxy",
                            "Jetty Servlet Engine's restarting exception:" + MuseProxyServerUtils.getStackTrace(t));
                    return false;
                }
            }
            else
            {
                try
                {
                    if (serverJetty == null || serverJetty.isStopped())
                    {
                        // server never started ?! start it
                        initSE();
                        // If serverJetty was null and initSE() failed before assigning it, this
                        // dereference throws and the catch below returns false.
                        if (serverJetty.isFailed())
                        {
                            return false;
                        }
                        else if (serverJetty.isRunning())
                        {
                            return true;
                        }
                        else
                        {
                            return false;
                        }
                    }
                    else
                    {
                        // if server is in starting or stopping process, we cannot restart
                        MuseProxy.log(1, "MuseProxy",
                                "Jetty Servlet Engine's is in starting process; stopping it is not possible.");
                        return false;
                    }
                }
                catch (Throwable t)
                {
                    MuseProxy.log(1, "MuseProxy",
                            "Jetty Servlet Engine's starting exception:" + MuseProxyServerUtils.getStackTrace(t));
                    return false;
                }
            }
        }
        catch (InterruptedException e)
        {
            return false;
        }
        finally
        {
            // Guarded because the early return above can run without the lock. Calling unlock() on
            // a lock this thread does not hold throws IllegalMonitorStateException, which would
            // replace the boolean result.
            if (lock.isHeldByCurrentThread())
            {
                lock.unlock();
            }
        }
    }

    /**
     * Return the resource base of the context given by parameter
     * 
     * @param contextId
     *            the context to check
     * @return a String that contains the resource base, null otherwise
     */
    public static String getResourceBase(String contextId)
    {
        try
        {
            if (contextId == null || serverJetty == null || !serverJetty.isRunning() || configuration == null)
            {
                return null;
            }

            // getIdMap() maps the id attributes of the XML configuration to the objects built for
            // them, so contextId must be such an id. Any other id, or an id naming something other
            // than a WebAppContext, gives null.
            Object handler = (configuration.getIdMap()).get(contextId);
            if (!(handler instanceof WebAppContext))
            {
                return null;
            }

            Resource rc = ((WebAppContext) handler).getBaseResource();

            // For a collection, the first entry whose text has no "/jetty/" segment is returned.
            // Paths under the temporary directory prepared by initSE(), such as
            // ".../tmp/jetty/admin/", are skipped. If every entry matches, the result is null.
            if (rc instanceof ResourceCollection)
            {
                Resource[] r = ((ResourceCollection) rc).getResources();
                for (int i = 0; i < r.length; i++)
                {
                    if (!r[i].toString().contains("/jetty/"))
                    {
                        return r[i].toString();
                    }
                }
                return null;
            }
            else
            {
                return rc.toString();
            }
        }
        catch (Throwable t)
        {
            return null;
        }
    }

    /**
     * Recover the credentials from any reverse proxy security entries.
     * 
     * @return a String[] containing the user name in the first index and the password into
     *         the second (null if we are unable to retrieve credentials)
     * 
     * @see org.eclipse.jetty.security.HashLoginService
     */
    public static String[] getCredentials4Rwp()
    {
        FileInputStream fis = null;
        try
        {
            if (serverJetty == null || !serverJetty.isRunning() || configuration == null)
            {
                return null;
            }
            // getBean() yields null when no HashLoginService is registered. The resulting
            // exception is logged by the catch below and the method returns null.
            HashLoginService hls = serverJetty.getBean(HashLoginService.class);
            Properties prp = new Properties();

            fis = new FileInputStream(hls.getConfig());

            prp.load(fis);

            Set<Map.Entry<Object, Object>> entries = prp.entrySet();
            // Properties iterates in hash order, so when several users end with the "rwp" role,
            // which one is returned is not fixed.
            for (Map.Entry<Object, Object> entry : entries)
            {
                // A HashLoginService properties line reads "user: password,role1,role2". For
                // "user1: secret,rwp" the value splits into ["secret","rwp"] and
                // {"user1","secret"} is returned. The last role must equal "rwp" exactly, so "
                // rwp" with a leading space does not match.
                String[] credentials = String.valueOf(entry.getValue()).trim().split(",");
                if (credentials.length > 1 && 
                    "rwp".equals(credentials[credentials.length-1]))
                {
                    return new String[] { String.valueOf(entry.getKey()), credentials[0] };
                }
            }
        }
        catch (Throwable t)
        {
            MuseProxy.log(1, "MuseProxy", "Exception while obtaining credentials for reverse proxy security: "
                    + MuseProxyServerUtils.getStackTrace(t));
        }
        finally
        {
            if (fis != null)
            {
                try
                {
                    fis.close();
                }
                catch (IOException e)
                {
                    // nothing to do
                }
            }
        }
        return null;
    }

    /**
     * Return the root of the application context given its identifier.<br/>
     * If the context or its root can't be retrieved, the identifier will be used instead (prefixed
     * with "/")
     * 
     * @param applicationID
     *            the application ID for which to retrieve the root
     * 
     * @return the application root if found, "/" + applicationID otherwise
     */
    public static String getAppRootById(String applicationID)
    {
        String theRoot = null;
        try
        {
            WebContextApplication wca = ApplicationsRefresher.getInstance().getApplications()
                    .getApplicationContextByIdentifier(applicationID);
            // A missing application or configuration ends in the catch below and in the "/" +
            // applicationID fallback.
            Collection<WebModule> wmc = wca.getConfiguration().getWebModules().getWebModulesMap().values();
            // Only the first value in the map's iteration order is used. Which module that is
            // depends on the map implementation.
            for (WebModule webModule : wmc)
            {
                // get first root
                theRoot = webModule.getRootPath();
                break;
            }
        }
        // catch all exceptions, including null pointers
        catch (Throwable t)
        {
            theRoot = null;
        }
        if (theRoot == null)
        {
            theRoot = "/" + applicationID;
        }
        return theRoot;
    }

    /**
     * Return true if the login module class with name given by fqdn parameter can be found in the
     * custom classloader associated with MuseProxy
     *
     * @param fqdn
     *            the name of the class to analyse
     *
     * @return true if the class is found, false otherwise
     */
    public static boolean loginModuleClassExists(String fqdn)
    {
        boolean exists = false;
        try
        {
            // A class that cannot be found throws ClassNotFoundException, giving false. Errors
            // such as NoClassDefFoundError are not Exceptions and propagate to the caller.
            MuseProxy.getProxyLoginModulesManager().getClassLoader().loadClass(fqdn);
            exists = true;
        }
        // if it can't be found, an exception will be thrown
        catch (Exception e)
        {
            exists = false;
        }
        return exists;
    }

    /**
     * Return true if the source module class with name given by fqdn parameter can be found in the
     * custom classloader associated with MuseProxy
     *
     * @param fqdn
     *            the name of the class to analyse
     *
     * @return true if the class is found, false otherwise
     */
    public static boolean sourceModuleClassExists(String fqdn)
    {
        boolean exists = false;
        try
        {
            MuseProxy.getProxySourceModulesManager().getClassLoader().loadClass(fqdn);
            exists = true;
        }
        // if it can't be found, an exception will be thrown
        catch (Exception e)
        {
            exists = false;
        }
        return exists;
    }

    /**
     * Check if MuseProxy Servlet Engine port (exposed in xml configuration file) is already used or
     * not. Note: since we cannot be sure that the port is really free, we prefer to return true
     * instead of false.
     * 
     * @return true if MuseProxy Servlet Engine port is free. False if not (Exceptions reading the
     *         xml will be swallowed and true is returned instead)
     * 
     * @see #isPortFree(String, int)
     */
    public static boolean isPortFree()
    {
        try
        {
            DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
            dbFactory.setValidating(false); // NOSONAR
            DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
            // external entities are resolved to empty content
            dBuilder.setEntityResolver((publicId, systemId) -> new InputSource(new StringReader("")));
            Document jettyConf = dBuilder.parse(new File(MuseProxy.getOptions().getString("SERVLET_ENGINE_CONFIG")));

            // Both paths are relative to the document element and read the default attribute of
            // the Property element. For <Property name="jetty.http.port" default="8080"/> the port
            // is "8080"; a value supplied at runtime is not seen here.
            Node hostNode = ICEXmlUtil.getNodeByXPath(
                    jettyConf.getDocumentElement(),
                    "Call[@name=\"addConnector\"]/Arg/New[@id=\"httpConnector\"]/Set[@name=\"host\"]/Property[@name=\"jetty.http.host\"]/@default");
            Node portNode = ICEXmlUtil.getNodeByXPath(
                    jettyConf.getDocumentElement(),
                    "Call[@name=\"addConnector\"]/Arg/New[@id=\"httpConnector\"]/Set[@name=\"port\"]/Property[@name=\"jetty.http.port\"]/@default");

            if (hostNode instanceof Attr && portNode instanceof Attr)
            {
                String host = ICEXmlUtil.getNodeValue(hostNode);
                String port = ICEXmlUtil.getNodeValue(portNode);

                // An empty host or port is treated as free. A non-numeric port throws
                // NumberFormatException, which the catch below also turns into true.
                if (host.isEmpty() || port.isEmpty())
                {
                    return true;
                }
                else
                {
                    return isPortFree(host, Integer.parseInt(port));
                }
            }
            else
            {
                return true;
            }
        }
        catch (Exception e)
        {
            return true;
        }
    }
    
    /**
     * Check if a port on a given host is already used or not.
     * 
     * @param host
     *            the host
     * @param port
     *            the port to check
     * @return true if the port is free (no connection could be made), false if it is used
     */
    public static boolean isPortFree(String host, int port)
    {
        Socket sock = null;
        try
        {
            // A successful connect means something is listening. Any exception, such as refused
            // connection or unknown host, counts as free. This constructor has no timeout, so it
            // can block for the system's connect timeout.
            sock = new Socket(host, port);
            // A socket built by this constructor is connected once it returns, so reaching this
            // line yields false.
            return !sock.isConnected();
        }
        catch (Exception e)
        {
            return true;
        }
        finally
        {
            try
            {
                if (sock != null) sock.close();
            }
            catch (IOException e)
            {
                // ignore, nothing to do here
            }
        }
    }

    /**
     * Simple test method
     * 
     * @param args
     *            no params
     */
    public static void main(String args[])
    {
        System.out.println("zeroing");
        zero(new File("D:\\muse\\proxy\\tmp\\jetty\\a.txt"));
        System.out.println("end zero");
    }
}
