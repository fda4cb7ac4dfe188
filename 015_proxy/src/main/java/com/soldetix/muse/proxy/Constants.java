package com.soldetix.muse.proxy;

import com.soldetix.ice.core.ICECore;
import com.soldetix.ice.core.ICEProcessingModule;
import com.soldetix.ice.util.ICEProperties;
import com.soldetix.ice.util.ICEXmlUtil;
import com.soldetix.ice.util.configuration.ICEConfiguration;
import com.soldetix.ice.util.log.ICELog;
import com.soldetix.muse.proxy.util.MuseProxyUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * The class where Muse Proxy's constants are defined. The respective constants can be configured through "MuseProxyConstants.xml". When at least one of the parameters does not have any values
 * provided by the configuration file, then the external constants are initialized with their default values.
 */
public class Constants {

  /**
   * Used as the source class in log entries and to reach the class loader for the bundled
   * configuration file.
   */
  public static Class currentClass = com.soldetix.muse.proxy.Constants.class;
  
  // configuration file
  /** The configuration file name. */
  public static final String CONFIGURATION_FILE_NAME            = "MuseProxyConstants.xml";
  /** The configuration file path. */
  public static final String CONFIGURATION_FILE_PATH            = "${MUSE_HOME}/proxy/";
  /** The jar file name. */
  public static final String JAR_FILE                           = "${MUSE_HOME}/proxy/lib/museproxy.jar";
  
  
  /** Internal log support. */
  public static ICELog log = null;
  
  /** Proof the initialization took place. */
  public static boolean isInitialized = false;
  
  // external constants
  /** Place to store the external constants. */
  private static Map<String,String> properties = new ConcurrentHashMap<String,String>();
  /** A properties object to store the same external constants. <b>WARNING!</b>Please, use this object only to transmit these <code>ICEProperties</code> when launching new threads. */
  private static ICEProperties iceProperties = new ICEProperties();
  
  // Muse Proxy Request constants: the names of the Muse Proxy query parameters which perform special actions on the request
  /** This is the name of the Muse Proxy query string parameter that identifies a tiny URL in a markup file. */
  public static final String TINYURL_ID_PARAMETER               = "TINYURL_ID_PARAMETER";
  /** This is the name of the Muse Proxy query string parameter that retains the "Cookie" header value. */
  public static final String COOKIE_PARAMETER                   = "COOKIE_PARAMETER";
  /** This is the name of the Muse Proxy query string parameter that retains the "Referer" header value. */
  public static final String REFERER_PARAMETER                  = "REFERER_PARAMETER";
  /** This is the name of the Muse Proxy query string parameter that retains the "X-Forwarded-For" header value. */
  public static final String X_FORWARDED_FOR_PARAMETER          = "X_FORWARDED_FOR_PARAMETER";
  /** This is the name of the Muse Proxy query string parameter that retains the "Authorization" header value. */
  public static final String AUTHORIZATION_PARAMETER            = "AUTHORIZATION_PARAMETER";
  /** This is the name of the Muse Proxy query string parameter that retains the "Authorization" header scheme value. */
  public static final String AUTHORIZATION_SCHEME_PARAMETER     = "AUTHORIZATION_SCHEME_PARAMETER";
  /** This is the name of the Muse Proxy query string parameter that retains the "Proxy-Authorization" header value. */
  public static final String PROXY_AUTHORIZATION_PARAMETER      = "PROXY_AUTHORIZATION_PARAMETER";
  /** This is the name of the Muse Proxy query string parameter that retains the "Proxy-Authorization" header scheme value. */
  public static final String PROXY_AUTHORIZATION_SCHEME_PARAMETER = "PROXY_AUTHORIZATION_SCHEME_PARAMETER";
  /** This is the name of the Muse Proxy query string parameter that identifies the character encoding identified on the page the user is currently viewing. */
  public static final String ENCODING_PARAMETER                 = "ENCODING_PARAMETER";
  /** This is the name of the Muse Proxy query string parameter that holds the Muse Proxy host, which will be placed in the markup file instead of the original host name. */
  public static final String PROXY_HOST_PARAMETER               = "PROXY_HOST_PARAMETER";
  /** This is the name of the Muse Proxy query parameter that holds the Muse Proxy port, which will be placed in the markup file instead of the original host name. */
  public static final String PROXY_PORT_PARAMETER               = "PROXY_PORT_PARAMETER";
  /** This is the name of the Muse Proxy query string parameter that holds the location of the proxy auto-configuration (PAC) file. */
  public static final String PROXY_PAC_PARAMETER                = "PROXY_PAC_PARAMETER";
  /** This is the name of the Muse Proxy query string parameter that holds the Navigation Manager's mode ("yes" = user operating in the Navigation Manager mode, "no" = user operating in the regular proxy mode). */
  public static final String NAVIGATION_MANAGER_MODE_PARAMETER  = "NAVIGATION_MANAGER_MODE";
  /** This is the (upper case) name of the Muse Proxy query string parameter that holds the main Muse Proxy client session ID, used to identify a particular client within a session. */
  public static final String SESSION_UID_PARAMETER              = "SESSION_UID_PARAMETER";
  /** This is the name of the Muse Proxy query string parameter that holds the Muse Proxy authentication token, used to identify the user's session. */
  public static final String AUTHENTICATION_TOKEN_PARAMETER     = "AUTHENTICATION_TOKEN_PARAMETER";
  /** This is the name of the Muse Proxy query string parameter that associates each resource with an "owner" or "source". The "source" is represented by a number indicating the respective Muse Proxy server. */
  public static final String SOURCE_ID_PARAMETER                = "SOURCE_ID_PARAMETER";
  /** This is the name of the Muse Proxy query string parameter that associates each resource with an "owner" or "source" group. The "source group" is represented by a number indicating the respective Muse Proxy server. */
  public static final String GROUP_ID_PARAMETER                 = "GROUP_ID_PARAMETER";
  /** This is the name of the Muse Proxy query string parameter that holds the relative path to the Muse Proxy server. */
  public static final String APPLICATION_ROOT_PARAMETER         = "APPLICATION_ROOT_PARAMETER";
  /** This is the name of the Muse Proxy query string parameter that holds a signature. This signature is used to ensure the validity of the request. */
  public static final String SIGNATURE_PARAMETER                = "SIGNATURE_PARAMETER";
  
  // PROXY EXECUTION RELATED CONSTANTS        
  // names of the query parameters which are used internally by Muse Proxy
  /** This is the name of the Muse Proxy query string parameter that identifies a request coming from a markup file. */
  public static final String ID_KEYWORD                         = "ID_KEYWORD";
  /** This is the name of the Muse Proxy query string parameter that retains a copy of all the query parameters that will be added in case of a POST request. From all possible query string parameters, 
   * this is the only one that is part of both the URL and the request. */
  public static final String POST_ID_KEYWORD                    = "POST_ID_KEYWORD";
  /** This is the name of the Muse Proxy query string parameter that identifies a redirect to a "first page" specific to Navigation Manager request. */
  public static final String MNM_SESSION_KEYWORD                = "MNM_SESSION_KEYWORD";
  /** This is the name of the Muse Proxy query string parameter that identifies a request for the "first page" URL retained into the cookie. */
  public static final String MUSE_FIRST_KEYWORD                 = "MUSE_FIRST_KEYWORD";
  /** This is the name of the Muse Proxy query string parameter that identifies a request for the relative "path" retained into the cookie. */
  public static final String MUSE_PATH_KEYWORD                  = "MUSE_PATH_KEYWORD";
  /** This is the name of the Muse Proxy query string parameter that identifies a request for the full "host" retained into the request. */
  public static final String MUSE_HOST_KEYWORD                  = "MUSE_HOST_KEYWORD";
  /** This is the name of the Muse Proxy query string parameter that holds the markup page protocol ("http" or "https"). */
  public static final String MUSE_PROTOCOL_KEYWORD              = "MUSE_PROTOCOL_KEYWORD";
  /** This is the name of the Muse Proxy query string parameter used to help internal redirects. When enabled, it will retain each resource's Content-Type in the Muse Proxy query string parameters. */
  public static final String MUSE_CONTENT_TYPE_KEYWORD          = "MUSE_CONTENT_TYPE_KEYWORD";
  
  /** This is the name of the Muse Proxy query string parameter that holds the main Muse Proxy client session ID at the moment of a client's authentication attempt. */
  public static final String CLIENT_SESSION_COOKIE_NAME         = "CLIENT_SESSION_COOKIE_NAME";
  
  // Muse Proxy parameters which might be used in the various stylesheets
  public static final String PLATFORM_ID                        = "PLATFORM_ID";
  /**
   * These stylesheet names are in CONSTANTS_IDS, so they get defaults such as "Muse Proxy" for
   * PRODUCT_NAME. They are not in REWRITE_T1_IDS, so no per-map override applies to them.
   */
  public static final String PRODUCT_ID                         = "PRODUCT_ID";
  public static final String PRODUCT_NAME                       = "PRODUCT_NAME";
  public static final String PROVIDER                           = "PROVIDER";
  public static final String PROVIDER_URL                       = "PROVIDER_URL";
  public static final String PROVIDER_FULL_LOGO_URL             = "PROVIDER_FULL_LOGO_URL";
  public static final String PROVIDER_LOGO_URL                  = "PROVIDER_LOGO_URL";
  public static final String PROVIDER_TITLE                     = "PROVIDER_TITLE";
  public static final String COPYRIGHT                          = "COPYRIGHT";
  
  
  // parameter names for Web Portal registration
  /** Return URL state. */
  public static final String RWP_RETURN_STATE_PARAMETER_NAME = "_rwpReturnState";
  /** Return URL. */
  public static final String RWP_RETURN_URL_PARAMETER_NAME   = "_rwpReturnUrl";
  /** Return URL. */
  public static final String RWP_RETURN_PARAMETER_NAME       = "_rwpReturn";
  /** Application ID. */
  public static final String RWP_APPLICATION_ID_PARAMETER_NAME = "_rwpAppId";
  
  
  /**
   * These names are not in CONSTANTS_IDS. initConstants never puts them into properties, and
   * getProperty returns null for them. A configuration element with one of these names only
   * reaches DEFAULT_STYLESHEETS_PARAMETERS_HASHTABLE.
   */
  public static final String HTTP_AUTHORIZATION_USER_NAME       = "HTTP_AUTHORIZATION_USER_NAME";
  public static final String HTTP_AUTHORIZATION_USER_PASSWORD   = "HTTP_AUTHORIZATION_USER_PASSWORD";
  
  /**
   * These are separate from PROXY_HOST_PARAMETER and the like. Those are configurable query
   * parameter names with defaults; these have no default value and are not configurable here.
   */
  public static final String PROXY_HOST                         = "PROXY_HOST";
  public static final String PROXY_PORT                         = "PROXY_PORT";
  public static final String PROXY_PAC                          = "PROXY_PAC";
  
  public static final String PROXY_AUTHORIZATION_SCHEME         = "PROXY_AUTHORIZATION_SCHEME";
  public static final String PROXY_AUTHORIZATION_USER_NAME      = "PROXY_AUTHORIZATION_USER_NAME";
  public static final String PROXY_AUTHORIZATION_USER_PASSWORD  = "PROXY_AUTHORIZATION_USER_PASSWORD";
  
  public static final String PROXY_AUTHORIZATION_BASIC          = "PROXY_AUTHORIZATION_BASIC";
  public static final String PROXY_AUTHORIZATION_DIGEST         = "PROXY_AUTHORIZATION_DIGEST";
  public static final String PROXY_AUTHORIZATION_NTLM           = "PROXY_AUTHORIZATION_NTLM";
  
  public static final String HTTP_AUTHORIZATION_SCHEME          = "HTTP_AUTHORIZATION_SCHEME";
  
  public static final String HTTP_AUTHORIZATION_BASIC           = "HTTP_AUTHORIZATION_BASIC";
  public static final String HTTP_AUTHORIZATION_DIGEST          = "HTTP_AUTHORIZATION_DIGEST";
  public static final String HTTP_AUTHORIZATION_NTLM            = "HTTP_AUTHORIZATION_NTLM";
  
  /** The ID under which the body portion of a modifiable HTTP transaction is stored in the request data. */
  public static final String APPLICATION_REQUEST_DATA           = "APPLICATION_REQUEST_DATA";
  
  /** The hashtable where we will store the default constants, used in setting the stylesheets parameters. */
  public static final Hashtable DEFAULT_STYLESHEETS_PARAMETERS_HASHTABLE = new Hashtable();
  
  
  /** List of the constants held inside this class. */
  public static final String[] CONSTANTS_IDS = {
    TINYURL_ID_PARAMETER,
    COOKIE_PARAMETER,
    REFERER_PARAMETER,
    X_FORWARDED_FOR_PARAMETER,
    AUTHORIZATION_PARAMETER,
    AUTHORIZATION_SCHEME_PARAMETER,
    PROXY_AUTHORIZATION_PARAMETER,
    PROXY_AUTHORIZATION_SCHEME_PARAMETER,
    ENCODING_PARAMETER,
    PROXY_HOST_PARAMETER,
    PROXY_PORT_PARAMETER,
    PROXY_PAC_PARAMETER,
    NAVIGATION_MANAGER_MODE_PARAMETER,
    SESSION_UID_PARAMETER,
    AUTHENTICATION_TOKEN_PARAMETER,
    SOURCE_ID_PARAMETER,
    GROUP_ID_PARAMETER,
    APPLICATION_ROOT_PARAMETER,
    SIGNATURE_PARAMETER,
    ID_KEYWORD,
    MNM_SESSION_KEYWORD,
    MUSE_FIRST_KEYWORD,
    MUSE_PATH_KEYWORD,
    MUSE_HOST_KEYWORD,
    MUSE_PROTOCOL_KEYWORD,
    MUSE_CONTENT_TYPE_KEYWORD,
    POST_ID_KEYWORD,
    CLIENT_SESSION_COOKIE_NAME,
    PLATFORM_ID,
    PRODUCT_ID,
    PRODUCT_NAME,
    PROVIDER,
    PROVIDER_URL,
    PROVIDER_LOGO_URL,
    PROVIDER_FULL_LOGO_URL,
    PROVIDER_TITLE,
    COPYRIGHT
  };
  
  /** The list of default values associated to each of the constants held inside this class. */
  private static final String[] CONSTANTS_DEFAULT_VALUES = {
    "MuseTinyURLID",
    "MuseCookie",
    "MuseReferer",
    "MuseXForwardedFor",
    "MuseAuthorization",
    "MuseAuthorizationScheme",
    "MuseProxyAuthorization",
    "MuseProxyAuthorizationScheme",
    "MuseCharset",
    "MuseProxyHost",
    "MuseProxyPort",
    "MuseProxyPac",
    "MuseNavigationManagerMode",
    "MuseUID",
    "MuseProxyAuthenticationToken",
    "MuseSourceID",
    "MuseGroupID",
    "MuseAppRoot",
    "MuseProxySignature",
    "MuseProxyID",
    "MuseSessionID",
    "MuseFirst",
    "MusePath",
    "MuseHost",
    "MuseProtocol",
    "MuseContentType",
    "MusePostID",
    "MuseProxySessionID",
    "Muse",
    "MuseProxy",
    "Muse Proxy",
    "ExampleVendor Inc.",
    "http://www.examplevendor.example",
    "/public/images/mark.gif",
    "/public/images/logoMK.png",
    "ExampleVendor",
    "Copyright (c) 1998-2020 ExampleVendor</a>. All rights reserved."
  };
  
  /** The list of constants which are needed by the navigation manager. */
  public static final String[] REWRITE_T1_IDS = {
    TINYURL_ID_PARAMETER,
    COOKIE_PARAMETER,
    REFERER_PARAMETER,
    X_FORWARDED_FOR_PARAMETER,
    AUTHORIZATION_PARAMETER,
    AUTHORIZATION_SCHEME_PARAMETER,
    PROXY_AUTHORIZATION_PARAMETER,
    PROXY_AUTHORIZATION_SCHEME_PARAMETER,
    ENCODING_PARAMETER,
    PROXY_HOST_PARAMETER,
    PROXY_PORT_PARAMETER,
    PROXY_PAC_PARAMETER,
    NAVIGATION_MANAGER_MODE_PARAMETER,
    SESSION_UID_PARAMETER,
    AUTHENTICATION_TOKEN_PARAMETER,
    SOURCE_ID_PARAMETER,
    GROUP_ID_PARAMETER,
    APPLICATION_ROOT_PARAMETER,
    SIGNATURE_PARAMETER,
    ID_KEYWORD,
    MNM_SESSION_KEYWORD,
    MUSE_FIRST_KEYWORD,
    MUSE_PATH_KEYWORD,
    MUSE_HOST_KEYWORD,
    MUSE_PROTOCOL_KEYWORD,
    MUSE_CONTENT_TYPE_KEYWORD
  }; 
  
  /** The list of query string parameters that should be inserted at the beginning of a Muse Proxy URL. */
  public static final String[] PREPEND_PARAMETERS = {
    MUSE_PROTOCOL_KEYWORD,
    MUSE_HOST_KEYWORD, 
    MUSE_FIRST_KEYWORD, 
    MNM_SESSION_KEYWORD, 
    MUSE_CONTENT_TYPE_KEYWORD,  
    TINYURL_ID_PARAMETER
  };
  
  /** The list of query string parameters that should be inserted at the end of a Muse Proxy URL. */
  public static final String[] APPEND_PARAMETERS = {
    ID_KEYWORD,
    MUSE_PATH_KEYWORD, 
    COOKIE_PARAMETER,
    PROXY_HOST_PARAMETER, 
    PROXY_PORT_PARAMETER, 
    SESSION_UID_PARAMETER,
    AUTHENTICATION_TOKEN_PARAMETER,
    SOURCE_ID_PARAMETER, 
    GROUP_ID_PARAMETER,
    APPLICATION_ROOT_PARAMETER,
    SIGNATURE_PARAMETER,
    REFERER_PARAMETER, 
    X_FORWARDED_FOR_PARAMETER, 
    AUTHORIZATION_PARAMETER,
    AUTHORIZATION_SCHEME_PARAMETER,
    PROXY_AUTHORIZATION_PARAMETER,
    PROXY_AUTHORIZATION_SCHEME_PARAMETER,
    ENCODING_PARAMETER,
    PROXY_PAC_PARAMETER,
    NAVIGATION_MANAGER_MODE_PARAMETER 
  };
  
  /** The list of query string parameter names: keywords that should be added to a URL. */
  public static final String[] KEYWORDS = {
    ID_KEYWORD, 
    MNM_SESSION_KEYWORD,
    MUSE_PROTOCOL_KEYWORD,
    MUSE_HOST_KEYWORD,
    MUSE_CONTENT_TYPE_KEYWORD,
    POST_ID_KEYWORD
  };
  
  //this is for the currently identified anchors (&, %26, ?) -> they will be changed to "prefixMarker/marker"
  public static final String[] MARKER_PREFIX_START = {
    "&", "%26", "?"
  };
  
  //this is for the currently identified keywords (/, %2F) -> they will be changed to "prefixKeyword/keyword"
  public static final String[] KEYWORD_PREFIX_START = {
    "/", "%2F"
  };
  
  /** By default we use the navigation manager in Muse Proxy. */
  public static final String USE_NAVIGATION_MANAGER = "yes";
  
  /** This is the default non Muse Proxy host. */
  public static final String DEFAULT_NON_PROXY_HOST = "127.0.0.1"; 
  /** This is the default non Muse Proxy port. */
  public static final int DEFAULT_NON_PROXY_PORT = 9797; 
  /** This is the default non Muse Proxy mode. */
  public static final String DEFAULT_NON_PROXY_MODE = "none";
  /** By default the Muse Proxy mode is not supported. See also "DEFAULT_USE_NAVIGATION_MANAGER". */
  public static final String SUPPORT_MUSE_PROXY = "no";
  /** By default the navigation manager mode is enabled. */
  public static final String DEFAULT_USE_NAVIGATION_MANAGER = "yes";
  
  /** The "Set-Cookie" HTTP header name. */
  public static final String SET_COOKIE                         = "Set-Cookie";
  /** The "Cookie" HTTP message header name. */
  public static final String COOKIE                             = "Cookie";
  /** The "Host" HTTP header name. */
  public static final String HOST                               = "Host";
  /** The "Content-Length" HTTP header name. */
  public static final String CONTENT_LENGTH                     = "Content-Length";
  /** The "Content-Disposition" HTTP header name. */
  public static final String CONTENT_DISPOSITION                = "Content-Disposition";
  /** The "Transfer-Encoding" HTTP response header name. */
  public static final String TRANSFER_ENCODING                  = "Transfer-Encoding";
  /** The "chunked" attribute name. */
  public static final String CHUNKED                            = "chunked";
  /** The "CONTENT-TYPE" HTTP header name. */
  public static final String CONTENT_TYPE                       = "Content-Type";
  /** The "CONTENT-BASE" HTTP header name. */
  public static final String CONTENT_BASE                       = "Content-Base";
  /** The "BASE" HTML HEAD section tag name. */
  public static final String BASE                               = "Base";
  /** The "Basic" Authorization attribute name. */
  public static final String BASIC_AUTHORIZATION                = "Basic";
  /** The "Digest" Authorization attribute name. */
  public static final String DIGEST_AUTHORIZATION               = "Digest";
  /** The "NTLM" Authorization attribute name. */
  public static final String NTLM_AUTHORIZATION                 = "NTLM";
  /** The "Content-Location" HTTP header name. */
  public static final String CONTENT_LOCATION                   = "Content-Location";
  /** The "Referer" HTTP header name. */
  public static final String REFERER                            = "Referer";
  /** The "X-Forwarded-For" HTTP header name. */
  public static final String X_FORWARDED_FOR                    = "X-Forwarded-For";
  /** The "Location" HTTP response header name. */
  public static final String LOCATION                           = "Location";
  /** The "Pragma" HTTP response header name. */
  public static final String PRAGMA                             = "Pragma";
  /** The "path" attribute name. */
  public static final String PATH                               = "path";
  /** The "domain" attribute name. */
  public static final String DOMAIN                             = "domain";
  /** The "expires" attribute name. */
  public static final String EXPIRES                            = "expires";
  /** The "secure" attribute name. */
  public static final String SECURE                             = "secure";
  /** The "Connection" HTTP header name. */
  public static final String CONNECTION                         = "Connection";
  /** The "Proxy-Connection" HTTP header name. */
  public static final String PROXY_CONNECTION                   = "Proxy-Connection";
  /** The keep alive value. */
  public static final String CONNECTION_KEEP_ALIVE              = "Keep-Alive";
  /** The "Authorization" HTTP header name. */
  public static final String AUTHORIZATION                      = "Authorization";
  /** The "Proxy-Authorization" HTTP header name. */
  public static final String PROXY_AUTHORIZATION                = "Proxy-Authorization";
  /** The "Proxy-Authenticate" HTTP header name. */
  public static final String PROXY_AUTHENTICATE                 = "Proxy-Authenticate";
  /** The "WWW-Authenticate" HTTP header name. */
  public static final String WWW_AUTHENTICATE                   = "WWW-Authenticate";
  /** The "Cache-Control" HTTP header name. */
  public static final String CACHE_CONTROL                      = "Cache-Control";
  /** The "Last-Modified" HTTP response header name. */
  public static final String LAST_MODIFIED                      = "Last-Modified";
  /** The "If-Modified-Since" HTTP request header name. */
  public static final String IF_MODIFIED_SINCE                  = "If-Modified-Since";
  /** The "User-Agent" HTTP request header name. */
  public static final String USER_AGENT                         = "User-Agent";
  /** The "Range" HTTP request header name. */
  public static final String RANGE                              = "Range";
  /** The "Date" HTTP response header name. */
  public static final String DATE                               = "Date";
  /** The "charset" attribute name. */
  public static final String CHARSET                            = "charset";
  /** The "Server" HTTP response header name. */
  public static final String SERVER                             = "Server";
  /** The "text/csv" value. */
  public static final String TEXT_CSV                           = "text/csv";
  /** The "text/plain" content type. */
  public static final String TEXT_PLAIN                         = "text/plain";
  /** The "text/html" content type. */
  public static final String TEXT_HTML                          = "text/html";
  /** The "text/css" content type. */
  public static final String TEXT_CSS                           = "text/css";
  /** The "text/xml" content type. */
  public static final String TEXT_XML                           = "text/xml";
  /** The "image/gif" content type. */
  public static final String IMAGE_GIF                          = "image/gif";
  /** The "image/jpeg" content type. */
  public static final String IMAGE_JPG                          = "image/jpeg";
  /** The "image/png" content type. */
  public static final String IMAGE_PNG                          = "image/png";
  /** The "image/unknown" content type. */
  public static final String IMAGE_UNKNOWN                      = "image/unknown";
  /** The "application/javascript" content type. */
  public static final String APPLICATION_JAVASCRIPT             = "application/javascript";
  /** The "application/x-javascript" content type. */
  public static final String APPLICATION_X_JAVASCRIPT           = "application/x-javascript";
  /** The "text/javascript" content type. */
  public static final String TEXT_JAVASCRIPT                    = "text/javascript";
  /** The "application/pdf" content type. */
  public static final String APPLICATION_PDF                    = "application/pdf";
  /** The "application/json" content type. */
  public static final String APPLICATION_JSON                   = "application/json";
  /** The "application/zip" content type. */
  public static final String APPLICATION_ZIP                    = "application/zip";
  /** The "favicon" name. */
  public static final String FAVICON                            = "favicon";
  /** The "unknown" content type. */
  public static final String UNKNOWN                            = "unknown";
  /** The rewritten Host prefix for the multiDomainRedirect feature. **/
  public static final String PREFIX_HOST_MAP                    = "rwpm";
  /** The "multipart/form-data" Content-Type. */
  public static final String MULTIPART_CONTENT_TYPE             = "multipart/form-data";
  
  /**
   * This is the regular expression describing the possible values an HTML link element's "rel" attribute can have.
   * See "LINK_TYPES" definition in section 12.2 of HTML 4.01.
   */
  public static final String LINK_TYPES = "(icon)|(shortcut icon)|(alternate)|(\\w+\\s+)?stylesheet(\\s+\\w+)?|(start)|(next)|(prev)|(contents)|(index)|(glossary)|(copyright)|(chapter)|(section)|(subsection)|(appendix)|(help)|(bookmark)|(home)|(baseurl)";
  
  /** The Carriage Return character. */
  private static char[] CR_CHARS = { Character.valueOf('\r').charValue() };
  /**
   * CR and LF are not compile-time constants, since they come from copyValueOf, so they must stay
   * declared above CRLF. Otherwise CRLF would be built while both are still null and become
   * "nullnull".
   */
  public static final String CR = String.copyValueOf(CR_CHARS);
  
  /** The Line Feed character. */
  private static char[] LF_CHARS = { Character.valueOf('\n').charValue() };
  public static final String LF = String.copyValueOf(LF_CHARS); 
  
  /** The Carriage Return - Line Feed pair of characters. */
  public static final String CRLF = CR + LF;
  
  /** The quotation mark character used to delimitate strings. */
  public static final String QUOTE = "\"";
  
  /** The apostrophe mark character used to delimitate strings. */
  public static final String APOSTROPHE = "\'";
  
  /** The escape character. */
  public static final String ESCAPE = "\\";
  
  /** 
   * The escape character ("\") followed by the quotation mark ("\""). 
   * Used in order to indicate a double quote character inside a JavaScript string delimited by quotes.
   */
  public static final String ESCAPE_QUOTE = "\\\"";
  
  /** 
   * The escape character ("\") followed by the apostrophe ("\'"). 
   * Used in order to indicate an apostrophe character inside a JavaScript string delimited by apostrophes.
   */
  public static final String ESCAPE_APOSTROPHE = "\\\'";
  
  /** The escape character ("\") escaped. */
  public static final String ESCAPE_BS = "\\\\";
  
  /** The HTML tiny url Id header parameter name. After version 2.6.1.1, it has been deprecated. Use instead "X-MuseKey". (see {@link com.soldetix.muse.proxy.Constants#setMuseProxyVersion(String)}) */
  public static final String TINY_URL_SECURITY_HEADER_ID        = "MuseKey";
  /** The internal User Agent. */
  public static final String INTERNAL_USER_AGENT                = "ICEProcessingModule (compatible; ExampleVendor; MuseSearch)";
  /** The HTML META tag name associated to the rewritting proxy. */
  public static final String REWRITING_PROXY                    = "MNM";
  
  /** The default network buffer size. */
  public static final int DEFAULT_BUFFER_SIZE                   = 8192;
  
  /** The Muse Proxy version (unformatted). */
  private static String museProxyVersion = null;
  
  /** The first Muse Proxy version (unformatted) to support the "X-MuseKey" request header. Any Muse Proxy version less recent than this one will not support this request header. */
  public static String FIRST_MUSE_PROXY_VERSION_WITH_DEPRECATED_TINY_URL_SECURITY_HEADER_ID = "2.6.1.1";
  
  /** Holds whether the "MuseKey" request header has been deprecated, i.e. Muse Proxy stops sending it and decides to make use of the "X-MuseKey" request header. */
  private static boolean tinyURLSecurityHeaderIdDeprecated = true;
    
  /** The first Muse Proxy version (unformatted) to support the rewriting of marker names without the forward slash prefix. Any Muse Proxy version less recent than this one will not support it. */
  public static String FIRST_MUSE_PROXY_VERSION_SUPPORTING_AUTHORIZATION_MARKERS_WITHOUT_PREFIX = "2.6.1.1";
    
  /** Holds whether the rewriting of authorization markers has been moved out of the authorization markers keyword prefix. */
  private static boolean authorizationMarkersWithoutPrefixSupported = true;
  
  /** The first Muse Proxy version (unformatted) to support the protocol keyword. Any Muse Proxy version less recent than this one will not support it. */
  public static String FIRST_MUSE_PROXY_VERSION_SUPPORTING_MUSE_PROTOCOL_KEYWORD = "2.6.2.1";
  
  /** Denotes whether Muse Proxy supports the protocol keyword by default. */
  private static boolean protocolKeywordSupported = true;

  /** The first Muse Proxy version (unformatted) to support the tracking of markers embedded inside URLs referencing the HTTPS protocol, as well as rewriting of URLs inside other formats when dealing with HTTPS pages. Any Muse Proxy version less recent than this one will not support the tracking of these markers. */
  public static String FIRST_MUSE_PROXY_VERSION_SUPPORTING_HTTPS_REWRITING = "2.6.2.1";
  
  /** Denotes whether Muse Proxy should track markers embedded inside URLs referencing the HTTPS protocol, as well as rewrite URLs inside other formats when dealing with HTTPS pages. */
  private static boolean canRewriteHTTPS = true;
  
  /** The first Muse Proxy version (unformatted) to support Custom Rewriting Filters. Any Muse Proxy version less recent than this one will not support them. */
  public static String FIRST_MUSE_PROXY_VERSION_SUPPORTING_CUSTOM_REWRITING_FILTERS = "3.0.0.5";
  
  /** Denotes whether Muse Proxy supports Custom Rewriting Filters by default. */
  private static boolean customRewritingFiltersSupported = false;

  /** Denotes whether Muse Proxy runs under Java 7 or superior. */
  public static boolean jvm7Up = true;
  
  /**
   * Returns <code>true</code> if Muse Proxy deprecated the "MuseKey" request header and instead decided to make use of the "X-MuseKey" request header.
   * In any other case the method will return <code>false</code>.
   * NOTE THAT this should be used only if we could not determine the Muse Proxy version.
   * @return true if Muse Proxy deprecated the "MuseKey" request header and instead decided to make use of the "X-MuseKey" request header.
   */
  public static boolean isTinyURLSecurityHeaderIdDeprecated() {
    // Returns the field default (true) until setMuseProxyVersion has been given a non-null
    // version.
    return tinyURLSecurityHeaderIdDeprecated;
  }
  
  /**
   * Returns <code>true</code> if Muse Proxy deprecated the "MuseKey" request header and instead decided to make use of the "X-MuseKey" request header.
   * In any other case the method will return <code>false</code>.
   * This variant of the method accepts the Proxy Services Map as extra parameter in order to retrieve the corresponding flags. If possible, the flags
   * will be retrieved from the specified map. Otherwise, the inner value for this flag will be used, as it is computed and retrieved by the
   * {@link com.soldetix.muse.proxy.Constants#isTinyURLSecurityHeaderIdDeprecated()} method. 
   * @param proxyServices The Proxy Services Map as seen through ICE.
   * @return true if Muse Proxy deprecated the "MuseKey" request header and instead decided to make use of the "X-MuseKey" request header.
   */
  public static boolean isTinyURLSecurityHeaderIdDeprecated(Map proxyServices) {
    // Read the flag from "F.flags" constant if possible.
    if (proxyServices != null) {
      // Any other type stored under "F.flags", such as a Long or a String, is ignored and the
      // static flag is used.
      Object flags = proxyServices.get("F.flags");
      if (flags instanceof Integer) {
        // This tests bit 0x0001 of the Integer stored under "F.flags" by setFlagsInProxyServices.
        // When that Integer is present it decides the answer even if the bit is 0, and the static
        // value is only a fallback. Flags 15 (0x000F) give true here; flags 6 give false.
        return (((Integer)flags).intValue() & 0x0001) == 0x0001;
      }
    }
    // Used when the map is null, has no "F.flags", or holds something other than an Integer there.
    return isTinyURLSecurityHeaderIdDeprecated();
  }
  
  /**
   * Returns <code>true</code> if Muse Proxy moved out markers validation out of MusePrefix{Search,Browse,...} blocks and
   * instead decided to make use of said functionality inside all pages being rewritten. In any other case the method will
   * return <code>false</code>.
   * NOTE THAT this should be used only if we could not determine the Muse Proxy version from inside ICE and we should be
   * using {@link com.soldetix.muse.proxy.Constants#isAuthorizationMarkersWithoutPrefixSupported(Map)} instead.
   * @return true if Muse Proxy moved out markers validation out of MusePrefix{Search,Browse,...} blocks.
   */
  public static boolean isAuthorizationMarkersWithoutPrefixSupported() {
    // Returns the field default (true) until setMuseProxyVersion has been given a non-null
    // version.
    return authorizationMarkersWithoutPrefixSupported; 
  }
  
  /**
   * Returns <code>true</code> if Muse Proxy moved out markers validation out of MusePrefix{Search,Browse,...} blocks and
   * instead decided to make use of said functionality inside all pages being rewritten. In any other case the method will
   * return <code>false</code>.
   * This variant of the method accepts the Proxy Services Map as extra parameter in order to retrieve the corresponding flags. If possible, the flags
   * will be retrieved from the specified map. Otherwise, the inner value for this flag will be used, as it is computed and retrieved by the
   * {@link com.soldetix.muse.proxy.Constants#isAuthorizationMarkersWithoutPrefixSupported()} method. 
   * @param proxyServices The Proxy Services Map as seen through ICE.
   * @return true if Muse Proxy moved out markers validation out of MusePrefix{Search,Browse,...} blocks.
   */
  public static boolean isAuthorizationMarkersWithoutPrefixSupported(Map proxyServices) {
    // Read the flag from "F.flags" constant if possible.
    if (proxyServices != null) {
      Object flags = proxyServices.get("F.flags");
      if (flags instanceof Integer) {
        // This tests bit 0x0002, so flags 6 give true here.
        return (((Integer)flags).intValue() & 0x0002) == 0x0002;
      }
    }
    return isAuthorizationMarkersWithoutPrefixSupported();
  }
    
  /**
   * Returns <code>true</code> if Muse Proxy supports the protocol keyword (MUSE_PROTOCOL_KEYWORD).
   * In any other case the method will return <code>false</code>.
   * NOTE THAT this should be used only if we could not determine the Muse Proxy version from inside ICE and we should be
   * using {@link com.soldetix.muse.proxy.Constants#isProtocolKeywordSupported(Map)} instead.
   * @return true if Muse Proxy supports the protocol keyword.
   */
  public static boolean isProtocolKeywordSupported() {
    // Returns the field default (true) until setMuseProxyVersion has been given a non-null
    // version.
    return protocolKeywordSupported;
  }
  
  /**
   * Returns <code>true</code> if Muse Proxy supports the protocol keyword (MUSE_PROTOCOL_KEYWORD).
   * In any other case the method will return <code>false</code>.
   * This variant of the method accepts the Proxy Services Map as extra parameter in order to retrieve the corresponding flags. If possible, the flags
   * will be retrieved from the specified map. Otherwise, the inner value for this flag will be used, as it is computed and retrieved by the
   * {@link com.soldetix.muse.proxy.Constants#isProtocolKeywordSupported()} method. 
   * @param proxyServices The Proxy Services Map as seen through ICE.
   * @return true if Muse Proxy supports the protocol keyword.
   */
  public static boolean isProtocolKeywordSupported(Map proxyServices) {
    // Read the flag from "F.flags" constant if possible.
    if (proxyServices != null) {
      Object flags = proxyServices.get("F.flags");
      if (flags instanceof Integer) {
        // This tests bit 0x0004. Flags 15 give true; flags 16 give false.
        return (((Integer)flags).intValue() & 0x0004) == 0x0004;
      }
    }
    return isProtocolKeywordSupported();
  }
  
  /**
   * Returns <code>true</code> if Muse Proxy supports marks embedded inside URLs referencing the HTTPS protocol, as well as rewrite certain URLs inside other formats when dealing with HTTPS pages.
   * In any other case the method will return <code>false</code>.
   * NOTE THAT this should be used only if we could not determine the Muse Proxy version from inside ICE and we should be
   * using {@link com.soldetix.muse.proxy.Constants#canRewriteHTTPS(Map)} instead.
   * @return true if Muse Proxy should rewrite marks embdedded inside URLs referencing the HTTPS protocol, as well as rewrite certain URLs inside other formats when dealing with HTTPS pages.
   */
  public static boolean canRewriteHTTPS() {
    // Returns the field default (true) until setMuseProxyVersion has been given a non-null
    // version.
    return canRewriteHTTPS;
  }
  
  /**
   * Returns <code>true</code> if Muse Proxy supports marks embedded inside URLs referencing the HTTPS protocol, as well as rewrite certain URLs inside other formats when dealing with HTTPS pages.
   * In any other case the method will return <code>false</code>.
   * This variant of the method accepts the Proxy Services Map as extra parameter in order to retrieve the corresponding flags. If possible, the flags
   * will be retrieved from the specified map. Otherwise, the inner value for this flag will be used, as it is computed and retrieved by the
   * {@link com.soldetix.muse.proxy.Constants#canRewriteHTTPS()} method. 
   * @param proxyServices The Proxy Services Map as seen through ICE.
   * @return true if Muse Proxy should rewrite marks embdedded inside URLs referencing the HTTPS protocol, as well as rewrite certain URLs inside other formats when dealing with HTTPS pages.
   */
  public static boolean canRewriteHTTPS(Map proxyServices) {
    // Read the flag from "F.flags" constant if possible.
    if (proxyServices != null) {
      Object flags = proxyServices.get("F.flags");
      if (flags instanceof Integer) {
        return (((Integer)flags).intValue() & 0x0008) == 0x0008;
      }
    }
    return canRewriteHTTPS();
  }
  
  /**
   * Returns <code>true</code> if Muse Proxy supports Custom Rewriting Filters.
   * In any other case the method will return <code>false</code>.
   * NOTE THAT this should be used only if we could not determine the Muse Proxy version from inside ICE and we should be
   * using {@link com.soldetix.muse.proxy.Constants#areCustomRewritingFiltersSupported(Map)} instead.
   * @return true if Muse Proxy supports Custom Rewriting Filters.
   */
  public static boolean areCustomRewritingFiltersSupported() {
    return customRewritingFiltersSupported;
  }
  
  /**
   * Returns <code>true</code> if Muse Proxy supports Custom Rewriting Filters. 
   * In any other case the method will return <code>false</code>.
   * This variant of the method accepts the Proxy Services Map as extra parameter in order to retrieve the corresponding flags. If possible, the flags
   * will be retrieved from the specified map. Otherwise, the inner value for this flag will be used, as it is computed and retrieved by the
   * {@link com.soldetix.muse.proxy.Constants#areCustomRewritingFiltersSupported()} method. 
   * @param proxyServices The Proxy Services Map as seen through ICE.
   * @return true if Muse Proxy supports Custom Rewriting Filters.
   */
  public static boolean areCustomRewritingFiltersSupported(Map proxyServices) {
    // Read the flag from "F.flags" constant if possible.
    if (proxyServices != null) {
      Object flags = proxyServices.get("F.flags");
      if (flags instanceof Integer) {
        return (((Integer)flags).intValue() & 0x0010) == 0x0010;
      }
    }
    return areCustomRewritingFiltersSupported();
  }

  /**
   * Returns the Muse Proxy version (unformatted).
   * @return the Muse Proxy version (unformatted) or <code>null</code> if it could not be retrieved successfully.
   */
  public static String getMuseProxyVersion() {
    return museProxyVersion;
  }
  
  /**
   * Sets the Muse Proxy version (unformatted) and sets additional internal properties if necessary.
   * @param museProxyVersion the Muse Proxy version (unformatted).
   */
  public static void setMuseProxyVersion(String museProxyVersion) {
    // The version is stored even when null. A null version leaves the five flags as they were, not
    // reset to their field defaults.
    Constants.museProxyVersion = museProxyVersion;
    if (Constants.museProxyVersion != null) {
      String firstMuseProxyVersion = null;
      String secondMuseProxyVersion = null;
      
      // determine whether Muse Proxy version supports the deprecation of the "MuseKey" request header.
      // if Muse Proxy version is "earlier" than the one deprecating it, then the "MuseKey" request
      // header should be used, otherwise the Muse Proxy uses the "X-MuseKey" request header. 
      firstMuseProxyVersion = Constants.museProxyVersion;
      // The thresholds must be the same ones setFlagsInProxyServices uses, so the per-map bits and
      // the static flags agree for the same version.
      secondMuseProxyVersion = Constants.FIRST_MUSE_PROXY_VERSION_WITH_DEPRECATED_TINY_URL_SECURITY_HEADER_ID;
      try {
        if (Constants.compareMuseProxyVersions(firstMuseProxyVersion, secondMuseProxyVersion) < 0) {
          Constants.tinyURLSecurityHeaderIdDeprecated = false;
        }
        else {
          Constants.tinyURLSecurityHeaderIdDeprecated = true;
        }
      }
      catch (Throwable th) {
        // On a failure the flag keeps its previous value.
        if (log != null) {
          log.log(1, currentClass, "Error encountered while comparing the following proxy versions: \"" + firstMuseProxyVersion + "\" and \"" + secondMuseProxyVersion + "\".");
        }
      }
      
      // determine whether Muse Proxy version supports markers rewriting without prefixes.
      // if the Muse Proxy version is "earlier" than the one where support for markers rewriting without prefixes, then markers should be rewritten 
      // if located inside a MusePrefix block; otherwise, they should be rewritten inside all pages; 
      firstMuseProxyVersion = Constants.museProxyVersion;
      secondMuseProxyVersion = Constants.FIRST_MUSE_PROXY_VERSION_SUPPORTING_AUTHORIZATION_MARKERS_WITHOUT_PREFIX;
      try {
        if (Constants.compareMuseProxyVersions(firstMuseProxyVersion, secondMuseProxyVersion) < 0) {
          Constants.authorizationMarkersWithoutPrefixSupported = false;
        }
        else {
          Constants.authorizationMarkersWithoutPrefixSupported = true;
        }
      }
      catch (Throwable th) {
        if (log != null) {
          log.log(1, currentClass, "Error encountered while comparing the following proxy versions: \"" + firstMuseProxyVersion + "\" and \"" + secondMuseProxyVersion + "\".");
        }
      }
      
      // determine whether Muse Proxy version supports the protocol keyword (set to <code>true</code> by default)
      // if the Muse Proxy version is "earlier" than the one where support for the protocol keyword went inside, then the protocol keyword is not supported.
      firstMuseProxyVersion = Constants.museProxyVersion;
      secondMuseProxyVersion = Constants.FIRST_MUSE_PROXY_VERSION_SUPPORTING_MUSE_PROTOCOL_KEYWORD;
      try {
        if (Constants.compareMuseProxyVersions(firstMuseProxyVersion, secondMuseProxyVersion) < 0) {
          Constants.protocolKeywordSupported = false;
        }
        else {
          Constants.protocolKeywordSupported = true;
        }
      }
      catch (Throwable th) {
        if (log != null) {
          log.log(1, currentClass, "Error encountered while comparing the following proxy versions: \"" + firstMuseProxyVersion + "\" and \"" + secondMuseProxyVersion + "\".");
        }
      }
    
      // determine whether Muse Proxy version supports tracking of marks embedded inside URLs referencing the HTTPS protocol as well as rewriting of certain URLs inside other formats when working with HTTPS pages.
      // if Muse Proxy version is "earlier" than the one where support for tracking of marks embedded inside URLs referencing the HTTPS protocol as well 
      // as rewriting of certain URLs inside other formats when working with HTTPS pages went inside, then marks embedded inside URLs referencing the HTTPS protocol 
      // should not be tracked and URLs inside other formats should not be rewritten when working with HTTPS pages.
      firstMuseProxyVersion = Constants.museProxyVersion;
      secondMuseProxyVersion = Constants.FIRST_MUSE_PROXY_VERSION_SUPPORTING_HTTPS_REWRITING;
      try {
        if (Constants.compareMuseProxyVersions(firstMuseProxyVersion, secondMuseProxyVersion) < 0) {
          Constants.canRewriteHTTPS = false;
        }
        else {
          Constants.canRewriteHTTPS = true;
        }
      }
      catch (Throwable th) {
        if (log != null) {
          log.log(1, currentClass, "Error encountered while comparing the following proxy versions: \"" + firstMuseProxyVersion + "\" and \"" + secondMuseProxyVersion + "\".");
        }
      }
    
      // determine whether Muse Proxy version supports Custom Rewriting Filters (set to <code>false</code> by default)
      // if Muse Proxy version is "earlier" than the one where support for Custom Rewriting Filters went inside, then Custom Rewriting Filters should not be created.
      firstMuseProxyVersion = Constants.museProxyVersion;
      secondMuseProxyVersion = Constants.FIRST_MUSE_PROXY_VERSION_SUPPORTING_CUSTOM_REWRITING_FILTERS;
      try {
        if (Constants.compareMuseProxyVersions(firstMuseProxyVersion, secondMuseProxyVersion) < 0) {
          Constants.customRewritingFiltersSupported = false;
        }
        else {
          Constants.customRewritingFiltersSupported = true;
        }
      }
      catch (Throwable th) {
        if (log != null) {
          log.log(1, currentClass, "Error encountered while comparing the following proxy versions: \"" + firstMuseProxyVersion + "\" and \"" + secondMuseProxyVersion + "\".");
        }
      }
    }
  }
  
  /**
   * Adds inside the specified proxy services the "F.flags" constant, which holds integer-type flags of features which must be customized.
   * For example: 
   * <li> bit 1 - specifies whether the Muse Proxy renamed the "MuseKey" request header as "X-MuseKey" or not; (0x0001)
   * <li> bit 2 - specifies whether markers rewriting without prefixes is supported (0 - not supported, 1 - supported); (0x0002)
   * <li> bit 3 - specifies whether Muse Proxy supports the protocol keyword, MUSE_PROTOCOL_KEYWORD (0 - not supported, 1 - supported); (0x0004)
   * <li> bit 4 - specifies whether Muse Proxy supports the tracking of marks embedded inside URLs referencing the HTTPS protocol as well as rewriting of certain URLs inside other formats when working with HTTPS pages (0 - not supported, 1 - supported); (0x0008)
   * <li> bit 5 - specifies whether Muse Proxy supports Custom Rewriting Filters (0 - not supported, 1 - supported). (0x0010)
   * @param museProxyVersion the Muse Proxy version.
   * @param proxyServices the current proxy services map.
   */
  public static void setFlagsInProxyServices(String museProxyVersion, Map proxyServices) {
    // Nothing is written without a map. With a null version no "F.flags" is added, so the readers
    // fall back to the static flags.
    if (proxyServices == null) return;
    if (museProxyVersion != null) {
      // Each local below ends up either 0 or its own bit value (1, 2, 4, 8, 16). These bits must
      // match the masks tested in the map-taking readers above.
      int flags = 0;
      // These locals shadow the static flags of the same names, so assigning them here never
      // changes the static flags or the no-argument readers.
      int tinyURLSecurityHeaderIdDeprecated = 0;
      int authorizationMarkersWithoutPrefixSupported = 0;
      int protocolKeywordSupported = 0;
      int canRewriteHTTPS = 0;
      int customRewritingFiltersSupported = 0;
      
      String firstMuseProxyVersion = null;
      String secondMuseProxyVersion = null;
      
      // determine whether Muse Proxy version supports the deprecation of the "MuseKey" request header.
      // if Muse Proxy version is "earlier" than the one deprecating it, then the "MuseKey" request
      // header should be used, otherwise the Muse Proxy uses the "X-MuseKey" request header. 
      firstMuseProxyVersion = museProxyVersion;
      secondMuseProxyVersion = Constants.FIRST_MUSE_PROXY_VERSION_WITH_DEPRECATED_TINY_URL_SECURITY_HEADER_ID;
      try {
        if (Constants.compareMuseProxyVersions(firstMuseProxyVersion, secondMuseProxyVersion) < 0) {
          tinyURLSecurityHeaderIdDeprecated = 0;
        }
        else {
          tinyURLSecurityHeaderIdDeprecated = 1;
        }
      }
      catch (Throwable th) {
        if (log != null) {
          log.log(1, currentClass, "Error encountered while comparing the following proxy versions: \"" + firstMuseProxyVersion + "\" and \"" + secondMuseProxyVersion + "\".");
        }
      }
      // If a comparison throws, the local stays 0 and the bit is left clear, which reads as "not
      // supported" for this map.
      flags |= tinyURLSecurityHeaderIdDeprecated;
      
      // determine whether Muse Proxy version supports markers rewriting without prefixes.
      // if the Muse Proxy version is "earlier" than the one where support for markers rewriting without prefixes, then markers should be rewritten 
      // if located inside a MusePrefix block; otherwise, they should be rewritten inside all pages; 
      firstMuseProxyVersion = museProxyVersion;
      secondMuseProxyVersion = Constants.FIRST_MUSE_PROXY_VERSION_SUPPORTING_AUTHORIZATION_MARKERS_WITHOUT_PREFIX;
      try {
        if (Constants.compareMuseProxyVersions(firstMuseProxyVersion, secondMuseProxyVersion) < 0) {
          authorizationMarkersWithoutPrefixSupported = 0;
        }
        else {
          authorizationMarkersWithoutPrefixSupported = 2;
        }
      }
      catch (Throwable th) {
        if (log != null) {
          log.log(1, currentClass, "Error encountered while comparing the following proxy versions: \"" + firstMuseProxyVersion + "\" and \"" + secondMuseProxyVersion + "\".");
        }
      }
      flags |= authorizationMarkersWithoutPrefixSupported;
      
      // determine whether Muse Proxy version supports the protocol keyword.
      // if the Muse Proxy version is "earlier" than the one where support for the protocol keyword went inside, then the protocol keyword is not supported.
      firstMuseProxyVersion = museProxyVersion;
      secondMuseProxyVersion = Constants.FIRST_MUSE_PROXY_VERSION_SUPPORTING_MUSE_PROTOCOL_KEYWORD;
      try {
        if (Constants.compareMuseProxyVersions(firstMuseProxyVersion, secondMuseProxyVersion) < 0) {
          protocolKeywordSupported = 0;
        }
        else {
          protocolKeywordSupported = 4;
        }
      }
      catch (Throwable th) {
        if (log != null) {
          log.log(1, currentClass, "Error encountered while comparing the following proxy versions: \"" + firstMuseProxyVersion + "\" and \"" + secondMuseProxyVersion + "\".");
        }
      }
      flags |= protocolKeywordSupported;
      
      // determine whether Muse Proxy version supports tracking of marks embedded inside URLs referencing the HTTPS protocol as well as rewriting of certain URLs inside other formats when working with HTTPS pages.
      // if Muse Proxy version is "earlier" than the one where support for tracking of marks embedded inside URLs referencing the HTTPS protocol as well 
      // as rewriting of certain URLs inside other formats when working with HTTPS pages went inside, then marks embedded inside URLs referencing the HTTPS protocol 
      // should not be tracked and URLs inside other formats should not be rewritten when working with HTTPS pages.
      firstMuseProxyVersion = museProxyVersion;
      secondMuseProxyVersion = Constants.FIRST_MUSE_PROXY_VERSION_SUPPORTING_HTTPS_REWRITING;
      try {
        if (Constants.compareMuseProxyVersions(firstMuseProxyVersion, secondMuseProxyVersion) < 0) {
          canRewriteHTTPS = 0;
        }
        else {
          canRewriteHTTPS = 8;
        }
      }
      catch (Throwable th) {
        if (log != null) {
          log.log(1, currentClass, "Error encountered while comparing the following proxy versions: \"" + firstMuseProxyVersion + "\" and \"" + secondMuseProxyVersion + "\".");
        }
      }
      flags |= canRewriteHTTPS;
      
      // determine whether Muse Proxy version supports Custom Rewriting Filters (set to <code>false</code> by default)
      // if Muse Proxy version is "earlier" than the one where support for Custom Rewriting Filters went inside, then Custom Rewriting Filters should not be created.
      firstMuseProxyVersion = museProxyVersion;
      secondMuseProxyVersion = Constants.FIRST_MUSE_PROXY_VERSION_SUPPORTING_CUSTOM_REWRITING_FILTERS;
      try {
        if (Constants.compareMuseProxyVersions(firstMuseProxyVersion, secondMuseProxyVersion) < 0) {
          customRewritingFiltersSupported = 0;
        }
        else {
          customRewritingFiltersSupported = 16;
        }
      }
      catch (Throwable th) {
        if (log != null) {
          log.log(1, currentClass, "Error encountered while comparing the following proxy versions: \"" + firstMuseProxyVersion + "\" and \"" + secondMuseProxyVersion + "\".");
        }
      }
      flags |= customRewritingFiltersSupported;
      
      proxyServices.put ("F.flags", Integer.valueOf(flags));    
    }
  }

  
  // initialize the constants when the class is loaded
  static {
    // Runs once, when the class is loaded. It must stay below every static field it touches:
    // properties, iceProperties, the two ID/default arrays,
    // DEFAULT_STYLESHEETS_PARAMETERS_HASHTABLE and the five feature flags. A field with an
    // initializer declared after this block would be initialized after initialize() and overwrite
    // what it set. A reference field read before its declaration would still be null.
    initialize();
  }  
  
  // --------------------------------------------------------------- Util methods
  
  /**
   * This is the configuration initializer method. Searches for the constants' configuration
   * in <code>file</code> or in <code>jar</code> file and loads it, provided that this was not
   * initialized before.
   */
  public static void initialize(){
    if (isInitialized) {
      return;
    }
    // The flag is raised before any loading starts, so every later call returns at once, including
    // one made while loading is still under way. A load that goes wrong part way is not retried.
    isInitialized = true;

    Document document = null;
    boolean runningInsideMuseProxy = false;
    
    // first of all check first whether this class "com.soldetix.muse.proxy.Constants" is being used outside Muse Proxy
    Class MuseProxy_ClassName = null;
    try {
      MuseProxy_ClassName = Class.forName("com.soldetix.muse.proxy.core.MuseProxy");
      // Null parameter types look up a no-argument method, and the null receiver passed to invoke
      // below only works for a static method.
      Method getLogMethod = MuseProxy_ClassName.getMethod("getLog", (Class[])null);
      // This is set as soon as the static no-argument getLog method is found, before it is
      // invoked. If the invocation throws, the class still counts as running inside Muse Proxy and
      // carries on with log left null.
      runningInsideMuseProxy = true;
      
      // if this passes then this class is being used only inside Muse Proxy, so we can now retrieve the Muse Proxy log
      log = (ICELog)getLogMethod.invoke((Object)null, (Object[])null);
    }
    catch (ClassNotFoundException cNFEx) {
    }
    catch (NoSuchMethodException nSMEx) {
    }
    catch (InvocationTargetException iTEx) {
    }
    catch (IllegalAccessException iAEx) {
    }
    
    // Outside Muse Proxy neither the version nor the configuration file is read. properties and
    // the stylesheet table get the built-in defaults, and the feature flags keep their field
    // values. iceProperties receives the same defaults.
    if (!runningInsideMuseProxy) {
      initDefaults();
      return;
    }
    
    // retrieve the Muse Proxy version by executing the "MuseProxy.getUnformattedVersion()"method.
    String tmpMuseProxyVersion = null;
    try {
      // Any failure here, including a result that is not a String, only leaves the version null.
      Method getUnformattedVersionMethod = MuseProxy_ClassName.getMethod("getUnformattedVersion", (Class[])null);
      tmpMuseProxyVersion = (String)getUnformattedVersionMethod.invoke((Object)null, (Object[])null);
    }
    catch (Throwable th) {
      if (log != null) {
        log.log(1, currentClass, "Unable to call the MuseProxy.getUnformattedVersion() method in order to obtain the Muse Proxy version: " + th.getMessage());
      }
    }
    // Without a version the five flags keep their field defaults. "MuseKey" counts as deprecated;
    // markers without prefix, the protocol keyword and HTTPS rewriting count as supported; Custom
    // Rewriting Filters do not.
    if (tmpMuseProxyVersion != null) {
      setMuseProxyVersion(tmpMuseProxyVersion);
    }
      
    // specify the location of the configuration file containing the MuseProxy constants
    String configFileAbsolutePath = ICEConfiguration.resolveVariables(Constants.CONFIGURATION_FILE_PATH + Constants.CONFIGURATION_FILE_NAME);
    File configFile = new File(configFileAbsolutePath);

    // A file on disk takes precedence, and the bundled copy is looked up only when no file exists.
    // If the file exists but cannot be parsed, the bundled copy is not tried: document stays null
    // and the defaults are used.
    if (configFile.exists()){
      // try to find the constants configuration file on the disk
      try{
        document = ICEXmlUtil.createXmlDocument(configFile, false);
        if (log != null) {
          log.log(8, currentClass, "Loading constants configuration file \"" + configFile.getAbsolutePath() + "\" from disk.");
        }
      } 
      catch (Exception ex) {
        if (log != null) {
          log.log(1, currentClass, "Could not load constants configuration file \"" + configFile.getAbsolutePath() + "\"  from disk: " + ex.getMessage());
        }
      }
    }
    else{
      // try to find the constants configuration file inside the jar
      try {
        // The resource is looked up through this class's class loader. A null stream is treated as
        // "not found" and leads to the defaults.
        InputStream inputStream = MuseProxyUtils.getResourceAsStream(currentClass.getClassLoader(), CONFIGURATION_FILE_NAME);
        if (inputStream != null) {
          document = ICEXmlUtil.createXmlDocument(inputStream, false);
          inputStream.close();
          if (log != null) {
            log.log(8, currentClass, "Loading constants configuration file \"" + CONFIGURATION_FILE_NAME + "\" from \"" + JAR_FILE + "\".");
          }
        }
        else {
          if (log != null) {
            log.log(2, currentClass, "Constants configuration file \"" + CONFIGURATION_FILE_NAME + "\" not found inside \"" + JAR_FILE + "\".");
          }
        }
      }
      catch (IOException ex) {
        if (log != null) {
          log.log(1, currentClass, "I/O error occurred while reading the constants configuration file \"" + CONFIGURATION_FILE_NAME + "\" from \"" + JAR_FILE + "\": " + ex.getMessage());
        }
      }
      catch (Exception ex) {
        if (log != null) {
          log.log(1, currentClass, "Could not load constants configuration file \"" + CONFIGURATION_FILE_NAME + "\" from \"" + JAR_FILE + "\": " + ex.getMessage());
        }
      }
    }

    // Reached with a null document when the file could not be parsed or the resource was missing
    // or unreadable. The defaults are then applied exactly as outside Muse Proxy, iceProperties
    // included.
    if (document == null){
      initDefaults();
      return;
    }

    // This runs after setMuseProxyVersion above, so the isProtocolKeywordSupported() check inside
    // initConstants sees the flag derived from the actual version.
    initConstants(document.getDocumentElement());
  }

  /**
   * CONSTANTS_IDS and CONSTANTS_DEFAULT_VALUES are paired by position, so both arrays must keep
   * the same length and order (37 entries each). For example, index 8 pairs ENCODING_PARAMETER
   * with "MuseCharset". PROVIDER_LOGO_URL comes before PROVIDER_FULL_LOGO_URL in the ID list, so
   * their defaults are "/public/images/mark.gif" and "/public/images/logoMK.png" in that order. A
   * shorter defaults array would throw ArrayIndexOutOfBoundsException while the class is being
   * loaded.
   */
  private static void initDefaults() {
    for (int i=0; i<CONSTANTS_IDS.length; i++) {
      setProperty(CONSTANTS_IDS[i], CONSTANTS_DEFAULT_VALUES[i]);
      iceProperties.setValue(CONSTANTS_IDS[i], CONSTANTS_DEFAULT_VALUES[i]);
      // The stylesheet table receives the same defaults, so both views agree when no configuration
      // file is loaded.
      DEFAULT_STYLESHEETS_PARAMETERS_HASHTABLE.put(CONSTANTS_IDS[i], CONSTANTS_DEFAULT_VALUES[i]);
    }
  }
    
  /**
   * This method is used to initialize all the constants in this class (based on the values from the resource file).
   * @param element - the root element that will be used for resource retrieving
   */
  public static void initConstants(Element element) {
    initConstants(element, null);
  }
  
  /**
   * This method is used to initialize all the constants in this class (based on the values from the resource file).
   * @param element - the root element that will be used for resource retrieving
   * @param requester the {@link com.soldetix.ice.core.ICEProcessingModule} thread which triggered this initialization.
   */
  public static void initConstants(Element element, ICEProcessingModule requester) {
    
    // initialize a bit map used to determine which constants were found and which were not
    boolean[] constantsFound = new boolean[CONSTANTS_IDS.length];
    // Each slot matches the CONSTANTS_IDS entry with the same index. Slots still false after the
    // scan get their defaults below.
    for (int i=0; i<constantsFound.length; i++) {
      constantsFound[i] = false;
    }

    // Only direct children of the root are read. Deeper elements, text and comments are skipped.
    for (Node node = element.getFirstChild(); node != null; node = node.getNextSibling()) {
      if (node instanceof Element) {
        Element tmpElement = (Element)node;
        String nodeName = tmpElement.getNodeName();
        
        if (nodeName == null || nodeName.length() == 0) {
          continue;
        }

        String nodeValue = null;
        // Only the first child node's value is taken. "<X>abc</X>" gives "abc" and "<X/>" gives
        // "". "<X><Y/></X>" also gives "", because an element node has a null value. When a
        // comment comes first, its text is taken instead of the text after it.
        if (tmpElement.hasChildNodes()) {
          Node firstChildNode = tmpElement.getFirstChild();
          if (firstChildNode != null) {
            nodeValue = firstChildNode.getNodeValue();
          }
        }
        // properties is a ConcurrentHashMap, which rejects null values, so a missing value is
        // stored as "". An empty value still counts as found, so it replaces the default rather
        // than falling back to it.
        if (nodeValue == null) {
          nodeValue = "";
        }
        
        // initialize "found" boolean variable which will hold whether the read constant was one of the values held inside this class
        boolean found = false;
        // Names are matched case-sensitively against CONSTANTS_IDS, and the scan stops at the
        // first match. When the same name appears twice in the file, the later element's value
        // wins in both maps.
        for (int i=0; !found && i<CONSTANTS_IDS.length; i++) {
          String currentConstantID = CONSTANTS_IDS[i];
          if (nodeName.equals(currentConstantID)) {
            constantsFound[i] = true;
            found = true;
          }
        }
        
        if (found) {
          setProperty(nodeName, nodeValue);
        }
        // Every child element goes into the stylesheet table, including names not in
        // CONSTANTS_IDS, but only the known names reach properties and so getProperty. For
        // example, an element named PROXY_HOST is visible to stylesheets, while
        // getProperty("PROXY_HOST") stays null.
        DEFAULT_STYLESHEETS_PARAMETERS_HASHTABLE.put(nodeName, nodeValue);
      }
    }
    
    // go over the bit map created to determine which constants were found and which were not. For the ones which were not, set them to their default values.
    for (int i=0; i<constantsFound.length; i++) {
      if (!constantsFound[i]) {
        setProperty(CONSTANTS_IDS[i], CONSTANTS_DEFAULT_VALUES[i]);
        DEFAULT_STYLESHEETS_PARAMETERS_HASHTABLE.put(CONSTANTS_IDS[i], CONSTANTS_DEFAULT_VALUES[i]);
        boolean writeErrorInLog = true;
        // A missing MUSE_PROTOCOL_KEYWORD is expected from a Muse Proxy version older than the one
        // supporting it, so no error is logged in that case. The default value is still set.
        if (MUSE_PROTOCOL_KEYWORD.equals(CONSTANTS_IDS[i]) && !isProtocolKeywordSupported()) {
          writeErrorInLog = false;
        }
        if (writeErrorInLog) {
          if (log != null) {
            log.log(1, currentClass, "The value for " + CONSTANTS_IDS[i] + " was not defined as external constant. Used default value: \"" + CONSTANTS_DEFAULT_VALUES[i] + "\".");
          }
        }
      }
    }
    
    try {
      String iceVersion = ICECore.getVersion();
      if (iceVersion != null && compareMuseProxyVersions(iceVersion, "2.3.1.0") >= 0) {
        // The ICEProperties built here from the properties map replaces the object held so far.
        iceProperties = new ICEProperties(properties);
      }
      else {
        // copy all constants into the ICEProperties object.
        Iterable<String> iter = properties.keySet();
        // With an older ICE the entries are copied one by one into the existing iceProperties
        // object, so entries set by an earlier call remain alongside the new ones.
        for (String currentKey: iter) {
          String currentValue = properties.get(currentKey);
          iceProperties.setValue(currentKey, currentValue);
        }
      }
    }
    catch (Throwable th) {
      // On any failure iceProperties keeps its previous content, while properties already holds
      // the new values.
      if (log != null) {
        log.log(1, currentClass, "The ICEProperties object which stores the Proxy constants was not instantiated successfully: " + MuseProxyUtils.getStackTrace(th));
      }
    }
  }
  
  
  /**
   * For one proxy services map, this records the REWRITE_T1_IDS constants whose configured value
   * differs from the global one. Each is stored under "CT." plus the constant ID, and
   * getProperty(String, Map) reads it back. With the global COOKIE_PARAMETER at "MuseCookie",
   * <COOKIE_PARAMETER>MyCookie</COOKIE_PARAMETER> stores "CT.COOKIE_PARAMETER" -> "MyCookie".
   * <COOKIE_PARAMETER>MuseCookie</COOKIE_PARAMETER> stores nothing.
   */
  public static void initProxyServicesConstants(Element element, ICEProcessingModule requester, Map proxyServices) {
    // With no map there is nowhere to store the overrides, so the element is not read at all.
    if (proxyServices == null) return;
    
    for (Node node = element.getFirstChild(); node != null; node = node.getNextSibling()) {
      if (node instanceof Element) {
        Element tmpElement = (Element)node;
        String nodeName = tmpElement.getNodeName();
        
        if (nodeName == null || nodeName.length() == 0) {
          continue;
        }

        String nodeValue = null;
        if (tmpElement.hasChildNodes()) {
          Node firstChildNode = tmpElement.getFirstChild();
          if (firstChildNode != null) {
            nodeValue = firstChildNode.getNodeValue();
          }
        }
        if (nodeValue == null) {
          nodeValue = "";
        }
        
        // "found" is set only for constants whose value differs from the global one
        boolean found = false;
        // Only the 26 IDs in REWRITE_T1_IDS can be overridden per map. POST_ID_KEYWORD,
        // CLIENT_SESSION_COOKIE_NAME and the stylesheet parameters such as PRODUCT_NAME are
        // ignored here.
        for (int i=0; !found && i<REWRITE_T1_IDS.length; i++) {
          String currentConstantID = REWRITE_T1_IDS[i];
          if (nodeName.equals(currentConstantID)) {
            // getProperty reads the global values that were filled when the class was loaded.
            if (nodeValue.equals(Constants.getProperty(currentConstantID))) {
              // An equal value leaves the loop with found still false. Any "CT." entry already in
              // the map for that ID is left as it is.
              break;
            }
            found = true;
          }
        }
        if (found) {
          // The "CT." prefix must match the one read in getProperty(String, Map). A repeated
          // element overwrites the earlier entry.
          proxyServices.put("CT." + nodeName, nodeValue);
        }
      }
    }
  }

  /**
   * Returns null for IDs not in CONSTANTS_IDS, such as PROXY_HOST or HTTP_AUTHORIZATION_SCHEME.
   */
  public static String getProperty(String ID) {
    return properties.get(ID);
  }
  
  /**
   * A per-map override under "CT." + ID wins only when it is a String. Otherwise, or with a null
   * map, the global value is returned.
   */
  public static String getProperty(String ID, Map proxyServices) {
    if (proxyServices != null) {
      Object value = proxyServices.get("CT." + ID);
      if (value instanceof String) {
        return (String)value;
      }
    }
    return properties.get(ID);
  }
  
  /**
   * Callers must never pass null, because the ConcurrentHashMap throws NullPointerException for a
   * null key or value.
   */
  private static void setProperty(String propertyID, String value) {
    properties.put(propertyID, value);
  }
  
  /**
   * Returns the defined constants inside an {@link com.soldetix.ice.util.ICEProperties} format.
   * @return the {@link com.soldetix.ice.util.ICEProperties} format for all constants
   */
  public static ICEProperties getPropertiesAsICEProperties(){
    // Returns the shared object, not a copy. Its content is filled by initDefaults or initConstants.
    return iceProperties;
  }

  /**
   * Compares two Muse Proxy versions and determines which is more recent. Basically, this is done by splitting the version in tokens. Then, comparing the first tokens of both versions, if they are equal, then move to the 
   * second tokens, etc. The algorithm starts comparing always the first tokens of both versions.
   * @param firstMuseProxyVersion the first Muse Proxy version.
   * @param secondMuseProxyVersion the second Muse Proxy version.
   * @return the integer value <code>0</code> if the first Muse Proxy version is equal to the second Muse Proxy version; a value less than <code>0</code> if the first Muse Proxy version is less than the second Muse Proxy version;
   * and a value greater than <code>0</code> if the first Muse Proxy version is greater than the second Muse Proxy version.
   */
  public static int compareMuseProxyVersions(String firstMuseProxyVersion, String secondMuseProxyVersion) {
    
    // A null or empty first version counts as newer than anything, and it is checked first, so two
    // empty versions give 1. setMuseProxyVersion("") therefore marks every feature as supported.
    if (firstMuseProxyVersion == null || firstMuseProxyVersion.length() == 0) {
      return 1;
    }
    
    // A null or empty second version makes the first count as older.
    if (secondMuseProxyVersion == null || secondMuseProxyVersion.length() == 0) {
      return -1;
    }
    
    // any failure while tokenizing or comparing makes the versions count as equal
    try {
      // first step: tokenize the Muse Proxy versions. For each token we will have an array element
      int[] firstMuseProxyVersionArray = tokenizeMuseProxyVersion(firstMuseProxyVersion);
      // Either array may be empty; "v2.6", for example, stops at 'v'. The loop then does not run,
      // and the versions compare equal.
      int[] secondMuseProxyVersionArray = tokenizeMuseProxyVersion(secondMuseProxyVersion);
      
      // second step: compare the respective tokens
      for (int i=0; i<firstMuseProxyVersionArray.length && i<secondMuseProxyVersionArray.length; i++) {
        if (firstMuseProxyVersionArray[i] > secondMuseProxyVersionArray[i]) {
          return 1;
        }
        else if (firstMuseProxyVersionArray[i] < secondMuseProxyVersionArray[i]) {
          return -1;
        }
      }
      
      // if the algorithm reached the end of this method without returning anything, then this means that both Muse Proxy versions are equal
      return 0;
    }
    catch (Throwable th) {
      // Callers test "< 0" to mean "older", so a version that cannot be compared is treated as new
      // enough for every feature.
      return 0;
    }
  }
  
  /**
   * Splits the supplied Muse Proxy version into tokens. Tokenizing stops at the first character which is neither a digit nor a token separator.
   * @param unformattedMuseProxyVersion the Muse Proxy version to tokenize.
   * @return the tokens obtained out of the supplied Muse Proxy version (always integers).
   */
  private static int[] tokenizeMuseProxyVersion(String unformattedMuseProxyVersion) {
    // first step: tokenize the Muse Proxy version. For each token we will have an array element. 
    if (unformattedMuseProxyVersion == null || unformattedMuseProxyVersion.length() == 0) {
      return null;
    }
    
    List<Integer> tokenizedProxyVersionList = new ArrayList<Integer>();
    int proxyVersionLength = unformattedMuseProxyVersion.length();
    // The index starts at -1 because it is pre-incremented before each read.
    int proxyVersionIndex = -1;
    StringBuilder tokenBuilder = new StringBuilder();
    char currentChar = '\0';
    for (boolean code=true; code; ) {
      // move to the next character
      code = false;
      if (++proxyVersionIndex < proxyVersionLength) {
        currentChar = unformattedMuseProxyVersion.charAt(proxyVersionIndex);
        code = true;
      }
      else {
        // At the end of the string code is false and '\0' serves as a sentinel, so the branch
        // below flushes the last pending token.
        currentChar = '\0';
      }
      // A token is closed by a '.' or by the end of the string. A '.' with nothing pending falls
      // through to the break, so "2..6" gives [2] and ".2" gives an empty array.
      if ((!code || currentChar == '.') && tokenBuilder.length() > 0) {
        try {
          // create token and add it to the list of tokens
          int parsedInteger = Integer.parseInt(tokenBuilder.toString());
          tokenizedProxyVersionList.add(Integer.valueOf(parsedInteger));
        }
        catch (NumberFormatException nFEx) {
          // the token could not be parsed as an integer
        }
        // The builder is cleared even when parsing fails. A token too large for an int is dropped
        // and later tokens shift left: "2.99999999999.1" gives [2, 1].
        tokenBuilder.setLength(0);
      }
      else if (code && Character.isDigit(currentChar)) {
        tokenBuilder.append(currentChar);
      }
      else {
        break;
      }
    }
        
    // now convert the list of tokens to an array of tokens (just for ease)
    int[] tokenizedProxyVersionArray = new int[tokenizedProxyVersionList.size()];
    for (int i=0; i<tokenizedProxyVersionArray.length; i++) {
      tokenizedProxyVersionArray[i] = tokenizedProxyVersionList.get(i).intValue();
    }
    
    return tokenizedProxyVersionArray;
  }
  
  /**
   * Formats the specified Muse Proxy version. 
   * This is done by splitting the Muse Proxy version into tokens. Then, the major version stays as it is, the minor version is prefixed by ".", the small version is preceeded by " Build " and the smallest version is appended directly.
   * For instance:<br>
   * the unformatted Muse Proxy version "2.6.2.1" will become "2.6 Build 21"<br>
   * the unformatted Muse Proxy version "2.6.2.2" will become "2.6 Build 22"<br>
   * the unformatted Muse Proxy version "54.0.0.1" will become "54.0 Build 01"<br>
   * @param unformattedMuseProxyVersion the unformatted Muse Proxy version.
   * @return the formatted Muse Proxy version or the unformatted Muse Proxy version if the former could not be generated successfully.
   */
  public static String getFormattedMuseProxyVersion(String unformattedMuseProxyVersion) {
    int[] tokenizedMuseProxyVersion = tokenizeMuseProxyVersion(unformattedMuseProxyVersion);
    // With fewer than four tokens, or null or empty input, the input is returned unchanged. Tokens
    // after the fourth are ignored.
    if (tokenizedMuseProxyVersion == null || tokenizedMuseProxyVersion.length < 4) {
      return unformattedMuseProxyVersion;
    }
    StringBuilder result = new StringBuilder();
    // The "." in the middle keeps this a String concatenation. With a char '.' instead, the ints
    // and the char would be added numerically.
    result.append(tokenizedMuseProxyVersion[0] + "." + tokenizedMuseProxyVersion[1]);
    result.append(" Build ");
    result.append(tokenizedMuseProxyVersion[2]);
    result.append(tokenizedMuseProxyVersion[3]);
    return result.toString();
  }
  
  // --------- END Util methods
  
}
