package com.soldetix.ice.util;

import java.lang.reflect.Method;
import java.security.InvalidParameterException;

public class ICEJavaUtil
{
	
	public ICEJavaUtil() {
	        super();
	    }

	    /**
	     * True if the java version is greater than or equal to minVersion.
	     *  <p>
	     * Accepts minVersion of the form: either 1.x or x or x.y or x.y.z.
	     * System.getProperty("java.version")pattern should be of the form 1.x or x.y(.z)
	     * Does not work for other formats!
	     *
	     * @param minVersion minimal version to match in String format
	     * @return true if the runtime version is greater than or equal to minVersion, false otherwise
	     */
	    public static boolean checkMinJavaVersion(String minVersion) throws InvalidParameterException {
	        String sysVersion = System.getProperties().getProperty("java.version");

	         // Versions are classified by the "1." prefix. Any runtime without it counts as newer
	         // than any "1." minimum, and the reverse also holds. For example, minimum "1.8" on
	         // runtime "11.0.2" returns true without any parsing.
	         boolean oldMinVer = minVersion.startsWith("1.");
	         boolean oldSys = sysVersion.startsWith("1.");
	         if (oldMinVer && !oldSys) {
	             return true;
	         }

	         if (!oldMinVer && oldSys) {
	             return false;
	         }

	        if ((!oldMinVer) &&
	                (!oldSys)) {
	            // new version scheme, compared through Runtime.Version
	            try {
	                // Runtime.Version is reached only through reflection, so this class has no
	                // compile-time dependency on it. Any failure here, including a malformed
	                // minVersion, ends up in the catch below.
	                Object theTargetVersion = Class.forName("java.lang.Runtime$Version").getMethod("parse", String.class).invoke(null, minVersion);
	                Object theVersion = Class.forName("java.lang.Runtime").getMethod("version").invoke(null);
	                Method method = theVersion.getClass().getMethod("compareTo", new Class[]{theVersion.getClass()});
	                Object result = method.invoke(theVersion, new Object[]{theTargetVersion});
	                if (!(result instanceof Integer)){
	                    throw new InvalidParameterException("Version comparison cannot be carried out.");
	                } else {
	                    return ((Integer) result).intValue() >= 0;
	                }
	            } catch (Throwable t) {
	                // This also catches the exception thrown just above, so callers only ever see
	                // this message.
	                throw new InvalidParameterException("targetVersion is not in accordance with Runtime.Version pattern.");
	            }
	        } else {
	            // legacy 1.x version scheme
	            if (minVersion.length() == 3) {
	                // "1.5" becomes "1.5.0", so both sides compare as N.N.N strings.
	                minVersion += ".0";
	            }

	            // Only "N.N" or "N.N.N" with single-digit parts gets past this point. For example,
	            // "1.10" has length 4 and is rejected.
	            if (minVersion.length() != 5) {
	                throw new InvalidParameterException("Input parameter length < 3");
	            }

	            char x = minVersion.charAt(0);
	            char y = minVersion.charAt(2);
	            char z = minVersion.charAt(4);

	            if (!(('0' <= x && x <= '9') &&
	                    minVersion.charAt(1) == '.' &&
	                    ('0' <= y && y <= '9') &&
	                    minVersion.charAt(3) == '.' &&
	                    ('0' <= z && z <= '9'))) {

	                throw new InvalidParameterException("Input parameter should be of the form N.N(.N)");
	            }

	            // check the system version
	            String normalizedSysVersion = "0.0";
	            if (sysVersion != null) {
	                // Normalizes the runtime version to the same N.N.N layout. For example,
	                // "1.8.0_292" gives "1.8" + ".0" = "1.8.0".
	                normalizedSysVersion = sysVersion.substring(0,3);

	                if (sysVersion.length() >= 5) {
	                    normalizedSysVersion += sysVersion.substring(3,5);
	                } else {
	                    normalizedSysVersion += ".0";
	                }
	            }

	            // String comparison gives the right order only because both sides share the
	            // single-digit N.N.N layout. For example, "1.4.2" compared with "1.8.0" gives a
	            // negative result, so the method returns true.
	            return minVersion.compareTo(normalizedSysVersion) <= 0;
	        }
	    }

	    public static void main(String[] args) {
	        System.out.println(ICEJavaUtil.checkMinJavaVersion("1.5"));
	        System.out.println(ICEJavaUtil.checkMinJavaVersion("1.4.2"));
	    }

}
