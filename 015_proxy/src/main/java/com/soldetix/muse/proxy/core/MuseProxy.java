package com.soldetix.muse.proxy.core;

import com.soldetix.ice.util.ICEJavaUtil;
import com.soldetix.ice.util.configuration.ICEConfiguration;
import com.soldetix.ice.util.log.ICELog;
import com.soldetix.ice.util.log.ICELogFactory;
import com.soldetix.muse.proxy.Constants;
import com.soldetix.muse.proxy.core.refresh.RefreshersHandler;
import com.soldetix.muse.proxy.filter.authenticationtoken.AuthenticationTokensManager;
import com.soldetix.muse.proxy.filter.tinyurl.TinyURLManager;
import com.soldetix.muse.proxy.handler.RequestHandlersManager;
import com.soldetix.muse.proxy.jmx.ProxyMBeanManager;
import com.soldetix.muse.proxy.monitor.HandlersMonitor;
import com.soldetix.muse.proxy.session.ClientSession;
import com.soldetix.muse.proxy.session.NavigationSession;
import com.soldetix.muse.proxy.session.SessionManager;
import com.soldetix.muse.proxy.statistics.MuseProxyStatistics;
import com.soldetix.muse.proxy.update.UpdatesManager;
import com.soldetix.muse.proxy.util.MuseProxyPACInterpreter;
import com.soldetix.muse.proxy.util.MuseProxyServerUtils;
import com.soldetix.muse.proxy.util.ReusableThread;
import com.soldetix.muse.proxy.util.ThreadPool;
import com.soldetix.muse.proxy.util.limits.SuspendedUsersManager;
import com.soldetix.muse.proxy.util.limits.UsageLimitsManager;
import com.soldetix.muse.proxy.util.location.IPLocationServiceManager;
import com.soldetix.muse.proxy.util.log.MuseProxyApacheFormatter;
import com.soldetix.muse.proxy.util.resources.BundleConstants;
import com.soldetix.muse.proxy.util.serial.InvalidMuseProxySerialException;
import com.soldetix.muse.proxy.util.serial.MuseProxySerial;
import com.soldetix.muse.proxy.util.serial.MuseProxySerialFactory;
import com.soldetix.muse.proxy.util.serial.MuseProxySerialRefresher;

import gnu.getopt.Getopt;
import gnu.getopt.LongOpt;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.Collections;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import javax.management.MBeanServer;

import org.apache.commons.collections4.map.LRUMap;
import org.apache.commons.jcs.JCS;
import org.apache.commons.jcs.access.CacheAccess;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.core.LoggerContext;
import org.apache.logging.log4j.core.config.Configurator;

/**
 * The Proxy Server main class
 */
public class MuseProxy {

    /**
     * Proxy's version number
     */
    public static final String VERSION = "5.6.0.5";

    /**
     * Release's date.
     */
    public static final String RELEASE_DATE_NO_UTC_SUFFIX = "2024-04-23";
    public static final String RELEASE_DATE = RELEASE_DATE_NO_UTC_SUFFIX + " UTC";

    /**
     * Minimum Java requirement for this Proxy version
     */
    public static final String JAVA_VERSION= "1.8";

    /**
     * Default configuration file name
     */
    public static final String CONFIGURATION_FILE_NAME = ICEConfiguration.resolveVariables("${MUSE_HOME}/proxy/MuseProxy.xml");

    /**
     * class name
     */
    private static String className = "MuseProxy";

    /**
     * Used to make queue to read until interrupted
     */
    private static boolean alive = true;

    /**
     * Flag which indicates that Proxy start was successful.
     */
    private static boolean isStarted = false;

    /**
     * Server host where proxy is running
     */
    private static String host ;

    /**
     * The options class instance
     */
    private static Options options;

    /**
     * Filter Manager class instance
     */
    private static FilterManager filterManager;

    /**
     * Proxy Login Modules Manager class instance
     */
    private static ProxyLoginModulesManager proxyLoginModulesManager;

    /**
      * Proxy Source Modules Manager class instance
      */
    private static ProxySourceModulesManager proxySourceModulesManager;

    /**
     * Proxy Request Handler Monitor
     */
    private static HandlersMonitor monitor;

    /**
     * Janitor
     */
    private static Janitor janitor = null;

    /** Proxy Serial refresher */
    private static MuseProxySerialRefresher serialRefresher = null;

    /** Refreshers handler */
    private static RefreshersHandler refreshersHandler = null;

    /** Handler to save the client sessions in a hash table */
    private static SessionManager sessionManager = null;

    /** The authentication tokens manager */
    private static AuthenticationTokensManager authenticationTokensManager = null;

    /** The tiny url manager */
    private static TinyURLManager tinyURLManager = null;

    /** The updates manager */
    private static UpdatesManager updatesManager = null;

    /**
     * The thread pool instance
     */
    private static ThreadPool pool;

    /**
     * The URL to the proxy PAC file.
     * Is <code>null</code> if the <code>PROXY_PAC</code> property was not defined in the config file.
     */
    private static URL proxyPACURL = null;

    /**
     * Localhost address
     */
    private static final String localhostDefault = "127.0.0.1";
    private static String localhost = localhostDefault;

    private static ServersManager serversManager = null;

    private static ProxyMBeanManager proxyMBeanManager = null;

    /**
     * The proxy PAC interpreter instance.
     */
    private static MuseProxyPACInterpreter proxyPACInterpreter = null;

    /**
     * The configuration file name
     */
    private static String configurationFileName = CONFIGURATION_FILE_NAME;

    // log instances
    private static ICELog log = null;
    private static ICELog accessLog = null;
    private static ICELog statisticsLog;

    /**
     * Created at class load, so getStatistics is non-null unless setStatistics is given null.
     */
    private static MuseProxyStatistics museProxyStatistics = new MuseProxyStatistics();

    private static MuseProxySerial museProxySerial = null;
    private static Object serialLock = new Object();

    /**
     * The handlers manager instance
     */
    private static RequestHandlersManager requestHandlersManager;

    /**
     * The class loader manager
     */
    private static ClassLoaderManager classLoaderManager;

    /**
     * The Navigation Session cache (used when JCS session storage is configured)
     */
    private static CacheAccess<String, NavigationSession> nsLRU = null;

    // Log Context instance
    private static LoggerContext context = null;

    // Apache Log Formatter instance
    private static MuseProxyApacheFormatter museProxyApacheFormatter = null;

    /** Dynamic host mapping used to convert local dynamic hosts to real dynamic hosts */
    private static Map<String, String> dynHostMapping = null;

    /** Maximum allowed dynamic hosts, set from the configuration file */
    private static int maxDynHostSize = 4096;

    /** Usage Limits manager */
    private static UsageLimitsManager usageLimitsManager = null;

    /** Suspended users manager */
    private static SuspendedUsersManager suspendedUsersManager = null;

    /*
     * Private copy of the Exceutor used to start Jetty
     */
    private static ExecutorService executor = Executors.newSingleThreadExecutor();

    /** flag to specify if the application is running as main */
    private static boolean runAsMain = false;

    /**
     * If the "default" entry in the configuration fails, a text log is built from hard-coded
     * defaults. The statistics log is created separately, and a failure there leaves it null.
     */
    private static void initLog() {
        try {
            // try to start using the "default" log entry from configuration
            log = ICELogFactory.makeLogByName(configurationFileName, "default");
        } catch (Exception e) {
            // hardcoded defaults
            String logClass = "com.soldetix.ice.util.log.ICETextLog";
            String logLevel = "NOTICE";
            String logFileName = ICEConfiguration.resolveVariables("${MUSE_HOME}/proxy/logs/MuseProxy.log");
            // 1024*100L = 102400 is the rollover size, with up to 10 backup files kept.
            long logFileSize=1024*100L;
            String logFormat = "{0, date, medium} {0, time, medium}: {1}: {2}: {3}";
            int logMaxBackupIndex = 10;

            if ( (logClass == null) || (logClass.length() <= 0) ) {
                System.err.println("Cannot instantiate logger [" + logClass + "].");
                e.printStackTrace();
                return;
            }

            // try to start using the hardcoded defaults
            try {
                log = ICELogFactory.makeLog(logClass);
                if (log != null) {
                    String message = "";
                    log.setEnabled(true);
                    if (logLevel != null) {
                        log.setLoggingLevel(logLevel);
                    }
                    if (logFileName != null) {
                        log.setLogFileName(logFileName, true);
                        message += logFileName + " log";
                    } else {
                        message += "Log";
                    }
                    if(logFileSize>0) {
                        log.setLogFileSize(logFileSize);
                    }
                    if (logFormat != null) {
                        log.setLoggingFormat(logFormat);
                    }
                    if(logMaxBackupIndex>0) {
                        log.setMaxBackupIndex(logMaxBackupIndex);
                    }
                    // Both the log and stderr report the fallback, and the original exception goes
                    // to stderr.
                    log(2, className, logFileName + " was initialized using the default values.");

                    // also report the original failure on stderr
                    e.printStackTrace();
                    System.err.println("Could not initialize \"default\" logger using configuration values, so " + logFileName + " was initialized using the default values.");
                }
            } catch (Exception e1) {
                System.err.println("Cannot instantiate logger [" + logClass + "].");
                e1.printStackTrace();
                return;
            }
        }
        try {
            statisticsLog = ICELogFactory.makeLogByName(configurationFileName, "statistics");
        } catch (Exception e) {
            System.err.println("Could not create statistics log: " + MuseProxyServerUtils.getStackTrace(e));
            log(1, className, "Could not create statistics log: " + MuseProxyServerUtils.getStackTrace(e));
        }
    }

    private static void initAccessLog() {
        try {
            accessLog = ICELogFactory.makeLogByName(configurationFileName, "access");

            museProxyApacheFormatter = new MuseProxyApacheFormatter();
            museProxyApacheFormatter.init();
            // The format is narrowed to the single {3} field only when the Apache formatter
            // initialized. Otherwise the access log keeps its configured format.
            if (museProxyApacheFormatter.isInitialized()) {
                accessLog.setLoggingFormat("{3}");
            }

        } catch (Exception e) {
            System.err.println("Could not create access log: " + MuseProxyServerUtils.getStackTrace(e));
            log(1, className, "Could not create access log: " + MuseProxyServerUtils.getStackTrace(e));
        }
    }

    /**
     * This deletes only names starting with "_rwpStream". The persisted "_rwpTinyURLs" and
     * "_rwpDynHostMapping" in the same directory do not match that prefix and survive. Failed
     * deletes are ignored, and if the path is not a directory nothing is deleted.
     */
    private static void deleteTmp() {
        File dir = new File(getOptions().getString("TEMPORARY_DIRECTORY"));
        if (dir.isDirectory()) {
            File f[] = dir.listFiles();
            for (int i = 0; (f != null) && i < f.length; i++) {
                if (f[i].getName().startsWith("_rwpStream")) {
                    f[i].delete();
                }
            }
        }
    }

    /**
     * Statup function
     */
    private static void initMuseProxy(Future<?> future) {
        // log that the proxy is being initialized
        log(4, className, Constants.getProperty("PRODUCT_NAME") + " " + getVersion() + " running on \"" + getMuseProxyHost() + "\".");

        // ID rules, in order. Dots, quotes, slashes, backslashes, "y" and whitespace stop the
        // start. Hyphens, underscores, more than 5 characters and a pattern mismatch only warn.
        // waitForFutureAndExit never returns, so the first fatal rule that matches ends startup.
        String id = options.getString("ID");
        if (id != null && id.length() > 0) {
            if (id.contains(".")) {
                System.err.println(Constants.getProperty("PRODUCT_NAME") + " ID cannot contain dots ('.') because the ID is used in hostname.");
                log(1, className, Constants.getProperty("PRODUCT_NAME") + " ID cannot contain dots ('.') because the ID is used in hostname.");
                waitForFutureAndExit(future);
            }
            if (id.contains("\"") || id.contains("/") || id.contains("\\") || id.contains("'")) {
                System.err.println(Constants.getProperty("PRODUCT_NAME") + " ID cannot contain special characters because the ID is used in hostname.");
                log(1, className, Constants.getProperty("PRODUCT_NAME") + " ID cannot contain special characters because the ID is used in hostname.");
                waitForFutureAndExit(future);
            }
            if (id.equalsIgnoreCase("y")) {
                System.err.println(Constants.getProperty("PRODUCT_NAME") + " ID cannot be 'y' because this is a reserved token.");
                log(1, className, Constants.getProperty("PRODUCT_NAME") + " ID cannot be 'y' because this is a reserved token.");
                waitForFutureAndExit(future);
            }
            if (id.contains("-")) {
                System.err.println(Constants.getProperty("PRODUCT_NAME") + " ID should not contain hyphens ('-') because the ID is used in the hostname and this may conflict with SSL access.");
                log(2, className, Constants.getProperty("PRODUCT_NAME") + " ID should not contain hyphens ('-') because the ID is used in hostname and this may conflict with SSL access.");
            }
            if (id.contains("_")) {
                System.err.println(Constants.getProperty("PRODUCT_NAME") + " ID should not contain underscores ('_') because the ID is used in hostname and this may conflict with Internet Explorer/Edge browsers which are not handling cookies when the host name contains an underscore.");
                log(2, className, Constants.getProperty("PRODUCT_NAME") + " ID should not contain underscores ('_') because the ID is used in hostname and this may conflict with Internet Explorer/Edge browsers which are not handling cookies when the host name contains an underscore.");
            }
            // More than 5 characters is only a warning. For example, "proxy1" (6 characters)
            // starts with a warning.
            if (id.length() > 5 ) {
                System.err.println(Constants.getProperty("PRODUCT_NAME") + " ID is too big. The recommended size and format is for few lower letters followed by a digit, e.g. p1, p2...");
                log(2, className, Constants.getProperty("PRODUCT_NAME") + " ID is too big. The recommended size and format is for few lower letters followed by a digit, e.g. p1, p2...");
            }
            // "p1" matches. "P1" and "1p" fail and only get a warning. "p 1" also fails, but the
            // whitespace check below exits.
            if (!id.matches("[a-z][a-z0-9]*")) {
                if (id.matches(".*\\s.*")) {
                    System.err.println(Constants.getProperty("PRODUCT_NAME") + " ID must not contain white spaces.");
                    log(1, className, Constants.getProperty("PRODUCT_NAME") + " ID must not contain white spaces.");
                    waitForFutureAndExit(future);
                }
                System.err.println("The recommended format for " + Constants.getProperty("PRODUCT_NAME") + " ID is for lower letters followed by a digit, e.g. p1, p2...");
                log(2, className, "The recommended format for " + Constants.getProperty("PRODUCT_NAME") + " ID is for lower letters followed by a digit, e.g. p1, p2...");
            }
        }

        String [] allowPPs = (String[]) getOptions().get("ALLOW_PROXY_PROTOCOL_SPLIT");
        String [] allowXFFs = (String[]) getOptions().get("ALLOW_X_FORWARDED_FOR_SPLIT");
        // Setting both lists stops the start. Setting either one alone is accepted.
        if (allowPPs != null && allowPPs.length > 0 && allowXFFs != null && allowXFFs.length > 0) {
            System.err.println(Constants.getProperty("PRODUCT_NAME") + " ALLOW_PROXY_PROTOCOL and ALLOW_X_FORWARDED_FOR are exclusive.");
            log(1, className, Constants.getProperty("PRODUCT_NAME") + " ALLOW_PROXY_PROTOCOL and ALLOW_X_FORWARDED_FOR are exclusive.");
            waitForFutureAndExit(future);
        }

        // The exact comparison is done in MuseProxyServerUtils. This code only exits when it
        // returns false.
        if (!MuseProxyServerUtils.validateClientTimeouts(getOptions())) {
            System.err.println(Constants.getProperty("PRODUCT_NAME") + " REQUEST_TIMEOUT should be significantly greater than READ_TIMEOUT and KEEP_ALIVE_INTERVAL.");
            log(1, className, Constants.getProperty("PRODUCT_NAME") + " REQUEST_TIMEOUT should be significantly greater than READ_TIMEOUT and KEEP_ALIVE_INTERVAL.");
            waitForFutureAndExit(future);
        }

        // early call of the host check with a dummy host
        MuseProxyServerUtils.isHostSafe("a");

        //check if persistence is enabled and then get it as early as possible, to use for loading what needs to be loaded
        boolean persistence = true;
        // Only the literal "false", in any case, turns persistence off. A missing, empty or any
        // other value keeps it on. The shutdown hook applies the same rule again when it runs.
        if ("false".equalsIgnoreCase(getOptions().getString("PERSISTENCE"))) {
            persistence = false;
        }

        // initialize the usage limits as early as possible
        if (options.getBoolean("USAGE_LIMITS_ENABLED")) {
            // Usage limits are loaded before the refreshers, managers and handlers are created.
            initUsageLimits(persistence);
        }

        // make the refreshers
        serialRefresher = MuseProxySerialRefresher.createInstance();
        refreshersHandler = RefreshersHandler.createInstance();

        // make the login modules manager
        proxyLoginModulesManager = new ProxyLoginModulesManager();

        // make the source modules manager
        proxySourceModulesManager = new ProxySourceModulesManager();

        // make the class loader manager
        classLoaderManager = new ClassLoaderManager(configurationFileName);

        // make & load the handlers manager
        requestHandlersManager = new RequestHandlersManager(options.getString("REQUEST_HANDLERS_CONFIGURATION_FILE"));
        try {
            requestHandlersManager.load();
        } catch (Exception e) {
            log(1, "MuseProxy", e.getMessage());
            String errorMessage = "Problems encountered in " + Constants.getProperty("PRODUCT_NAME") + " configuration. Please see the log files for details.";
            System.err.println(errorMessage);
            waitForFutureAndExit(future);
        }

        // getThread draws from the pool, so main must create the pool before initMuseProxy runs.
        getThread(serialRefresher);
        getThread(refreshersHandler);

        // make the Janitor class instance
        janitor = new Janitor();
        // The pool is registered with the janitor before the janitor thread starts.
        janitor.add(pool);
        // and start it
        getThread(janitor);

        // make the filter manager
        filterManager = new FilterManager();

        // These come from the options, so both timeouts have already been loaded when this check
        // runs.
        long atTimeout = options.getLong("NAVIGATION_MANAGER_AUTHENTICATION_TOKEN_TIMEOUT");
        long nsTimeout = options.getLong("NAVIGATION_MANAGER_NAVIGATION_SESSION_TIMEOUT");
        // The token timeout must exceed the navigation session timeout by at least 120000, in the
        // same unit as both options. For example, with a session timeout of 1800000 the token
        // timeout must be 1920000 or more; 1900000 stops the start.
        if (atTimeout < nsTimeout + 120000L) {
            System.err.println("AUTHENTICATION_TOKEN_TIMEOUT from MuseProxyAuthenticationToken.xml must be significantly greater than NAVIGATION_SESSION_TIMEOUT from NavigationSession.xml. Current values: " + atTimeout + ", " + nsTimeout + ".");
            log(1, className, "AUTHENTICATION_TOKEN_TIMEOUT from MuseProxyAuthenticationToken.xml must be significantly greater than NAVIGATION_SESSION_TIMEOUT from NavigationSession.xml. Current values: " + atTimeout + ", " + nsTimeout + ".");
            waitForFutureAndExit(future);
        }

        //check the set storage (memory or jcs)
        String nsStorage = getOptions().getString("NAVIGATION_SESSION_STORAGE");
        if ("jcs".equalsIgnoreCase(nsStorage)) {
            //use JCS
            try {
                //Lets configure JCS for MuseProxy
                Properties p = new Properties();
                try {
                    MuseProxy.class.getClassLoader();
                    // If cache.ccf is not on the system class path, the stream is null and
                    // Properties.load throws. The outer catch then ends the start.
                    p.load(ClassLoader.getSystemResourceAsStream("cache.ccf"));
                    if (persistence) {
                        //when persistence is enabled we can do a normal lazy-load after restart
                        p.put("jcs.auxiliary.DC.attributes.ClearDiskOnStartup", "false");
                    } else {
                        //otherwise disk storage may still contain an old session that could wrongly be loaded, so this has to be cleared
                        p.put("jcs.auxiliary.DC.attributes.ClearDiskOnStartup", "true");
                    }
                    // The overrides must be set before JCS.getInstance, otherwise the cache is
                    // built without the ClearDiskOnStartup setting.
                    JCS.setConfigProperties(p);
                } catch (IOException ioe) {
                    log(1, "MuseProxy", "Exception while reading JCS configuration: " + MuseProxyServerUtils.getStackTrace(ioe));
                }
                nsLRU = JCS.getInstance("sessionCache");
                sessionManager = new SessionManager(nsLRU);
            } catch (Throwable t) {
                // Any JCS failure, including errors, stops the start, because sessionManager would
                // otherwise stay null.
                log(1, "MuseProxy", "Exception while initializing JCS, exiting: " + MuseProxyServerUtils.getStackTrace(t));
                waitForFutureAndExit(future);
            }
        } else {
            //use default memory
            sessionManager = new SessionManager();
        }

        // delete the temporary stream files in the tmp dir
        deleteTmp();

        // This is created whether or not persistence is on, because the shutdown hook calls
        // persistTokens on it.
        authenticationTokensManager = new AuthenticationTokensManager();

        // load persisted data from file - only if persistence is active
        if (persistence) {
            try {
                authenticationTokensManager.loadTokens();
                log(4, "MuseProxy", "Loaded persisted data for Authentication Tokens.");
            } catch (Throwable ex) {
                if (ex instanceof FileNotFoundException) {
                    log(2, "MuseProxy", "Loading persisted data for Authentication Tokens failed [maybe first startup with persistence support]: " + ex.getMessage());
                } else {
                    log(2, "MuseProxy", "Loading persisted data for Authentication Tokens failed: " + MuseProxyServerUtils.getStackTrace(ex));
                }
            }

            try {
                loadTinyURLManager();
                log(4, "MuseProxy", "Loaded persisted data for Tiny URLs.");
            } catch (Throwable ex) {
                if (ex instanceof FileNotFoundException) {
                    log(2, "MuseProxy", "Loading persisted data for Tiny URLs failed [maybe first startup with persistence support]: " + ex.getMessage());
                } else {
                    log(2, "MuseProxy", "Loading persisted data for Tiny URLs failed: " + MuseProxyServerUtils.getStackTrace(ex));
                }
                // Every path through the persistence block leaves tinyURLManager non-null, as init
                // is called on it unconditionally afterwards.
                tinyURLManager = new TinyURLManager();
            }

            try {
                loadDynHostMapping();
                log(4, "MuseProxy", "Loaded persisted data for Dynamic Host Mappings.");
            } catch (Throwable ex) {
                if (ex instanceof FileNotFoundException) {
                    log(2, "MuseProxy", "Loading persisted data for Dynamic Host Mappings failed [maybe first startup of a fresh install]: " + ex.getMessage());
                } else {
                    log(2, "MuseProxy", "Loading persisted data for Dynamic Host Mappings failed: " + MuseProxyServerUtils.getStackTrace(ex));
                }
                // set the maximum number of allowed dynamic host conversions
                maxDynHostSize = options.getInteger("MAX_DYN_HOST");
                // -1 means MAX_DYN_HOST is unset, and the capacity falls back to 4096.
                if(maxDynHostSize == -1) {
                    maxDynHostSize = 4096;
                }
                // if something goes wrong with loading the dynamic host mapping from the disk, then start with an empty one...
                dynHostMapping = Collections.synchronizedMap(new LRUMap(maxDynHostSize));
            }
        } else {
            tinyURLManager = new TinyURLManager();
            // set the maximum number of allowed dynamic host conversions
            maxDynHostSize = options.getInteger("MAX_DYN_HOST");
            if(maxDynHostSize == -1) {
                maxDynHostSize = 4096;
            }
            // The map is wrapped as a synchronized map because getDynHostMapping hands the same
            // instance out to other code.
            dynHostMapping = Collections.synchronizedMap(new LRUMap(maxDynHostSize));
        }

        // initialize tiny url manager at all times
        tinyURLManager.init();

        /*
         * Try to use the value specified for the <code>PROXY_PAC</code> parameter.
         *
         * If it does not exist or is not valid of if the file is unreachable
         * then the value will remain <code>null</code> meaning that the property is not used.
         */
        if (options.getString("PROXY_PAC") != null && options.getString("PROXY_PAC").length() > 0) {
            try {
                proxyPACURL = new URL(options.getString("PROXY_PAC"));
                log(4, className, "Start downloading proxy PAC at URL: '" + options.getString("PROXY_PAC") + "'.");
                // The stream is opened and closed immediately. This only proves the URL is
                // reachable at startup; the content is not read here.
                BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(proxyPACURL.openStream()));
                bufferedReader.close();
                log(4, className, "Successfully downloaded proxy PAC at URL: '" + options.getString("PROXY_PAC") + "'.");
            } catch (MalformedURLException e) {
                log(2, className, "Cannot use proxy PAC file at URL: " + e.getMessage() + " [" + options.getString("PROXY_PAC") + "]");
                // A null URL means the PAC file is not used. getProxyPACURL returns null in that
                // case.
                proxyPACURL = null;
            } catch (IOException e) {
                log(2, className, "Cannot use proxy PAC file at URL: " + e.getMessage() + " [" + options.getString("PROXY_PAC") + "]");
                proxyPACURL = null;
            }
        }

        // initializing the PAC parser and evaluator; this is done in all cases
        proxyPACInterpreter = new MuseProxyPACInterpreter();

        // make the request handler monitor
        monitor = new HandlersMonitor();

        // make the updates manager
        updatesManager = new UpdatesManager(configurationFileName);

        // and start it
        getThread(updatesManager);

        // load user session from file - only if persistence is active
        if (persistence) {
            // Sessions load after deleteTmp and after the token, tiny URL and host mapping loads.
            // A missing file is logged as a normal first start.
            try {
                sessionManager.loadSessions();
                log(4, "MuseProxy", "Loaded persisted data for client and navigation sessions.");
            } catch (Throwable ex) {
                if (ex instanceof FileNotFoundException) {
                    log(2, "MuseProxy", "Loading persisted data failed [maybe first startup with persistence support]: " + ex.getMessage());
                } else {
                    log(2, "MuseProxy", "Loading persisted data failed: " + MuseProxyServerUtils.getStackTrace(ex));
                }
            }
        }

        // validate the serial after the other initializations
        getMuseProxySerial().checkEnabled();

        // The future is non-null only when the servlet engine was started in parallel. A failure
        // inside that start surfaces here as an ExecutionException, and the process exits before
        // any server is bound.
        try {
            if (future != null) {
                future.get();
            }
        } catch (InterruptedException | ExecutionException e) {
            System.err.println("Unexpected exception while waiting for Serlvet Engine to initialize.");
            e.printStackTrace();
            log(1, "MuseProxy", MuseProxyServerUtils.getStackTrace(e));
            System.exit(1);
        }

        //read the BindAddress to figure out which IPs to listen on
        String bindAddressesPatterns = options.getString("BINDADDRESS");
        serversManager = new ServersManager();
        serversManager.setBindAddressesPatterns(bindAddressesPatterns);

        // An empty server list means nothing will listen. The message tells apart two cases: both
        // ports disabled in configuration, or every BINDADDRESS address already in use.
        if (serversManager.getAllServers().size() == 0) {
            String errorMessage = null;
            if(!getOptions().getBoolean("PORT_ENABLED") && !getOptions().getBoolean("SSL_PORT_ENABLED")) {
                errorMessage = "The PORT and SSL_PORT are both disabled in the configuration file.";
            } else {
                errorMessage = "All the IPs listed in the BINDADDRESS field are already in use.";
            }
            System.err.println(errorMessage);
            log(1, "MuseProxy", errorMessage);
            System.exit(1);
        }

        try {
            String statisticsConfigurationFileName = options.getString("STATISTICS_CONFIGURATION_FILE");
            museProxyStatistics.load(statisticsConfigurationFileName);
        } catch (Exception e) {
            String errorMessage = e.getMessage();
            System.err.println(errorMessage);
            log(1, "MuseProxy", MuseProxyServerUtils.getStackTrace(e));
            System.exit(1);
        }

        //initialize the IP Location Service Manager
        if (Boolean.parseBoolean(getOptions().getString("IP_LOCATION_ENABLED"))) {
            try {
                IPLocationServiceManager.createInstance(getOptions(), true);
            } catch (Exception e) {
                System.err.println(e.getMessage());
                log(1, "MuseProxy", MuseProxyServerUtils.getStackTrace(e));
                System.exit(1);
            }
        }
    }

    /**
     * This always ends the JVM with status 1. If the servlet engine is starting in parallel, it
     * first waits up to 5 minutes for that start so the exit does not race it. A timeout or
     * failure of that wait is only printed.
     */
    public static void waitForFutureAndExit(Future future){
        try {
            if (future != null) {
                future.get(5, TimeUnit.MINUTES); //wait for 5 minutes until failing an exiting
            }
        } catch (Throwable t) {
            t.printStackTrace();
        }
        System.exit(1);
    }

    /**
     * Loads the tinyURLManager storage
     */
    private static void loadTinyURLManager() throws IOException, ClassNotFoundException {
        // This reads the file that persistTinyURLManager writes, so the path and format of the two
        // must stay in step.
        ObjectInputStream in = null;
        try {
            in = new ObjectInputStream(new FileInputStream(getOptions().getString("TEMPORARY_DIRECTORY") + "/_rwpTinyURLs"));
            // A stored null is replaced with an empty manager. Any read or cast failure propagates
            // to the caller, which creates a fresh manager instead.
            tinyURLManager = (TinyURLManager) in.readObject();
            // just in case this exists in persistence but its empty
            if(tinyURLManager == null) {
                tinyURLManager = new TinyURLManager();
            }
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException ioe) {
                    //Ignore
                }
            }
        }
    }

    /**
     * Persists the tinyURLManager to filesystem
     */
    private static void persistTinyURLManager() throws IOException {
        // The previous file at this path is overwritten. It is the same path loadTinyURLManager
        // reads.
        ObjectOutputStream out = null;
        try {
            out = new ObjectOutputStream(new FileOutputStream(getOptions().getString("TEMPORARY_DIRECTORY") + "/_rwpTinyURLs"));
            out.writeObject(tinyURLManager);
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException ioe) {
                    //Ignore
                }
            }
        }
    }

    /**
     * Loads the dynamic host mapping
     */
    private static void loadDynHostMapping() throws IOException, ClassNotFoundException {
        // Any exception here leaves the caller to start with an empty map sized from MAX_DYN_HOST.
        ObjectInputStream in = null;
        try {
            in = new ObjectInputStream(new FileInputStream(getOptions().getString("TEMPORARY_DIRECTORY") + "/_rwpDynHostMapping"));
            // The read order here (map first, then the int) must match the write order in
            // persistDynHostMapping. If one side changes, older files will fail to load and the
            // mapping falls back to an empty one.
            dynHostMapping = (Map) in.readObject();
            // This is the capacity the map had when it was saved. It is compared with the current
            // MAX_DYN_HOST to decide whether the map needs rebuilding.
            int oldSize = in.readInt();

            // set the maximum number of allowed dynamic host conversions
            maxDynHostSize = options.getInteger("MAX_DYN_HOST");
            if(maxDynHostSize == -1) {
                maxDynHostSize = 4096;
            }
            if(dynHostMapping == null) {
                dynHostMapping = Collections.synchronizedMap(new LRUMap(maxDynHostSize));
            } else {
                // A changed MAX_DYN_HOST means the deserialized LRUMap still has its old capacity,
                // so the entries are copied into a map of the new size. When the new size is
                // smaller, the LRUMap evicts as it fills, so only the last maxDynHostSize entries
                // copied are kept.
                if (oldSize != maxDynHostSize) {
                    // maximum size of the host cache changed between runs
                    Map<String, String> currentHostMapping = Collections.synchronizedMap(new LRUMap(maxDynHostSize));
                    Set<Map.Entry<String, String>> se = dynHostMapping.entrySet();
                    for (Map.Entry<String, String> e : se) {
                        currentHostMapping.put(e.getKey(), e.getValue());
                    }
                    dynHostMapping = currentHostMapping;
                }
            }
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException ioe) {
                    //Ignore
                }
            }
        }
    }

    /**
     * Persists the dynamic host mapping to filesystem
     */
    private static void persistDynHostMapping() throws IOException {
        ObjectOutputStream out = null;
        try {
            out = new ObjectOutputStream(new FileOutputStream(getOptions().getString("TEMPORARY_DIRECTORY") + "/_rwpDynHostMapping"));
            out.writeObject(dynHostMapping);
            // The capacity is stored after the map so a later load can tell whether MAX_DYN_HOST
            // changed between runs.
            out.writeInt(maxDynHostSize);
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException ioe) {
                    //Ignore
                }
            }
        }
    }

    /**
     * This always ends the JVM with status 0, once the filters are disabled.
     */
    static void closeApplication() {
        if (filterManager != null) {
            filterManager.disableAll();
        }
        System.exit(0);
    }

    /**
     * Returns the copyright message for the Proxy
     *
     * @return String a message containing the Proxy Copyright
     */
    static String copyright() {
        StringBuffer buf = new StringBuffer();
        buf.append(Constants.getProperty("PRODUCT_NAME")).append(" version ").append(getVersion()).append("\n");
        buf.append("Copyright (c) 1998-2024 Example Corp. All Rights Reserved.\n\n");
        return buf.toString();
    }

    /**
     * Returns the access log instance
     *
     * @return the access log instance
     */
    public static ICELog getAccessLog() {
        return accessLog;
    }

    /**
     * Get the statistics log instance
     * 
     * @return - the statistics log instance
     */
    public static ICELog getStatisticsLog() {
        return statisticsLog;
    }

    /**
     * Interrupt all threads
     */
    public static void interruptThreads() {
        // Threads that handlers started themselves share the pool's thread group and are
        // skipped. Only a SecurityException from terminate is ignored.
        ThreadGroup tg = pool.getThreadGroup();
        int c = tg.activeCount();
        Thread threads[] = new Thread[c];
        c = tg.enumerate(threads);
        ReusableThread rt;
        for (int i = 0; i < c; i++) {
            if (!(threads[i] instanceof ReusableThread)) {
                continue;
            }
            rt = (ReusableThread) threads[i];
            try {
                rt.terminate();
            } catch (SecurityException e) {
                // ignore threads that cannot be stopped
            }
        }
    }

    /** <code>main</code> functions which does all the Proxy Server logic.
      * Starts the Proxy, does all initialization checks and then starts the Servers Manager.
      *
      * @param argv the arguments to configure the Proxy, if more specific than the configuration file.
      */
    public static void main(String argv[]) {
        // This marks that the JVM was started through main. isRunAsMain reports it.
        runAsMain = true;

        // The serial is read before the options and logs exist, so failures can only go to stderr,
        // and the process exits with status 1.
        try {
            museProxySerial = MuseProxySerialFactory.createMuseProxySerial();
        } catch (InvalidMuseProxySerialException e) {
            System.err.println(e.getMessage());
            System.exit(1);
        } catch (Throwable t) {
            System.err.println("The License Key File is not valid. Please check the License Key File or contact your distributor for more details.");
            System.exit(1);
        }

        // new arguments analyser
        Prefs args = new Prefs();

        // Proxy long arguments
        LongOpt[] opts = new LongOpt[3];
        // The codes 1, 2 and 3 are returned by getopt for the long options. They are below any
        // printable option character, so the switch cases cannot collide.
        opts[0] = new LongOpt("pac", LongOpt.REQUIRED_ARGUMENT, null, 1);
        opts[1] = new LongOpt("sslp", LongOpt.REQUIRED_ARGUMENT, null, 2);
        opts[2] = new LongOpt("pers", LongOpt.REQUIRED_ARGUMENT, null, 3);

        // The option string marks p, j, c, H and P as taking an argument. Long-only mode lets the
        // long options be given with a single dash too, as the help text shows for "-sslp" and
        // "-pac".
        Getopt g = new Getopt("MuseProxy", argv, "p:j:c:H:P:vh", opts, true);
        int c;

        while ((c = g.getopt()) != -1) {
            switch (c) {
                case 'c':
                    args.putString("CONFIGURATION_FILE", g.getOptarg());
                    break;
                case 'p':
                    try {
                        // The port is parsed and then turned back into text, so "0080" is stored
                        // as "80". Non-numeric input exits with status 1. SSL_PORT, PROXY_PAC and
                        // PERSISTENCE are stored as given.
                        args.putString("PORT", "" + Integer.parseInt(g.getOptarg()));
                    } catch (NumberFormatException e) {
                        System.out.println("Invalid number specified for PORT property: " + g.getOptarg());
                        System.exit(1);
                    }
                    break;
                    case 2:
                        args.putString("SSL_PORT", g.getOptarg());
                        break;
                    case 'j':
                        try {
                            args.putString("JMX_PORT", "" + Integer.parseInt(g.getOptarg()));
                        } catch (NumberFormatException e1) {
                            System.out.println("Invalid number specified for JMX_PORT property: " + g.getOptarg());
                            System.exit(1);
                        }
                        break;
                case 'H':
                    args.putString("PROXY_HOST", g.getOptarg());
                    break;
                case 'P':
                    try {
                        args.putString("PROXY_PORT", "" + Integer.parseInt(g.getOptarg()));
                    } catch (NumberFormatException e1) {
                        System.out.println("Invalid number specified for PROXY_PORT property: " + g.getOptarg());
                        System.exit(1);
                    }
                    break;
                    case 1:
                        args.putString("PROXY_PAC", g.getOptarg());
                        break;
                    case 3:
                        args.putString("PERSISTENCE", g.getOptarg());
                        break;
                case 'v':
                    System.out.println(Constants.getProperty("PRODUCT_NAME") + " version " + getVersion());
                    // -v and -h print and exit with status 0. An unknown option exits with status
                    // 1.
                    System.exit(0);
                    break;
                case 'h':
                    System.out.println(Constants.getProperty("PRODUCT_NAME") + " version " + getVersion());
                    System.out.println("Copyright (c) 1998-2024 Example Corp. All Rights Reserved.\n");
                    System.out.println("Usage: startMuseProxy [options]\n");
                    System.out.println("Options:");
                    System.out.println(" -c [configuration file name] default: " + CONFIGURATION_FILE_NAME);
                    System.out.println(" -p [listening port] default: 9797");
                    System.out.println(" -sslp [ssl port] default: 9443");
                    System.out.println(" -j [jmx port] default: 9798");
                    System.out.println(" -H [proxy host]");
                    System.out.println(" -P [proxy port]");
                    System.out.println(" -pac [URL to proxy PAC file]");
                    System.out.println(" -v display version information");
                    System.out.println(" -h display this message");
                    System.exit(0);
                    break;
                case '?':
                    System.exit(1);
                    break; // getopt() already printed an error
            }
        }

        System.out.println(copyright());

        // get the Java version
        boolean isJavaVersionEnvironment = MuseProxy.isJavaVersionEnvironment();
        // and check if this is the needed version running on this machine
        if ((!ICEJavaUtil.checkMinJavaVersion(JAVA_VERSION)) || (!isJavaVersionEnvironment)) {
            // if the version is not the needed one, then close the application
            System.err.println(Constants.getProperty("PRODUCT_NAME") + " requires Java " + JAVA_VERSION + ". It cannot run on: "  + System.getProperty("java.version") + ". Program will now exit.");
            // Two checks are made: checkMinJavaVersion, and also isJavaVersionEnvironment, which
            // accepts only 1.8.x unless skip.java.check is true.
            System.exit(1);
        }

        // This has to run before initLog and the Options constructor, because both read
        // configurationFileName.
        if(args.exists("CONFIGURATION_FILE")) {
            // the configuration file name is specified by command line
            configurationFileName = args.getString("CONFIGURATION_FILE");
        }

        // At this point the javaVersion is appropriate for the corresponding Java hierarchy. We can now initialize the logs
        initLog();

        // make the options instance
        try {
            // If this fails, main returns before the shutdown hook is registered, so nothing is
            // persisted.
            options = new Options(configurationFileName);
        } catch (Exception e) {
            System.err.println(e.getMessage() + " [" + configurationFileName + "].");
            return;
        }

        // initialize the access log
        initAccessLog();

        // determine the host and port to run on
        try {
            host = InetAddress.getLocalHost().getHostName();
            localhost = host;
        } catch (UnknownHostException e) {
            host = localhostDefault;
        }

        // then overwrite with the values from the command line
        if (args.exists("PORT")) {
            // Command-line values override the configuration file. They are applied after Options
            // has loaded it.
            options.putString("PORT", args.getString("PORT"));
        }

        // then overwrite with the values from the command line
        if (args.exists("SSL_PORT")) {
            options.putString("SSL_PORT", args.getString("SSL_PORT"));
        }

        // then overwrite with the values from the command line
        if (args.exists("JMX_PORT")) {
            options.putString("JMX_PORT", args.getString("JMX_PORT"));
        }

        // then overwrite the proxy host/port information with the values from the command line
        if (args.exists("PROXY_HOST")) {
            options.putString("PROXY_HOST", args.getString("PROXY_HOST"));
        }

        if (args.exists("PROXY_PORT")) {
            options.putString("PROXY_PORT", args.getString("PROXY_PORT"));
        }

        if (args.exists("PROXY_PAC")) {
            options.putString("PROXY_PAC", args.getString("PROXY_PAC"));
        }

        if (args.exists("PERSISTENCE")) {
            options.putString("PERSISTENCE", args.getString("PERSISTENCE"));
        }

        if (!BundleConstants.validate4Nulls()) {
            System.exit(1);
        }

        //Initialize the Servlet Engine
        ServletEngineUtil.init();

        // make the pool instance
        pool = new ThreadPool();
        // read in the Navigation Session Index
        ClientSession.loadNavigationSessionsIndex();

        // create shutdown Thread and add to JVM Runtime
        Thread hook = new Thread() {
            @Override
            public void run() {
                // alive is cleared first, so isAlive reports false to any loop still running
                // during the rest of the hook.
                alive = false;
                setName(Constants.getProperty("PRODUCT_NAME") + " Shutdown Hook");
                log(4, this, "Shutdown initiated by shutdown hook...");

                //check if persistence is enabled and then persist only if it is enabled
                boolean persistence = true;
                // This re-reads PERSISTENCE from the live options, including any value set from
                // the command line.
                if ("false".equalsIgnoreCase(MuseProxy.options.getString("PERSISTENCE"))) {
                    persistence = false;
                }
                // Nothing is saved unless main reached the point after initMuseProxy. This way a
                // run that never finished starting does not overwrite the files of the previous
                // run with its own partial state.
                if (persistence && isStarted) {
                    try {
                        // Each store is saved in its own try block, so one failure does not stop
                        // the others from being written.
                        sessionManager.persistSessions();
                        log(4, "MuseProxy", "Persisted client and navigation sessions.");
                    } catch (Throwable ex) {
                        log(1, "MuseProxy", "Persisting sessions failed: " + MuseProxyServerUtils.getStackTrace(ex));
                    }
                    // persist the tiny url manager
                    try {
                        persistTinyURLManager();
                        log(4, "MuseProxy", "Persisted Tiny URLs.");
                    } catch (Throwable ex) {
                        log(1, "MuseProxy", "Persisting Tiny URLs failed: " + MuseProxyServerUtils.getStackTrace(ex));
                    }
                    //persist the authentication tokens manager
                    try {
                        authenticationTokensManager.persistTokens();
                        log(4, "MuseProxy", "Persisted Authentication Tokens.");
                    } catch (Throwable ex) {
                        log(1, "MuseProxy", "Persisting Authentication Tokens failed: " + MuseProxyServerUtils.getStackTrace(ex));
                    }
                    // persist the dynamic host maps
                    try {
                        persistDynHostMapping();
                        log(4, "MuseProxy", "Persisted Dynamic Host Mappings.");
                    } catch (Throwable ex) {
                        log(1, "MuseProxy", "Persisting Dynamic Host Mappings failed: " + MuseProxyServerUtils.getStackTrace(ex));
                    }

                    // initUsageLimits creates both managers together, so this single null check
                    // also covers suspendedUsersManager. Neither exists when USAGE_LIMITS_ENABLED
                    // is off.
                    if (usageLimitsManager != null) {
                        // and usage limits counters
                        try {
                            usageLimitsManager.persistUsageLimitsCounters();
                            log(4, "MuseProxy", "Persisted usage limits counters.");
                        } catch (Throwable t) {
                            log(1, "MuseProxy", "Persisting usage limits counters generated the following exception: " + MuseProxyServerUtils.getStackTrace(t));
                        }

                        // and suspended users
                        try {
                            suspendedUsersManager.persistSuspendedUsers();
                            log(4, "MuseProxy", "Persisted suspended users.");
                        } catch (Throwable t) {
                            log(1, "MuseProxy", "Persisting suspended users generated the following exception: " + MuseProxyServerUtils.getStackTrace(t));
                        }
                    }
                }

                // Usage limit tasks and handler threads are stopped only after the state above has
                // been saved.
                if (usageLimitsManager != null) {
                    usageLimitsManager.stopProcessorTasks();
                }
                // then stop the Request Handlers Threads
                interruptThreads();

                // now stop the filters if enabled
                if (filterManager != null) {
                    // ClientSession.persistNavigationSessionsIndex, which follows, runs whatever
                    // PERSISTENCE is set to.
                    filterManager.disableAll();
                }

                // persist the session index indicating the next session ID to use
                ClientSession.persistNavigationSessionsIndex();

                // stop Servlet Engine
                if (Boolean.valueOf(MuseProxy.getOptions().getString("SERVLET_ENGINE_ENABLED"))) {
                    // When the servlet engine is enabled, the executor is shut down gently before
                    // the engine is stopped. Otherwise the executor is stopped with shutdownNow.
                    try {
                        // the executor is no longer needed
                        executor.shutdown();
                    } catch (Throwable t) {
                        log(1, this, "Exception while shutting down " + Constants.getProperty("PRODUCT_NAME") + " embedded Jetty." + MuseProxyServerUtils.getStackTrace(t));
                    }
                    try {
                        ServletEngineUtil.stopSE();
                    } catch (Throwable t) {
                        log(1, this, "Exception while shutting down " + Constants.getProperty("PRODUCT_NAME") + " embedded Jetty." + MuseProxyServerUtils.getStackTrace(t));
                    }
                } else {
                    try {
                        // shut down the executor abruptly, it is no longer needed
                        executor.shutdownNow();
                    } catch (Throwable t) {
                        log(1, this, "Exception while shutting down helper executor." + MuseProxyServerUtils.getStackTrace(t));
                    }
                }

                System.out.println(Constants.getProperty("PRODUCT_NAME") + ": Shut down.");
                // This is the last message through ICE logging. After this the log4j context is
                // shut down and the ICE logs stop.
                MuseProxy.log(4, this, Constants.getProperty("PRODUCT_NAME") + ": Shut down.");

                //First shutdown the context that will close logFiles
                Configurator.shutdown(MuseProxy.context);
                // Stop logging to the log files
                MuseProxy.getLog().stopLogging();
                // The access and statistics logs may be null if creating them failed at startup.
                if (MuseProxy.accessLog != null) {
                    MuseProxy.getAccessLog().stopLogging();
                }
                if (MuseProxy.statisticsLog != null) {
                    MuseProxy.getStatisticsLog().stopLogging();
                }
            }
        };

        // The context is captured before the hook is registered, because the hook passes it to
        // Configurator.shutdown.
        context = (LoggerContext) LogManager.getContext();

        // register the shutdownhook
        Runtime.getRuntime().addShutdownHook(hook);

        try {
            // The future stays null unless SERVLET_ENGINE_ENABLED and
            // SERVLET_ENGINE_PARALLEL_START are both true. In that case initSE runs on the
            // single-thread executor while initMuseProxy continues, and initMuseProxy waits for it
            // before binding servers.
            Future<?> future = null; //to hook to start Jetty
            // start new thread to load Servlet Engine if enabled
            if(Boolean.valueOf(getOptions().getString("SERVLET_ENGINE_ENABLED"))) {
                // First check if we are not already bound to the port
                if (ServletEngineUtil.isPortFree()) {
                    // Then Init the SE
                    if(Boolean.valueOf(getOptions().getString("SERVLET_ENGINE_PARALLEL_START"))) {
                        //Start Jetty in parallel only when requested
                        future = executor.submit(Executors.privilegedCallable(Executors.callable(()->{
                            ServletEngineUtil.initSE();
                        })));
                    } else {
                        ServletEngineUtil.initSE();
                    }
                } else {
                    // The port of the servlet engine is checked before init. A port already in use
                    // is taken to mean another instance, and the process exits with status 1.
                    log(1, "MuseProxy", "Jetty Servlet Engine's port is already in use. " + Constants.getProperty("PRODUCT_NAME") + " may already be started.");
                    System.err.println("Jetty Servlet Engine's port is already in use. " + Constants.getProperty("PRODUCT_NAME") + " may already be started.");
                    System.exit(1);
                }
            }

            // isStarted becomes true only if this returns normally. The shutdown hook and the JMX
            // block below depend on that flag.
            initMuseProxy(future); // make ALL initialisation parameters
            // Proxy has started
            isStarted = true;
            System.out.println(Constants.getProperty("PRODUCT_NAME") + ": Started.");
        } catch (Exception e) {
            System.err.println("Cannot start " + Constants.getProperty("PRODUCT_NAME") + ": " + e.getMessage());
            System.err.println(MuseProxyServerUtils.getStackTrace(e));
            log(1, className, "Cannot start " + Constants.getProperty("PRODUCT_NAME") + ": " + e.getMessage());
        } finally {
            // shutdown lets a submitted engine start finish but accepts no new tasks. By this
            // point initMuseProxy has already waited for it.
            try {
                //Ask the executor to shutdown gracefully
                executor.shutdown();
            } catch (Throwable t) {
                t.printStackTrace();
            }
        }

        // check in any case serial number validity
        if (!getMuseProxySerial().isLifeSpanValid() || !getMuseProxySerial().isUpgradeValid() || !getMuseProxySerial().isEnabled()) {
            // This only reports; the proxy keeps running. Only the first failing condition is
            // reported, in the order lifespan, upgrade, enabled.
            String errorMessage = "";
            if (!getMuseProxySerial().isLifeSpanValid()) {
                getMuseProxySerialRefresher().setLastKnownLifeSpanValidityState(false);
                errorMessage = MuseProxySerial.SERIAL_NUMBER_OUT_OF_VALIDITY_INTERVAL_ERROR;
            } else if (!getMuseProxySerial().isUpgradeValid()) {
                // A non-empty upgrade-from date means the serial is outside its upgrade interval.
                // Without one, the failure is reported as a version mismatch.
                if (getMuseProxySerial().getUpgradeFromDate() != null && getMuseProxySerial().getUpgradeFromDate().length() > 0) {
                    errorMessage = MuseProxySerial.SERIAL_NUMBER_OUT_OF_UPGRADE_INTERVAL_ERROR;
                } else {
                    String versionSN = getMuseProxySerial().getVersion();
                    if (versionSN != null) {
                        errorMessage = ("The installed serial number version: " + versionSN + " generated the error: " + MuseProxySerial.SERIAL_NUMBER_VERSION_MISMATCH_ERROR);
                    } else {
                        errorMessage = MuseProxySerial.SERIAL_NUMBER_VERSION_MISMATCH_ERROR;
                    }
                }
            } else if (!getMuseProxySerial().isEnabled()) {
                errorMessage = MuseProxySerial.SERIAL_NUMBER_DISABLED_ERROR;
            }
            System.err.println(errorMessage);
            log(1, className, errorMessage);
        }

        // Start JMX Server and register available MBeans
        boolean isJMXEnabled = false;
        // JMX and the join are skipped when the start failed, so control goes straight to
        // shutdown. join blocks until all servers end.
        if (isStarted) {
            isJMXEnabled = options.getBoolean("JMX_ENABLED");
            String rmiServerAddress = options.getString("RMI_SERVER_ADDRESS");
            int jmxPort = options.getInteger("JMX_PORT");
            proxyMBeanManager = ProxyMBeanManager.create(rmiServerAddress, jmxPort);
            // An RMI address outside BINDADDRESS is only logged at warning level. The manager is
            // still used.
            boolean validRMIServerDetails = proxyMBeanManager.verifyRMIServerAddress(serversManager);
            if (!validRMIServerDetails) {
                log(2, className, "RMI_SERVER_ADDRESS is not included by BINDADDRESS.");
            }
            if (isJMXEnabled) {
                try {
                    proxyMBeanManager.startRMIServer();
                    log(4, className, "Started JMX endpoint at \"" + proxyMBeanManager.getLoggedRMIServerAddress() + ":" + jmxPort + "\".");
                } catch (Exception e) {
                    log(1, className, "Starting JMX endpoint on port \"" + jmxPort + "\" failed: " + MuseProxyServerUtils.getStackTrace(e));
                }

                // MBeans are registered only when the RMI server actually came up. A failed
                // startRMIServer was already logged above.
                if (proxyMBeanManager.rmiServerIsActive()) {
                    proxyMBeanManager.registerICELog(log);
                    proxyMBeanManager.registerICELog(accessLog);
                    proxyMBeanManager.registerICELog(statisticsLog);
                    proxyMBeanManager.registerRequestHandlersManager(requestHandlersManager);
                    proxyMBeanManager.registerProxyMonitor();
                    proxyMBeanManager.registerProxyConfiguration();
                    proxyMBeanManager.registerServerIPs();
                    proxyMBeanManager.registerUpdatesManager(updatesManager);
                }
            }
            //wait for servers to complete
            serversManager.join();
        }

        // shutdown.
        System.out.println("Shutting down " + Constants.getProperty("PRODUCT_NAME") + "...");
        log(2, className, "Shutting down " + Constants.getProperty("PRODUCT_NAME") + "...");
        System.out.flush();

        if (isJMXEnabled) {
            try {
                proxyMBeanManager.stopRMIServer();
                log(4, className, "Stopping JMX Endpoint.");
            } catch(Exception e) {
                log(1, className, "Could not stop JMX Endpoint: " + e.getMessage());
            }
        }

        // enable some time for all threads to finish, and then exit
        try {
            // This allows 3000 ms for handler threads to finish before the pool is cleaned and the
            // JVM exits.
            Thread.sleep(3000);
        } catch (InterruptedException e) {
        }

        pool.clean();
        closeApplication();
    }

    /**
     * Check if the current Java environment is supported.
     *
     * @return true if specified Java environment is valid false otherwise
     */
    private static boolean isJavaVersionEnvironment() {
        boolean isJavaVersionEnvironment = true;

        // The check is skipped only when the system property is exactly "true", ignoring case.
        boolean isSkipJavaCheck = Boolean.parseBoolean(System.getProperty("skip.java.check"));
        if(!isSkipJavaCheck){
            String currentJavaVersion = System.getProperties().getProperty("java.version");
            // "1.8.0_402" passes. "11.0.2" and a missing java.version fail.
            isJavaVersionEnvironment = (currentJavaVersion != null && currentJavaVersion.startsWith("1.8")); //all 1.8.* versions are accepted
        }
        return isJavaVersionEnvironment;
    }

    /**
     * This method returns the name of the configuration file used by the Proxy
     *
     * @return a String containging the name of the configuration file
     */
    public static String getConfigurationFileName() {
        return configurationFileName;
    }

    /**
     * Output Message to log
     *
     * @param level the logging level
     * @param o Object to present who send message
     */
    public static void log(int level, Object o, String message) {
        if (log != null) {
            // Messages are dropped while log is null, that is, before initLog or after both of its
            // attempts failed. A null source is replaced with a plain Object.
            log.log(level, (o == null ? new Object() : o), message);
        }
    }

    /**
     * This method returns the tiny url manager
     *
     * @return the tiny url manager
     */
    public static TinyURLManager getTinyURLManager() {
        return tinyURLManager;
    }

    /**
     * This method returns the dynamic host mapping
     * 
     * @return the dynamic host mapping
     */
    public static Map<String, String> getDynHostMapping() {
        return dynHostMapping;
    }

    /**
     * Returns the URL to the proxy PAC file.
     *
     * @return the URL to the proxy PAC file.
     */
    public static URL getProxyPACURL() {
        return proxyPACURL;
    }

    /**
     * The method returns the proxy PAC Interpreter
     *
     * @return the proxy PAC Interpreter
     */
    public static MuseProxyPACInterpreter getProxyPACInterpreter() {
        return proxyPACInterpreter;
    }

    /**
     * Returns the proxy version as a string
     *
     * @return the version of the proxy
     */
    public static String getVersion() {
        return Constants.getFormattedMuseProxyVersion(VERSION);
    }

    /**
     * Returns the unformatted proxy version as a string
     * @return the version of the proxy
     */
    public static String getUnformattedVersion() {
        return VERSION;
    }

    /**
     * Returns the configured proxy host
     *
     * @return the configured proxy host
     */
    public static String getMuseProxyHost() {
        return host;
    }

    /**
     * Returns the configured proxy port
     *
     * @return the configured proxy port
     */
    public static String getMuseProxyPort() {
        return options.getString("PORT");
    }

    /**
     * Get the Proxy HTTP URL
     * @return - returns the Proxy HTTP URL
     */
    public static String getMuseProxyUrl(){
        return "http://" + getMuseProxyHost() + ":" + options.getString("PORT");
    }

    /**
     * Get the Proxy HTTPS URL
     * @return - returns the Proxy HTTPS URL
     */
    public static String getMuseProxyHttpsUrl(){
        return "https://" + getMuseProxyHost() + ":" + options.getString("SSL_PORT");
    }

    /**
     * Returns a reusable thread from the pool that runs the given request.
     *
     * @param runnable the request to be run on the thread.
     * @return the <code>ReusableThread</code> instance
     */
    public static ReusableThread getThread(Runnable runnable) {
        // This requires pool to be set. Before main creates it, this throws a
        // NullPointerException.
        return pool.get(runnable);
    }

    /**
     * Returns the log instance
     *
     * @return the log instance
     */
    public static ICELog getLog() {
        return log;
    }

    /**
     * Returns the thread pool instance
     *
     * @return the thread pool instance
     */
    public static ThreadPool getPool() {
        return pool;
    }

    /**
     * Returns the options instance
     *
     * @return the options instance
     */
    public static Options getOptions() {
        return options;
    }

    /**
     * Returns the Filter Manager instance
     *
     * @return the Filter Manager instance
     */
    public static FilterManager getFilterManager() {
        return filterManager;
    }

    /**
     * Returns the Proxy Login Modules Manager instance.
     *
     * @return the Proxy Login Modules Manager instance
     */
    public static ProxyLoginModulesManager getProxyLoginModulesManager() {
        return proxyLoginModulesManager;
    }

    /**
     * Returns the Proxy Source Modules Manager instance.
     *
     * @return the Proxy Source Modules Manager instance.
     */
    public static ProxySourceModulesManager getProxySourceModulesManager() {
        return proxySourceModulesManager;
    }

    /**
     * Returns the request handlers manager.
     *
     * @return the request handlers manager
     */
    public static RequestHandlersManager getRequestHandlersManager() {
        return requestHandlersManager;
    }

    /**
     * Sets the new request handlers manager
     */
    public static void setRequestHandlersManager(RequestHandlersManager requestHandlersManager) {
        MuseProxy.requestHandlersManager = requestHandlersManager;
    }

    /**
     * Returns the Request Handler Monitor Thread.
     *
     * @return the Request Handler Monitor
     */
    public static HandlersMonitor getMonitor() {
        return monitor;
    }

    /**
     * Returns the <code>Janitor</code> instance.
     *
     * @return the <code>Janitor</code> instance.
     */
    public static Janitor getJanitor() {
        return janitor;
    }

    /**
     * Sets the <code>Janitor</code> instance.
     *
     * @param janitor the new <code>Janitor</code> instance.
     */
    public static void setJanitor(Janitor janitor) {
        MuseProxy.janitor = janitor;
    }

    /**
     * Returns the <code>RefreshersHandler</code> Thread.
     * 
     * @return the <code>RefreshersHandler</code>
     */
    public static RefreshersHandler getRefreshersHandler() {
        return refreshersHandler;
    }

    /**
     * Returns the <code>ServersManager</code> Thread.
     *
     * @return the <code>ServersManager</code>
     */
    public static ServersManager getServersManager() {
        return serversManager;
    }

    /**
     * Returns the updates manager
     *
     * @return the updates manager
     */
    public static UpdatesManager getUpdatesManager() {
        return updatesManager;
    }

    /**
     * Return the <code>SessionManager</code> instance
     *
     * @return the <code>SessionManager</code> instance
     */
    public static SessionManager getSessionManager() {
        return sessionManager;
    }

    /**
     * Returns the <code>AuthenticationTokensManager</code> instance
     *
     * @return the <code>AuthenticationTokensManager</code> instance
     */
    public static AuthenticationTokensManager getAuthenticationTokensManager() {
        return authenticationTokensManager;
    }

    /**
     * Sets a new <code>SessionManager</code> instance.
     *
     * @param sessionManager the new <code>SessionManager</code> instance
     */
    public static void setSessionManager(SessionManager sessionManager) {
        MuseProxy.sessionManager = sessionManager;
    }

    /**
     * Sets a new <code>AuthenticationTokensManager</code> instance.
     *
     * @param authenticationTokensManager the new <code>AuthenticationTokensManager</code> instance
     */
    public static void setAuthenticationTokensManager(AuthenticationTokensManager authenticationTokensManager) {
        MuseProxy.authenticationTokensManager = authenticationTokensManager;
    }

    /**
     * Sets a new options instance.
     *
     * @param options the new <code>Options<code> instance
     */
    public static void setOptions(Options options) {
        MuseProxy.options = options;
    }

    /**
     * Sets a new thread pool instance.
     *
     * @param pool the new <code>ThreadPool<code> instance
     */
    public static void setPool(ThreadPool pool) {
        MuseProxy.pool = pool;
    }

    /**
     * Returns whether the proxy main loop should live.
     *
     * @return <code>true</code> if the proxy main loop should live
     */
    public static synchronized boolean isAlive() {
        return alive;
    }

    /**
     * Sets the flag for life condition.
     *
     * @param flag to set
     */
    public static synchronized void setAlive(boolean flag) {
        alive = flag;
    }

    /**
     * Sets the Proxy Statistics instance
     *
     * @param museProxyStatistics the new statistics instance
     */
    public static void setStatistics(MuseProxyStatistics museProxyStatistics) {
        MuseProxy.museProxyStatistics = museProxyStatistics;
    }

    /**
     * Get Proxy Statistics
     *
     * @return the Proxy Statistics instance
     */
    public static MuseProxyStatistics getStatistics() {
        return museProxyStatistics;
    }

    /* Get the MBean Server instance
     *
     * @return the MBean Server instance
     */
    public static MBeanServer getMBeanServer() {
        // This returns null until main has created the MBean manager, which happens only after a
        // successful start.
        if (proxyMBeanManager == null) {
            return null;
        }
        return proxyMBeanManager.getMBeanServer();
    }

    /**
     * Get the MuseProxy MBean Manager class instance
     *
     * @return the MuseProxy MBean Manager class instance
     */
    public static ProxyMBeanManager getProxyMBeanManager() {
        return proxyMBeanManager;
    }

    /**
     * Get the museProxySerial
     *
     * @return the current museProxySerial
     */
    public static MuseProxySerial getMuseProxySerial() {
        return museProxySerial;
    }

    /**
     * set a new museProxySerial
     */
    public static void setMuseProxySerial(MuseProxySerial museProxySerial) {
        // Only this setter takes serialLock; getMuseProxySerial reads the field directly.
        synchronized (serialLock) {
            MuseProxy.museProxySerial = museProxySerial;
        }
    }

    /**
     * Get the museProxySerial Refresher
     *
     * @return the museProxySerial Refresher
     */
    public static MuseProxySerialRefresher getMuseProxySerialRefresher() {
        return serialRefresher;
    }

    /**
     * Returns the navigation session cache instance (in case it is being used)
     */
    public static CacheAccess<String, NavigationSession> getNavigationSessionCache() {
        return nsLRU;
    }

    /**
     * Returns the related Apache Log Formatter Instance
     *
     * @return the Apache Log Formatter instance
     */
    public static MuseProxyApacheFormatter getMuseProxyApacheFormatter() {
        return museProxyApacheFormatter;
    }

    /**
     * Get the ClassLoaderManager instance
     * @return the instance
     */
    public static ClassLoaderManager getClassLoaderManager() {
        return classLoaderManager;
    }

    /**
     * Initialize the usage limits and suspended users from persistence
     * 
     * @param persistence - flag to specify if the information from the file system should be initialized   
     */
    private static void initUsageLimits(boolean persistence) {
        // Both managers exist even when loading fails. A missing or unreadable file leaves them
        // empty and startup continues.
        usageLimitsManager = new UsageLimitsManager();
        suspendedUsersManager = new SuspendedUsersManager();

        // first try and get the usage limits counters from file - only if persistence is active
        if (persistence) {
            try {
                usageLimitsManager.loadUsageLimitsCounters();
                log(4, "MuseProxy", "Loaded usage limits counters.");
            } catch (Throwable ex) {
                if (ex instanceof FileNotFoundException) {
                    log(2, "MuseProxy", "Loading usage limits counters failed [maybe first startup with persistence support]: " + ex.getMessage());
                } else {
                    log(2, "MuseProxy", "Loading usage limits counters failed: " + MuseProxyServerUtils.getStackTrace(ex));
                }
            }

            // then try and get the suspended users from file - only if persistence is active
            try {
                suspendedUsersManager.loadSuspendedUsers();
                log(4, "MuseProxy", "Loaded suspended users.");
            } catch (Throwable ex) {
                if (ex instanceof FileNotFoundException) {
                    log(2, "MuseProxy", "Loading suspended users failed [maybe first startup with persistence support]: " + ex.getMessage());
                } else {
                    log(2, "MuseProxy", "Loading suspended users failed: " + MuseProxyServerUtils.getStackTrace(ex));
                }
            }
        }
    }

    /**
     * Get the usage limits manager instance
     * @return - the usage limits manager instance
     */
    public static UsageLimitsManager getUsageLimitsManager() {
        return usageLimitsManager;
    }

    /**
     * Get the suspended users manager instance
     * @return - the suspended users manager instance
     */
    public static SuspendedUsersManager getSuspendedUsersManager() {
        return suspendedUsersManager;
    }

    /**
     * Get the flag if run as main
     * 
     * @return - <code>true</code> if run as main
     */
    public static boolean isRunAsMain() {
        return runAsMain;
    }
}
