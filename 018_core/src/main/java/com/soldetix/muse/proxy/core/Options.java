/*
 * Loads the proxy's main configuration file into the UserPrefs key/value store. The constructor
 * passes the file name to the superclass, loads the same file again through an ICEConfiguration,
 * and copies each known element into a string or object entry, falling back to the constants
 * declared here when an element is absent. A static initializer uses the running JVM's vendor and
 * version to build the sets of TLS protocol names that filterSslEnabledProtocols and
 * filterSslProtocol accept, and the constructor passes the configured protocol lists through these
 * filters. Many values are split, checked or normalized on the way in, and the cookie, IP map and
 * location settings are handed to their own loaders. Static request-parsing settings are applied
 * only while MuseProxy holds no Options yet, and the instance is marked initialized last.
 */
package com.soldetix.muse.proxy.core;

import com.soldetix.ice.util.ICEXmlEntityResolver;
import com.soldetix.ice.util.configuration.ICEConfiguration;
import com.soldetix.ice.util.configuration.ICEConfigurationFactory;
import com.soldetix.muse.proxy.Constants;
import com.soldetix.muse.proxy.cookie.CookieConfigValidator;
import com.soldetix.muse.proxy.cookie.PrimaryCookieConfig;
import com.soldetix.muse.proxy.cookie.PrimaryCookieConfigLoader;
import com.soldetix.muse.proxy.cookie.SecondaryCookieConfig;
import com.soldetix.muse.proxy.cookie.SecondaryCookieConfigLoader;
import com.soldetix.muse.proxy.core.ipmap.IPMapConfigurationLoader;
import com.soldetix.muse.proxy.util.GlobalInfoBaseUtils;
import com.soldetix.muse.proxy.util.MuseProxyServerUtils;
import com.soldetix.muse.proxy.util.location.IPLocationServiceManager;

import java.io.File;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;

/**
 *  Class for storing options loaded from the configuration file.
 * It extends {@link UserPrefs UserPrefs} for retrieving pre-defined values.
 */
public class Options extends UserPrefs
{
    private static final long serialVersionUID=System.currentTimeMillis();

    /**
     * Reads one system property inside AccessController.doPrivileged, so the read can succeed
     * under a security manager when this class is granted the permission. With the one-argument
     * constructor the default stays null, so run returns null for an unset property.
     */
    static class GetProxyPropertyAction implements PrivilegedAction {
    	String propertyName;
    	String defaultValue;
    	public GetProxyPropertyAction(String propertyName){
    		this.propertyName = propertyName;
    	}
    	public GetProxyPropertyAction(String propertyName, String defaultValue){
    		this.propertyName = propertyName;
    		this.defaultValue = defaultValue;
    	}
		@Override
		public Object run() {
			return System.getProperty(propertyName, defaultValue);
		}
    }
    /**
     * This constant defined for possibly values from the properties.
     */
    public static String ENCODING = (String)AccessController.doPrivileged(new GetProxyPropertyAction("file.encoding"));
    /**
     * This constant defined for possibly values from the properties.
     */
    static public final int PORT = 9797;

    /**
     * This constant defined for possibly values from the properties.
     */
    static public final boolean PORT_ENABLED = true;

    /**
     * This constant defined for possibly values from the properties.
     */
    static public final int SSL_PORT = 9443;

    /**
     * This constant defined for possibly values from the properties.
     */
    static public final boolean SSL_PORT_ENABLED = true;

    /**
     * This constant defined for possibly values from the properties.
     */
    static public final String SSL_KEYSTORE_FILE = "${MUSE_HOME}/proxy/proxy.keystore";


    /**
     * This constant defined for possibly values from the properties.
     * keystore password
     */
    static public final String SSL_KEYSTORE_PASSWORD = "changeit";

    /**
     * This constant defined for keystore directory.
     */
    static public final String KEYSTORE_DIRECTORY = "${MUSE_HOME}/proxy/keystores";

    /**
     * This constant defined for possibly values from the properties.
     * Time interval in miliseconds for cleanup cache (by default 1 minutes)
     */
    static public final int CLEANUP_INTERVAL = 60 * 1000;

    /**
     * This constant defined for possibly values from the properties.
     * Time interval in miliseconds for reload configuration (by default 5 minutes)
     */
    static public final int REFRESH_INTERVAL = 5 * 60 * 1000;

    /**
     * This constant defined for possibly values from the properties.
     */
    static public final boolean JMX_ENABLED = false;

    /**
     * This constant defined for possibly values from the properties.
     */
    static public final int JMX_PORT = 9798;

    /**
     * This constant defined for possibly values from the properties.
     * default will use http proxy (by default it's empty)
     */
    static public final String PROXY_HOST = "";

    /**
     * This constant defined for possibly values from the properties.
     * default is empty -&gt; no proxy ID.
     * A symbolic ID that must be globally unique amongst all MuseProxy instances
     */
    static public final String ID = "";

    /**
     * This constant defined for possibly values from the properties.
     */
    static public final String LOG_CLASS = "com.soldetix.ice.util.log.ICETextLog";

    /**
     * This constant defined for possibly values from the properties.
     */
    static public final String LOG_LEVEL = "NOTICE";

    /**
     * This constant defined for possibly values from the properties.
     */
    static public final String LOG_FILE_NAME = "${MUSE_HOME}/proxy/logs/MuseProxy.log";

    /**
     * This constant defined for possibly values from the properties.
     */
    static public final long LOG_FILE_SIZE = 100 * 1024;

    /**
     * This constant defined for defining how much logs with the same name to keep
     * in form name, name.1, name.2 ...
     */
    static public final int LOG_MAX_BACKUP_INDEX = 10;

    /**
     * This constant defined for possibly values from the properties.
     */
    static public final String LOG_FORMAT = "{0, date, medium} {0, time, medium}: {1}: {2}: {3}";

    /**
     * This constant defined for possibly values from the properties.
     */
    static public final String PROXY_PAC = "";
    /**
     * This constant defined for possibly values from the properties.
     */
    static public final String HOSTS_FILE = "${MUSE_HOME}/proxy/hosts.xml";

    /**
     * This constant defined for possibly values from the properties.
     */
    static public final String PASSWORDS_FILE = "${MUSE_HOME}/proxy/passwords.xml";

    /**
     * This constant defined for possibly values from the properties.
     */
    static public final String JAAS_CONFIG_FILE = "${MUSE_HOME}/proxy/jaas.config";

    /**
     * This constant defined for possibly values from the properties.
     */
    static public final String TEMPORARY_DIRECTORY = "${MUSE_HOME}/proxy/tmp";

    /**
     * This constant defined for possibly values from the properties.
     */
    public static final String STATISTICS_CONFIGURATION_FILE = "${MUSE_HOME}/proxy/modules/statistics/MuseProxyStatistics.xml";

    /**
     * This constant defined for possibly values from the properties.
     */
    public static final String CACHE_DIR = "${MUSE_HOME}/proxy/cache";

    /**
     * This constant defined for possibly values from the properties.
     */
    static public final String RESOLVER = ICEXmlEntityResolver.RESOLVER;

    /**
     * default read timeout = 300000 = 5 min
     */
    static public final int READ_TIMEOUT = 300000;

    /**
     * default request timeout = 900000 = 15 min
     */
    static public final int REQUEST_TIMEOUT = 900000;

    /**
     * default keep alive interval = 30000
     */
    static public final int KEEP_ALIVE_INTERVAL = 30000;

    /**
     * default connect timeout = 180000
     */
    static public final int TARGET_CONNECT_TIMEOUT = 180000;

    /**
     * default Target Read timeout = 180000
     */
    static public final int TARGET_READ_TIMEOUT = 180000;

    /**
     * default keep alive interval = 30000
     */
    static public final int TARGET_KEEP_ALIVE_INTERVAL= 30000;

    /**
     * Global IB host
     */
    static public final String GLOBAL_IB_HOST = "infobase.example";

    /**
     * Global IB port
     */
    static public final int GLOBAL_IB_PORT = 80;

    /**
     * Cache in memory
     */
    static public final String MEMORY = "memory";

    /**
     * Cache using JCS
     */
    static public final String JCS = "jcs";

    /**
     * Start threads (default 5).
     */
    static public final int START_THREADS = 5;

    /**
     * Min idle threads (default 15).
     */
    static public final int MIN_IDLE_THREADS = 15;

    /**
     * Max idle threads (default 30).
     */
    static public final int MAX_IDLE_THREADS = 30;

    /**
     * Max threads (default 1024).
     */
    static public final int MAX_THREADS = 1024;

    /**
     * default socket backlog see {@link java.net.ServerSocket#ServerSocket(int, int) } javadoc
     */
    public static final int DEFAULT_SOCKET_BACKLOG = 1024;

    /**
     * Default MAX_DYN_HOST
     */
    static public final int MAX_DYN_HOST = 4096;

    /**
     * Objects-stream limits. This count and the 8192-byte size below are copied into the options
     * as they are, and the configuration file cannot change them.
     */
    static public final int OBJECTS_STREAM_MAX_OBJECTS = 4;

    static public final int OBJECTS_STREAM_MAX_OBJECT_SIZE = 8 * 1024;

    /**
     * Cycle read and write timeouts of 100 ms each. The file can override both of them.
     */
    static public final long OBJECTS_STREAM_CYCLE_READ_TIMEOUT = 100;

    static public final long OBJECTS_STREAM_CYCLE_WRITE_TIMEOUT = 100;

    /**
     * 1 * 20 * 60 * 1000 = 1200000 ms, which is 20 minutes. The file can override it.
     */
    static public final long OBJECTS_STREAM_READ_TIMEOUT = 1 * 20 * 60 * 1000;

    static public final boolean OBJECTS_STREAM_READ_RETRY = true;

    /**
     * 10 * 1000 = 10000 ms. Like the stream count and size above, it is always copied from this
     * constant.
     */
    static public final long REUSABLE_THREADS_CYCLE_TIMEOUT = 10 * 1000;
    /**
     * Protocol names accepted in enabled-protocol lists, built once by the static block below. It
     * is public static, so every instance shares it, and null means no filtering at all.
     */
    public static Set sslEnabledProtocols = null; 
    /**
     * Names accepted for a single protocol setting such as SSL_PROTOCOL or SSL_CLIENT_PROTOCOL.
     * Null likewise turns filtering off.
     */
    public static Set sslProtocol = null; 
    static {
    	// Both sets stay null unless the specification vendor string contains one of the two names
    	// tested here and the version falls into one of the branches below. A null set makes the
    	// matching filter method return its input unchanged.
    	String version = System.getProperty("java.version");
    	String vendor = System.getProperty("java.specification.vendor"); 
    	if (vendor != null && (vendor.contains("Oracle") || vendor.contains("Sun"))) {
    		// Version strings that start with "1.6." get the smallest sets, with nothing newer
    		// than TLSv1.
    		if ((version).startsWith("1.6.")) {
    			sslEnabledProtocols = new HashSet();
            	sslEnabledProtocols.add("SSLv2Hello");
            	sslEnabledProtocols.add("SSLv3");
            	sslEnabledProtocols.add("TLSv1");
            	
            	sslProtocol = new HashSet();
            	sslProtocol.add("SSL");
            	sslProtocol.add("SSLv2");
            	sslProtocol.add("SSLv3");
            	sslProtocol.add("TLS");
            	sslProtocol.add("TLSv1");
    		} else  if (version.startsWith("1.7.") || version.startsWith("1.8.") || version.startsWith("9.") || version.startsWith("10.")) {
    			sslEnabledProtocols = new HashSet();
            	sslEnabledProtocols.add("SSLv2Hello");
            	sslEnabledProtocols.add("SSLv3");
            	sslEnabledProtocols.add("TLSv1");
            	sslEnabledProtocols.add("TLSv1.1");
            	sslEnabledProtocols.add("TLSv1.2");
            	
            	sslProtocol = new HashSet();
            	sslProtocol.add("SSL");
            	sslProtocol.add("SSLv2");
            	sslProtocol.add("SSLv3");
            	sslProtocol.add("TLS");
            	sslProtocol.add("TLSv1");
            	sslProtocol.add("TLSv1.1");
            	sslProtocol.add("TLSv1.2");
    			// For version 8, the update number after the underscore decides whether TLSv1.3 is
    			// added. "1.8.0_261" splits into "1.8.0" and "261", and 261 meets the threshold,
    			// while "1.8.0_252" does not. A version with no underscore, or whose second token
    			// is not a plain integer, leaves TLSv1.3 out, and the exception is dropped.
    			if ((version).startsWith("1.8.")) {
    				try {
    					String[] tokens = version.split("_");
    					if (tokens.length >= 2) {
    						Integer number = Integer.valueOf(tokens[1]);
    				        if (number >= 261) {
    				        	sslEnabledProtocols.add("TLSv1.3");
    				        	sslProtocol.add("TLSv1.3");
    				        }
    				    }
    				} catch (Exception e) {
    				}
    			}
            } else {
                // Every other version goes by its leading number. "11.0.2" and "17" give 11 and 17
                // and get the full sets including TLSv1.3. Anything read as below 11, including
                // the 0 returned for an unreadable string, leaves both sets null.
                if (getJVMNewVersion(version) >= 11){
                    sslEnabledProtocols = new HashSet();
                    sslEnabledProtocols.add("SSLv3");
                    sslEnabledProtocols.add("TLSv1");
                    sslEnabledProtocols.add("TLSv1.1");
                    sslEnabledProtocols.add("TLSv1.2");
                    sslEnabledProtocols.add("TLSv1.3");  
                    sslEnabledProtocols.add("SSLv2Hello");
                    
                    sslProtocol = new HashSet();
                    sslProtocol.add("SSL");
                    sslProtocol.add("SSLv2");
                    sslProtocol.add("SSLv3");
                    sslProtocol.add("TLS");
                    sslProtocol.add("TLSv1");
                    sslProtocol.add("TLSv1.1");
                    sslProtocol.add("TLSv1.2");
                    sslProtocol.add("TLSv1.3");
                }
            }
    	}
    }
    
    /**
     * Get first int value from JVM version string
     * @param strVer JVM version
     * @return int value
     */
    public static int getJVMNewVersion(String strVer){
        // Splits on literal dots (the regex needs the escape) and parses the first token. "17.0.1"
        // gives 17 and "1.8.0_261" gives 1. A first token such as "21-ea", or an empty string,
        // makes parseInt throw, so 0 is returned.
        String [] tokens = strVer.split("\\.");
        try {
                return Integer.parseInt(tokens[0]);
        }
        catch (Exception e) {
                return 0;
        }
    }

    /**
     * Keeps, in input order, only the names found in sslEnabledProtocols. It returns null instead
     * of an empty array when none survive, including for an empty input, and callers treat null as
     * "use the JVM default". For example, {"TLSv1.2","SSLv2"} on Java 11 gives {"TLSv1.2"}. When
     * no set was built, because of an unmatched vendor or version, the input array itself is
     * returned.
     */
    public static String[] filterSslEnabledProtocols(String[] provided){
    	if (provided == null){
    		return null;
    	}
    	if (sslEnabledProtocols == null){
    		return provided;
    	}
    	List<String> out = new ArrayList<String>();
    	for (int i = 0; i < provided.length; i++){
    		boolean ok=sslEnabledProtocols.contains(provided[i]);
    		if(ok){
    			out.add(provided[i]);
    		}
    	}
    	int n = out.size();
    	if (n == 0){
    		return null;
    	}
    	String[] outArr = (String[])out.toArray(new String[n]);
    	return outArr;
    }
    /**
     * Single-name version of the filter above: it returns the name when sslProtocol contains it or
     * when no set was built, and null otherwise. Matching is exact and case-sensitive, so
     * "tlsv1.2" is rejected even where "TLSv1.2" is accepted.
     */
    public static String filterSslProtocol(String provided){
    	if (provided == null){
    		return null;
    	}
    	if (sslProtocol == null){
    		return provided;
    	}
    	boolean ok=sslProtocol.contains(provided);
    	if(ok){
    		return provided;
    	}
    	return null;
    }
    /**
     * This constant defined for servlet engine configuration
     */
    public static final String SERVLET_ENGINE_CONFIG = "${MUSE_HOME}/proxy/ServletEngine.xml";

    /**
     * This constant defined for servlet engine force clean
     */
    public final static boolean SERVLET_ENGINE_FORCE_CLEAN = true;
    /**
     * These defaults are kept as text so they can be passed straight to getRawValue as fallbacks
     * and stored with putString.
     */
    public static final String ALLOW_PROXY_PROTOCOL_PROTO = "true";

    public static final String TRUST_X_FORWARDED_PROTO = "true";

    public static final String REMOVE_XFF = "true";

    public static final String REMOVE_XFP= "true";
    
    public static final String ANONYMOUS_CONFIG = "true";

    public static final int USE_MULTIPART_TMP_AFTER = -1;
    /**
     * The constructor fills the ${PRODUCT_ID} and ${VERSION} placeholders through
     * MuseProxyServerUtils.replaceParameters before the result is stored.
     */
    public static final String SERVER_TOKENS = "${PRODUCT_ID}/${VERSION}";
    public static final String SERVER_TOKENS_ENABLED = "true";
    public static final String LAX_HEADER_PARSE = "false";
    public static final String EXTENDED_NAVIGATION_SESSION_ID = "false";
    public static final String JDK_REGEX = "false";
    /**
     * Fallback for the mode attribute of ALLOW_X_FORWARDED_FOR. It is used even when that element
     * is absent.
     */
    public static final String XFF_MODE = "right";

    public static final String KEEP_HEADER_ORDER = "false";
    public static final String DEFAULT_LANGUAGE = "en";
    public static final String DEFAULT_COUNTRY = "";
    public static final Locale DEFAULT_LOCALE = Locale.ENGLISH;
    
    /**
     * Order matters here. The superclass is built from the file first, then each entry is written,
     * and setInitialized(true) runs only after the cookie configuration validates. A failed
     * validation throws IllegalStateException after most keys are already written, but before the
     * IP map, location, LAX_HEADER_PARSE, JDK_REGEX and KEEP_HEADER_ORDER entries are written and
     * before the instance is marked initialized.
     */
    public Options(String filename) throws Exception
    {
        super(filename);

        // A second, separate read of the same file. Every getRawValue call below queries this
        // object, not the superclass.
        ICEConfiguration configuration = ICEConfigurationFactory.makeConfiguration();
        configuration.load(filename);
        String value = null;

        // PORT_EXTERNAL defaults to the PORT text, so with no attributes set both read "9797".
        // PORT is stored as text without being parsed.
        String port = configuration.getRawValue("PORT", String.valueOf(PORT));
        putString("PORT", port);
        putString("PORT_ENABLED", configuration.getAttributeRawValue("PORT", "enabled", "true"));
        putString("PORT_EXTERNAL", configuration.getAttributeRawValue("PORT", "external", ""+port));

        // Same scheme as PORT: SSL_PORT_EXTERNAL falls back to the SSL_PORT text, which is "9443"
        // by default.
        String sslPort = configuration.getRawValue("SSL_PORT", String.valueOf(SSL_PORT));
        putString("SSL_PORT", sslPort);
        putString("SSL_PORT_ENABLED", configuration.getAttributeRawValue("SSL_PORT", "enabled", "true"));
        putString("SSL_PORT_EXTERNAL",configuration.getAttributeRawValue("SSL_PORT", "external", ""+sslPort));

        // SSL_KEYSTORE_FILE entries: one without ip is the default, the others are mapped by ip
        boolean defaultKSSet = false;
        // ksByIP and ksPwdByIP are filled together and share their keys, so each IP maps to one
        // keystore and its password. If an ip appears more than once, the entry read last wins.
        Map<String, String> ksByIP = new HashMap<String, String>();
        Map<String, String> ksPwdByIP = new HashMap<String, String>();
        // Walks SSL_KEYSTORE_FILE[1], [2] and so on, and stops at the first index with no element,
        // so a gap in the numbering ends the scan. The 8191 bound only caps the loop. Each entry's
        // password defaults to SSL_KEYSTORE_PASSWORD.
        for(int i = 1; i < 8192; i++){
        	String sslKS = configuration.getRawValueBySelector("SSL_KEYSTORE_FILE["+i+"]", null);
        	if(sslKS == null){
        		break;
        	}
        	String sslKSPwd = configuration.getRawValueBySelector("SSL_KEYSTORE_FILE["+i+"]/@password", SSL_KEYSTORE_PASSWORD);
        	String ip = configuration.getRawValueBySelector("SSL_KEYSTORE_FILE["+i+"]/@ip", null);
        	// An entry without an ip attribute is the default keystore. If several entries lack
        	// it, each one is written in turn to the same two keys.
        	if(ip == null){
        		putString("SSL_KEYSTORE_FILE", sslKS);
        		putString("SSL_KEYSTORE_PASSWORD", sslKSPwd);
        		defaultKSSet = true;
        	}else{
        		ksByIP.put(ip, sslKS);
        		ksPwdByIP.put(ip, sslKSPwd);
        	}
        }

        // When no entry lacks an ip, the built-in keystore path and password are used, even if
        // IP-specific entries exist.
        if(!defaultKSSet){
        	putString("SSL_KEYSTORE_FILE", SSL_KEYSTORE_FILE);
    		putString("SSL_KEYSTORE_PASSWORD", SSL_KEYSTORE_PASSWORD);
        }
        // The per-IP maps are stored only when non-empty, so readers find no SSL_KS_BY_IP key at
        // all instead of an empty map.
        if(ksByIP.size() > 0){
        	put("SSL_KS_BY_IP", ksByIP);
        	put("SSL_KS_PWD_BY_IP", ksPwdByIP);
        }
        
        // The raw semicolon list is kept only when it is not blank. The split and filtered array
        // is computed further down.
        String sslEnabledProtocols = configuration.getRawValue("SSL_ENABLED_PROTOCOLS");
        if (sslEnabledProtocols != null && sslEnabledProtocols.trim().length() > 0){
        	putString("SSL_ENABLED_PROTOCOLS", sslEnabledProtocols);
        }
        
        // The value is trimmed before filtering. A rejected protocol is still written, as null, so
        // the JVM default applies, and the message goes both to the log and to standard error.
        String sslProtocol = configuration.getRawValue("SSL_PROTOCOL");
        if (sslProtocol != null && sslProtocol.trim().length() > 0){
        	sslProtocol = sslProtocol.trim();
        	String resSslProtocol = filterSslProtocol(sslProtocol);
        	if (resSslProtocol == null){
                MuseProxy.log(2, null, "Main Configuration SSL_PROTOCOL" + " was specified" + " to: [" + sslProtocol + "]. Due to the JVM supported protocols this must be ignored -  the JVM default will be used.");
                System.err.println("Main Configuration SSL_PROTOCOL" + " was specified" + " to: [" + sslProtocol + "]. Due to the JVM supported protocols this must be ignored -  the JVM default will be used.");
        	}
        	putString("SSL_PROTOCOL", resSslProtocol);
        }
        // Client-side settings, handled the same way as SSL_ENABLED_PROTOCOLS and SSL_PROTOCOL
        // above.
        String sslClientEnabledProtocols = configuration.getRawValue("SSL_CLIENT_ENABLED_PROTOCOLS");
        if (sslClientEnabledProtocols != null && sslClientEnabledProtocols.trim().length() > 0){
        	putString("SSL_CLIENT_ENABLED_PROTOCOLS", sslClientEnabledProtocols);
        }
        
        String sslClientProtocol = configuration.getRawValue("SSL_CLIENT_PROTOCOL");
        if (sslClientProtocol != null && sslClientProtocol.trim().length() > 0){
        	sslClientProtocol = sslClientProtocol.trim();
        	String resSslClientProtocol = filterSslProtocol(sslClientProtocol);
        	if (resSslClientProtocol == null){
                MuseProxy.log(2, null, "Main Configuration SSL_CLIENT_PROTOCOL" + " was specified" + " to: [" + sslClientProtocol + "]. Due to the JVM supported protocols this must be ignored -  the JVM default will be used.");
                System.err.println("Main Configuration SSL_CLIENT_PROTOCOL" + " was specified" + " to: [" + sslClientProtocol + "]. Due to the JVM supported protocols this must be ignored -  the JVM default will be used.");
        	}
        	putString("SSL_CLIENT_PROTOCOL", resSslClientProtocol);
        }
        // Tokenizes on ';', trimming each token and dropping blank ones. "TLSv1.2; TLSv1.3 ;SSLv2"
        // gives three names, and on Java 11 the filter keeps {"TLSv1.2","TLSv1.3"}. A list of only
        // whitespace and separators yields no tokens, so nothing is stored under the _SPLIT key.
        if (sslEnabledProtocols != null){
        	StringTokenizer strTok = new StringTokenizer(sslEnabledProtocols, ";");
        	List<String> sep = new ArrayList<String>();
        	while(strTok.hasMoreTokens()){
        		String proto = strTok.nextToken();
        		if (proto.trim().length() > 0){
        			sep.add(proto.trim());
        		}    			
        	}
        	int n = sep.size();
        	if (n > 0){
        		String[] initSep = (String[])sep.toArray(new String[n]);
        		String[] resultSep = filterSslEnabledProtocols(initSep);
        		if (resultSep == null){
                    MuseProxy.log(2, null, "Main Configuration SSL_ENABLED_PROTOCOLS" + " was specified" + " to: [" + sslEnabledProtocols + "]. Due to the JVM supported protocols this must be ignored -  the JVM default will be used.");
                    System.err.println("Main Configuration SSL_ENABLED_PROTOCOLS" + " was specified" + " to: [" + sslEnabledProtocols + "]. Due to the JVM supported protocols this must be ignored -  the JVM default will be used.");
        		}else{
        			// The lengths differ only when the filter dropped names, so the partial-use
        			// message appears only then. The loop joins the kept names with ';', for
        			// example "TLSv1.2;TLSv1.3".
        			if (initSep.length != resultSep.length){
        				String res = "";
        				for (int i = 0; i < resultSep.length; i++){
        					if (i > 0){
        						res += ";";
        					}
        					res += resultSep[i];
        				}
                        MuseProxy.log(2, null, "Main Configuration SSL_ENABLED_PROTOCOLS" + " was specified" + " to: [" + sslEnabledProtocols + "]. Due to the JVM supported protocols only these will be used [" + res + "].");
                        System.err.println("Main Configuration SSL_ENABLED_PROTOCOLS" + " was specified" + " to: [" + sslEnabledProtocols + "]. Due to the JVM supported protocols only these will be used [" + res + "].");
        			}
        		}
        		put("SSL_ENABLED_PROTOCOLS_SPLIT", resultSep);
        	}
        }
        // Same parsing and filtering as above, applied to the client list. The result goes under
        // SSL_CLIENT_ENABLED_PROTOCOLS_SPLIT.
        if (sslClientEnabledProtocols != null){
        	StringTokenizer strTok = new StringTokenizer(sslClientEnabledProtocols, ";");
        	List<String> cep = new ArrayList<String>();
        	while(strTok.hasMoreTokens()){
        		String proto = strTok.nextToken();
        		if (proto.trim().length() > 0){
        			cep.add(proto.trim());
        		}    			
        	}
        	int n = cep.size();
        	if (n > 0){
        		String[] initCep = (String[])cep.toArray(new String[n]);
        		String[] resultCep = filterSslEnabledProtocols(initCep);
        		if (resultCep == null){
                    MuseProxy.log(2, null, "Main Configuration SSL_CLIENT_ENABLED_PROTOCOLS" + " was specified" + " to: [" + sslClientEnabledProtocols + "]. Due to the JVM supported protocols this must be ignored - the JVM default will be used.");
                    System.err.println("Main Configuration SSL_CLIENT_ENABLED_PROTOCOLS" + " was specified" + " to: [" + sslClientEnabledProtocols + "]. Due to the JVM supported protocols this must be ignored - the JVM default will be used.");
        		}else{
        			if (initCep.length != resultCep.length){
        				String res = "";
        				for (int i = 0; i < resultCep.length; i++){
        					if (i > 0){
        						res += ";";
        					}
        					res += resultCep[i];
        				}
                        MuseProxy.log(2, null, "Main Configuration SSL_CLIENT_ENABLED_PROTOCOLS" + " was specified" + " to: [" + sslClientEnabledProtocols + "]. Due to the JVM supported protocols only these will be used [" + res + "].");
                        System.err.println("Main Configuration SSL_CLIENT_ENABLED_PROTOCOLS" + " was specified" + " to: [" + sslClientEnabledProtocols + "]. Due to the JVM supported protocols only these will be used [" + res + "].");
        			}
        		}
        		put("SSL_CLIENT_ENABLED_PROTOCOLS_SPLIT", resultCep);
        	}
        }
        putString("JMX_ENABLED", configuration.getRawValue("JMX_ENABLED",String.valueOf(JMX_ENABLED)));
        putString("JMX_PORT", configuration.getRawValue("JMX_PORT",String.valueOf(JMX_PORT)));
        // RMI_SERVER_ADDRESS falls back to an empty string, not to a declared constant.
        putString("RMI_SERVER_ADDRESS", configuration.getRawValue("RMI_SERVER_ADDRESS", ""));

        putString("GLOBAL_IB_HOST", configuration.getRawValue("GLOBAL_IB_HOST",GLOBAL_IB_HOST));

        // GLOBAL_IB_PORT is parsed only to check it. A non-numeric value stores nothing for the
        // key and logs a level-1 message; the default "80" is used only when the element is
        // missing.
        try
        {
            value = configuration.getRawValue("GLOBAL_IB_PORT", String.valueOf(GLOBAL_IB_PORT));
            Integer.parseInt(value);
            putString("GLOBAL_IB_PORT", value);
        }
        catch (NumberFormatException e){
            MuseProxy.log(1,getClass().getSimpleName(),"Number format exception: GLOBAL_IB_PORT");
        }

        // User, password and proxy port are read with the one-argument getRawValue, which has no
        // fallback value.
        putString("GLOBAL_IB_USER", configuration.getRawValue("GLOBAL_IB_USER"));

        putString("GLOBAL_IB_PASSWORD", configuration.getRawValue("GLOBAL_IB_PASSWORD"));

        // The password encryption defaults to the name of GlobalInfoBaseUtils' NONE constant when
        // the attribute is absent.
        putString("GLOBAL_IB_PASSWORD_ENCRYPTION", configuration.getAttributeRawValue("GLOBAL_IB_PASSWORD", "encryption", GlobalInfoBaseUtils.GlobalInfoBasePasswordEncryption.NONE.toString()));

        putString("PROXY_HOST", configuration.getRawValue("PROXY_HOST",PROXY_HOST));

        putString("PROXY_PORT", configuration.getRawValue("PROXY_PORT"));

        putString("PROXY_AUTHORIZATION_USER_NAME", configuration.getRawValue("PROXY_AUTHORIZATION_USER_NAME", ""));

        putString("PROXY_AUTHORIZATION_USER_PASSWORD", configuration.getRawValue("PROXY_AUTHORIZATION_USER_PASSWORD", ""));

        putString("PROXY_PAC", configuration.getRawValue("PROXY_PAC",PROXY_PAC));

        putString("HOSTS_FILE", configuration.getRawValue("HOSTS_FILE",HOSTS_FILE));

        putString("PASSWORDS_FILE", configuration.getRawValue("PASSWORDS_FILE",PASSWORDS_FILE));

        putString("TEMPORARY_DIRECTORY", configuration.getRawValue("TEMPORARY_DIRECTORY",TEMPORARY_DIRECTORY));

        putString("STATISTICS_CONFIGURATION_FILE", configuration.getRawValue("STATISTICS_CONFIGURATION_FILE",STATISTICS_CONFIGURATION_FILE));

        // Only "true" or "false", in any letter case, are accepted, and they are stored as
        // written, so "TRUE" stays "TRUE". Anything else is replaced by "false" with a logged
        // warning. TARGET_KEEP_ALIVE and TUNNEL_KEEP_ALIVE below follow the same rule.
        value = configuration.getRawValue("KEEP_ALIVE", String.valueOf(false));
        if(!value.equalsIgnoreCase("true") && !value.equalsIgnoreCase("false"))
        {
            putString("KEEP_ALIVE", "false");
            MuseProxy.log(1,getClass().getSimpleName(),"KEEP_ALIVE value must be \"true\" or \"false\". Using \"false\" by default.");
        }
        else
        {
            putString("KEEP_ALIVE", value);
        }

        putString("READ_TIMEOUT",configuration.getRawValue("READ_TIMEOUT",String.valueOf(READ_TIMEOUT)));

        putString("REQUEST_TIMEOUT",configuration.getRawValue("REQUEST_TIMEOUT",String.valueOf(REQUEST_TIMEOUT)));

        putString("KEEP_ALIVE_INTERVAL",configuration.getRawValue("KEEP_ALIVE_INTERVAL",String.valueOf(KEEP_ALIVE_INTERVAL)));

        value = configuration.getRawValue("TARGET_KEEP_ALIVE", String.valueOf(false));
        if(!value.equalsIgnoreCase("true") && !value.equalsIgnoreCase("false"))
        {
            putString("TARGET_KEEP_ALIVE", "false");
            MuseProxy.log(1,getClass().getSimpleName(),"TARGET_KEEP_ALIVE value must be \"true\" or \"false\". Using \"false\" by default.");
        }
        else
        {
            putString("TARGET_KEEP_ALIVE", value);
        }

        value = configuration.getRawValue("TUNNEL_KEEP_ALIVE", String.valueOf(false));
        if(!value.equalsIgnoreCase("true") && !value.equalsIgnoreCase("false"))
        {
            putString("TUNNEL_KEEP_ALIVE", "false");
            MuseProxy.log(1,getClass().getSimpleName(),"TUNNEL_KEEP_ALIVE value must be \"true\" or \"false\". Using \"false\" by default.");
        }
        else
        {
            putString("TUNNEL_KEEP_ALIVE", value);
        }
        
        // Unlike the keep-alive flags, this one defaults to true. It also sets the JVM-wide
        // http.keepAlive system property, which the platform HTTP client reads, so the choice
        // reaches every HttpURLConnection in the process, not only this instance.
        value = configuration.getRawValue("TARGET_PROXY_CONNECTION", String.valueOf(true));
        if(!value.equalsIgnoreCase("true") && !value.equalsIgnoreCase("false"))
        {
            putString("TARGET_PROXY_CONNECTION", "true");
            System.setProperty("http.keepAlive", "true");
            MuseProxy.log(1,getClass().getSimpleName(),"TARGET_PROXY_CONNECTION value must be \"true\" or \"false\". Using \"true\" by default.");
        }
        else
        {
            putString("TARGET_PROXY_CONNECTION", value);
            if(value.equalsIgnoreCase("false")){
            	System.setProperty("http.keepAlive", "false");
            }else{
            	System.setProperty("http.keepAlive", "true");
            }
        }

        putString("TARGET_CONNECT_TIMEOUT",configuration.getRawValue("TARGET_CONNECT_TIMEOUT",String.valueOf(TARGET_CONNECT_TIMEOUT)));

        putString("TARGET_READ_TIMEOUT",configuration.getRawValue("TARGET_READ_TIMEOUT",String.valueOf(TARGET_READ_TIMEOUT)));

        putString("TARGET_KEEP_ALIVE_INTERVAL",configuration.getRawValue("TARGET_KEEP_ALIVE_INTERVAL",String.valueOf(TARGET_KEEP_ALIVE_INTERVAL)));

        // An invalid CACHE_ENABLED is only logged and leaves the key unset. CACHE_SOURCE_IP is
        // written only when the flag is valid and its sourceIP attribute is "true", since
        // Boolean.valueOf yields false for anything else.
        value = configuration.getRawValue("CACHE_ENABLED", "false");
        if(!value.equalsIgnoreCase("true") && !value.equalsIgnoreCase("false"))
        {
            MuseProxy.log(1,getClass().getSimpleName(),"CACHE_ENABLED value must be \"true\" or \"false\"");
        }
        else
        {
            putString("CACHE_ENABLED", value);

            if(Boolean.valueOf(configuration.getAttributeRawValue("CACHE_ENABLED", "sourceIP")))
            {
                putString("CACHE_SOURCE_IP", "true");
            }
        }

        putString("CACHE_DIR", configuration.getRawValue("CACHE_DIR", CACHE_DIR));

        // Cache defaults: 1024 objects, 16 * 1024 * 1024 = 16777216 bytes per object, a 0-byte
        // minimum, 268435456 bytes (256 MiB) in total, 32 free slots and 1048576 bytes of free
        // space.
        putString("CACHE_MAX_OBJECTS", configuration.getRawValue("CACHE_MAX_OBJECTS",String.valueOf(1024)));

        putString("CACHE_MAX_OBJECT_SIZE", configuration.getRawValue("CACHE_MAX_OBJECT_SIZE",String.valueOf(16 * 1024 * 1024)));

        putString("CACHE_MIN_OBJECT_SIZE", configuration.getRawValue("CACHE_MIN_OBJECT_SIZE",String.valueOf(0)));

        putString("CACHE_MAX_SIZE", configuration.getRawValue("CACHE_MAX_SIZE",String.valueOf(256 * 1024 * 1024)));

        putString("CACHE_MIN_FREE_SLOTS", configuration.getRawValue("CACHE_MIN_FREE_SLOTS",String.valueOf(32)));

        putString("CACHE_MIN_FREE_SPACE", configuration.getRawValue("CACHE_MIN_FREE_SPACE",String.valueOf(1 * 1024 * 1024)));

        // SESSION_TIMEOUT falls back to an empty string, not a number.
        putString("SESSION_TIMEOUT", configuration.getRawValue("SESSION_TIMEOUT",""));

        putString("CLEANUP_INTERVAL", configuration.getRawValue("CLEANUP_INTERVAL",String.valueOf(CLEANUP_INTERVAL)));

        putString("REFRESH_INTERVAL", configuration.getRawValue("REFRESH_INTERVAL",String.valueOf(REFRESH_INTERVAL)));

        putString("X_FORWARDED_FOR", configuration.getRawValue("X_FORWARDED_FOR","false"));

        // None of the thread counts are parsed or compared with each other here; they are stored
        // as text.
        putString("START_THREADS", configuration.getRawValue("START_THREADS",String.valueOf(START_THREADS)));

        putString("MIN_IDLE_THREADS", configuration.getRawValue("MIN_IDLE_THREADS",String.valueOf(MIN_IDLE_THREADS)));

        putString("MAX_IDLE_THREADS", configuration.getRawValue("MAX_IDLE_THREADS",String.valueOf(MAX_IDLE_THREADS)));

        putString("MAX_THREADS", configuration.getRawValue("MAX_THREADS",String.valueOf(MAX_THREADS)));

        String id = configuration.getRawValue("ID",ID);

        putString("ID", id);

        // The cookieSuffix attribute defaults to "true", so a non-blank ID becomes the cookie
        // suffix unless the attribute holds something else. A blank ID always gives an empty
        // suffix.
        String cs = configuration.getAttributeRawValue("ID", "cookieSuffix", "true");

        if (Boolean.valueOf(cs) && id != null && id.trim().length() > 0){
        	putString("COOKIE_SUFFIX", id);
        }else{
        	putString("COOKIE_SUFFIX", "");
        }

        // ID_COOKIE is written only when the cookie attribute is "true" and the ID is non-blank.
        // The local idCookie flag carries the same decision down to the REMOVE_COOKIES handling.
        String idCookieStr = configuration.getAttributeRawValue("ID", "cookie", "false");
        boolean idCookie = false;
        if (Boolean.valueOf(idCookieStr) && id != null && id.trim().length() > 0){
        	putString("ID_COOKIE", "true");
        	idCookie = true;
        }

        putString("REQUEST_HANDLERS_CONFIGURATION_FILE", configuration.getRawValue("REQUEST_HANDLERS_CONFIGURATION_FILE",""));

        // Read without a fallback. A missing or non-numeric value makes parseInt throw
        // NumberFormatException, and a zero or negative value is replaced, so "0", "-5" and "abc"
        // all store 1024.
        String rawSocketBacklog = configuration.getRawValue("SOCKET_BACKLOG");
        try{
            int socketBacklog = Integer.parseInt(rawSocketBacklog);
            if (socketBacklog <= 0){
                socketBacklog = DEFAULT_SOCKET_BACKLOG;
            }
            putString("SOCKET_BACKLOG", ""+socketBacklog);
        }
        catch (NumberFormatException e){
            putString("SOCKET_BACKLOG", ""+DEFAULT_SOCKET_BACKLOG);
        }

        putString("BINDADDRESS", configuration.getRawValue("BINDADDRESS",""));

        // String.split keeps empty entries in the middle but drops trailing ones, so " a ; ;b;"
        // becomes {"a","","b"} after trimming. The proto attribute is read only when the list is
        // not blank.
        String appr = configuration.getRawValue("ALLOW_PROXY_PROTOCOL","");
        if (appr != null && appr.trim().length() > 0){
        	putString("ALLOW_PROXY_PROTOCOL", appr);
        	String[] tmp = appr.split(";");
        	for (int i = 0; i < tmp.length; i++){
        		tmp[i] = tmp[i].trim();
        	}
        	put("ALLOW_PROXY_PROTOCOL_SPLIT", tmp);
        	putString("ALLOW_PROXY_PROTOCOL_PROTO", configuration.getAttributeRawValue("ALLOW_PROXY_PROTOCOL", "proto", ALLOW_PROXY_PROTOCOL_PROTO));
        }
        
        // REMOVE_XFF, REMOVE_XFP and TRUST_X_FORWARDED_PROTO all default to "true" and are stored
        // as text without checking.
        putString("REMOVE_XFF", configuration.getRawValue("REMOVE_XFF", REMOVE_XFF));

        putString("REMOVE_XFP", configuration.getRawValue("REMOVE_XFP", REMOVE_XFP));
        
        putString("TRUST_X_FORWARDED_PROTO", configuration.getRawValue("TRUST_X_FORWARDED_PROTO", TRUST_X_FORWARDED_PROTO));
        
        // Split the same way as ALLOW_PROXY_PROTOCOL. With a blank value, neither key is written.
        String axff = configuration.getRawValue("ALLOW_X_FORWARDED_FOR","");
        if (axff != null && axff.trim().length() > 0){
        	putString("ALLOW_X_FORWARDED_FOR", axff);
        	String[] tmp = axff.split(";");
        	for (int i = 0; i < tmp.length; i++){
        		tmp[i] = tmp[i].trim();
        	}
        	put("ALLOW_X_FORWARDED_FOR_SPLIT", tmp);
        }
        
        // The mode attribute is read even when ALLOW_X_FORWARDED_FOR is absent, so XFF_MODE is
        // always set, to "right" by default.
        String xffMode = configuration.getAttributeRawValue("ALLOW_X_FORWARDED_FOR", "mode", XFF_MODE);
        putString("XFF_MODE", xffMode);

        // Lower-casing uses Locale.ROOT so the result does not depend on the default locale, and
        // "Host1; HOST2" ends up as "host1" and "host2". An empty list only triggers a warning and
        // is still stored, and the tokenizer then yields an empty list and set.
        String srvNames = configuration.getRawValue("SERVER_NAMES","");
        if(srvNames != null) {
            srvNames = srvNames.toLowerCase(Locale.ROOT); // locale-independent lower case
        }
        if (srvNames == null || srvNames.trim().length() == 0){
        	MuseProxy.log(2, "Options", "SERVER_NAMES is emtpy. It should be set to a semicolon separated list of fully qualified domain names associated in the DNS with the current proxy instance.");
            System.err.println("Main Configuration SERVER_NAMES is empty. It should be set to a semicolon separated list of fully qualified domain names associated in the DNS with the current proxy instance.");
        }
        putString("SERVER_NAMES", srvNames);
        StringTokenizer strTok = new StringTokenizer(srvNames, ";");
        List<String> proxyFQDNs = new ArrayList<String>();
        while(strTok.hasMoreElements()){
        	proxyFQDNs.add(((String)strTok.nextElement()).trim());
        }
        // The same names are stored both as an ordered list and as a HashSet. Duplicates stay in
        // the list but collapse in the set. A whitespace-only token becomes an empty entry in
        // both.
        put("SERVER_NAMES_SPLIT", proxyFQDNs);

        put("SERVER_NAMES_SET", new HashSet<String>(proxyFQDNs));
        
        // The JAAS file path is not read from the configuration; the constant path is always
        // stored.
        putString("JAAS_CONFIG_FILE", JAAS_CONFIG_FILE);

        putString("IF_HTTP", configuration.getRawValue("IF_HTTP"));

        putString("IF_HTTPS", configuration.getRawValue("IF_HTTPS"));

        // Boolean.valueOf is true only for "true" in any case, so a missing SHORT_PROTOCOL_BY_HOST
        // keeps the full scheme names. When it is true, http and https map to "h" and "s".
        boolean t3s = Boolean.valueOf(configuration.getRawValue("SHORT_PROTOCOL_BY_HOST"));
        if (t3s){
        	putString("T3.http", "h");
        	putString("T3.https", "s");
        }else{
        	putString("T3.http", "http");
        	putString("T3.https", "https");
        }
        putString("PERSISTENCE", configuration.getRawValue("PERSISTENCE"));

        putString("USE_CONTENT_ENCODING", configuration.getRawValue("USE_CONTENT_ENCODING"));
        
        putString("COOKIE_JS", configuration.getRawValue("COOKIE_JS"));
        
        putString("EXPIRE_COOKIE_JS", configuration.getAttributeRawValue("COOKIE_JS", "expire"));
        
        putString("COOKIE_JS_PERSIST", configuration.getRawValue("COOKIE_JS_PERSIST"));
        
        // When the ID cookie is on, the ID keyword is put first in the removal list, with any
        // secondary ID cookie name before it. A configured "a;b" with keyword K and secondary name
        // S becomes "S;K;a;b". The list is stored and split only if it ends up non-blank.
        String rc = configuration.getRawValue("REMOVE_COOKIES", "");
        if (idCookie){
        	String proxyID = Constants.getProperty("ID_KEYWORD");
        	if ( rc.trim().isEmpty() ) {
        		rc = proxyID;
        	}
        	else {
        		rc = proxyID + ";" + rc;
        	}
        	
        	//Secondary Cookie
        	String secondaryProxyIDCookieName = SecondaryCookieConfig.getProxyIDCookieName(configuration, proxyID);
        	if (secondaryProxyIDCookieName != null){
        		rc = secondaryProxyIDCookieName + ";" + rc;
        	}     	
        	//End Secondary Cookie
        }
        if (rc != null && !rc.trim().isEmpty() ) {
        	putString("REMOVE_COOKIES", rc);
        	String[] tmp = rc.split(";");
        	for (int i = 0; i < tmp.length; i++){
        		tmp[i] = tmp[i].trim();
        	}
        	put("REMOVE_COOKIES_SPLIT", tmp);
        }
      
        putString("ANONYMOUS_CONFIG", configuration.getRawValue("ANONYMOUS_CONFIG", ANONYMOUS_CONFIG));

        // Stored only when it parses as a positive int, and then as the original text, so "010"
        // stays "010". Zero, negative and non-numeric values leave the key unset, and the parse
        // exception is dropped.
        String ulmq = configuration.getRawValue("USAGE_LIMITS_MAX_QUEUE");
        if (ulmq != null){
        	try{
        		int ultmp = Integer.parseInt(ulmq);
        		if (ultmp > 0){
        			putString("USAGE_LIMITS_MAX_QUEUE", ulmq);
        		}
        	}catch(Exception e){}
        }
        
        putString("SERVLET_ENGINE_ENABLED",configuration.getRawValue("SERVLET_ENGINE_ENABLED"));
        
        putString("SERVLET_ENGINE_CONFIG", configuration.getRawValue("SERVLET_ENGINE_CONFIG",SERVLET_ENGINE_CONFIG));

        putString("SERVLET_ENGINE_FORCE_CLEAN", configuration.getRawValue("SERVLET_ENGINE_FORCE_CLEAN",String.valueOf(SERVLET_ENGINE_FORCE_CLEAN)));

        // Session storage defaults to "memory", the same text as the MEMORY constant.
        putString("NAVIGATION_SESSION_STORAGE", configuration.getRawValue("NAVIGATION_SESSION_STORAGE","memory"));

        // Stylesheet paths are resolved against ${MUSE_HOME} here. The two error stylesheets are
        // also made absolute, while the JMX and navigation manager paths are stored as resolved.
        put("ERROR_STYLESHEET_FILE", new File(ICEConfiguration.resolveVariables("${MUSE_HOME}/proxy/webcontexts/Public/www/stylesheets/ProxyError.xsl")).getAbsolutePath());
        
        put("ERROR_NO_RESOURCES_STYLESHEET_FILE", new File(ICEConfiguration.resolveVariables("${MUSE_HOME}/proxy/webcontexts/Public/www/stylesheets/ProxyErrorNoResources.xsl")).getAbsolutePath());
        
        put("JMX_STYLESHEETS_DIRECTORY", ICEConfiguration.resolveVariables("${MUSE_HOME}/proxy/webcontexts/Public/www/stylesheets/jmx"));
        
        put("NAVIGATION_MANAGER_ERROR_STYLESHEET_FILE", ICEConfiguration.resolveVariables("${MUSE_HOME}/proxy/webcontexts/NavigationManager/www/stylesheets/ProxyError.xsl"));
        
        // Fixed timeouts in milliseconds, not read from the file: 1800000 is 30 minutes, 1920000
        // is 32 minutes and 2100000 is 35 minutes. WEB_RWP_STATE_LINGER is 1000 and
        // MAX_SUBSEQUENT_CLIENTS is -1. All of them are put as strings.
        put("NAVIGATION_MANAGER_NAVIGATION_SESSION_TIMEOUT", "1800000");
        
        put("NAVIGATION_MANAGER_AUTHENTICATION_TOKEN_TIMEOUT", "1920000");
        
        put("PROXY_AUTHENTICATION_TIMEOUT", "1800000");
        
        put("WEB_AUTHENTICATION_TIMEOUT", "1800000");
        
        put("WEB_CLIENT_SESSION_TIMEOUT", "2100000");

        put("WEB_TINY_URLS_DIRECTORY", ICEConfiguration.resolveVariables("${MUSE_HOME}/proxy/webcontexts/Services/tmp/TinyURL"));
        
        put("WEB_TINY_URLS_TIMEOUT", "1800000");

        put("WEB_RWP_STATE_LINGER", "1000");
        
        put("MAX_SUBSEQUENT_CLIENTS", "-1");
        
        // This path keeps its ${MUSE_HOME} placeholder unresolved, unlike the stylesheet paths
        // above.
        put("SERVER_IPS_CUSTOM_STATISTICS_CONFIGURATION_FILE", "${MUSE_HOME}/proxy/modules/statistics/server/ServerIPsCustomStatistics.xml");
        
        // SERVER_TOKENS_ENABLED is stored as a Boolean object, not as text. It comes from the
        // enabled attribute, which defaults to "true".
        String ste = configuration.getAttributeRawValue("SERVER_TOKENS", "enabled",SERVER_TOKENS_ENABLED);
        put("SERVER_TOKENS_ENABLED", Boolean.valueOf(ste));
        // The token template, "${PRODUCT_ID}/${VERSION}" by default, has both parameters filled
        // from Constants and MuseProxy.getVersion before it is stored.
        String st = configuration.getRawValue("SERVER_TOKENS", SERVER_TOKENS);
        Map<String, String> paramTokens = new HashMap<String, String>();
        paramTokens.put("PRODUCT_ID", Constants.getProperty("PRODUCT_ID"));
        paramTokens.put("VERSION", MuseProxy.getVersion());
        putString("SERVER_TOKENS", MuseProxyServerUtils.replaceParameters(st, paramTokens, false, null));
        
        //Objects Stream (WS) Configuration
        putString("OBJECTS_STREAM_MAX_OBJECTS", String.valueOf(OBJECTS_STREAM_MAX_OBJECTS));
        
        putString("OBJECTS_STREAM_MAX_OBJECT_SIZE", String.valueOf(OBJECTS_STREAM_MAX_OBJECT_SIZE));
        
        putString("OBJECTS_STREAM_CYCLE_READ_TIMEOUT", configuration.getRawValue("OBJECTS_STREAM_CYCLE_READ_TIMEOUT", String.valueOf(OBJECTS_STREAM_CYCLE_READ_TIMEOUT)));
        
        putString("OBJECTS_STREAM_CYCLE_WRITE_TIMEOUT", configuration.getRawValue("OBJECTS_STREAM_CYCLE_WRITE_TIMEOUT", String.valueOf(OBJECTS_STREAM_CYCLE_WRITE_TIMEOUT)));
        
        putString("OBJECTS_STREAM_READ_TIMEOUT", configuration.getRawValue("OBJECTS_STREAM_READ_TIMEOUT", String.valueOf(OBJECTS_STREAM_READ_TIMEOUT)));
        
        putString("OBJECTS_STREAM_READ_RETRY", configuration.getRawValue("OBJECTS_STREAM_READ_RETRY", String.valueOf(OBJECTS_STREAM_READ_RETRY)));
        
        putString("REUSABLE_THREADS_CYCLE_TIMEOUT", String.valueOf(REUSABLE_THREADS_CYCLE_TIMEOUT));
        
        //End Objects Stream (WS) Configuration
        
        putString("USE_MULTIPART_TMP_AFTER", configuration.getRawValue("USE_MULTIPART_TMP_AFTER", String.valueOf(USE_MULTIPART_TMP_AFTER)));

        //Format access logs
        String type = configuration.getRawValueBySelector("/ICE-CONFIG/LOGGER[@name=\"access\"]/LOG_FORMAT/@type", "");
        // LOG_ACCESS_FORMAT is taken from the access logger's LOG_FORMAT only when its type
        // attribute is "apache", in any case. Otherwise the key is not written.
        if("apache".equalsIgnoreCase(type)){
        	putString("LOG_ACCESS_FORMAT", configuration.getRawValueBySelector("/ICE-CONFIG/LOGGER[@name=\"access\"]/LOG_FORMAT", null));
        }

        // Same guard as SOCKET_BACKLOG: zero, negative or non-numeric values fall back to 4096.
        String rawMaxDynHost = configuration.getRawValue("MAX_DYN_HOST", String.valueOf(MAX_DYN_HOST));
        try{
            int maxDynHost = Integer.parseInt(rawMaxDynHost);
            if (maxDynHost <= 0){
            	maxDynHost = MAX_DYN_HOST;
            }
            putString("MAX_DYN_HOST", ""+maxDynHost);
        }
        catch (NumberFormatException e){
            putString("MAX_DYN_HOST", ""+MAX_DYN_HOST);
        }
        
        putString("USAGE_LIMITS_ENABLED", configuration.getRawValue("USAGE_LIMITS_ENABLED"));
        
        putString("KEYSTORE_DIRECTORY", configuration.getRawValue("KEYSTORE_DIRECTORY",KEYSTORE_DIRECTORY));
        
        // LOCALE defaults to "en". splitLocale turns "pt_BR" into "pt" and "BR", and "en" into
        // "en" and "". The Locale built from the pair is stored alongside the two strings.
        String locale = configuration.getRawValue("LOCALE", DEFAULT_LANGUAGE);
        String[] langCtry = splitLocale(locale);
        putString("LOCALE_LANGUAGE",langCtry[0]);
        putString("LOCALE_COUNTRY",langCtry[1]);
        put("LOCALE",new Locale(langCtry[0], langCtry[1]));
        
        putString("UNSAFE_HOST_CHARS", configuration.getRawValue("UNSAFE_HOST_CHARS"));

        putString("EXTENDED_NAVIGATION_SESSION_ID", configuration.getRawValue("EXTENDED_NAVIGATION_SESSION_ID", EXTENDED_NAVIGATION_SESSION_ID));

        // Both cookie configurations are built before anything is saved, so the validator sees the
        // pair together. Only a valid pair lets the remaining loaders run.
        PrimaryCookieConfig primaryCookieConfig = PrimaryCookieConfigLoader.getCookieConfigInstance(configuration);
        SecondaryCookieConfig secondaryCookieConfig = SecondaryCookieConfigLoader.getCookieConfigInstance(configuration);

        if(CookieConfigValidator.validate(primaryCookieConfig, secondaryCookieConfig)) {
                //Load The Primary Cookie Configuration.
                PrimaryCookieConfigLoader.saveConfig(this, primaryCookieConfig);
                //Load The Secondary Cookie Configuration.
                SecondaryCookieConfigLoader.saveConfig(this, secondaryCookieConfig);
                
                //Load the IPMapConfiguration 
                IPMapConfigurationLoader.saveConfig(this, configuration);
                // The IP map and location service loaders read their own elements from the same
                // configuration object and write into this instance.
                IPLocationServiceManager.saveConfig(this, configuration);
                
	        putString("LAX_HEADER_PARSE", configuration.getRawValue("LAX_HEADER_PARSE", LAX_HEADER_PARSE));
	
	        putString("JDK_REGEX", configuration.getRawValue("JDK_REGEX", JDK_REGEX));
	        
	        putString("KEEP_HEADER_ORDER", configuration.getRawValue("KEEP_HEADER_ORDER", KEEP_HEADER_ORDER));
	        
	        // These static hooks run only while MuseProxy has no Options registered. An instance
	        // built later therefore leaves the static Request header-parsing setting as the first
	        // instance set it.
	        if (MuseProxy.getOptions() == null){
	        	setRequestLaxHeaderParse(this);
		        setXFFProcessor(this);
		        setJDKRegex(this);
		        setKeepHeaderOrder(this);
	        }
	        
	        // Marked initialized only here, after every key above has been written.
	        setInitialized(true);
        } else {
                throw new IllegalStateException("The SECONDARY_COOKIE_CONFIG element cannot be enabled without the PRIMARY_COOKIE_CONFIG element.");
        }
	}

    /**
     * Sets lax header parsing on {@link Request} from the LAX_HEADER_PARSE option.
     *
     * @param options is Options instance with set LAX_HEADER_PARSE
     */
    public static void setRequestLaxHeaderParse(Options options)
    {
        // Reads the LAX_HEADER_PARSE entry written by the constructor and pushes it into a static
        // setting on Request, so it applies to the whole process, not to one instance.
        boolean laxHeaderParse = options.getBoolean("LAX_HEADER_PARSE");
        Request.setLAXHeaderParse(laxHeaderParse);
    }

    public static void setKeepHeaderOrder(Options options)
    {
        Boolean.parseBoolean(options.getRawString("KEEP_HEADER_ORDER"));
    }
    
    public static void setXFFProcessor(Options options){
    }

    public static void setJDKRegex(Options options)
    {
        Boolean.parseBoolean(options.getRawString("JDK_REGEX"));
    }
    
    /**
     * Always returns a two-element array, language then country, each trimmed. Null gives {"",""},
     * and parts after the second underscore are ignored, so "ja_JP_JP" gives {"ja","JP"}.
     */
    public static String[] splitLocale(String locale){
    	String[] response = {"",""};
        if(locale != null){
        	String[] langCtry = locale.split("_");
        	response[0] = langCtry[0].trim();
        	if(langCtry.length > 1){
        		response[1] = langCtry[1].trim();
        	}
        }
        return response;
    }

    /**
     * True when an upstream host is set with a positive port, or, failing that, when a PAC
     * location is set. PROXY_PORT is converted through the superclass getInteger.
     */
    boolean useHttpProxy() {
    	if(getString("PROXY_HOST").length() > 0 && getInteger("PROXY_PORT") > 0) {
    		return true;
    	} else if(getString("PROXY_PAC")!=null && getString("PROXY_PAC").length()>0) {
    		return true;
    	}
    	return false;
    }

    /**
     * Uses the same tests as useHttpProxy, so both schemes go through the upstream proxy together.
     */
    boolean useHttpsProxy() {
    	if(getString("PROXY_HOST").length() > 0 && getInteger("PROXY_PORT") > 0) {
    		return true;
    	} else if(getString("PROXY_PAC")!=null && getString("PROXY_PAC").length()>0) {
    		return true;
    	}
    	return false;
    }
}
