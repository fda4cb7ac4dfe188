/*
 * Starts and runs the proxy server process. main checks the license serial, parses command-line
 * options, checks the Java version, loads the configuration and logs, and registers a shutdown
 * hook. initMuseProxy then builds the components in a fixed order, and main blocks on the servers
 * manager until it stops. The components live in static fields and are reached through static
 * getters, so this class acts as the process-wide registry. When persistence is on and startup has
 * completed, the shutdown hook writes sessions, tiny URLs, tokens, dynamic host mappings and
 * usage-limit data, and the next start reads them back from the temporary directory. The options,
 * the logs and the thread pool must exist before initMuseProxy runs.
 */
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

import javax.management.MBeanServer;

import org.apache.commons.collections4.map.LRUMap;
import org.apache.commons.jcs.JCS;
import org.apache.commons.jcs.access.CacheAccess;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.core.LoggerContext;
import org.apache.logging.log4j.core.config.Configurator;

/**
 * Only static members are declared, so the process holds one set of these components, shared with
 * other classes through the getters below.
 */
public class MuseProxy {

    /** MuseProxy version */
    public static final String VERSION = "5.4.0.2";

    /**
     * RELEASE_DATE is derived from this value by appending a UTC suffix.
     */
    public static final String RELEASE_DATE_NO_UTC_SUFFIX = "2021-12-21";
    public static final String RELEASE_DATE = RELEASE_DATE_NO_UTC_SUFFIX + " UTC";

    /** Java version */
    public static final String JAVA_VERSION = "1.8";

    /** MuseProxy configuration file */
    public static final String CONFIGURATION_FILE_NAME = ICEConfiguration.resolveVariables("${MUSE_HOME}/proxy/MuseProxy.xml");

    /** MuseProxy instance class name */
    private static String className = "MuseProxy";

    /** MuseProxy is running or not */
    private static boolean alive = true;

    /** Is MuseProxy started (all the components are loaded properly)? */
    private static boolean isStarted = false;

    /** The host where MuseProxy instance is running. */
    private static String host;

    /** Specify MuseProxy configuration options */
    private static Options options;

    /** Specify MuseProxy filters */
    private static FilterManager filterManager;

    /** Specify MuseProxy login modules */
    private static ProxyLoginModulesManager proxyLoginModulesManager;

    /** Specify MuseProxy source modules */
    private static ProxySourceModulesManager proxySourceModulesManager;

    /** Specify MuseProxy handlers monitor */
    private static HandlersMonitor monitor;

    /** Specify MuseProxy cleaner */
    private static Janitor janitor = null;

    /** Serial number refresher */
    private static MuseProxySerialRefresher serialRefresher = null;

    /** Specify the refreshers that are supported by MuseProxy */
    private static RefreshersHandler refreshersHandler = null;

    /** The session manager for client sessions / navigation sessions */
    private static SessionManager sessionManager = null;

    /** The authentication tokens manager */
    private static AuthenticationTokensManager authenticationTokensManager = null;

    /** Manager for "Tiny URLs" */
    private static TinyURLManager tinyURLManager = null;

    /** Updates manager */
    private static UpdatesManager updatesManager = null;

    /** MuseProxy threads pool */
    private static ThreadPool pool;

    /** The URL to the proxy PAC file */
    private static URL proxyPACURL = null;

    /** String to represent localhost */
    private static String localhost = "127.0.0.1";

    /** The servers manager */
    private static ServersManager serversManager = null;

    /** The MBean manager */
    private static ProxyMBeanManager proxyMBeanManager = null;

    /**
     * Created in initMuseProxy whether or not the PAC URL check succeeds, so it is null only
     * before that method reaches it.
     */
    private static MuseProxyPACInterpreter proxyPACInterpreter = null;

    /** The configuration file to be used for this instance of MuseProxy */
    private static String configurationFileName = CONFIGURATION_FILE_NAME;

    /** Log used by MuseProxy */
    private static ICELog log = null;

    /** Access log used by MuseProxy */
    private static ICELog accessLog = null;

    /** Statistics log used by MuseProxy */
	private static ICELog statisticsLog;

	/** The MuseProxy statistics component */
    private static MuseProxyStatistics museProxyStatistics = new MuseProxyStatistics();

    /** The serial that is used by MuseProxy instance */
    private static MuseProxySerial museProxySerial = null;

    /**
     * Monitor taken by setMuseProxySerial while it replaces the serial, for example when the
     * serial refresher swaps in a new one.
     */
    private static Object serialLock = new Object();

    /** The manager for all the RequestHandlers */
    private static RequestHandlersManager requestHandlersManager;

    /** The manager for classes loading */
    private static ClassLoaderManager classLoaderManager;

    /**
     * The JCS region "sessionCache" is set only when NAVIGATION_SESSION_STORAGE is "jcs".
     * Otherwise it stays null, and getNavigationSessionCache returns null.
     */
    private static CacheAccess<String, NavigationSession> nsLRU = null;

    /**
     * Captured in main before the hook is registered, so the hook can pass it to
     * Configurator.shutdown as one of its last steps.
     */
    private static LoggerContext context = null;

    /**
     * Created by initAccessLog. When it initializes, the access log format is cut down to the
     * single {3} argument.
     */
    private static MuseProxyApacheFormatter museProxyApacheFormatter = null;

    /**
     * String-to-string map wrapped by Collections.synchronizedMap around an LRUMap, so its size is
     * capped at maxDynHostSize. It is written to and read from the temporary directory together
     * with that cap.
     */
    private static Map<String, String> dynHostMapping = null;
    /**
     * The default is 4096. The load paths replace it with MAX_DYN_HOST unless that option is -1.
     * The value is written after the map, so loadDynHostMapping can tell whether the configured
     * capacity changed since the last run.
     */
    private static int maxDynHostSize = 4096;

    /**
     * Both managers are created only by initUsageLimits, when USAGE_LIMITS_ENABLED is true. They
     * are null otherwise, which is why the shutdown hook tests usageLimitsManager before touching
     * either one.
     */
    private static UsageLimitsManager usageLimitsManager = null;
    private static SuspendedUsersManager suspendedUsersManager = null;

    /**
     * Runs before options exist, so it reads logger settings straight from configurationFileName.
     * If the "default" logger cannot be built from the configuration, a text log is built from the
     * hard-coded values below. The statistics log is created afterwards in both cases.
     */
    private static void initLog() {
    	try {
    		log = ICELogFactory.makeLogByName(configurationFileName, "default");
    	} catch (Exception e) {
	        String logClass = "com.soldetix.ice.util.log.ICETextLog";
	        String logLevel = "NOTICE";
	        String logFileName = ICEConfiguration.resolveVariables("${MUSE_HOME}/proxy/logs/MuseProxy.log");
	        // 100 * 1024 gives a file size of 102400. Together with logMaxBackupIndex of 10, the
	        // fallback log keeps at most ten backups besides the current file.
	        long logFileSize = 100 * 1024;
	        // {0} is rendered twice, as a date and then a time, followed by the {1}, {2} and {3}
	        // arguments separated by colons.
	        String logFormat = "{0, date, medium} {0, time, medium}: {1}: {2}: {3}";
	        int logMaxBackupIndex = 10;
	
	        if (logClass == null || logClass.length() <= 0) {
	            System.err.println("Cannot instantiate logger [" + logClass + "].");
	            e.printStackTrace();
	            return;
	        }
	
	        try {
	            // If makeLog returns null, log stays null. Every later call to log() then does
	            // nothing, and only stderr carries messages.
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
	
	                if (logFileSize > 0) {
	                    log.setLogFileSize(logFileSize);
	                }
	
	                if (logFormat != null) {
	                    log.setLoggingFormat(logFormat);
	                }
	
	                if (logMaxBackupIndex > 0) {
	                    log.setMaxBackupIndex(logMaxBackupIndex);
	                }
	
	                // log is set at this point, so the warning reaches the fallback file. The
	                // original exception still goes to stderr, so the console shows why the
	                // configured logger failed.
	                log(2, className, logFileName + " was initialized using the default values.");
	                e.printStackTrace();
	                System.err.println("Could not initialize \"default\" logger using configuration values, so " + logFileName + " was initialized using the default values.");
	            }
	        } catch (Exception e1) {
	            System.err.println("Cannot instantiate logger [" + logClass + "].");
	            e1.printStackTrace();
	            // Returning here also skips creation of the statistics log, so statisticsLog stays
	            // null. The shutdown hook checks for that before stopping it.
	            return;
	        }
    	}

    	// A failure here does not stop startup. statisticsLog stays null and the error goes to
    	// both stderr and the main log.
    	try {
    		statisticsLog = ICELogFactory.makeLogByName(configurationFileName, "statistics");
    	} catch(Exception e) {
    		System.err.println("Could not create statistics log: " + MuseProxyServerUtils.getStackTrace(e));
    		log(1, className, "Could not create statistics log: " + MuseProxyServerUtils.getStackTrace(e));
		}
    }

    /**
     * Called from main after options are loaded. If makeLogByName throws, accessLog stays null and
     * getAccessLog returns null to its callers.
     */
    private static void initAccessLog() {
    	try {
    		accessLog = ICELogFactory.makeLogByName(configurationFileName, "access");
    		museProxyApacheFormatter = new MuseProxyApacheFormatter();
    		museProxyApacheFormatter.init();
    		if (museProxyApacheFormatter.isInitialized()) {
    			// If the formatter did not initialize, the access log keeps the format given in
    			// the configuration.
    			accessLog.setLoggingFormat("{3}");
            }
    	} catch(Exception e) {
    		System.err.println("Could not create access log: " + MuseProxyServerUtils.getStackTrace(e));
    		log(1, className, "Could not create access log: " + MuseProxyServerUtils.getStackTrace(e));
    	}
    }

    /**
     * Deletes only names starting with "_rwpStream". The persisted "_rwpTinyURLs" and
     * "_rwpDynHostMapping" files in the same directory do not match, so they survive this cleanup
     * and can be loaded afterwards.
     */
    private static void deleteTmp() {
        // only the temporary stream files are removed
        File tmpDir = new File(getOptions().getString("TEMPORARY_DIRECTORY"));
        if (tmpDir.isDirectory()) {
            File[] files = tmpDir.listFiles();
            // listFiles returns null when the directory cannot be read, and the loop condition
            // then runs no iterations.
            for (int i = 0; files != null && i < files.length; i++) {
                if (files[i].getName().startsWith("_rwpStream")) {
                    files[i].delete();
                }
            }
        }
    }

    /** Initialize MuseProxy */
    private static void initMuseProxy() {
        // Runs after main has loaded options, created the log and built the thread pool. Any check
        // below that fails calls System.exit, and exit runs the registered shutdown hook with
        // isStarted still false, so nothing is persisted.
        log(4, className, Constants.getProperty("PRODUCT_NAME") + " " + getVersion() + " running on \"" + getMuseProxyHost() + "\".");

        //Verify MuseProxy ID
        String id = options.getString("ID");
        // A null or empty ID skips every check. Dots, quotes, slashes, backslashes, apostrophes,
        // the reserved "y" in any case, and white space are fatal. Hyphens, underscores, more than
        // five characters and the non-recommended format only print warnings.
        if (id != null && id.length() > 0) {
            if (id.contains(".")) {
                System.err.println(Constants.getProperty("PRODUCT_NAME") + " ID cannot contain dots ('.') because the ID is used in hostname.");
                log(1, className, Constants.getProperty("PRODUCT_NAME") + " ID cannot contain dots ('.') because the ID is used in hostname.");
                System.exit(1);
            }
            if (id.contains("\"") || id.contains("/") || id.contains("\\") || id.contains("'")) {
                System.err.println(Constants.getProperty("PRODUCT_NAME") + " ID cannot contain special characters because the ID is used in hostname.");
                log(1, className, Constants.getProperty("PRODUCT_NAME") + " ID cannot contain special characters because the ID is used in hostname.");
                System.exit(1);
            }
            if (id.equalsIgnoreCase("y")) {
                System.err.println(Constants.getProperty("PRODUCT_NAME") + " ID cannot be 'y' because this is a reserved token.");
                log(1, className, Constants.getProperty("PRODUCT_NAME") + " ID cannot be 'y' because this is a reserved token.");
                System.exit(1);
            }
            if (id.contains("-")) {
                System.err.println(Constants.getProperty("PRODUCT_NAME") + " ID should not contain hyphens ('-') because the ID is used in the hostname and this may conflict with SSL access.");
                log(2, className, Constants.getProperty("PRODUCT_NAME") + " ID should not contain hyphens ('-') because the ID is used in hostname and this may conflict with SSL access.");
            }
            if (id.contains("_")) {
                System.err.println(Constants.getProperty("PRODUCT_NAME") + " ID should not contain underscores ('_') because the ID is used in hostname and this may conflict with Internet Explorer/Edge browsers which are not handling cookies when the host name contains an underscore.");
                log(2, className, Constants.getProperty("PRODUCT_NAME") + " ID should not contain underscores ('_') because the ID is used in hostname and this may conflict with Internet Explorer/Edge browsers which are not handling cookies when the host name contains an underscore.");
            }
            if (id.length() > 5) {
                System.err.println(Constants.getProperty("PRODUCT_NAME") + " ID is too big. The recommended size and format is for few lower letters followed by a digit, e.g. p1, p2...");
                log(2, className, Constants.getProperty("PRODUCT_NAME") + " ID is too big. The recommended size and format is for few lower letters followed by a digit, e.g. p1, p2...");
            }
            // The pattern needs a lowercase letter first, then only lowercase letters or digits.
            // For example, "p1" passes with no message, "P1" or "1p" only warns, and "p 1" fails
            // the whitespace test and exits.
            if (!id.matches("[a-z][a-z0-9]*")) {
                // Whitespace is tested only inside this branch. That covers every case, because
                // any whitespace already makes the pattern above fail.
                if (id.matches(".*\\s.*")) {
                    System.err.println(Constants.getProperty("PRODUCT_NAME") + " ID must not contain white spaces.");
                    log(1, className, Constants.getProperty("PRODUCT_NAME") + " ID must not contain white spaces.");
                    System.exit(1);
                }
                System.err.println("The recommended format for " + Constants.getProperty("PRODUCT_NAME") + " ID is for lower letters followed by a digit, e.g. p1, p2...");
                log(2, className, "The recommended format for " + Constants.getProperty("PRODUCT_NAME") + " ID is for lower letters followed by a digit, e.g. p1, p2...");
            }
        }

        // Each option yields an array of configured entries. Having either one empty or absent is
        // allowed, but non-empty values for both stop startup.
        String[] allowPPs = (String[]) (String[]) getOptions().get("ALLOW_PROXY_PROTOCOL_SPLIT");
        String[] allowXFFs = (String[]) (String[]) getOptions().get("ALLOW_X_FORWARDED_FOR_SPLIT");
        if (allowPPs != null && allowPPs.length > 0 && allowXFFs != null && allowXFFs.length > 0) {
            System.err.println(Constants.getProperty("PRODUCT_NAME") + " ALLOW_PROXY_PROTOCOL and ALLOW_X_FORWARDED_FOR are exclusive.");
            log(1, className, Constants.getProperty("PRODUCT_NAME") + " ALLOW_PROXY_PROTOCOL and ALLOW_X_FORWARDED_FOR are exclusive.");
            System.exit(1);
        }

        // validateClientTimeouts decides whether REQUEST_TIMEOUT is large enough compared with the
        // other two timeouts. A false result is fatal.
        if (!MuseProxyServerUtils.validateClientTimeouts(getOptions())) {
            System.err.println(Constants.getProperty("PRODUCT_NAME") + " REQUEST_TIMEOUT should be significantly greater than READ_TIMEOUT and KEEP_ALIVE_INTERVAL.");
            log(1, className, Constants.getProperty("PRODUCT_NAME") + " REQUEST_TIMEOUT should be significantly greater than READ_TIMEOUT and KEEP_ALIVE_INTERVAL.");
            System.exit(1);
        }
        MuseProxyServerUtils.isHostSafe("a");

        boolean persistence = true;
        // Persistence is on unless PERSISTENCE equals "false" in any case. A missing value or
        // something like "no" leaves it on. The shutdown hook applies the same rule.
        if ("false".equalsIgnoreCase(getOptions().getString("PERSISTENCE"))) persistence = false;

        // Usage limits are set up before the other managers. Their counters and suspended users
        // are loaded only when persistence is on.
        if (options.getBoolean("USAGE_LIMITS_ENABLED")) {
            initUsageLimits(persistence);
        }

        // init the serial refresher
        serialRefresher = MuseProxySerialRefresher.createInstance();

        // init the refreshers handler
        refreshersHandler = RefreshersHandler.createInstance();

        // Create proxy login modules manager, proxy source modules manager and classLoader manager
        proxyLoginModulesManager = new ProxyLoginModulesManager();
        proxySourceModulesManager = new ProxySourceModulesManager();
        // The class loader manager reads from the same configuration file that this instance was
        // started with.
        classLoaderManager = new ClassLoaderManager(configurationFileName);

        // Create and load requestHandlersManager
        requestHandlersManager = new RequestHandlersManager(options.getString("REQUEST_HANDLERS_CONFIGURATION_FILE"));
        // A load failure is fatal. Only the exception message goes to the log, and the console
        // gets a generic pointer to the log files.
        try {
            requestHandlersManager.load();
        } catch (Exception e1) {
            log(1, "MuseProxy", e1.getMessage());
            String errorMessage = "Problems encountered in " + Constants.getProperty("PRODUCT_NAME") + " configuration. Please see the log files for details.";
            System.err.println(errorMessage);
            System.exit(1);
        }

        //get threads
        getThread(serialRefresher);
        // Both refreshers run on threads taken from pool through getThread. This is why main must
        // create the pool before calling initMuseProxy.
        getThread(refreshersHandler);

        // create janitor
        janitor = new Janitor();
        // The janitor receives the pool before it starts running on one of that pool's own
        // threads.
        janitor.add(pool);
        getThread(janitor);

        // Created after the janitor. closeApplication and the shutdown hook check it for null,
        // because an earlier exit can happen before it exists.
        filterManager = new FilterManager();

        // check AUTHENTICATION_TOKEN_TIMEOUT vs. NAVIGATION_SESSION_TIMEOUT
        long atTimeout = options.getLong("NAVIGATION_MANAGER_AUTHENTICATION_TOKEN_TIMEOUT");
        long nsTimeout = options.getLong("NAVIGATION_MANAGER_NAVIGATION_SESSION_TIMEOUT");
        // The token timeout must be at least the session timeout plus 2 * 60 * 1000 = 120000 ms.
        // For example, a session timeout of 1800000 needs at least 1920000: 1900000 exits, while
        // exactly 1920000 passes.
        if (atTimeout < nsTimeout + 2 * 60 * 1000L) {
            //AUTHENTICATION_TOKEN_TIMEOUT is not significantly greater than NAVIGATION_SESSION_TIMEOUT, so stop server
            System.err.println("AUTHENTICATION_TOKEN_TIMEOUT must be significantly greater than NAVIGATION_SESSION_TIMEOUT. Current values: " + atTimeout + ", " + nsTimeout + ".");
            log(1, className, "AUTHENTICATION_TOKEN_TIMEOUT must be significantly greater than NAVIGATION_SESSION_TIMEOUT. Current values: " + atTimeout + ", " + nsTimeout + ".");
            System.exit(1);
        }

        //optional JCS
        String nsStorage = getOptions().getString("NAVIGATION_SESSION_STORAGE");
        // The value is compared ignoring case. Any other value, including a missing one, gives an
        // in-memory SessionManager with no cache.
        if ("jcs".equalsIgnoreCase(nsStorage)) {
            try {
                Properties p = new Properties();
                try {
                    MuseProxy.class.getClassLoader();
                    // cache.ccf is read from the system class path. If the resource is missing,
                    // Properties.load receives null and throws a NullPointerException, which the
                    // outer Throwable handler turns into an exit.
                    p.load(ClassLoader.getSystemResourceAsStream("cache.ccf"));
                    // With persistence on, the disk cache is kept across restarts so stored
                    // navigation sessions remain. With it off, the cache is wiped at startup.
                    if (persistence) p.put("jcs.auxiliary.DC.attributes.ClearDiskOnStartup", "false");
                    else p.put("jcs.auxiliary.DC.attributes.ClearDiskOnStartup", "true");
                    JCS.setConfigProperties(p);
                } catch (IOException e) {
                    // Only an IOException while reading the file is tolerated. JCS.getInstance
                    // still runs, using whatever configuration JCS already has.
                    log(1, "MuseProxy", "Exception while reading JCS configuration: " + MuseProxyServerUtils.getStackTrace(e));
                }

                nsLRU = JCS.getInstance("sessionCache");
                sessionManager = new SessionManager(nsLRU);
            } catch (Throwable t) {
                // Any other failure while setting up JCS is fatal, because sessionManager would
                // otherwise stay null.
                log(1, "MuseProxy", "Exception while initializing JCS, exiting: " + MuseProxyServerUtils.getStackTrace(t));
                System.exit(1);
            }
        } else {
            sessionManager = new SessionManager();
        }
        // Runs after the session manager exists and before persisted data is loaded. It removes
        // stream files only.
        deleteTmp();

        authenticationTokensManager = new AuthenticationTokensManager();

        //load persisted data
        if (persistence) {
            //Authentication Tokens
            try {
                // A missing file is reported as a likely first run. In either failure case the
                // manager keeps the state it was constructed with.
                authenticationTokensManager.loadTokens();
                log(4, "MuseProxy", "Loaded persisted data for Authentication Tokens.");
            } catch (Throwable t) {
                if (t instanceof FileNotFoundException) {
                    log(2, "MuseProxy", "Loading persisted data for Authentication Tokens failed [maybe first startup with persistence support]: " + t.getMessage());
                } else {
                    log(2, "MuseProxy", "Loading persisted data for Authentication Tokens failed: " + MuseProxyServerUtils.getStackTrace(t));
                }
            }
            //Tiny URL Manager
            try {
                // On failure a fresh manager replaces whatever was read, so tinyURLManager is
                // non-null when init() is called after this block.
                loadTinyURLManager();
                log(4, "MuseProxy", "Loaded persisted data for Tiny URLs.");
            } catch (Throwable t) {
                if (t instanceof FileNotFoundException) {
                    log(2, "MuseProxy", "Loading persisted data for Tiny URLs failed [maybe first startup with persistence support]: " + t.getMessage());
                } else {
                    log(2, "MuseProxy", "Loading persisted data for Tiny URLs failed: " + MuseProxyServerUtils.getStackTrace(t));
                }
                tinyURLManager = new TinyURLManager();
            }
            //Dynamic Host Mapping
            try {
                // On failure the map is rebuilt empty with the configured capacity, so
                // getDynHostMapping never returns null after startup.
                loadDynHostMapping();
                log(4, "MuseProxy", "Loaded persisted data for Dynamic Host Mappings.");
            } catch (Throwable t) {
                if (t instanceof FileNotFoundException) {
                    log(2, "MuseProxy", "Loading persisted data for Dynamic Host Mappings failed [maybe first startup of a fresh install]: " + t.getMessage());
                } else {
                    log(2, "MuseProxy", "Loading persisted data for Dynamic Host Mappings failed: " + MuseProxyServerUtils.getStackTrace(t));
                }
                maxDynHostSize = options.getInteger("MAX_DYN_HOST");
                // -1 means MAX_DYN_HOST gives no capacity, so the default of 4096 entries is used.
                if (maxDynHostSize == -1) maxDynHostSize = 4096;
                // LRUMap drops its least recently used entry when a put would exceed the capacity.
                // The synchronized wrapper lets request handlers share it. The raw LRUMap passes
                // through an unchecked conversion.
                dynHostMapping = Collections.synchronizedMap(new LRUMap(maxDynHostSize));
            }
        } else {
            // With persistence off, no files are read, and both objects start empty.
            tinyURLManager = new TinyURLManager();
            maxDynHostSize = options.getInteger("MAX_DYN_HOST");
            if (maxDynHostSize == -1) maxDynHostSize = 4096;
            dynHostMapping = Collections.synchronizedMap(new LRUMap(maxDynHostSize));
        }
        // Reached on every path with a non-null manager: loaded from file, replaced after a
        // failure, or created with persistence off.
        tinyURLManager.init();

        // check if a proxy PAC file is specified or not
        if (options.getString("PROXY_PAC") != null && options.getString("PROXY_PAC").length() > 0) {
            try {
                proxyPACURL = new URL(options.getString("PROXY_PAC"));
                log(4, className, "Start downloading proxy PAC at URL: \'" + options.getString("PROXY_PAC") + "\'.");
                // verify now if can download client proxy PAC
                BufferedReader in = new BufferedReader(new InputStreamReader(proxyPACURL.openStream()));
                in.close();
                log(4, className, "Successfully downloaded proxy PAC at URL: \'" + options.getString("PROXY_PAC") + "\'.");
            } catch (MalformedURLException ex) {
                log(2, className, "Cannot use proxy PAC file at URL: " + ex.getMessage() + " [" + options.getString("PROXY_PAC") + "]");
                proxyPACURL = null;
            } catch (IOException ex) {
                log(2, className, "Cannot use proxy PAC file at URL: " + ex.getMessage() + " [" + options.getString("PROXY_PAC") + "]");
                proxyPACURL = null;
            }
        }

        // create the MuseProxyPACInterpreter
        proxyPACInterpreter = new MuseProxyPACInterpreter();

        // create the handlers monitor
        monitor = new HandlersMonitor();

        // The updates manager reads the same configuration file and runs on its own pool thread.
        updatesManager = new UpdatesManager(configurationFileName);
        getThread(updatesManager);

        if (persistence) {
            try {
                // Sessions are loaded into whichever manager was chosen above, JCS-backed or
                // in-memory. A failure only logs, and startup continues with no restored sessions.
                sessionManager.loadSessions();
                log(4, "MuseProxy", "Loaded persisted data for client and navigation sessions.");
            } catch (Throwable t) {
                if (t instanceof FileNotFoundException) {
                    log(2, "MuseProxy", "Loading persisted data failed [maybe first startup with persistence support]: " + t.getMessage());
                } else {
                    log(2, "MuseProxy", "Loading persisted data failed: " + MuseProxyServerUtils.getStackTrace(t));
                }
            }
        }

        //start server threads
        String bindAddressesPatterns = options.getString("BINDADDRESS");
        serversManager = new ServersManager();
        // Once the patterns are set, getAllServers is checked. An empty result is fatal.
        serversManager.setBindAddressesPatterns(bindAddressesPatterns);
        if (serversManager.getAllServers().size() == 0) {
            String errorMessage = null;
            // The message depends on the ports. If either PORT or SSL_PORT is enabled, the
            // addresses are taken to be in use; if both are disabled, the configuration is blamed.
            if (getOptions().getBoolean("PORT_ENABLED") || getOptions().getBoolean("SSL_PORT_ENABLED")) {
                errorMessage = "All the IPs listed in the BINDADDRESS field are already in use.";
            } else {
                errorMessage = "The PORT and SSL_PORT are both disabled in the configuration file.";
            }
            System.err.println(errorMessage);
            log(1, "MuseProxy", errorMessage);
            System.exit(1);
        }

        //setup statistics
        try {
    		String statisticsConfigurationFileName = options.getString("STATISTICS_CONFIGURATION_FILE");
    		// Statistics load last, after the servers exist. A failure here is fatal and prints
    		// only the exception message to the console.
    		museProxyStatistics.load(statisticsConfigurationFileName);
    	} catch(Exception e) {
            String errorMessage = e.getMessage();
            System.err.println(errorMessage);
            log(1, "MuseProxy", MuseProxyServerUtils.getStackTrace(e));
            System.exit(1);
		}
    }

    /**
     * Reads one serialized object from TEMPORARY_DIRECTORY/_rwpTinyURLs. A missing file throws
     * FileNotFoundException, which initMuseProxy reports as a likely first start. A wrong stored
     * type fails the cast and is handled by the same caller. Errors while closing are ignored.
     */
    private static void loadTinyURLManager() throws java.io.IOException, ClassNotFoundException {
        ObjectInputStream in = null;
        try {
            in = new ObjectInputStream(new FileInputStream(getOptions().getString("TEMPORARY_DIRECTORY") + "/_rwpTinyURLs"));
            tinyURLManager = (TinyURLManager)in.readObject();
            if (tinyURLManager == null) tinyURLManager = new TinyURLManager();
        } finally {
            if (in != null) {try{in.close();} catch (IOException ex) {}}
        }
    }

    /**
     * Counterpart of loadTinyURLManager, writing to the same path. It is called only from the
     * shutdown hook.
     */
    private static void persistTinyURLManager() throws java.io.IOException {
        ObjectOutputStream out = null;
        try {
            out = new ObjectOutputStream(new FileOutputStream(getOptions().getString("TEMPORARY_DIRECTORY") + "/_rwpTinyURLs"));
            out.writeObject(tinyURLManager);
        } finally {
            if (out != null) {try{out.close();} catch (IOException ex) {}}
        }
    }

    /**
     * The file holds the map object followed by an int with the capacity in force when it was
     * written. A null map is replaced by an empty one. A changed capacity rebuilds the map at the
     * new size. An unchanged capacity keeps the deserialized map as is.
     */
    @SuppressWarnings({ "unchecked", "unused" })
    private static void loadDynHostMapping() throws java.io.IOException, ClassNotFoundException {
        ObjectInputStream in = null;
        try {
            in = new ObjectInputStream(new FileInputStream(getOptions().getString("TEMPORARY_DIRECTORY") + "/_rwpDynHostMapping"));
            dynHostMapping = (Map<String, String>)in.readObject();
            // Must be read after readObject, matching the write order in persistDynHostMapping.
            int oldSize = in.readInt();
            maxDynHostSize = options.getInteger("MAX_DYN_HOST");
            if (maxDynHostSize == -1) maxDynHostSize = 4096;
            if (dynHostMapping == null) {
                dynHostMapping = Collections.synchronizedMap(new LRUMap(maxDynHostSize));
            } else if (oldSize != maxDynHostSize) {
                @SuppressWarnings({ "rawtypes", "resource" })
				Map<String, String> currentHostMapping = Collections.synchronizedMap(new LRUMap(maxDynHostSize));
                Set<java.util.Map.Entry<String, String>> se = dynHostMapping.entrySet();
                for (java.util.Map.Entry<String, String> entry : se) {
                    currentHostMapping.put(entry.getKey(), entry.getValue());
                }
                dynHostMapping = currentHostMapping;
            }
        } finally {
            if (in != null) {try{in.close();} catch (IOException ex) {}}
        }
    }

    /**
     * Writes the map first and then the current capacity. loadDynHostMapping depends on exactly
     * this order.
     */
    private static void persistDynHostMapping() throws java.io.IOException {
        ObjectOutputStream out = null;
        try {
            out = new ObjectOutputStream(new FileOutputStream(getOptions().getString("TEMPORARY_DIRECTORY") + "/_rwpDynHostMapping"));
            out.writeObject(dynHostMapping);
            out.writeInt(maxDynHostSize);
        } finally {
            if (out != null) {try{out.close();} catch (IOException ex) {}}
        }
    }

    /**
     * System.exit starts the registered shutdown hook, which performs its own persistence and
     * cleanup after the filters are disabled here.
     */
    static void closeApplication() {
        if (filterManager != null) filterManager.disableAll();
        System.exit(0);
    }

    /**
     * Builds the banner from the product name and the formatted version. main prints it once the
     * arguments are parsed.
     */
    static String copyright() {
        StringBuffer buf = new StringBuffer();
        buf.append(Constants.getProperty("PRODUCT_NAME")).append(" version ").append(getVersion()).append("\n");
        buf.append("Copyright (c) 1998-2021 Example Vendor, Inc. All Rights Reserved.\n\n");
        return buf.toString();
    }

    public static ICELog getAccessLog() {
        return accessLog;
    }

    public static ICELog getStatisticsLog() {
    	return statisticsLog;
    }

    /**
     * Works only on threads in the pool's thread group. Threads that are not ReusableThread are
     * skipped. A SecurityException from terminate is ignored, so the loop carries on with the
     * rest.
     */
    public static void interruptThreads() {
        ThreadGroup threadGroup = pool.getThreadGroup();
        int count = threadGroup.activeCount();
        // activeCount is only an estimate. The loop therefore uses the count that enumerate
        // reports as filled, and any threads beyond the array length are not visited.
        Thread[] threads = new Thread[count];
        count = threadGroup.enumerate(threads);
        for (int i = 0; i < count; i++) { 
            if (!(threads[i] instanceof ReusableThread)) continue;
            ReusableThread rt = (ReusableThread)threads[i];
            try{rt.terminate();}catch(SecurityException e){}
        }
    }

    /**
     * The steps run in this order: serial check, argument parsing, banner and Java check,
     * configuration file choice, logs, options, command-line overrides, pool, shutdown hook,
     * servlet engine, initMuseProxy, serial status, JMX. main then blocks on the servers manager,
     * and shuts down once it returns.
     */
    public static void main(String[] argv) {
        Prefs args;
        LongOpt opts[];
        int c;

        try {
            // The serial is validated before arguments are parsed, so even -h and -v need a valid
            // license file to run.
            museProxySerial = MuseProxySerialFactory.createMuseProxySerial();
        } catch (InvalidMuseProxySerialException e) {
            System.err.println(e.getMessage());
            System.exit(1);
        } catch (Throwable t) {
            // Any failure other than InvalidMuseProxySerialException gets this generic message and
            // exit code 1.
            System.err.println("The License Key File is not valid. Please check the License Key File or contact your distributor for more details.");
            System.exit(1);
        }

        args = new Prefs();
        // The long options return codes 1, 2 and 3. These cannot clash with the short option
        // characters, so a single switch handles both kinds.
        opts = new LongOpt[3];
        opts[0] = new LongOpt("pac", LongOpt.REQUIRED_ARGUMENT, null, 1);
        opts[1] = new LongOpt("sslp", LongOpt.REQUIRED_ARGUMENT, null, 2);
        opts[2] = new LongOpt("pers", LongOpt.REQUIRED_ARGUMENT, null, 3);
        // A colon after a letter means that option needs an argument. The final true enables
        // long-only parsing, so long options also work with a single dash, as in "-pac".
        Getopt g = new Getopt("MuseProxy", argv, "p:j:c:H:P:vh", opts, true);
        while ((c = g.getopt()) != -1) {
            switch (c) {
                case 1:
                    args.putString("PROXY_PAC", g.getOptarg());
                    break;
                case 2:
                    args.putString("SSL_PORT", g.getOptarg());
                    break;
                case 3:
                    args.putString("PERSISTENCE", g.getOptarg());
                    break;
                // Getopt returns '?' for an unknown option or a missing argument, and it has
                // already printed its own message by then.
                case '?':
                    System.exit(1);
                    break;
                case 'p':
                    try {
                        // Parsing only validates the number, and the parsed value is stored back
                        // as a string. For example, "-p 08080" is stored as "8080", and "-p abc"
                        // exits.
                        args.putString("PORT", "" + Integer.parseInt(g.getOptarg()));
                    } catch (NumberFormatException ex) {
                        System.out.println("Invalid number specified for PORT property: " + g.getOptarg());
                        System.exit(1);
                    }
                    break;
                case 'j':
                    try {
                        args.putString("JMX_PORT", "" + Integer.parseInt(g.getOptarg()));
                    } catch (NumberFormatException ex) {
                        System.out.println("Invalid number specified for JMX_PORT property: " + g.getOptarg());
                        System.exit(1);
                    }
                    break;
                case 'c':
                    args.putString("CONFIGURATION_FILE", g.getOptarg());
                    break;
                case 'H':
                    args.putString("PROXY_HOST", g.getOptarg());
                    break;
                case 'P':
                    try {
                        args.putString("PROXY_PORT", "" + Integer.parseInt(g.getOptarg()));
                    } catch (NumberFormatException ex) {
                        System.out.println("Invalid number specified for PROXY_PORT property: " + g.getOptarg());
                        System.exit(1);
                    }
                    break;
                // Prints the version and exits before any configuration or log is touched.
                case 'v':
                    System.out.println(Constants.getProperty("PRODUCT_NAME") + " version " + getVersion());
                    System.exit(0);
                    break;
                // Help exits with status 0 before any configuration is loaded. The listed defaults
                // are printed text only.
                case 'h':
                    System.out.println(Constants.getProperty("PRODUCT_NAME") + " version " + getVersion());
                    System.out.println("Copyright (c) 1998-2021 Example Vendor, Inc. All Rights Reserved.\n");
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
            }
        }

        System.out.println(copyright());
        // check environment Java version
        boolean isJavaVersionEnvironment = isJavaVersionEnvironment();
        // Both checks must pass. For example, "1.8.0_292" passes the prefix test, while "11.0.2"
        // fails it and exits, unless the skip.java.check property is true.
        if (!ICEJavaUtil.checkMinJavaVersion(MuseProxy.JAVA_VERSION) || !isJavaVersionEnvironment) {
            System.err.println(Constants.getProperty("PRODUCT_NAME") + " requires Java " + MuseProxy.JAVA_VERSION + ". It cannot run on: " + System.getProperty("java.version") + ". Program will now exit.");
            System.exit(1);
        }

        // The -c value must be applied before initLog, because the logger settings are read from
        // this file.
        if (args.exists("CONFIGURATION_FILE")) {
            configurationFileName = (String)args.getString("CONFIGURATION_FILE");
        }

        // initialize MuseProxy ICELog
        initLog();
        try {
            // If options cannot be loaded, main returns without calling System.exit. No hook is
            // registered and no server has started yet.
            options = new Options(configurationFileName);
        } catch (Exception ex) {
            System.err.println(ex.getMessage() + " [" + configurationFileName + "].");
            return;
        }
        // Runs after options are loaded, so an access-log failure is logged to the main log
        // created just before.
        initAccessLog();
        //get hostname and update MuseProxy port if necessary
        try {
            host = InetAddress.getLocalHost().getHostName();
            localhost = host;
        } catch (UnknownHostException ex) {
            host = "127.0.0.1";
        }

        // Command-line values override those from the file, and each key is copied only when its
        // option was given. This must happen before initMuseProxy reads PORT, PERSISTENCE or
        // PROXY_PAC.
        if (args.exists("PORT")) options.putString("PORT", (String)args.getString("PORT"));
        if (args.exists("SSL_PORT")) options.putString("SSL_PORT", (String)args.getString("SSL_PORT"));
        if (args.exists("JMX_PORT")) options.putString("JMX_PORT", (String)args.getString("JMX_PORT"));
        if (args.exists("PROXY_HOST")) options.putString("PROXY_HOST", (String)args.getString("PROXY_HOST"));
        if (args.exists("PROXY_PORT")) options.putString("PROXY_PORT", (String)args.getString("PROXY_PORT"));
        if (args.exists("PROXY_PAC")) options.putString("PROXY_PAC", (String)args.getString("PROXY_PAC"));
        if (args.exists("PERSISTENCE")) options.putString("PERSISTENCE", (String)args.getString("PERSISTENCE"));
        // A false result from validate4Nulls stops startup before the pool or hook exist.
        if (!BundleConstants.validate4Nulls()) {
            System.exit(1);
        }

        //instantiate the threads pool
        pool = new ThreadPool();

        //load the navigation sessions index
        ClientSession.loadNavigationSessionsIndex();

        //setup shutdown hook
        Thread hook = new Thread() {
            // The hook also runs when startup exits early through System.exit, which is why the
            // steps below check for null managers and for isStarted.
            public void run() {
                // Cleared first, so code that polls isAlive sees the shutdown before persistence
                // begins.
                alive = false;
                setName(Constants.getProperty("PRODUCT_NAME") + " Shutdown Hook");
                log(4, this, "Shutdown initiated by shutdown hook...");
                // persist data
                boolean persistence = true;
                if ("false".equalsIgnoreCase(getOptions().getString("PERSISTENCE"))) persistence = false;
                // Data is written only after initMuseProxy has returned normally. Each store sits
                // in its own try, so one failure is logged and the remaining stores still run.
                if (persistence && isStarted == true) {
                    //shutdown could be invoked before MuseProxy is totally initialized
                    try {
                        sessionManager.persistSessions();
                        log(4, "MuseProxy", "Persisted client and navigation sessions.");
                    } catch (Throwable t) {
                        log(1, "MuseProxy", "Persisting sessions failed: " + MuseProxyServerUtils.getStackTrace(t));
                    }

                    try {
                        persistTinyURLManager();
                        log(4, "MuseProxy", "Persisted Tiny URLs.");
                    } catch (Throwable t) {
                        log(1, "MuseProxy", "Persisting Tiny URLs failed: " + MuseProxyServerUtils.getStackTrace(t));
                    }

                    try {
                        authenticationTokensManager.persistTokens();
                        log(4, "MuseProxy", "Persisted Authentication Tokens.");
                    } catch (Throwable t) {
                        log(1, "MuseProxy", "Persisting Authentication Tokens failed: " + MuseProxyServerUtils.getStackTrace(t));
                    }

                    try {
                        persistDynHostMapping();
                        log(4, "MuseProxy", "Persisted Dynamic Host Mappings.");
                    } catch (Throwable t) {
                        log(1, "MuseProxy", "Persisting Dynamic Host Mappings failed: " + MuseProxyServerUtils.getStackTrace(t));
                    }

                    // suspendedUsersManager is created together with usageLimitsManager, so
                    // checking usageLimitsManager alone is enough here.
                    if (usageLimitsManager != null) {
                        try {
                            usageLimitsManager.persistUsageLimitsCounters();
                            log(4, "MuseProxy", "Persisted usage limits counters.");
                        } catch (Throwable t) {
                            log(1, "MuseProxy", "Persisting usage limits counters generated the following exception: " + MuseProxyServerUtils.getStackTrace(t));
                        }

                        try {
                            suspendedUsersManager.persistSuspendedUsers();
                            log(4, "MuseProxy", "Persisted suspended users.");
                        } catch (Throwable t) {
                            log(1, "MuseProxy", "Persisting suspended users generated the following exception: " + MuseProxyServerUtils.getStackTrace(t));
                        }
                    }
                }
                // Processor tasks stop whether or not persistence is on, but only after any
                // counters above have been written.
                if (usageLimitsManager != null) {
                    usageLimitsManager.stopProcessorTasks();
                }
                // Pool threads are terminated after the data has been written, and filters are
                // flushed afterwards.
                interruptThreads();
                // disable filter handlers (flush filters data)
                if (filterManager != null) {
                    filterManager.disableAll();
                }
                // The navigation sessions index is written on every shutdown, including when
                // persistence is off, matching its unconditional load in main.
                ClientSession.persistNavigationSessionsIndex();
                // Boolean.valueOf yields false for a missing value, so the servlet engine is
                // stopped only when it was enabled.
                if (Boolean.valueOf(getOptions().getString("SERVLET_ENGINE_ENABLED")).booleanValue() == true) {
                    try {
                        ServletEngineUtil.stopSE();
                    } catch (Throwable t) {
                        log(1, this, "Exception while shutting down " + Constants.getProperty("PRODUCT_NAME") + " embedded Jetty." + MuseProxyServerUtils.getStackTrace(t));
                    }
                }
                System.out.println(Constants.getProperty("PRODUCT_NAME") + ": Shut down.");
                log(4, this, Constants.getProperty("PRODUCT_NAME") + ": Shut down.");
                // shut down log4j service
                Configurator.shutdown(context);
                getLog().stopLogging();
	            if (accessLog != null) {
	                getAccessLog().stopLogging();
	            }
	            if (statisticsLog != null) {
	            	getStatisticsLog().stopLogging();
	            }
            }
        };

        // keep the log4j context for the shutdown hook
        context = (LoggerContext) LogManager.getContext();

        //register shutdown hook
        Runtime.getRuntime().addShutdownHook(hook);

        //activate Servlet Engine conditionally
        try {
            // The servlet engine starts before initMuseProxy. A busy port is taken to mean another
            // instance is running, and the resulting exit runs the hook with isStarted false.
            if (Boolean.valueOf(getOptions().getString("SERVLET_ENGINE_ENABLED")).booleanValue() == true) {
                if (ServletEngineUtil.isPortFree()) ServletEngineUtil.initSE();
                else {
                    log(1, "MuseProxy", "Jetty Servlet Engine's port is already in use. " + Constants.getProperty("PRODUCT_NAME") + " may already be started.");
                    System.err.println("Jetty Servlet Engine's port is already in use. " + Constants.getProperty("PRODUCT_NAME") + " may already be started.");
                    System.exit(1);
                }
            }

            // If initMuseProxy throws, isStarted stays false, so main skips JMX and the join and
            // goes straight to shutdown. Its own System.exit calls bypass this catch.
            initMuseProxy();
            isStarted = true;
            System.out.println(Constants.getProperty("PRODUCT_NAME") + ": Started.");
        } catch (Exception ex) {
            System.err.println("Cannot start " + Constants.getProperty("PRODUCT_NAME") + ": " + ex.getMessage());
            System.err.println(MuseProxyServerUtils.getStackTrace(ex));
            log(1, className, "Cannot start " + Constants.getProperty("PRODUCT_NAME") + ": " + ex.getMessage());
        }

        // populate the status message for Serial Number validation
        if (!getMuseProxySerial().isLifeSpanValid() || !getMuseProxySerial().isUpgradeValid()) {
            String errorMessage = "";
            if (!getMuseProxySerial().isLifeSpanValid()) {
                // Records the invalid lifespan with the refresher so that it starts from this
                // known state.
                getMuseProxySerialRefresher().setLastKnownLifeSpanValidityState(false);
                errorMessage = MuseProxySerial.SERIAL_NUMBER_OUT_OF_VALIDITY_INTERVAL_ERROR;
            } else if (!getMuseProxySerial().isUpgradeValid()) {
                // A non-empty upgrade-from date produces the upgrade-interval error. Otherwise a
                // version mismatch is reported, prefixed by the serial's version when it has one.
                if (getMuseProxySerial().getUpgradeFromDate() != null && getMuseProxySerial().getUpgradeFromDate().length() > 0) {
                    errorMessage = MuseProxySerial.SERIAL_NUMBER_OUT_OF_UPGRADE_INTERVAL_ERROR;
                } else {
                    String versionSN = getMuseProxySerial().getVersion();
                    if (versionSN != null) errorMessage = "The installed serial number version: " + versionSN + " generated the error: " + MuseProxySerial.SERIAL_NUMBER_VERSION_MISMATCH_ERROR;
                    else errorMessage = MuseProxySerial.SERIAL_NUMBER_VERSION_MISMATCH_ERROR;
                }
            }
            System.err.println(errorMessage);
            log(1, className, errorMessage);
        }

        //JMX
        boolean isJMXEnabled = false;
        // The MBean manager is created after a successful start even when JMX is disabled. The RMI
        // address check therefore always runs, and getMBeanServer can return a value.
        if (isStarted == true) {
            isJMXEnabled = options.getBoolean("JMX_ENABLED");
            String rmiServerAddress = options.getString("RMI_SERVER_ADDRESS");
            int jmxPort = options.getInteger("JMX_PORT");
            proxyMBeanManager = ProxyMBeanManager.create(rmiServerAddress, jmxPort);
            // An RMI address outside BINDADDRESS only produces a warning.
            boolean validRMIServerDetails = proxyMBeanManager.verifyRMIServerAddress(serversManager);
            if (!validRMIServerDetails) {
                log(2, className, "RMI_SERVER_ADDRESS is not included by BINDADDRESS.");
            }
            if (isJMXEnabled) {
                try {
                    proxyMBeanManager.startRMIServer();
                    log(4, className, "Started JMX endpoint at \"" + proxyMBeanManager.getLoggedRMIServerAddress() + ":" + jmxPort + "\".");
                } catch (Exception e1) {
                    log(1, className, "Starting JMX endpoint on port \"" + jmxPort + "\" failed: " + MuseProxyServerUtils.getStackTrace(e1));
                }
                // Registration happens only if the RMI server is active after the start attempt. A
                // failed start leaves nothing registered.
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

            //block "main" thread so other threads can continue
            serversManager.join();
        }

        // Reached when the servers manager's join returns, or directly when startup failed.
        System.out.println("Shutting down " + Constants.getProperty("PRODUCT_NAME") + "...");
        log(2, className, "Shutting down " + Constants.getProperty("PRODUCT_NAME") + "...");
        System.out.flush();

        // Stops the RMI server only if JMX was enabled. A failure to stop is logged and shutdown
        // continues.
        if (isJMXEnabled) {
            try {
                proxyMBeanManager.stopRMIServer();
                log(4, className, "Stopping JMX Endpoint.");
            } catch (Exception e1) {
                log(1, className, "Could not stop JMX Endpoint: " + e1.getMessage());
            }
        }

        // Sleep a while to let inactive threads disappear
        try {
            // Waits 3000 ms before cleaning the pool. An interrupt ends the wait early and is
            // ignored.
            Thread.sleep(3000L);
        } catch (InterruptedException ex) {
        }

        // The pool is cleaned before closeApplication calls System.exit, which in turn runs the
        // shutdown hook.
        pool.clean();
        closeApplication();
    }

    /**
     * Returns true when the system property skip.java.check is "true". Otherwise java.version must
     * start with JAVA_VERSION. A missing property parses as false, so the check runs by default.
     */
    private static boolean isJavaVersionEnvironment() {
        boolean isJavaVersionEnvironment = true;
        boolean isSkipJavaCheck = Boolean.parseBoolean(System.getProperty("skip.java.check"));
        if (!isSkipJavaCheck) {
            String currentJavaVersion = System.getProperties().getProperty("java.version");
            isJavaVersionEnvironment = currentJavaVersion != null && currentJavaVersion.startsWith(MuseProxy.JAVA_VERSION);
        }
        return isJavaVersionEnvironment;
    }

    public static String getConfigurationFileName() {
        return configurationFileName;
    }

    /**
     * Does nothing until log is set, and again if initLog failed. A null o is replaced with a
     * fresh Object so the log always receives a non-null source.
     */
    public static void log(int level, Object o, String message) {
        if (log != null) {
        	//o may be a class or an object
            log.log(level, o == null ? new Object() : o, message);
        }
    }

    public static TinyURLManager getTinyURLManager() {
        return tinyURLManager;
    }

    public static Map<String, String> getDynHostMapping() {
        return dynHostMapping;
    }

    public static URL getProxyPACURL() {
        return proxyPACURL;
    }

    public static MuseProxyPACInterpreter getProxyPACInterpreter() {
        return proxyPACInterpreter;
    }

    /**
     * Returns VERSION in the form given by Constants. getUnformattedVersion returns the raw
     * constant.
     */
    public static String getVersion() {
        return Constants.getFormattedMuseProxyVersion(VERSION);
    }

    public static String getUnformattedVersion() {
        return VERSION;
    }

    public static String getMuseProxyHost() {
        return host;
    }

    /**
     * Reads PORT after any -p override, and requires options to be loaded.
     */
    public static String getMuseProxyPort() {
        return options.getString("PORT");
    }

    public static String getMuseProxyUrl() {
        return "http://" + getMuseProxyHost() + ":" + options.getString("PORT");
    }

    /**
     * Return the MuseProxy https URL, e.g. https://localhost:9443
     */
    public static String getMuseProxyHttpsUrl() {
        return "https://" + getMuseProxyHost() + ":" + options.getString("SSL_PORT");
    }

    /**
     * Delegates to pool.get. pool must already exist, which main ensures before initMuseProxy.
     */
    public static ReusableThread getThread(Runnable runnable) {
        return pool.get(runnable);
    }

    public static ICELog getLog() {
        return log;
    }

    public static ThreadPool getPool() {
        return pool;
    }

    public static Options getOptions() {
        return options;
    }

    public static FilterManager getFilterManager() {
        return filterManager;
    }

    public static ProxyLoginModulesManager getProxyLoginModulesManager() {
        return proxyLoginModulesManager;
    }

    public static ProxySourceModulesManager getProxySourceModulesManager() {
        return proxySourceModulesManager;
    }

    public static RequestHandlersManager getRequestHandlersManager() {
        return requestHandlersManager;
    }

    public static void setRequestHandlersManager(RequestHandlersManager requestHandlersManager) {
        MuseProxy.requestHandlersManager = requestHandlersManager;
    }

    public static HandlersMonitor getMonitor() {
        return monitor;
    }

    public static Janitor getJanitor() {
        return janitor;
    }

    public static void setJanitor(Janitor janitor) {
        MuseProxy.janitor = janitor;
    }

    public static RefreshersHandler getRefreshersHandler() {
        return refreshersHandler;
    }

    public static ServersManager getServersManager() {
        return serversManager;
    }

    public static UpdatesManager getUpdatesManager() {
        return updatesManager;
    }

    public static SessionManager getSessionManager() {
        return sessionManager;
    }

    public static AuthenticationTokensManager getAuthenticationTokensManager() {
        return authenticationTokensManager;
    }

    public static void setSessionManager(SessionManager sessionManager) {
        MuseProxy.sessionManager = sessionManager;
    }

    public static void setAuthenticationTokensManager(
            AuthenticationTokensManager authenticationTokensManager) {
        MuseProxy.authenticationTokensManager = authenticationTokensManager;
    }

    public static void setOptions(Options options) {
        MuseProxy.options = options;
    }

    public static void setPool(ThreadPool pool) {
        MuseProxy.pool = pool;
    }

    /**
     * isAlive and setAlive both synchronize on the class.
     */
    public static synchronized boolean isAlive() {
        return alive;
    }

    public static synchronized void setAlive(boolean alive) {
        MuseProxy.alive = alive;
    }

    public static void setStatistics(MuseProxyStatistics museProxyStatistics) {
        MuseProxy.museProxyStatistics = museProxyStatistics;
    }

    public static MuseProxyStatistics getStatistics() {
        return museProxyStatistics;
    }

    /**
     * Returns null until main creates the MBean manager after a successful start.
     */
    public static MBeanServer getMBeanServer() {
        if (proxyMBeanManager == null) return null;
        else return proxyMBeanManager.getMBeanServer();
    }

    public static ProxyMBeanManager getProxyMBeanManager() {
        return proxyMBeanManager;
    }

    public static MuseProxySerial getMuseProxySerial() {
        return museProxySerial;
    }

    public static void setMuseProxySerial(MuseProxySerial museProxySerial) {
        synchronized (serialLock) {
            MuseProxy.museProxySerial = museProxySerial;
        }
    }

    public static MuseProxySerialRefresher getMuseProxySerialRefresher() {
        return serialRefresher;
    }

    /**
     * Non-null only when NAVIGATION_SESSION_STORAGE is "jcs".
     */
    public static CacheAccess<String, NavigationSession> getNavigationSessionCache() {
        return nsLRU;
    }

    public static MuseProxyApacheFormatter getMuseProxyApacheFormatter() {
        return museProxyApacheFormatter;
    }

    public static ClassLoaderManager getClassLoaderManager() {
        return classLoaderManager;
    }

    /**
     * Both managers are always created here. With persistence on, their data is loaded, and a
     * failure only logs, leaving them in their constructed state.
     */
    private static void initUsageLimits(boolean persistence) {
        usageLimitsManager = new UsageLimitsManager();
        suspendedUsersManager = new SuspendedUsersManager();
        if (persistence) {
            //Usage Limits Counters
            try {
                usageLimitsManager.loadUsageLimitsCounters();
                log(4, "MuseProxy", "Loaded usage limits counters.");
            } catch (Throwable t) {
                if (t instanceof FileNotFoundException) {
                    log(2, "MuseProxy", "Loading usage limits counters failed [maybe first startup with persistence support]: " + t.getMessage());
                } else {
                    log(2, "MuseProxy", "Loading usage limits counters failed: " + MuseProxyServerUtils.getStackTrace(t));
                }
            }
            //Suspended users
            try {
                suspendedUsersManager.loadSuspendedUsers();
                log(4, "MuseProxy", "Loaded suspended users.");
            } catch (Throwable t) {
                if (t instanceof FileNotFoundException) {
                    log(2, "MuseProxy", "Loading suspended users failed [maybe first startup with persistence support]: " + t.getMessage());
                } else {
                    log(2, "MuseProxy", "Loading suspended users failed: " + MuseProxyServerUtils.getStackTrace(t));
                }
            }
        }
    }

    /**
     * Null unless USAGE_LIMITS_ENABLED was true at startup.
     */
    public static UsageLimitsManager getUsageLimitsManager() {
        return usageLimitsManager;
    }

    public static SuspendedUsersManager getSuspendedUsersManager() {
        return suspendedUsersManager;
    }
}
