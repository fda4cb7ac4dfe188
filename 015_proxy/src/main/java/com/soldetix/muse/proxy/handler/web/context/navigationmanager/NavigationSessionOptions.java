package com.soldetix.muse.proxy.handler.web.context.navigationmanager;

import com.soldetix.muse.proxy.core.MuseProxy;

import java.util.Map;
import java.util.regex.Pattern;

/**
 * Holds the navigation session settings of one Web Context. Every setter locks on this instance;
 * the getters take no lock.
 */
public class NavigationSessionOptions
{
  /** Default value for timeout option */
  public static final long DEFAULT_NAVIGATION_SESSION_TIMEOUT = 1000l*60*30;

  public static final NavigationSessionProcessor.OnExpiry DEFAULT_ON_EXPIRY = NavigationSessionProcessor.OnExpiry.LOGON;
  public static final NavigationSessionProcessor.OnMissingID DEFAULT_ON_MISSING_ID = NavigationSessionProcessor.OnMissingID.ERROR;
  public static final NavigationSessionProcessor.OnUrlMatchFail DEFAULT_ON_URL_MATCH_FAIL = NavigationSessionProcessor.OnUrlMatchFail.REDIRECT;
  public static final boolean USE_CONTENT_ENCODING = false;
  public static final boolean LO_EXCLUDE = false;

  // default size limit after which a temporary file stream is used
  public static final long USE_TMP_FILE_STREAM_AFTER = 1024*1024*2L;

  /**
   * Starts at 1000*60*30 = 1,800,000 ms, which is 30 minutes.
   */
  private long navigationSessionTimeout = DEFAULT_NAVIGATION_SESSION_TIMEOUT;
  private NavigationSessionProcessor.OnExpiry onExpiry = DEFAULT_ON_EXPIRY;
  private NavigationSessionProcessor.OnMissingID onMissingID = DEFAULT_ON_MISSING_ID;
  private NavigationSessionProcessor.OnUrlMatchFail onUrlMatchFail = DEFAULT_ON_URL_MATCH_FAIL;
  private boolean loExclude = LO_EXCLUDE;

  /**
   * Both stay null until setExpiryError is called, so their getters can return null.
   */
  private Map<String, String> expiryErrorPatterns = null;
  private Map<String, Pattern> expiryErrorHeaders = null;

  private boolean useContentEncoding = USE_CONTENT_ENCODING;

  /**
   * Starts at 1024*1024*2 = 2,097,152.
   */
  private long useTmpFileStreamAfter = USE_TMP_FILE_STREAM_AFTER;

  /**
   * Retrieves the timeout value, in milliseconds, after which a navigation session will be dumped from memory.
   * @return The navigationSessionTimeout field value.
   */
  public long getNavigationSessionTimeout() {
    return navigationSessionTimeout;
  }

  /**
   * Specifies the timeout value, in milliseconds, after which a navigation session will be dumped from memory.
   * @param navigationSessionTimeout The new navigationSessionTimeout field value.
   */
  public synchronized void setNavigationSessionTimeout(long navigationSessionTimeout) {
    // Unlike the other setters, this one also writes the value into the global proxy options, as a
    // decimal string; for example 1800000 becomes "1800000".
    this.navigationSessionTimeout = navigationSessionTimeout;

    // store the setting back into the proxy options
    MuseProxy.getOptions().put("NAVIGATION_MANAGER_NAVIGATION_SESSION_TIMEOUT", ""+navigationSessionTimeout);
  }

  /**
   * Retrieves the onExpiry field value.
   * @return The onExpiry field value.
   */
  public NavigationSessionProcessor.OnExpiry getOnExpiry() {
    return onExpiry;
  }

  /**
   * Specifies the onExpiry field value.
   * @param onExpiry The new onExpiry field value.
   */
  public synchronized void setOnExpiry(NavigationSessionProcessor.OnExpiry onExpiry) {
    this.onExpiry = onExpiry;
  }

  /**
   * Retrieves the onMissingID field value.
   * @return The onMissingID field value.
   */
  public NavigationSessionProcessor.OnMissingID getOnMissingID() {
    return onMissingID;
  }

  /**
   * Specifies the onMissingID field value.
   * @param onMissingID The new onMissingID field value.
   */
  public synchronized void setOnMissingID(NavigationSessionProcessor.OnMissingID onMissingID) {
    this.onMissingID = onMissingID;
  }

  /**
   * Retrieves the onUrlMatchFail field value.
   * @return The onUrlMatchFail field value.
   */
  public NavigationSessionProcessor.OnUrlMatchFail getOnUrlMatchFail() {
    return onUrlMatchFail;
  }

  /**
   * Specifies the onUrlMatchFail field value.
   * @param onUrlMatchFail The new onUrlMatchFail field value.
   */
  public synchronized void setOnUrlMatchFail(NavigationSessionProcessor.OnUrlMatchFail onUrlMatchFail) {
    this.onUrlMatchFail = onUrlMatchFail;
  }

  /**
   * The policy for using or not compression for replies.
   * @return Boolean value.
   */
  public boolean isUseContentEncoding() {
    return useContentEncoding;
  }

  /**
   * If true the Reply content will be compressed with gzip.
   *
   * @param useContentEncoding If true use content compression.
   */
  public synchronized void setUseContentEncoding(boolean useContentEncoding) {
    this.useContentEncoding = useContentEncoding;
  }

  /**
   * @return size limit after which a temporary file stream is used.
   */
  public long getUseTmpFileStreamAfter() {
    return useTmpFileStreamAfter;
  }

  /**
   * Any long is stored as given; no range is enforced here.
   */
  public synchronized void setUseTmpFileStreamAfter(long useTmpFileStreamAfter) {
    this.useTmpFileStreamAfter = useTmpFileStreamAfter;
  }

  /**
   * The policy for treating URLs matched by exclude as Match Failed or searched via link out in other profiles.
   * @return Boolean value.
   */
  public boolean isLoExclude() {
    return loExclude;
  }

  public synchronized void setLoExclude(boolean loExclude) {
    this.loExclude = loExclude;
  }

  /**
   * Returns the stored map itself, or null before setExpiryError.
   */
  public Map<String, String> getExpiryErrorPatterns() {
    return expiryErrorPatterns;
  }

  public Map<String, Pattern> getExpiryErrorHeaders() {
    return expiryErrorHeaders;
  }

  /**
   * Both maps are replaced in one locked call. The references are kept as passed, so later changes
   * made by the caller to those maps show through.
   */
  public synchronized void setExpiryError(Map<String, String> expiryErrorPatterns,
                                             Map<String, Pattern> expiryErrorHeader) {
    this.expiryErrorPatterns = expiryErrorPatterns;
    this.expiryErrorHeaders = expiryErrorHeader;
  }


}
