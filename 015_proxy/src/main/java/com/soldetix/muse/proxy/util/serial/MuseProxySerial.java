/*
 * Holds one parsed license key file: the property set read from disk and the serial number decoded
 * from it, plus the results of three checks run on them. load must succeed before any getter
 * returns data; until then, or after a failed reload, every getter returns null, -1, false or an
 * empty list. load runs the lifespan, upgrade and enabled checks in that order and caches their
 * results in volatile flags, which the check methods recompute and the is methods read back. toXml
 * renders the loaded values as a DOM element. The static methods only build user-facing message
 * strings from their arguments.
 */
package com.soldetix.muse.proxy.util.serial;

import com.soldetix.ice.core.loader.ICEClassLoader;
import com.soldetix.ice.util.serial.ICESerialNumber;
import com.soldetix.ice.util.serial.ICESerialProperties;
import com.soldetix.muse.proxy.Constants;
import com.soldetix.muse.proxy.core.FilterManager;
import com.soldetix.muse.proxy.core.MuseProxy;
import com.soldetix.muse.proxy.util.MuseProxyDateUtils;
import com.soldetix.muse.proxy.util.MuseProxyServerUtils;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;
import java.util.Vector;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Each instance keeps mutable state: the two parsed objects, the valid flag and the three cached
 * check results. The package-private constructor leaves it unusable until load is called.
 */
public class MuseProxySerial
   {
   /**
    * Keys looked up with getExtension. The two upgrade constants read the keys spelled
    * "updateFrom" and "updateTo" as they stand, and toXml reuses every key to decide which
    * elements to emit.
    */
   private static final String EXTENSION_LICENSE_ID = "licenseID";

   private static final String EXTENSION_LICENSE_TYPE = "licenseType";

   private static final String EXTENSION_EDITION = "edition";

   private static final String EXTENSION_CUSTOMER_COMPANY = "customerCompany";

   private static final String EXTENSION_CUSTOMER_NAME = "customerName";

   private static final String EXTENSION_CUSTOMER_EMAIL = "customerEmail";

   private static final String EXTENSION_VALID_MACHINES_NUMBER = "validMachinesNumber";

   private static final String EXTENSION_SUPPORT_FROM_DATE = "supportFrom";

   private static final String EXTENSION_SUPPORT_TO_DATE = "supportTo";

   private static final String EXTENSION_UPGRADE_FROM_DATE = "updateFrom";

   private static final String EXTENSION_UPGRADE_TO_DATE = "updateTo";

   /**
    * Keys looked up with getLimit. The value is parsed as an int, except the type 1 links key,
    * which is parsed as a boolean.
    */
   private static final String LIMIT_PROXY_MAX_APPLICATIONS = "proxyMaxApplications";

   private static final String LIMIT_PROXY_MAX_SOURCES = "proxyMaxSources";

   private static final String LIMIT_PROXY_MAX_SOURCES_GROUPS = "proxyMaxSourcesGroups";

   private static final String LIMIT_PROXY_MAX_AUTH_GROUPS = "proxyMaxAuthGroups";

   private static final String LIMIT_PROXY_ENABLE_TYPE1_LINKS = "proxyEnableType1Links";

   private static final String LIMIT_PROXY_MAX_CLIENT_SESSIONS = "proxyMaxClientSessions";

   /**
    * Thrown by load when the path is null, empty, missing or a directory; the next constant covers
    * a file that exists but cannot be parsed or decoded.
    */
   public static final String LICENSE_KEY_MISSING_FILE_ERROR = "The License Key File is missing. Please check the License Key File or contact your distributor for more details.";

   public static final String LICENSE_KEY_INVALID_FILE_ERROR = "The License Key File is not valid. Please check the License Key File or contact your distributor for more details.";

   /**
    * Built once, when the class is initialized, from Constants properties, so those properties
    * must be readable at that moment; later changes to them are not reflected.
    */
   public static final String LIMITED_FUNCTIONALITY = Constants.getProperty("PRODUCT_NAME") + " runs with limited functionality." +
                                                      " The regular proxy functionality, the " + "Navigation Manager" +
                                                      " Web Context, the " + "Services" + " Web Context and the " +
                                                      Constants.getProperty("PLATFORM_ID") + " Proxy Applications are disabled." +
                                                      " The " + "Administrator" + " Web Context, " +
                                                      "Root" + " Web Context and the " +
                                                      "Public" + " Web Context are still available.";

   public static final String LIMITED_FUNCTIONALITY_SHORT = Constants.getProperty("PRODUCT_NAME") + " runs with limited functionality...";

   public static final String SERIAL_NUMBER_OUT_OF_VALIDITY_INTERVAL_NO_EXPLANATIONS = "The Serial Number is out of its validity interval.";

   /**
    * Each message comes in three forms: the bare sentence, the sentence plus the full
    * limited-functionality text, and the sentence plus the short one.
    */
   public static final String SERIAL_NUMBER_OUT_OF_VALIDITY_INTERVAL_ERROR = SERIAL_NUMBER_OUT_OF_VALIDITY_INTERVAL_NO_EXPLANATIONS + " " + LIMITED_FUNCTIONALITY;

   public static final String SERIAL_NUMBER_OUT_OF_VALIDITY_INTERVAL_ERROR_SHORT = SERIAL_NUMBER_OUT_OF_VALIDITY_INTERVAL_NO_EXPLANATIONS + " " +
                                                                                   LIMITED_FUNCTIONALITY_SHORT;

   public static final String SERIAL_NUMBER_OUT_OF_UPGRADE_INTERVAL_NO_EXPLANATIONS_FOR_LOG = "Serial Number Upgrade or Version not covering this proxy version.";

   /**
    * Embeds the running version from MuseProxy.getVersion() and a fixed release-date literal, the
    * same literal checkUpgradeValidity parses.
    */
   public static final String SERIAL_NUMBER_OUT_OF_UPGRADE_INTERVAL_NO_EXPLANATIONS_FOR_INTERFACE =
      Constants.getProperty("PRODUCT_NAME") + " version " + MuseProxy.getVersion() + " was released on " + "2024-04-23" +
      ", after your support and update interval expired, hence you are not entitled to run " + Constants.getProperty("PRODUCT_NAME") + ".";

   public static final String SERIAL_NUMBER_OUT_OF_UPGRADE_INTERVAL_ERROR = SERIAL_NUMBER_OUT_OF_UPGRADE_INTERVAL_NO_EXPLANATIONS_FOR_INTERFACE + " " +
                                                                            LIMITED_FUNCTIONALITY;

   public static final String SERIAL_NUMBER_OUT_OF_UPGRADE_INTERVAL_ERROR_SHORT = SERIAL_NUMBER_OUT_OF_UPGRADE_INTERVAL_NO_EXPLANATIONS_FOR_INTERFACE + " " +
                                                                                  LIMITED_FUNCTIONALITY_SHORT;

   public static final String SERIAL_NUMBER_VERSION_MISMATCH_NO_EXPLANATIONS = Constants.getProperty("PRODUCT_NAME") + " version " + MuseProxy.getVersion() +
                                                                               " is not covered by the version encoded in the serial number.";

   public static final String SERIAL_NUMBER_VERSION_MISMATCH_ERROR = SERIAL_NUMBER_VERSION_MISMATCH_NO_EXPLANATIONS + " " + LIMITED_FUNCTIONALITY;

   public static final String SERIAL_NUMBER_VERSION_MISMATCH_ERROR_SHORT = SERIAL_NUMBER_VERSION_MISMATCH_NO_EXPLANATIONS + " " +
                                                                           LIMITED_FUNCTIONALITY_SHORT;

   public static final String SERIAL_NUMBER_DISABLED_ERROR = "The Serial Number is disabled. " + LIMITED_FUNCTIONALITY_SHORT;
   public static final String SERIAL_NUMBER_DISABLED_NO_EXPLANATIONS = "The Serial Number is disabled.";

   /**
    * Becomes true only at the end of a successful load; isValid can turn it back to false if
    * either parsed object was cleared.
    */
   private boolean valid = false;

   private ICESerialProperties serialProperties = null;

   private ICESerialNumber serialNumber = null;

   /**
    * Cached result of the last lifespan check; volatile and written inside synchronized blocks so
    * other threads see the latest value.
    */
   private volatile boolean isLifeSpanValid = false;

   /**
    * Cached result of the last upgrade check, read back through isUpgradeValid.
    */
   private volatile boolean isUpgradeValid = false;

   /**
    * Starts true, and changes only when the license handler returns a non-null answer, so a
    * missing or failing handler leaves the current value in place.
    */
   private volatile boolean enabled = true;

   /**
    * 12 × 60 × 60 × 1000 = 43,200,000 ms. It is added after the end of the upgrade-to day. It is
    * static but not final, so it is shared by every instance.
    */
   private static long LIFESPAN_MARGIN_IN_MILLISECONDS = 12L * 60L * 60L * 1000L; // 12 Hours

   public static final String LICENSE_TYPE_TRIAL_LABEL = "TRIAL";

   /**
    * Setting valid to false only restates the field's initial value; load is what makes the object
    * usable.
    */
   MuseProxySerial() {
      valid = false;
   }

   /**
    * It loads the serial number.<br>
    */
   void load(String licenseKeyFileLocation) throws InvalidMuseProxySerialException {
      // A null or empty path is reported as a missing file, not an invalid one.
      if (licenseKeyFileLocation == null || licenseKeyFileLocation.length() == 0) {
         throw new InvalidMuseProxySerialException(LICENSE_KEY_MISSING_FILE_ERROR);
      }
      File file = new File(licenseKeyFileLocation);
      // A path to a directory gets the same missing-file error as a path that does not exist.
      if (!file.exists() || file.isDirectory()) {
         throw new InvalidMuseProxySerialException(LICENSE_KEY_MISSING_FILE_ERROR);
      }
      serialProperties = new ICESerialProperties(file.getAbsolutePath());
      try {
         serialProperties.load();
      } catch (Exception e) {
         serialProperties = null;
         throw new InvalidMuseProxySerialException(LICENSE_KEY_INVALID_FILE_ERROR);
      }
      try {
         // Decoding the serial text can also fail; both parsed objects are cleared for the same
         // reason as above.
         serialNumber = new ICESerialNumber(serialProperties.getSerialNumber(), true);
      } catch (Exception e) {
         serialProperties = null;
         serialNumber = null;
         throw new InvalidMuseProxySerialException(LICENSE_KEY_INVALID_FILE_ERROR);
      }
      // valid is set before the three checks because each of them starts with isValid and would
      // otherwise record failure. The checks run in this order: lifespan, upgrade, then enabled.
      // The enabled check passes this fully loaded object to an external handler.
      valid = true;
      checkLifeSpanValidity();
      checkUpgradeValidity();
      checkEnabled();
   }

   /**
    * Every getter of this kind follows the same guard: it returns null when isValid is false, and
    * otherwise reads straight from the parsed serial or property set.
    */
   public String getSerialNumber() {
      if (!isValid()) {
         return null;
      }
      return serialProperties.getSerialNumber();
   }

   public String getVersion() {
      if (!isValid()) {
         return null;
      }
      // Returns the serial's raw version passed through Constants.getFormattedMuseProxyVersion;
      // getUnformattedVersion returns the raw form used for comparisons.
      return Constants.getFormattedMuseProxyVersion(getUnformattedVersion());
   }

   public String getUnformattedVersion() {
      if (!isValid()) {
         return null;
      }
      return serialNumber.getVersion();
   }

   public Date getBuiltDate() {
      if (!isValid()) {
         return null;
      }
      return serialNumber.getBuiltDate();
   }

   /**
    * The partner code is the serial number's customer code, not the customerCompany extension.
    */
   public String getPartnerCode() {
      if (!isValid()) {
         return null;
      }
      return serialNumber.getCustomerCode();
   }

   public String getEditionName() {
      if (!isValid()) {
         return null;
      }
      return serialProperties.getExtension(EXTENSION_EDITION);
   }

   public String getLicenseType() {
      if (!isValid()) {
         return null;
      }
      return serialProperties.getExtension(EXTENSION_LICENSE_TYPE);
   }

   public String getLicenseID() {
      if (!isValid()) {
         return null;
      }
      return serialProperties.getExtension(EXTENSION_LICENSE_ID);
   }

   /**
    * Returns -1 when the serial is invalid, the key is absent or the text is not an integer. For
    * example, "5" gives 5 and "five" gives -1.
    */
   public int getNumberOfSystems() {
      if (!isValid()) {
         return -1;
      }
      String systemsNoString = serialProperties.getExtension(EXTENSION_VALID_MACHINES_NUMBER);
      if (systemsNoString == null) {
         return -1;
      }
      try {
         return Integer.parseInt(systemsNoString);
      } catch (NumberFormatException e) {
         return -1;
      }
   }

   public String getCustomerCompany() {
      if (!isValid()) {
         return null;
      }
      return serialProperties.getExtension(EXTENSION_CUSTOMER_COMPANY);
   }

   public String getCustomerName() {
      if (!isValid()) {
         return null;
      }
      return serialProperties.getExtension(EXTENSION_CUSTOMER_NAME);
   }

   public String getCustomerEmail() {
      if (!isValid()) {
         return null;
      }
      return serialProperties.getExtension(EXTENSION_CUSTOMER_EMAIL);
   }

   /**
    * Returns a new list on each call. It holds labels, not identifiers, in MuseProxySerialProduct
    * declaration order, keeping only products the serial enables; it is empty when the serial is
    * invalid.
    */
   public List<String> getProducts() {
      List<String> products = new ArrayList<String>();
      if (!isValid()) {
         return products;
      }
      for (MuseProxySerialProduct product : MuseProxySerialProduct.values()) {
         if (serialNumber.isProductAvailable(product.getIdentifier())) {
            products.add(product.getLabel());
         }
      }
      return products;
   }

   /**
    * The guard means every product counts as unavailable when no valid serial is loaded.
    */
   public boolean isProductAvailable(int productIdentifier) {
      if (!isValid()) {
         return false;
      }
      return serialNumber.isProductAvailable(productIdentifier);
   }

   /**
    * Delegates with a fixed identifier, so it inherits the false result for an invalid serial.
    */
   public boolean areProxyApplicationsAvailable() {
      return isProductAvailable(52);
   }

   /**
    * Start, end and remaining days come from the property set, not from the serial number;
    * remaining days is -1 when the serial is invalid.
    */
   public Date getStartDate() {
      if (!isValid()) {
         return null;
      }
      return serialProperties.getStartDate();
   }

   public int getRemainingDays() {
      if (!isValid()) {
         return -1;
      }
      return serialProperties.getRemainingDays();
   }

   public Date getEndDate() {
      if (!isValid()) {
         return null;
      }
      return serialProperties.getEndDate();
   }

   /**
    * Returns whatever IP list the property set holds, including IPs added earlier through addIP on
    * this object.
    */
   public String[] getRegisteredIPs() {
      if (!isValid()) {
         return null;
      }
      return serialProperties.getIPs();
   }

   /**
    * The support and upgrade dates are returned as raw text from the file, without parsing.
    * checkUpgradeValidity parses the upgrade-to text with the pattern "yyyy-MM-dd z".
    */
   public String getSupportFromDate() {
      if (!isValid()) {
         return null;
      }
      String result = serialProperties.getExtension(EXTENSION_SUPPORT_FROM_DATE);
      return result;
   }

   public String getSupportToDate() {
      if (!isValid()) {
         return null;
      }
      String result = serialProperties.getExtension(EXTENSION_SUPPORT_TO_DATE);
      return result;
   }

   public String getUpgradeFromDate() {
      if (!isValid()) {
         return null;
      }
      String result = serialProperties.getExtension(EXTENSION_UPGRADE_FROM_DATE);
      return result;
   }

   public String getUpgradeToDate() {
      if (!isValid()) {
         return null;
      }
      String result = serialProperties.getExtension(EXTENSION_UPGRADE_TO_DATE);
      return result;
   }

   public int getMaxProxyApplications() {
      if (!isValid()) {
         return -1;
      }
      // getLimit yields null for an absent limit, and obj.toString() then throws inside the try,
      // so an absent limit and a non-numeric one both return -1. For example, "10" gives 10. The
      // next three limit getters work the same way.
      Object obj = serialProperties.getLimit(LIMIT_PROXY_MAX_APPLICATIONS);
      try {
         return Integer.parseInt(obj.toString());
      } catch (Exception e) {
         return -1;
      }
   }

   public int getMaxSources() {
      if (!isValid()) {
         return -1;
      }
      Object obj = serialProperties.getLimit(LIMIT_PROXY_MAX_SOURCES);
      try {
         return Integer.parseInt(obj.toString());
      } catch (Exception e) {
         return -1;
      }
   }

   public int getMaxSourcesGroups() {
      if (!isValid()) {
         return -1;
      }
      Object obj = serialProperties.getLimit(LIMIT_PROXY_MAX_SOURCES_GROUPS);
      try {
         return Integer.parseInt(obj.toString());
      } catch (Exception e) {
         return -1;
      }
   }

   public int getMaxAuthGroups() {
      if (!isValid()) {
         return -1;
      }
      Object obj = serialProperties.getLimit(LIMIT_PROXY_MAX_AUTH_GROUPS);
      try {
         return Integer.parseInt(obj.toString());
      } catch (Exception e) {
         return -1;
      }
   }

   public boolean getEnableType1Links() {
      if (!isValid()) {
         return false;
      }
      // An absent limit means enabled, but an invalid serial means disabled. parseBoolean returns
      // true only for "true" in any letter case, so "yes" or "1" gives false.
      Object obj = serialProperties.getLimit(LIMIT_PROXY_ENABLE_TYPE1_LINKS);
      if (obj == null) {
         return true; // By default we enable the MuseType1 links
      }
      try {
         return Boolean.parseBoolean(obj.toString());
      } catch (Exception e) {
         return false;
      }
   }

   public int getMaxClientSessions() {
      if (!isValid()) {
         return -1;
      }
      Object obj = serialProperties.getLimit(LIMIT_PROXY_MAX_CLIENT_SESSIONS);
      try {
         return Integer.parseInt(obj.toString());
      } catch (Exception e) {
         return -1;
      }
   }

   /**
    * Once false, the flag stays false until a later load succeeds. When it is true, it is
    * re-checked against the two parsed objects, which a failed reload clears.
    */
   public boolean isValid() {
      if (!valid) {
         return valid;
      }
      if (serialProperties == null || serialNumber == null) {
         valid = false;
      }
      return valid;
   }

   /**
    * There is no isValid guard, so a loaded property set is required. IPs already registered are
    * skipped, and so are IPs whose lookup throws; a null or empty vector changes nothing.
    */
   public void addIPs(Vector<String> ipsToAdd) {
      if (ipsToAdd == null || ipsToAdd.isEmpty()) {
         return;
      }
      for (String ipToAdd : ipsToAdd) {
         boolean ipShouldBeAdded = true;
         try {
            if (serialProperties.isIPRegistered(ipToAdd)) {
               ipShouldBeAdded = false;
            }
         } catch (Exception e) {
            ipShouldBeAdded = false;
         }
         if (!ipShouldBeAdded) {
            continue;
         }
         serialProperties.addIP(ipToAdd);
      }
   }

   /**
    * Writes the in-memory property set, including any IPs added with addIP, to the new path. A
    * null file returns false without writing, and I/O failures propagate to the caller. It needs a
    * loaded serial.
    */
   public boolean save(File newLicenseKeyFile) throws IOException {
      if (newLicenseKeyFile == null) {
         return false;
      }
      serialProperties.save(newLicenseKeyFile.getAbsolutePath());
      return true;
   }

   /**
    * Only reads the cached flag; call checkLifeSpanValidity to recompute it.
    */
   public boolean isLifeSpanValid() {
      synchronized (this) {
         return isLifeSpanValid;
      }
   }

   /**
    * Recomputes from serialProperties.isLifeSpanValid, stores the result under the lock and
    * returns the local copy. An invalid serial always stores false.
    */
   public boolean checkLifeSpanValidity() {
      if (!isValid()) {
         synchronized (this) {
            isLifeSpanValid = false;
         }
         return isLifeSpanValid;
      }
      boolean localValid = serialProperties.isLifeSpanValid();
      synchronized (this) {
         isLifeSpanValid = localValid;
      }
      return localValid;
   }

   /**
    * A null answer from the handler keeps the previous value, so a first failure leaves the
    * initial true. When the handler returns false, a log line names whichever identifiers exist.
    * For example, with both present the suffix is " (S/N=X, License ID=Y)"; with neither, no
    * parenthesis is added.
    */
   public boolean checkEnabled() {
      Boolean res = remoteReportAndValidate();
      if (res != null) {
         enabled = res.booleanValue();
         if (!enabled) {
            String sn = getSerialNumber();
            String lid = getLicenseID();
            String licenseStr = "";
            if (sn != null) {
               licenseStr = "S/N=" + sn;
            }
            if (lid != null) {
               if (!licenseStr.isEmpty()) {
                  licenseStr += ", ";
               }
               licenseStr += "License ID=" + lid;
            }
            if (!licenseStr.isEmpty()) {
               licenseStr = " (" + licenseStr + ")";
            }
            MuseProxy.log(1, this, "The License Key" + licenseStr + " is marked as disabled.");
         }
      }
      return enabled;
   }

   /**
    * Loads the handler class through the FilterManager's class loader and calls its static apply
    * method, which takes this class's type, returning its Boolean. Load or invoke failures are
    * logged at level 1 and give null. The outer catch silently turns failures in reaching the
    * filter manager or its class loader into null. A null filter manager also gives null.
    */
   private Boolean remoteReportAndValidate() {
      try {
         FilterManager fm = MuseProxy.getFilterManager();
         if (fm == null) {
            return null;
         }
         ICEClassLoader classLoader = fm.getClassLoader();
         String className = "com.soldetix.muse.proxy.handler.LicenseHandler";
         Class c = null;
         try {
            c = classLoader.loadClass(className);
            Method method = c.getMethod("apply", getClass());
            Boolean res = (Boolean) method.invoke(null, this);//invoke remote method
            return res;
         } catch (Throwable e) {
            MuseProxy.log(1, this, MuseProxyServerUtils.getStackTrace(e));
         }
      } catch (Throwable e) {
      }

      return null;
   }

   public boolean isUpgradeValid() {
      synchronized (this) {
         return isUpgradeValid;
      }
   }

   /**
    * Three stages: an invalid serial gives false; a version match gives true; otherwise the
    * upgrade-date window is compared with the fixed release date. Each stage stores its result in
    * isUpgradeValid before returning.
    */
   public boolean checkUpgradeValidity() {
      // If the serial is currently not valid, it doesn't make sense to check the upgrade validity
      if (!isValid()) {
         synchronized (this) {
            isUpgradeValid = false;
         }
         return isUpgradeValid;
      }

      // Use the major and minor fields to determine the validity
      String firstMuseProxyVersion = MuseProxy.getUnformattedVersion();
      // The serial's version may be null, and it is replaced by an empty string, which has no
      // separator and is compared unchanged.
      String secondMuseProxyVersion = getUnformattedVersion();
      if (secondMuseProxyVersion == null) {
         secondMuseProxyVersion = "";
      }
      int lastDigitIndex = -1;
      char separatorChar = '.';
      // Compare the versions removing the last digit (the last digit is used to differentiate between different patches)
      lastDigitIndex = firstMuseProxyVersion.lastIndexOf("" + separatorChar);
      if (lastDigitIndex != -1) {
         // Moves past the dot so the substring keeps it, giving "5.1." before the 0 is appended.
         lastDigitIndex += ("" + separatorChar).length();
         firstMuseProxyVersion = firstMuseProxyVersion.substring(0, lastDigitIndex) + '0';
      }
      lastDigitIndex = secondMuseProxyVersion.lastIndexOf("" + separatorChar);
      if (lastDigitIndex != -1) {
         lastDigitIndex += ("" + separatorChar).length();
         secondMuseProxyVersion = secondMuseProxyVersion.substring(0, lastDigitIndex) + '0';
      }
      // If compareMuseProxyVersions returns zero or less for the running version against the
      // serial's reduced version, the upgrade counts as valid with no date check.
      if (Constants.compareMuseProxyVersions(firstMuseProxyVersion, secondMuseProxyVersion) <= 0) {
         synchronized (this) {
            isUpgradeValid = true;
         }
         return isUpgradeValid;
      }

      // Perform the classic upgrade validity check
      isUpgradeValid = false;

      String upgradeToDateString = getUpgradeToDate();
      String upgradeFromDateString = getUpgradeFromDate();
      // A from-date with no to-date is treated as an open-ended upgrade window and accepted.
      if ((upgradeFromDateString != null && upgradeFromDateString.length() > 0) && (upgradeToDateString == null || upgradeToDateString.length() == 0)) {
         synchronized (this) {
            isUpgradeValid = true;
         }
         return isUpgradeValid;
      }
      // With neither date present there is no window, so the upgrade is rejected.
      if ((upgradeFromDateString == null || upgradeFromDateString.length() == 0) && (upgradeToDateString == null || upgradeToDateString.length() == 0)) {
         isUpgradeValid = false;
         return isUpgradeValid;
      }

      Date upgradeToDate = null;
      try {
         // Reached when the to-date is set, or when only the from-date is empty. A parse failure
         // is logged and leaves upgradeToDate null, which the later branches handle.
         upgradeToDate = MuseProxyDateUtils.getDateFromString(upgradeToDateString,
                                                              "yyyy-MM-dd z",
                                                              Locale.US,
                                                              MuseProxyDateUtils.UTC_TIMEZONE_IDENTIFIER);

         // Determine an inclusive field of the Upgrade To Date: fall-back to 23:59:59 of that day in UTC timezone
         Calendar upgradeToDateInclusiveCalendar = new GregorianCalendar();
         upgradeToDateInclusiveCalendar.setTimeZone(MuseProxyDateUtils.UTC_TIMEZONE);
         upgradeToDateInclusiveCalendar.setTime(upgradeToDate);
         upgradeToDateInclusiveCalendar.set(Calendar.HOUR_OF_DAY, 23);
         upgradeToDateInclusiveCalendar.set(Calendar.MINUTE, 59);
         upgradeToDateInclusiveCalendar.set(Calendar.SECOND, 59);
         upgradeToDateInclusiveCalendar.set(Calendar.MILLISECOND, 999);
         // The result is the end of the to-date day plus the 12-hour margin. For example, a
         // to-date of day D becomes 11:59:59.999 UTC on day D+1.
         upgradeToDate = new Date(upgradeToDateInclusiveCalendar.getTimeInMillis() + LIFESPAN_MARGIN_IN_MILLISECONDS);

      } catch (Throwable th) {
         MuseProxy.log(1, "MuseProxySerial", "Error encountered while processing the Upgrade To Date field: " +
                                             MuseProxyServerUtils.getStackTrace(th));
      }
      Date releaseDate = null;
      try {
         // Parses the same fixed release-date literal used in the upgrade message, then moves it
         // to midnight UTC.
         releaseDate = MuseProxyDateUtils.getDateFromString("2024-04-23" + " UTC",
                                                            "yyyy-MM-dd z",
                                                            Locale.US,
                                                            MuseProxyDateUtils.UTC_TIMEZONE_IDENTIFIER);

         // For the release date we will reset the time to 00:00:00 in UTC timezone
         Calendar releaseDateResetTimeCalendar = new GregorianCalendar();
         releaseDateResetTimeCalendar.setTimeZone(MuseProxyDateUtils.UTC_TIMEZONE);
         releaseDateResetTimeCalendar.setTime(releaseDate);
         releaseDateResetTimeCalendar.set(Calendar.HOUR_OF_DAY, 0);
         releaseDateResetTimeCalendar.set(Calendar.MINUTE, 0);
         releaseDateResetTimeCalendar.set(Calendar.SECOND, 0);
         releaseDateResetTimeCalendar.set(Calendar.MILLISECOND, 0);
         releaseDate = new Date(releaseDateResetTimeCalendar.getTimeInMillis());

      } catch (Throwable th) {
         // Note: this should never occur because the release date is not a text introduced by the user
         MuseProxy.log(1, "MuseProxySerial", "Error encountered while processing the Muse Proxy Release Date: " +
                                             MuseProxyServerUtils.getStackTrace(th));
      }
      // When a from-date exists but either date failed to parse, the check passes leniently.
      // Without a from-date, a parse failure falls through to the else branch and fails.
      if ((upgradeFromDateString != null && upgradeFromDateString.length() > 0) && (upgradeToDate == null || releaseDate == null)) {
         synchronized (this) {
            isUpgradeValid = true;
         }
         return isUpgradeValid;
      }
      // The release date must fall strictly before the extended to-date. For example, with a
      // release at midnight on day R, a to-date of R-1 extends to R 11:59:59.999 and passes, while
      // a to-date of R-2 ends at R-1 11:59:59.999 and fails.
      if (releaseDate != null && upgradeToDate != null && releaseDate.before(upgradeToDate)) {
         synchronized (this) {
            isUpgradeValid = true;
         }
      } else {
         synchronized (this) {
            isUpgradeValid = false;
         }
      }
      return isUpgradeValid;
   }

   /**
    * Presence tests used by toXml to decide which optional elements to emit; both return false
    * when the serial is invalid.
    */
   private boolean serialPropertiesContainsExtension(String extensionName) {
      if (!isValid()) {
         return false;
      }
      Object obj = serialProperties.getExtension(extensionName);
      return obj != null;
   }

   private boolean serialPropertiesContainsLimit(String limitName) {
      if (!isValid()) {
         return false;
      }
      Object obj = serialProperties.getLimit(limitName);
      return obj != null;
   }

   /**
    * Builds a LICENSE_KEY_PROPERTIES element in the given document; it returns null only for a
    * null document. SERIAL_NUMBER, VERSION, PARTNER_CODE, PRODUCTS and IPS are always appended.
    * The other elements are appended only when their key or limit is present. Dates are formatted
    * as "yyyy-MM-dd z" in UTC.
    */
   public Element toXml(Document document) {
      if (document == null) {
         return null;
      }
      Element snPropertiesElement = document.createElement("LICENSE_KEY_PROPERTIES");

      Element snElement = document.createElement("SERIAL_NUMBER");
      snPropertiesElement.appendChild(snElement);
      snElement.appendChild(document.createTextNode(getSerialNumber()));

      Element snVersionElement = document.createElement("VERSION");
      snPropertiesElement.appendChild(snVersionElement);
      snVersionElement.appendChild(document.createTextNode(getVersion()));

      Date sbBuitDate = getBuiltDate();
      if (sbBuitDate != null) {
         Element snBuiltDateElement = document.createElement("BUILT_DATE");
         snPropertiesElement.appendChild(snBuiltDateElement);
         snBuiltDateElement.appendChild(document.createTextNode(
            MuseProxyDateUtils.formatDate(sbBuitDate, "yyyy-MM-dd z", MuseProxyDateUtils.UTC_TIMEZONE)));
      }

      Element snCustomerCodeElement = document.createElement("PARTNER_CODE");
      snPropertiesElement.appendChild(snCustomerCodeElement);
      snCustomerCodeElement.appendChild(document.createTextNode(getPartnerCode()));

      Date spStartDate = getStartDate();
      if (spStartDate != null) {
         Element spStartDateElement = document.createElement("START_DATE");
         snPropertiesElement.appendChild(spStartDateElement);
         spStartDateElement.appendChild(document.createTextNode(
            MuseProxyDateUtils.formatDate(spStartDate, "yyyy-MM-dd z", MuseProxyDateUtils.UTC_TIMEZONE)));
      }

      Date spEndDate = getEndDate();
      if (spEndDate != null) {
         Element spEndDateElement = document.createElement("END_DATE");
         snPropertiesElement.appendChild(spEndDateElement);
         spEndDateElement.appendChild(document.createTextNode(
            MuseProxyDateUtils.formatDate(spEndDate, "yyyy-MM-dd z", MuseProxyDateUtils.UTC_TIMEZONE)));
      }

      if (serialPropertiesContainsExtension(EXTENSION_EDITION)) {
         Element spEditionNameElement = document.createElement("EDITION_NAME");
         snPropertiesElement.appendChild(spEditionNameElement);
         spEditionNameElement.appendChild(document.createTextNode(getEditionName()));
      }

      if (serialPropertiesContainsExtension(EXTENSION_LICENSE_TYPE)) {
         Element spLicenseTypeElement = document.createElement("LICENSE_TYPE");
         snPropertiesElement.appendChild(spLicenseTypeElement);
         spLicenseTypeElement.appendChild(document.createTextNode(getLicenseType()));
      }

      if (serialPropertiesContainsExtension(EXTENSION_LICENSE_ID)) {
         Element spLicenseIdElement = document.createElement("LICENSE_ID");
         snPropertiesElement.appendChild(spLicenseIdElement);
         spLicenseIdElement.appendChild(document.createTextNode(getLicenseID()));
      }

      if (serialPropertiesContainsExtension(EXTENSION_VALID_MACHINES_NUMBER)) {
         Element spSysNoElement = document.createElement("NUMBER_OF_SYSTEMS");
         snPropertiesElement.appendChild(spSysNoElement);
         // The text is the parsed number, so a present but non-numeric value appears as "-1".
         spSysNoElement.appendChild(document.createTextNode("" + getNumberOfSystems()));
      }

      if (serialPropertiesContainsExtension(EXTENSION_CUSTOMER_COMPANY)) {
         Element spCustomerCompanyElement = document.createElement("CUSTOMER_COMPANY");
         snPropertiesElement.appendChild(spCustomerCompanyElement);
         String customerCompany = getCustomerCompany();
         // Customer company, name and email are passed through escapeForJavaScriptString before
         // becoming text nodes; the other values are inserted as read.
         customerCompany = MuseProxyServerUtils.escapeForJavaScriptString(customerCompany);
         spCustomerCompanyElement.appendChild(document.createTextNode(customerCompany));
      }

      if (serialPropertiesContainsExtension(EXTENSION_CUSTOMER_NAME)) {
         Element spCustomerNameElement = document.createElement("CUSTOMER_NAME");
         snPropertiesElement.appendChild(spCustomerNameElement);
         String customerName = getCustomerName();
         customerName = MuseProxyServerUtils.escapeForJavaScriptString(customerName);
         spCustomerNameElement.appendChild(document.createTextNode(customerName));
      }

      if (serialPropertiesContainsExtension(EXTENSION_CUSTOMER_EMAIL)) {
         Element spCustomerEmailElement = document.createElement("CUSTOMER_EMAIL");
         snPropertiesElement.appendChild(spCustomerEmailElement);
         String customerEmail = getCustomerEmail();
         customerEmail = MuseProxyServerUtils.escapeForJavaScriptString(customerEmail);
         spCustomerEmailElement.appendChild(document.createTextNode(customerEmail));
      }

      if (serialPropertiesContainsExtension(EXTENSION_SUPPORT_FROM_DATE)) {
         Element spSupportFromDateElement = document.createElement("SUPPORT_FROM_DATE");
         snPropertiesElement.appendChild(spSupportFromDateElement);
         spSupportFromDateElement.appendChild(document.createTextNode(getSupportFromDate()));
      }

      if (serialPropertiesContainsExtension(EXTENSION_SUPPORT_TO_DATE)) {
         Element spSupportToDateElement = document.createElement("SUPPORT_TO_DATE");
         snPropertiesElement.appendChild(spSupportToDateElement);
         spSupportToDateElement.appendChild(document.createTextNode(getSupportToDate()));
      }

      if (serialPropertiesContainsExtension(EXTENSION_UPGRADE_FROM_DATE)) {
         Element spUpgradeFromDateElement = document.createElement("UPGRADE_FROM_DATE");
         snPropertiesElement.appendChild(spUpgradeFromDateElement);
         spUpgradeFromDateElement.appendChild(document.createTextNode(getUpgradeFromDate()));
      }

      if (serialPropertiesContainsExtension(EXTENSION_UPGRADE_TO_DATE)) {
         Element spUpgradeToDateElement = document.createElement("UPGRADE_TO_DATE");
         snPropertiesElement.appendChild(spUpgradeToDateElement);
         spUpgradeToDateElement.appendChild(document.createTextNode(getUpgradeToDate()));
      }

      Element snProductsElement = document.createElement("PRODUCTS");
      snPropertiesElement.appendChild(snProductsElement);
      List<String> products = getProducts();
      // Each enabled product label becomes its own PRODUCT child; if there are none, the PRODUCTS
      // element stays empty.
      for (String productName : products) {
         Element productNameElement = document.createElement("PRODUCT");
         snProductsElement.appendChild(productNameElement);
         productNameElement.appendChild(document.createTextNode(productName));
      }

      if (serialPropertiesContainsLimit(LIMIT_PROXY_MAX_APPLICATIONS)) {
         Element spMaxProxyApplicationsElement = document.createElement("MAX_PROXY_APPLICATIONS");
         snPropertiesElement.appendChild(spMaxProxyApplicationsElement);
         spMaxProxyApplicationsElement.appendChild(document.createTextNode("" + getMaxProxyApplications()));
      }

      if (serialPropertiesContainsLimit(LIMIT_PROXY_MAX_SOURCES)) {
         Element spMaxSourcesElement = document.createElement("MAX_SOURCES");
         snPropertiesElement.appendChild(spMaxSourcesElement);
         spMaxSourcesElement.appendChild(document.createTextNode("" + getMaxSources()));
      }

      if (serialPropertiesContainsLimit(LIMIT_PROXY_MAX_SOURCES_GROUPS)) {
         Element spMaxSourcesGroupsElement = document.createElement("MAX_SOURCES_GROUPS");
         snPropertiesElement.appendChild(spMaxSourcesGroupsElement);
         spMaxSourcesGroupsElement.appendChild(document.createTextNode("" + getMaxSourcesGroups()));
      }

      if (serialPropertiesContainsLimit(LIMIT_PROXY_MAX_AUTH_GROUPS)) {
         Element spMaxAuthGroupsElement = document.createElement("MAX_AUTH_GROUPS");
         snPropertiesElement.appendChild(spMaxAuthGroupsElement);
         spMaxAuthGroupsElement.appendChild(document.createTextNode("" + getMaxAuthGroups()));
      }

      // The element appears only when the limit exists, so the default-true case for an absent
      // limit produces no ENABLE_TYPE1_LINKS element.
      if (serialPropertiesContainsLimit(LIMIT_PROXY_ENABLE_TYPE1_LINKS)) {
         Element spEnableType1Element = document.createElement("ENABLE_TYPE1_LINKS");
         snPropertiesElement.appendChild(spEnableType1Element);
         spEnableType1Element.appendChild(document.createTextNode("" + getEnableType1Links()));
      }

      if (serialPropertiesContainsLimit(LIMIT_PROXY_MAX_CLIENT_SESSIONS)) {
         Element spMaxClientSessionsElement = document.createElement("MAX_CLIENT_SESSIONS");
         snPropertiesElement.appendChild(spMaxClientSessionsElement);
         spMaxClientSessionsElement.appendChild(document.createTextNode("" + getMaxClientSessions()));
      }

      Element spRegisteredIPsElement = document.createElement("IPS");
      snPropertiesElement.appendChild(spRegisteredIPsElement);
      String[] registeredIPs = getRegisteredIPs();
      // getRegisteredIPs returns null for an invalid serial, which leaves IPS empty instead of
      // failing.
      if (registeredIPs != null) {
         for (String ip : registeredIPs) {
            Element ipElement = document.createElement("IP");
            spRegisteredIPsElement.appendChild(ipElement);
            ipElement.appendChild(document.createTextNode(ip));
         }
      }

      return snPropertiesElement;
   }

   /**
    * Expects parameters[0] to be the name and parameters[1] to be the maximum; fewer arguments
    * throw ArrayIndexOutOfBoundsException. For example, ("App", "3") gives "App cannot be used
    * because the maximum Proxy Applications number "3" was exceeded. ..."
    */
   public static String getMaxProxyApplicationsExceededMessage(String... parameters) {
      StringBuilder message = new StringBuilder(parameters[0]);
      message.append(" cannot be used because the maximum Proxy Applications number \"");
      message.append(parameters[1]);
      message.append("\" was exceeded. The rest of Proxy Applications referred in the Proxy Applications Index file will no longer be loaded.");
      return message.toString();
   }

   /**
    * Takes three arguments: the name, the maximum and the count found. For example, ("App", "10",
    * "12") ends with "... "10" was exceeded. 12 Sources found." The groups variants below use the
    * same layout.
    */
   public static String getMaxSourcesExceededMessage(String... parameters) {
      StringBuilder message = new StringBuilder(parameters[0]);
      message.append(" cannot be used because the maximum Sources number per Proxy Application \"");
      message.append(parameters[1]);
      message.append("\" was exceeded. ");
      message.append(parameters[2]);
      message.append(" Sources found.");
      return message.toString();
   }

   public static String getMaxSourcesGroupsExceededMessage(String... parameters) {
      StringBuilder message = new StringBuilder(parameters[0]);
      message.append(" cannot be used because the maximum Sources Groups number per Proxy Application \"");
      message.append(parameters[1]);
      message.append("\" was exceeded. ");
      message.append(parameters[2]);
      message.append(" Sources Groups found.");
      return message.toString();
   }

   public static String getMaxAuthenticationGroupsExceededMessage(String... parameters) {
      StringBuilder message = new StringBuilder(parameters[0]);
      message.append(" cannot be used because the maximum Authentication Groups number per Proxy Application \"");
      message.append(parameters[1]);
      message.append("\" was exceeded. ");
      message.append(parameters[2]);
      message.append(" Authentication Groups found.");
      return message.toString();
   }

   public static String getDisabledType1LinksMessage() {
      return "Type 1 rewritten links are disabled by the current Serial Number.";
   }

   public static String getDisabledProxyApplicationsMessage() {
      return "Proxy Applications are disabled by the current Serial Number.";
   }

   /**
    * parameters[0] names the component and starts the sentence.
    */
   public static String getDisabledComponentMessage(String... parameters) {
      StringBuilder message = new StringBuilder(parameters[0]);
      message.append(" is disabled by the current Serial Number.");
      return message.toString();
   }

   public static String getDisabledType1LinksRewritingMessage(String... parameters) {
      StringBuilder message = new StringBuilder(parameters[0]);
      message.append(" cannot create Type 1 rewritten links. Type 1 rewritten links are disabled by the current Serial Number.");
      return message.toString();
   }

   /**
    * parameters[0] is the maximum, quoted inside the sentence.
    */
   public static String getMaxClientSessionsExceededMessage(String... parameters) {
      StringBuilder message = new StringBuilder("The maximum Client Sessions number \"");
      message.append(parameters[0]);
      message.append("\" was exceeded.");
      return message.toString();
   }

   /**
    * Formats the serial's start and end dates as "yyyy-MM-dd z" in UTC and passes them to the
    * varargs overload; a missing date is passed as null.
    */
   public static String getCannotInstallLicenseDueToLifespanValidity(MuseProxySerial serial) {
      String validFromDateString = null;
      String validToDateString = null;
      Date spStartDate = serial.getStartDate();
      if (spStartDate != null) {
         validFromDateString = MuseProxyDateUtils.formatDate(spStartDate, "yyyy-MM-dd z", MuseProxyDateUtils.UTC_TIMEZONE);
      }
      Date spEndDate = serial.getEndDate();
      if (spEndDate != null) {
         validToDateString = MuseProxyDateUtils.formatDate(spEndDate, "yyyy-MM-dd z", MuseProxyDateUtils.UTC_TIMEZONE);
      }
      return getCannotInstallLicenseDueToLifespanValidity(validFromDateString, validToDateString);
   }

   /**
    * Takes exactly two arguments, from and to, either of which may be null. For example, from only
    * gives "... valid only after 2020-01-01 UTC."
    */
   public static String getCannotInstallLicenseDueToLifespanValidity(String... parameters) {
      StringBuilder message = new StringBuilder(
         "The provided License Key File was not installed: " + SERIAL_NUMBER_OUT_OF_VALIDITY_INTERVAL_NO_EXPLANATIONS + " " +
         "The provided License Key File is valid only");
      String validFromDate = parameters[0];
      String validToDate = parameters[1];
      if (validFromDate != null && validToDate != null) {
         message.append(" between ").append(validFromDate).append(" and ").append(validToDate).append(".");
      }
      else if (validFromDate != null) {
         message.append(" after ").append(validFromDate).append(".");
      }
      else if (validToDate != null) {
         message.append(" before ").append(validToDate).append(".");
      } else {
         // With neither date known, the whole message is cleared and an empty string is returned.
         message.setLength(0);
      }
      return message.toString();
   }

   /**
    * The arguments are ignored, and the same fixed text is always returned.
    */
   public static String getCannotInstallLicenseDueToTrialType(String... parameters) {
      return "The provided License Key File was not installed: You are not allowed to install a new Trial license over an existing Trial license.";
   }

   /**
    * Returns the result of the last checkEnabled call; it is true until a handler has answered
    * false.
    */
   public boolean isEnabled() {
      return enabled;
   }
}
