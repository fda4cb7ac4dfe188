/*
 * Builds the proxy's main settings store from a configuration file. The constructor reads each
 * element through a configuration object and falls back to this class's static defaults, checking
 * or coercing some values. It writes strings, split arrays, maps and sets into the inherited store
 * through putString and put, and calls setInitialized(true) only after everything succeeds. Static
 * initializers capture the file encoding and, by JVM vendor and version, pick the SSL protocol
 * names the filters accept. The cookie configurations are loaded, cross-validated and saved last.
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
import com.soldetix.muse.proxy.util.GlobalInfoBaseUtils;
import com.soldetix.muse.proxy.util.MuseProxyServerUtils;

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
 * Settings holder whose keys mostly mirror the configuration element names; besides the read
 * values it stores derived entries such as *_SPLIT arrays, keystore maps by IP and fixed
 * stylesheet paths.
 */
public class Options extends UserPrefs {
  private static final long serialVersionUID = System.currentTimeMillis();

  /**
   * Holds the file.encoding system property, read once at class load; it stays null when the
   * property is unset, because the one-argument action has a null default.
   */
  public static String ENCODING = null;
  static {
     // doPrivileged runs the property read with this class's own permissions, so it also works
     // when a security manager restricts the calling code.
     ENCODING = (String)AccessController.doPrivileged(
      new GetProxyPropertyAction("file.encoding"));
  }

  /**
   * Fallback values passed to getRawValue when an element is missing; paths keep the ${MUSE_HOME}
   * variable unexpanded unless resolveVariables is applied, as it is for the stylesheet entries
   * further down.
   */
  public static final int PORT = 9797;
  public static final boolean PORT_ENABLED = true;
  public static final int SSL_PORT = 9443;
  public static final boolean SSL_PORT_ENABLED = true;
  public static final String SSL_KEYSTORE_FILE = "${MUSE_HOME}/proxy/proxy.keystore";
  public static final String SSL_KEYSTORE_PASSWORD = "changeit";
  public static final String KEYSTORE_DIRECTORY = "${MUSE_HOME}/proxy/keystores";
  public static final int CLEANUP_INTERVAL = 60000;
  public static final int REFRESH_INTERVAL = 300000;
  public static final boolean JMX_ENABLED = false;
  public static final int JMX_PORT = 9798;
  public static final String PROXY_HOST = "";
  public static final String ID = "";
  public static final String LOG_CLASS = "com.soldetix.ice.util.log.ICETextLog";
  public static final String LOG_LEVEL = "NOTICE";
  public static final String LOG_FILE_NAME = "${MUSE_HOME}/proxy/logs/MuseProxy.log";
  /**
   * 100*1024 evaluates to 102400.
   */
  public static final long   LOG_FILE_SIZE  = 100*1024;
  public static final int LOG_MAX_BACKUP_INDEX = 10;
  public static final String LOG_FORMAT = "{0, date, medium} {0, time, medium}: {1}: {2}: {3}";
  public static final String PROXY_PAC = "";
  public static final String HOSTS_FILE = "${MUSE_HOME}/proxy/hosts.xml";
  public static final String PASSWORDS_FILE = "${MUSE_HOME}/proxy/passwords.xml";
  public static final String JAAS_CONFIG_FILE = "${MUSE_HOME}/proxy/jaas.config";  
  public static final String TEMPORARY_DIRECTORY = "${MUSE_HOME}/proxy/tmp";
  public static final String STATISTICS_CONFIGURATION_FILE = "${MUSE_HOME}/proxy/modules/statistics/MuseProxyStatistics.xml";
  public static final String CACHE_DIR = "${MUSE_HOME}/proxy/cache";
  /**
   * Taken from the XML entity resolver class so both use the same resolver name.
   */
  public static final String RESOLVER = ICEXmlEntityResolver.RESOLVER;
  public static final int READ_TIMEOUT = 300000;
  public static final int KEEP_ALIVE_INTERVAL = 30000;
  
  /**
   * Target-side defaults stored as strings for TARGET_CONNECT_TIMEOUT, TARGET_READ_TIMEOUT and
   * TARGET_KEEP_ALIVE_INTERVAL.
   */
  public static final int TARGET_CONNECT_TIMEOUT = 180000;
  public static final int TARGET_READ_TIMEOUT = 180000;
  public static final int TARGET_KEEP_ALIVE_INTERVAL = 30000;        
  
  public static final String GLOBAL_IB_HOST = "factory.infobase.example";
  public static final int GLOBAL_IB_PORT = 80;    

  /**
   * Storage kind names; MEMORY is the default for NAVIGATION_SESSION_STORAGE.
   */
  public static final String MEMORY = "memory";
  public static final String JCS = "jcs";

  /**
   * Thread pool defaults, each stored as a string when its element is absent.
   */
  public static final int START_THREADS = 5 , MIN_IDLE_THREADS = 15 , MAX_IDLE_THREADS = 30 ,
    MAX_THREADS = 1024;
  /**
   * Replaces SOCKET_BACKLOG when that value is missing, not an integer, or zero or below.
   */
  public static final int DEFAULT_SOCKET_BACKLOG = 1024;

  /**
   * Replaces MAX_DYN_HOST under the same rules as the socket backlog: non-numeric, zero or
   * negative values fall back to 4096.
   */
  public static final int MAX_DYN_HOST = 4096; 
  public static final int OBJECTS_STREAM_MAX_OBJECTS = 4, OBJECTS_STREAM_MAX_OBJECT_SIZE = 8192;
  /**
   * The last default is 20*60*1000 = 1,200,000.
   */
  public static final long OBJECTS_STREAM_CYCLE_READ_TIMEOUT = 100, OBJECTS_STREAM_CYCLE_WRITE_TIMEOUT = 100, OBJECTS_STREAM_READ_TIMEOUT = 20*60*1000;
  public static final boolean OBJECTS_STREAM_READ_RETRY = true;  
  public static final long REUSABLE_THREADS_CYCLE_TIMEOUT = 10000;
  
  /**
   * Both sets stay null unless the static block below recognizes the JVM; a null set makes the
   * matching filter return its input unchanged.
   */
  public static Set sslEnabledProtocols = null;
  public static Set sslProtocol = null;  
  public static final String SERVLET_ENGINE_CONFIG = "${MUSE_HOME}/proxy/ServletEngine.xml";
  public static final boolean SERVLET_ENGINE_FORCE_CLEAN = true;
  public static final String ALLOW_PROXY_PROTOCOL_PROTO = "true";
  public static final String TRUST_X_FORWARDED_PROTO = "true";
  public static final String REMOVE_XFF = "true";
  public static final String REMOVE_XFP = "true";
  public static final String ANONYMOUS_CONFIG = "true";
  /**
   * Default -1 is stored as the string "-1" for USE_MULTIPART_TMP_AFTER.
   */
  public static final int USE_MULTIPART_TMP_AFTER = -1;  
  /**
   * The two placeholders are replaced in the constructor with the product id property and the
   * running version.
   */
  public static final String SERVER_TOKENS = "${PRODUCT_ID}/${VERSION}";  
  public static final String SERVER_TOKENS_ENABLED = "true";

  // Locale
  public static final String DEFAULT_LANGUAGE = "en";
  public static final String DEFAULT_COUNTRY = "";
  public static final Locale DEFAULT_LOCALE = Locale.ENGLISH;

  static {
    // Chooses the accepted protocol names by JVM vendor and version prefix; a vendor that matches
    // neither checked name, or a version outside the listed prefixes, leaves both sets null.
    String sslJREVersion = System.getProperty("java.version");
    String sslJREVendor = System.getProperty("java.specification.vendor");
    if (sslJREVendor != null && (sslJREVendor.contains("Oracle") || sslJREVendor.contains("Sun"))) { 
      // Version strings of this family start with "1.6.", so the trailing dot keeps e.g. "1.60"
      // from matching.
      if (sslJREVersion.startsWith("1.6.")) { //JAVA 6 (jre1.6.x)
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
      } else if ((sslJREVersion.startsWith("1.7.")) || (sslJREVersion.startsWith("1.8.")) || (sslJREVersion.startsWith("9")) || (sslJREVersion.startsWith("10"))) {//JAVA 7,8,9,10 (jre1.{7,8,9,10}.x)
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
        
      } else if (sslJREVersion.startsWith("11") ||
                 sslJREVersion.startsWith("12")) {            //JAVA 11, 12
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

  /**
   * Keeps only the names present in sslEnabledProtocols, preserving input order. Null input gives
   * null, and a null set returns the array as passed. An empty result also gives null, so callers
   * treat null as "use the JVM default". Example on Java 8: {"TLSv1.2","TLSv1.3"} becomes
   * {"TLSv1.2"}.
   */
  public static String[] filterSslEnabledProtocols(String[] ep) {
    if (ep == null) {
      return (String[])null;
    }

    if (sslEnabledProtocols == null) {
      return ep;
    }

    List<String> l = new ArrayList<String>();
    for (int i=0; i< ep.length; i++) {
      if (sslEnabledProtocols.contains(ep[i])) {
        l.add(ep[i]);
      }
    }
    
    int n = l.size();
    if (n == 0) { 
      return (String[])null;
    }
    return (String[])l.toArray(new String[n]);
  }

  /**
   * Returns the name when it is in sslProtocol or when no set was chosen, otherwise null. The
   * lookup is case-sensitive, so "tls" is rejected even though "TLS" is accepted.
   */
  public static String filterSslProtocol(String ssl_prot) {
    if (ssl_prot == null) {
      return (String)null;
    }

    if (sslProtocol == null) {
      return (String)ssl_prot;
    }

    if (sslProtocol.contains(ssl_prot)) {
      return (String)ssl_prot;
    } else {
      return (String)null;
    }
  }

  /**
   * Loads the file a second time into its own configuration object after the superclass
   * constructor, then fills the store in a fixed order. The cookie step at the end can throw,
   * leaving the object uninitialized.
   */
  public Options(String configFile) throws Exception {
    super(configFile);
    ICEConfiguration ic = ICEConfigurationFactory.makeConfiguration();
    ic.load(configFile);
    String value = null;
    
    // PORT_EXTERNAL defaults to the port just read, so PORT 8080 with no external attribute stores
    // "8080" for both.
    String port = ic.getRawValue("PORT", String.valueOf(PORT));
    putString("PORT", port);
    putString("PORT_ENABLED", ic.getAttributeRawValue("PORT", "enabled", "true"));
    putString("PORT_EXTERNAL", ic.getAttributeRawValue("PORT", "external", "" + port));

    String sslPort = ic.getRawValue("SSL_PORT", String.valueOf(SSL_PORT));
    putString("SSL_PORT", sslPort);
    putString("SSL_PORT_ENABLED", ic.getAttributeRawValue("SSL_PORT", "enabled", "true"));
    putString("SSL_PORT_EXTERNAL", ic.getAttributeRawValue("SSL_PORT", "external", "" + sslPort));

    // Tracks whether any keystore without an ip attribute was seen; otherwise the built-in
    // defaults are stored after the loop.
    boolean defaultKSSet = false;
    Map<String, String> ksByIP = new HashMap<String, String>();
    Map<String, String> ksPwdByIP = new HashMap<String, String>();

    // A keystore without an ip attribute is the default one; the others are mapped by IP
    String sslKS, sslKSPwd, ip;
    // Walks SSL_KEYSTORE_FILE[1], [2], … using 1-based selector indexes and stops at the first
    // missing one. Among entries without ip the last one wins, and a repeated ip keeps its last
    // file and password.
    for (int i=1;i<8192;i++) {
      sslKS = ic.getRawValueBySelector("SSL_KEYSTORE_FILE[" + i + "]", null);
      if (sslKS == null) {
        break;
      }
      // A keystore without its own password attribute gets the default password constant.
      sslKSPwd = ic.getRawValueBySelector("SSL_KEYSTORE_FILE[" + i + "]/@password", SSL_KEYSTORE_PASSWORD);
      ip = ic.getRawValueBySelector("SSL_KEYSTORE_FILE[" + i + "]/@ip", null);
      if (ip == null) {
        putString("SSL_KEYSTORE_FILE", sslKS);
        putString("SSL_KEYSTORE_PASSWORD", sslKSPwd);
        defaultKSSet = true;
      } else {
        ksByIP.put(ip, sslKS);
        ksPwdByIP.put(ip, sslKSPwd);
      }
    }
    if (!defaultKSSet) {
      putString("SSL_KEYSTORE_FILE", SSL_KEYSTORE_FILE);
      putString("SSL_KEYSTORE_PASSWORD", SSL_KEYSTORE_PASSWORD);
    }

    // The by-IP maps are stored only when non-empty, so readers must handle the keys being absent.
    if (ksByIP.size() > 0) {
      put("SSL_KS_BY_IP", ksByIP);
      put("SSL_KS_PWD_BY_IP", ksPwdByIP);
    }

    // The raw semicolon list is stored here; the filtered array is built further down as
    // SSL_ENABLED_PROTOCOLS_SPLIT.
    String sslEnabledProtocols = ic.getRawValue("SSL_ENABLED_PROTOCOLS");
    if (sslEnabledProtocols != null && sslEnabledProtocols.trim().length() > 0) {
      putString("SSL_ENABLED_PROTOCOLS", sslEnabledProtocols);
    }

    // A protocol rejected by filterSslProtocol is logged to the proxy log and stderr, and null is
    // still passed to putString for SSL_PROTOCOL.
    String sslProtocol = ic.getRawValue("SSL_PROTOCOL");
    if (sslProtocol != null && sslProtocol.trim().length() > 0) {
      sslProtocol = sslProtocol.trim();
      String resSslProtocol = Options.filterSslProtocol(sslProtocol);
      if (resSslProtocol == null) {
        MuseProxy.log(2, null, "Main Configuration SSL_PROTOCOL was specified to: [" + sslProtocol + "]. Due to the JVM supported protocols this must be ignored - " + " the JVM default will be used.");
        System.err.println("Main Configuration SSL_PROTOCOL was specified to: [" + sslProtocol + "]. Due to the JVM supported protocols this must be ignored - " + " the JVM default will be used.");
      }
      putString("SSL_PROTOCOL", resSslProtocol);
    }
    
    // Client-side counterpart of the server protocol handling above, with the same trimming,
    // filtering and logging.
    String sslClientEnabledProtocols = ic.getRawValue("SSL_CLIENT_ENABLED_PROTOCOLS");
    if (sslClientEnabledProtocols != null && sslClientEnabledProtocols.trim().length() > 0) {
      putString("SSL_CLIENT_ENABLED_PROTOCOLS", sslClientEnabledProtocols);
    }

    String sslClientProtocol = ic.getRawValue("SSL_CLIENT_PROTOCOL");
    if (sslClientProtocol != null && sslClientProtocol.trim().length() > 0) {
      sslClientProtocol = sslClientProtocol.trim();
      String resSslClientProtocol = Options.filterSslProtocol(sslClientProtocol);
      if (resSslClientProtocol == null) {
        MuseProxy.log(2, null, "Main Configuration SSL_CLIENT_PROTOCOL was specified to: [" + sslClientProtocol + "]. Due to the JVM supported protocols this must be ignored - " + " the JVM default will be used.");
        System.err.println("Main Configuration SSL_CLIENT_PROTOCOL was specified to: [" + sslClientProtocol + "]. Due to the JVM supported protocols this must be ignored - " + " the JVM default will be used.");
      }
      putString("SSL_CLIENT_PROTOCOL", resSslClientProtocol);
    }

    // This local String shadows the static Set of the same name; the static set is still used,
    // through Options.filterSslEnabledProtocols. Tokens are trimmed, and empty ones such as in
    // "TLSv1.2;;" are dropped.
    if (sslEnabledProtocols != null) {
      StringTokenizer strTok= new StringTokenizer(sslEnabledProtocols, ";");
      List<String> sep = new ArrayList();
      String proto;
      while(strTok.hasMoreTokens()) {
        proto = strTok.nextToken();
        if (proto.trim().length() > 0) {
          sep.add(proto.trim());
        }
      }
      int n = sep.size();
      if (n > 0) {
        String[] initSep =  (String[])sep.toArray(new String[n]);
        String[] resultSep =  Options.filterSslEnabledProtocols(initSep);
        if (resultSep == null) {
            MuseProxy.log(2, null, "Main Configuration SSL_ENABLED_PROTOCOLS was specified to: [" + sslEnabledProtocols + "]. Due to the JVM supported protocols this must be ignored - " + " the JVM default will be used.");
            System.err.println("Main Configuration SSL_ENABLED_PROTOCOLS was specified to: [" + sslEnabledProtocols + "]. Due to the JVM supported protocols this must be ignored - " + " the JVM default will be used.");
        } else if (initSep.length != resultSep.length) {
            String res = "";
            for (int i=0;i<resultSep.length;i++) {
              if (i>0) {
                res = res + ";";
              }
              res = res + resultSep[i];
            }
            MuseProxy.log(2, null, "Main Configuration SSL_ENABLED_PROTOCOLS was specified to: [" + sslEnabledProtocols + "]. Due to the JVM supported protocols only these will be used [" + res + "].");
            System.err.println("Main Configuration SSL_ENABLED_PROTOCOLS was specified to: [" + sslEnabledProtocols + "]. Due to the JVM supported protocols only these will be used [" + res + "].");
        }
        // resultSep is null when every name was rejected, so the split key may hold null.
        put("SSL_ENABLED_PROTOCOLS_SPLIT", resultSep);
      }
    }
    
    // Same splitting, filtering and logging for the client list, stored under
    // SSL_CLIENT_ENABLED_PROTOCOLS_SPLIT.
    if (sslClientEnabledProtocols != null) {
      StringTokenizer strTok= new StringTokenizer(sslClientEnabledProtocols, ";");
      List<String> cep = new ArrayList();
      String proto;
      while(strTok.hasMoreTokens()) {
        proto = strTok.nextToken();
        if (proto.trim().length() > 0) {
          cep.add(proto.trim());
        }
      }
      int n = cep.size();
      if (n > 0) {
        String[] initCep =  (String[])cep.toArray(new String[n]);
        String[] resultCep =  Options.filterSslEnabledProtocols(initCep);
        if (resultCep == null) {
            MuseProxy.log(2, null, "Main Configuration SSL_CLIENT_ENABLED_PROTOCOLS was specified to: [" + sslClientEnabledProtocols + "]. Due to the JVM supported protocols this must be ignored - the JVM default will be used.");
            System.err.println("Main Configuration SSL_CLIENT_ENABLED_PROTOCOLS was specified to: [" + sslClientEnabledProtocols + "]. Due to the JVM supported protocols this must be ignored - the JVM default will be used.");
        } else if (initCep.length != resultCep.length) {
            String res = "";
            for (int i=0;i<resultCep.length;i++) {
              if (i>0) {
                res = res + ";";
              }
              res = res + resultCep[i];
            }
            MuseProxy.log(2, null, "Main Configuration SSL_CLIENT_ENABLED_PROTOCOLS was specified to: [" + sslClientEnabledProtocols + "]. Due to the JVM supported protocols only these will be used [" + res + "].");
            System.err.println("Main Configuration SSL_CLIENT_ENABLED_PROTOCOLS was specified to: [" + sslClientEnabledProtocols + "]. Due to the JVM supported protocols only these will be used [" + res + "].");
        }
        put("SSL_CLIENT_ENABLED_PROTOCOLS_SPLIT", resultCep);
      }
    }    

    putString("JMX_ENABLED", ic.getRawValue("JMX_ENABLED", String.valueOf(JMX_ENABLED)));
    putString("JMX_PORT", ic.getRawValue("JMX_PORT", String.valueOf(JMX_PORT)));
    putString("RMI_SERVER_ADDRESS", ic.getRawValue("RMI_SERVER_ADDRESS", ""));
    

    // String.valueOf on a String constant just returns it.
    putString("GLOBAL_IB_HOST", ic.getRawValue("GLOBAL_IB_HOST", String.valueOf(GLOBAL_IB_HOST)));
    // The port is stored only if it parses as an int; otherwise nothing is stored for
    // GLOBAL_IB_PORT and only a log line records it.
    try {
      value = ic.getRawValue("GLOBAL_IB_PORT", String.valueOf(GLOBAL_IB_PORT));
      Integer.parseInt(value);
      putString("GLOBAL_IB_PORT", value);
    }
    catch (NumberFormatException nfe) {
      MuseProxy.log(1, this.getClass().getSimpleName(), "Number format exception: GLOBAL_IB_PORT");
    }
    // No default is given, so these entries receive whatever getRawValue returns for a missing
    // element.
    putString("GLOBAL_IB_USER", ic.getRawValue("GLOBAL_IB_USER"));
    putString("GLOBAL_IB_PASSWORD", ic.getRawValue("GLOBAL_IB_PASSWORD"));
    // Encryption defaults to the NONE member's name when the password element has no encryption
    // attribute.
    putString("GLOBAL_IB_PASSWORD_ENCRYPTION", ic.getAttributeRawValue("GLOBAL_IB_PASSWORD", "encryption", GlobalInfoBaseUtils.GlobalInfoBasePasswordEncryption.NONE.toString()));
    
    putString("PROXY_HOST", ic.getRawValue("PROXY_HOST", PROXY_HOST));
    putString("PROXY_PORT", ic.getRawValue("PROXY_PORT"));
    putString("PROXY_AUTHORIZATION_USER_NAME", ic.getRawValue("PROXY_AUTHORIZATION_USER_NAME",""));
    putString("PROXY_AUTHORIZATION_USER_PASSWORD", ic.getRawValue("PROXY_AUTHORIZATION_USER_PASSWORD",""));
    putString("PROXY_PAC", ic.getRawValue("PROXY_PAC", PROXY_PAC));
    putString("HOSTS_FILE", ic.getRawValue("HOSTS_FILE", HOSTS_FILE));
    putString("PASSWORDS_FILE", ic.getRawValue("PASSWORDS_FILE", PASSWORDS_FILE));
    putString("TEMPORARY_DIRECTORY", ic.getRawValue("TEMPORARY_DIRECTORY", TEMPORARY_DIRECTORY));
    putString("STATISTICS_CONFIGURATION_FILE", ic.getRawValue("STATISTICS_CONFIGURATION_FILE", STATISTICS_CONFIGURATION_FILE));
    // Any value other than exactly "true" or "false" (e.g. "TRUE" or "yes") is replaced with
    // "false" and logged.
    value = ic.getRawValue("KEEP_ALIVE", String.valueOf(false));
    if (!(value.equals("true")) && !(value.equals("false"))) {
      putString("KEEP_ALIVE", "false");
      MuseProxy.log(1, this.getClass().getSimpleName(), "KEEP_ALIVE value must be \"true\" or \"false\". Using \"false\" by default.");
    }
    else {
        putString("KEEP_ALIVE", value);
    }
    putString("READ_TIMEOUT", ic.getRawValue("READ_TIMEOUT", String.valueOf(READ_TIMEOUT)));
    putString("KEEP_ALIVE_INTERVAL", ic.getRawValue("KEEP_ALIVE_INTERVAL", String.valueOf(KEEP_ALIVE_INTERVAL)));
    
    value = ic.getRawValue("TARGET_KEEP_ALIVE", String.valueOf(false));
    if (!(value.equals("true")) && !(value.equals("false"))) {
      putString("TARGET_KEEP_ALIVE", "false");
      MuseProxy.log(1, this.getClass().getSimpleName(), "TARGET_KEEP_ALIVE value must be \"true\" or \"false\". Using \"false\" by default.");
    }
    else {
        putString("TARGET_KEEP_ALIVE", value);
    }
    
    value = ic.getRawValue("TUNNEL_KEEP_ALIVE", String.valueOf(false));
    if (!(value.equals("true")) && !(value.equals("false"))) {
      putString("TUNNEL_KEEP_ALIVE", "false");
      MuseProxy.log(1, this.getClass().getSimpleName(), "TUNNEL_KEEP_ALIVE value must be \"true\" or \"false\". Using \"false\" by default.");
    }
    else {
        putString("TUNNEL_KEEP_ALIVE", value);
    }
    
    // Besides storing the flag, this sets the process-wide http.keepAlive system property, which
    // controls connection reuse for java.net HTTP connections in the whole JVM; an invalid value
    // is treated as "true".
    value = ic.getRawValue("TARGET_PROXY_CONNECTION", String.valueOf(true));
    if (!(value.equals("true")) && !(value.equals("false"))) {
      putString("TARGET_PROXY_CONNECTION", "true");
      System.setProperty("http.keepAlive", "true");
      MuseProxy.log(1, this.getClass().getSimpleName(), "TARGET_PROXY_CONNECTION value must be \"true\" or \"false\". Using \"true\" by default.");
    }
    else {
        putString("TARGET_PROXY_CONNECTION", value);
        if (value.equals("false")) {
            System.setProperty("http.keepAlive", "false");
        } else System.setProperty("http.keepAlive", "true");
    }        
    
    putString("TARGET_CONNECT_TIMEOUT", ic.getRawValue("TARGET_CONNECT_TIMEOUT", String.valueOf(TARGET_CONNECT_TIMEOUT)));
    putString("TARGET_READ_TIMEOUT", ic.getRawValue("TARGET_READ_TIMEOUT", String.valueOf(TARGET_READ_TIMEOUT)));
    putString("TARGET_KEEP_ALIVE_INTERVAL", ic.getRawValue("TARGET_KEEP_ALIVE_INTERVAL", String.valueOf(TARGET_KEEP_ALIVE_INTERVAL)));
    
    // Unlike the keep-alive flags, an invalid CACHE_ENABLED value is only logged and leaves the
    // key unset. CACHE_SOURCE_IP is stored only when the sourceIP attribute reads as "true",
    // ignoring case.
    value = ic.getRawValue("CACHE_ENABLED", "false");
    if (!(value.equals("true")) && !(value.equals("false"))) {
      MuseProxy.log(1, this.getClass().getSimpleName(), "CACHE_ENABLED value must be \"true\" or \"false\"");
    }
    else {
      putString("CACHE_ENABLED", value);
      boolean cacheSourceEnabled = Boolean.valueOf(ic.getAttributeRawValue("CACHE_ENABLED", "sourceIP")).booleanValue();
      if (cacheSourceEnabled) {
          putString("CACHE_SOURCE_IP", "true");
      }
    }
    putString("CACHE_DIR", ic.getRawValue("CACHE_DIR", CACHE_DIR));
    // Cache defaults: 16777216 is 16×1024×1024, 268435456 is 256×1024×1024, and 1048576 is
    // 1024×1024.
    value = ic.getRawValue("CACHE_MAX_OBJECTS", String.valueOf(1024));
    putString("CACHE_MAX_OBJECTS", value);
    value = ic.getRawValue("CACHE_MAX_OBJECT_SIZE", String.valueOf(16777216));
    putString("CACHE_MAX_OBJECT_SIZE", value);
    value = ic.getRawValue("CACHE_MIN_OBJECT_SIZE", String.valueOf(0));
    putString("CACHE_MIN_OBJECT_SIZE", value);
    value = ic.getRawValue("CACHE_MAX_SIZE", String.valueOf(268435456));
    putString("CACHE_MAX_SIZE", value);
    value = ic.getRawValue("CACHE_MIN_FREE_SLOTS", String.valueOf(32));
    putString("CACHE_MIN_FREE_SLOTS", value);
    value = ic.getRawValue("CACHE_MIN_FREE_SPACE", String.valueOf(1048576));
    putString("CACHE_MIN_FREE_SPACE", value);
    putString("SESSION_TIMEOUT", ic.getRawValue("SESSION_TIMEOUT", ""));
    putString("CLEANUP_INTERVAL", ic.getRawValue("CLEANUP_INTERVAL", String.valueOf(CLEANUP_INTERVAL)));
    putString("REFRESH_INTERVAL", ic.getRawValue("REFRESH_INTERVAL", String.valueOf(REFRESH_INTERVAL)));
    putString("X_FORWARDED_FOR", ic.getRawValue("X_FORWARDED_FOR", "false"));
    putString("START_THREADS", ic.getRawValue("START_THREADS", String.valueOf(START_THREADS)));
    putString("MIN_IDLE_THREADS", ic.getRawValue("MIN_IDLE_THREADS", String.valueOf(MIN_IDLE_THREADS)));
    putString("MAX_IDLE_THREADS", ic.getRawValue("MAX_IDLE_THREADS", String.valueOf(MAX_IDLE_THREADS)));
    putString("MAX_THREADS", ic.getRawValue("MAX_THREADS", String.valueOf(MAX_THREADS)));
    // COOKIE_SUFFIX becomes the ID only when the cookieSuffix attribute is true (its default) and
    // the ID is not blank; otherwise it is the empty string.
    String id = ic.getRawValue("ID", ID);
    putString("ID", id);
    String cs =ic.getAttributeRawValue("ID", "cookieSuffix", "true");
    if (Boolean.valueOf(cs).booleanValue()) {
        if (id != null && id.trim().length() > 0) {
          putString("COOKIE_SUFFIX", id );
        } else {
          putString("COOKIE_SUFFIX", "" );
        }
    } else {
        putString("COOKIE_SUFFIX", "" );
    }
    // ID_COOKIE
    String idCookieStr =ic.getAttributeRawValue("ID", "cookie", "false");
    boolean idCookie = false;
    if (Boolean.valueOf(idCookieStr).booleanValue()) {
        if (id != null && id.trim().length() > 0) {
          putString("ID_COOKIE", "true" );
          idCookie = true;
        } 
    }

    
    putString("REQUEST_HANDLERS_CONFIGURATION_FILE", ic.getRawValue("REQUEST_HANDLERS_CONFIGURATION_FILE", ""));
    // getRawValue has no default here; a null or non-numeric value raises NumberFormatException
    // and lands in the fallback branch.
    String rawSocketBacklog = ic.getRawValue("SOCKET_BACKLOG");
    try {
      int socketBacklog = Integer.parseInt( rawSocketBacklog );
      if( socketBacklog <= 0 )
        socketBacklog = DEFAULT_SOCKET_BACKLOG;
      putString("SOCKET_BACKLOG", "" + socketBacklog );
    } catch (NumberFormatException nfe) {
      putString("SOCKET_BACKLOG", String.valueOf(DEFAULT_SOCKET_BACKLOG));
    }

    putString("BINDADDRESS", ic.getRawValue("BINDADDRESS",""));
    // Unlike the StringTokenizer splits above, String.split keeps inner empty tokens ("a;;b" gives
    // "a", "", "b") but drops trailing ones. The proto attribute is read only when a list is
    // configured.
    String appr = ic.getRawValue("ALLOW_PROXY_PROTOCOL", "");
    if (appr != null && appr.trim().length() > 0) {
        putString("ALLOW_PROXY_PROTOCOL", appr);
        String[] tmp = appr.split(";");
        for (int i=0; i<tmp.length;i++) {
          tmp[i] = tmp[i].trim();
        }
        put("ALLOW_PROXY_PROTOCOL_SPLIT", tmp);
        putString("ALLOW_PROXY_PROTOCOL_PROTO", ic.getAttributeRawValue("ALLOW_PROXY_PROTOCOL", "proto", ALLOW_PROXY_PROTOCOL_PROTO));
    } 

    putString("REMOVE_XFF", ic.getRawValue("REMOVE_XFF", REMOVE_XFF));
    putString("REMOVE_XFP", ic.getRawValue("REMOVE_XFP", REMOVE_XFP));
    putString("TRUST_X_FORWARDED_PROTO", ic.getRawValue("TRUST_X_FORWARDED_PROTO", TRUST_X_FORWARDED_PROTO));

    // Same raw-plus-split storage as ALLOW_PROXY_PROTOCOL, without an attribute.
    String axff = ic.getRawValue("ALLOW_X_FORWARDED_FOR", "");
    if (axff != null && axff.trim().length() > 0) {
        putString("ALLOW_X_FORWARDED_FOR", axff);
        String[] tmp = axff.split(";");
        for (int i=0; i<tmp.length;i++) {
          tmp[i] = tmp[i].trim();
        }
        put("ALLOW_X_FORWARDED_FOR_SPLIT", tmp);
    } 

    // Names are lower-cased with Locale.ROOT so the result does not depend on the default locale.
    // An empty value is warned about but still stored.
    String srvNames = ic.getRawValue("SERVER_NAMES", "");
    if (srvNames != null) {
      srvNames = srvNames.toLowerCase( Locale.ROOT);
    }
    if (srvNames == null || srvNames.trim().length() == 0) {
      MuseProxy.log(2, "Options", "SERVER_NAMES is emtpy. It should be set to a semicolon separated list of fully qualified domain names associated in the DNS with the current proxy instance.");
      System.err.println("Main Configuration SERVER_NAMES is empty. It should be set to a semicolon separated list of fully qualified domain names associated in the DNS with the current proxy instance.");
    }
    putString("SERVER_NAMES", srvNames);

    // StringTokenizer skips empty tokens, and each one is trimmed. For example, "x; y" yields the
    // list ["x","y"], and the set gives the same names for membership tests.
    StringTokenizer strTok= new StringTokenizer(srvNames, ";");
    List<String> proxyFQDNs = new ArrayList();
    while(strTok.hasMoreElements()) {
        proxyFQDNs.add( ((String)strTok.nextElement()).trim() );
    }
    put("SERVER_NAMES_SPLIT", proxyFQDNs);
    put("SERVER_NAMES_SET", new HashSet(proxyFQDNs));
    
    // Always the built-in path; there is no configuration element for it.
    putString("JAAS_CONFIG_FILE", JAAS_CONFIG_FILE);
    
    putString("IF_HTTP", ic.getRawValue("IF_HTTP"));
    putString("IF_HTTPS", ic.getRawValue("IF_HTTPS"));

    // Boolean.valueOf yields false for null or anything other than "true" ignoring case, so the
    // long scheme names are the default.
    boolean t3s = Boolean.valueOf(ic.getRawValue("SHORT_PROTOCOL_BY_HOST")).booleanValue();
    if (t3s) {
        putString("T3.http", "h");
        putString("T3.https", "s");
    } else {
        putString("T3.http", "http");
        putString("T3.https", "https");
    }

    putString("PERSISTENCE", ic.getRawValue("PERSISTENCE"));
    putString("USE_CONTENT_ENCODING", ic.getRawValue("USE_CONTENT_ENCODING"));

    putString("COOKIE_JS", ic.getRawValue("COOKIE_JS"));
    putString("EXPIRE_COOKIE_JS",ic.getAttributeRawValue("COOKIE_JS", "expire"));
    putString("COOKIE_JS_PERSIST", ic.getRawValue("COOKIE_JS_PERSIST"));
    
    // With ID_COOKIE on, the proxy-id cookie name from Constants is prepended, then the secondary
    // config's id cookie name if present. Example: rc "a;b", keyword K, secondary S gives
    // "S;K;a;b". rc defaults to "", so it is never null here.
    String rc = ic.getRawValue("REMOVE_COOKIES", "");
    if (idCookie) {
        String proxyID = Constants.getProperty("ID_KEYWORD");
        if (rc.trim().isEmpty()) {
            rc = proxyID;
        } else {
            rc = proxyID + ";" + rc;
        }

        String secondaryProxyIDCookieName = SecondaryCookieConfig.getProxyIDCookieName(ic, proxyID);
        if (secondaryProxyIDCookieName != null) {
          rc = secondaryProxyIDCookieName + ";" + rc;
        }
    }
    if (rc != null && !rc.trim().isEmpty()) {
        putString("REMOVE_COOKIES", rc);
        String[] tmp = rc.split(";");
        for (int i=0; i<tmp.length;i++) {
          tmp[i] = tmp[i].trim();
        }
        put("REMOVE_COOKIES_SPLIT", tmp);
    } 
    
    putString("ANONYMOUS_CONFIG", ic.getRawValue("ANONYMOUS_CONFIG", ANONYMOUS_CONFIG));
    
    // Stored only when the value parses to a positive int; parse errors are swallowed, so "0",
    // "-3" or "abc" leave the key unset.
    String ulmq = ic.getRawValue("USAGE_LIMITS_MAX_QUEUE");
    if (ulmq != null) {
      try {
        if (Integer.parseInt(ulmq) > 0) {
          putString("USAGE_LIMITS_MAX_QUEUE", ulmq);
        }
      } catch (Exception e) {}
    }
    
    putString("SERVLET_ENGINE_ENABLED", ic.getRawValue("SERVLET_ENGINE_ENABLED"));
    putString("SERVLET_ENGINE_CONFIG", ic.getRawValue("SERVLET_ENGINE_CONFIG", SERVLET_ENGINE_CONFIG));
    putString("SERVLET_ENGINE_FORCE_CLEAN", ic.getRawValue("SERVLET_ENGINE_FORCE_CLEAN", String.valueOf(SERVLET_ENGINE_FORCE_CLEAN)));
	
    putString("NAVIGATION_SESSION_STORAGE", ic.getRawValue("NAVIGATION_SESSION_STORAGE", MEMORY));
    
    // Resolved and made absolute now, so these entries hold real paths rather than variable
    // templates.
    put("ERROR_STYLESHEET_FILE", new File(ICEConfiguration.resolveVariables("${MUSE_HOME}/proxy/webcontexts/Public/www/stylesheets/ProxyError.xsl")).getAbsolutePath());
    put("ERROR_NO_RESOURCES_STYLESHEET_FILE", new File(ICEConfiguration.resolveVariables("${MUSE_HOME}/proxy/webcontexts/Public/www/stylesheets/ProxyErrorNoResources.xsl")).getAbsolutePath());
    put("JMX_STYLESHEETS_DIRECTORY", ICEConfiguration.resolveVariables("${MUSE_HOME}/proxy/webcontexts/Public/www/stylesheets/jmx"));
    
    put("NAVIGATION_MANAGER_ERROR_STYLESHEET_FILE", ICEConfiguration.resolveVariables("${MUSE_HOME}/proxy/webcontexts/NavigationManager/www/stylesheets/ProxyError.xsl"));
    // The two derived timeouts below are computed from this stored value: 1800000+120000 = 1920000
    // for the token and 1800000+300000 = 2100000 for the web client session, so changing it shifts
    // both.
    put("NAVIGATION_MANAGER_NAVIGATION_SESSION_TIMEOUT", "1800000");
    put("NAVIGATION_MANAGER_AUTHENTICATION_TOKEN_TIMEOUT", String.valueOf(Integer.parseInt((String)get("NAVIGATION_MANAGER_NAVIGATION_SESSION_TIMEOUT"))+2*60*1000));
    put("PROXY_AUTHENTICATION_TIMEOUT", "1800000");
    put("WEB_AUTHENTICATION_TIMEOUT", "1800000");
    put("WEB_CLIENT_SESSION_TIMEOUT", String.valueOf(Integer.parseInt((String)get("NAVIGATION_MANAGER_NAVIGATION_SESSION_TIMEOUT"))+5*60*1000));
    put("WEB_TINY_URLS_DIRECTORY", ICEConfiguration.resolveVariables("${MUSE_HOME}/proxy/webcontexts/Services/tmp/TinyURL"));
    put("WEB_TINY_URLS_TIMEOUT", "1800000");
    put("WEB_RWP_STATE_LINGER", "1000");
    put("MAX_SUBSEQUENT_CLIENTS", "-1");
    // Unlike the neighbouring paths, this one is stored with the variable unresolved.
    put("SERVER_IPS_CUSTOM_STATISTICS_CONFIGURATION_FILE", "${MUSE_HOME}/proxy/modules/statistics/server/ServerIPsCustomStatistics.xml");
    // Stored as a Boolean object, not a string, so readers must not expect a String here.
    String ste = ic.getAttributeRawValue("SERVER_TOKENS", "enabled", SERVER_TOKENS_ENABLED);
    put("SERVER_TOKENS_ENABLED", Boolean.valueOf(ste));
    
    // Substitutes PRODUCT_ID and VERSION into the tokens template, so the default yields "<product
    // id>/<version>".
    String st = ic.getRawValue("SERVER_TOKENS", SERVER_TOKENS);
    Map paramTokens = new HashMap();
    paramTokens.put("PRODUCT_ID", Constants.getProperty("PRODUCT_ID"));
    paramTokens.put("VERSION", MuseProxy.getVersion());
    putString("SERVER_TOKENS", MuseProxyServerUtils.replaceParameters(st, paramTokens, false, null));    
    
    // These two, and the reusable-thread timeout below, always take the built-in constants; only
    // the timeout and retry values are configurable.
    putString("OBJECTS_STREAM_MAX_OBJECTS", String.valueOf(OBJECTS_STREAM_MAX_OBJECTS));
    putString("OBJECTS_STREAM_MAX_OBJECT_SIZE", String.valueOf(OBJECTS_STREAM_MAX_OBJECT_SIZE));
    putString("OBJECTS_STREAM_CYCLE_READ_TIMEOUT", ic.getRawValue("OBJECTS_STREAM_CYCLE_READ_TIMEOUT", String.valueOf(OBJECTS_STREAM_CYCLE_READ_TIMEOUT)));
    putString("OBJECTS_STREAM_CYCLE_WRITE_TIMEOUT", ic.getRawValue("OBJECTS_STREAM_CYCLE_WRITE_TIMEOUT", String.valueOf(OBJECTS_STREAM_CYCLE_WRITE_TIMEOUT)));
    putString("OBJECTS_STREAM_READ_TIMEOUT", ic.getRawValue("OBJECTS_STREAM_READ_TIMEOUT", String.valueOf(OBJECTS_STREAM_READ_TIMEOUT)));
    putString("OBJECTS_STREAM_READ_RETRY", ic.getRawValue("OBJECTS_STREAM_READ_RETRY", String.valueOf(OBJECTS_STREAM_READ_RETRY)));
      
    putString("REUSABLE_THREADS_CYCLE_TIMEOUT", String.valueOf(REUSABLE_THREADS_CYCLE_TIMEOUT));   
    
    putString("USE_MULTIPART_TMP_AFTER", ic.getRawValue("USE_MULTIPART_TMP_AFTER", String.valueOf(USE_MULTIPART_TMP_AFTER)));
    
    // Reads the LOG_FORMAT type of the logger named "access"; the format text is stored only when
    // that type is "apache", ignoring case.
    String type = ic.getRawValueBySelector("/ICE-CONFIG/LOGGER[@name=\"access\"]/LOG_FORMAT/@type", "");
    if("apache".equalsIgnoreCase(type)) {
      putString("LOG_ACCESS_FORMAT", ic.getRawValueBySelector("/ICE-CONFIG/LOGGER[@name=\"access\"]/LOG_FORMAT",null));
    }
    
      value = ic.getRawValue("MAX_DYN_HOST", String.valueOf(MAX_DYN_HOST));
      try {
        int maxDynHost = Integer.parseInt( value );
        if( maxDynHost <= 0 )
          maxDynHost = MAX_DYN_HOST;
        putString("MAX_DYN_HOST", "" + maxDynHost );
      } catch (NumberFormatException nfe) {
        putString("MAX_DYN_HOST", String.valueOf(MAX_DYN_HOST));
      }    
      
      putString("USAGE_LIMITS_ENABLED", ic.getRawValue("USAGE_LIMITS_ENABLED"));
      
      putString("KEYSTORE_DIRECTORY", ic.getRawValue("KEYSTORE_DIRECTORY", KEYSTORE_DIRECTORY));
      
    // Example: "fr_CA" stores language "fr" and country "CA" with Locale("fr","CA"); the default
    // "en" gives country "".
    String locale = ic.getRawValue("LOCALE", DEFAULT_LANGUAGE);
    String[] langCtry = splitLocale(locale);
    putString("LOCALE_LANGUAGE", langCtry[0]);
    putString("LOCALE_COUNTRY", langCtry[1]);
    put("LOCALE", new Locale(langCtry[0], langCtry[1]));
    
      // Both cookie configs come from the same loaded file; they are saved into this store only
      // when the validator accepts the pair.
      PrimaryCookieConfig primaryCookieConfig =
          PrimaryCookieConfigLoader.getCookieConfigInstance(ic);
      SecondaryCookieConfig secondaryCookieConfig =
          SecondaryCookieConfigLoader.getCookieConfigInstance(ic);
      if (CookieConfigValidator.validate(primaryCookieConfig, secondaryCookieConfig)) {
        PrimaryCookieConfigLoader.saveConfig(
            this, primaryCookieConfig);
        SecondaryCookieConfigLoader.saveConfig(
            this, secondaryCookieConfig);
      } else {
        // Failing validation aborts the constructor, so setInitialized is never reached.
        throw new IllegalStateException(
            "The SECONDARY_COOKIE_CONFIG element cannot be enabled without the PRIMARY_COOKIE_CONFIG element."
        );
      }

    // Set last so the store is marked initialized only after every key, including the cookie
    // configs, has been written.
    setInitialized(true);
  }  

  /**
   * Splits on "_" and trims the parts; null gives {"", ""} and any part after the second is
   * ignored, e.g. "de_DE_x" gives {"de","DE"}.
   */
  public static String[] splitLocale(String locale) {
    String[] response = new String[2];
    response[0] = "";
    response[1] = DEFAULT_COUNTRY;

    if(locale != null) {
      String[] langCtry = locale.split("_");
      response[0] = langCtry[0].trim();
      if(langCtry.length > 1) {
        response[1] = langCtry[1].trim();
      }
    }
    return response;
  }  
  
  /**
   * True when a proxy host is set with a port above zero, or when a PAC value is non-empty.
   */
  boolean useHttpProxy() {
    if(getString("PROXY_HOST").length() > 0 && getInteger("PROXY_PORT") > 0 ) {
      return true;
    }
    if( getString("PROXY_PAC") != null && getString("PROXY_PAC").length() > 0 ) {
      return true;
    }
    return false;
  }

  /**
   * Uses the same host/port and PAC tests as useHttpProxy.
   */
  boolean useHttpsProxy() {
    if(getString("PROXY_HOST").length() > 0 &&  getInteger("PROXY_PORT") > 0 ) {
      return true;
    }
    if( getString("PROXY_PAC") != null && getString("PROXY_PAC").length() > 0 ) {
      return true;
    }
    return false;
  }

  /**
   * Reads a system property inside AccessController.doPrivileged; used by the static ENCODING
   * initializer.
   */
  static class GetProxyPropertyAction implements PrivilegedAction {
    String propertyName;
    String defaultValue;

    public GetProxyPropertyAction(String propertyName) {
      this.propertyName = propertyName;
    }

    public GetProxyPropertyAction(String propertyName, String defaultValue) {
      this.propertyName = propertyName;
      this.defaultValue = defaultValue;
    }

    /**
     * Returns the property value, or defaultValue when unset, which is null if the one-argument
     * constructor was used.
     */
    public Object run() {
      return System.getProperty(propertyName, defaultValue);
    }
  }
}
