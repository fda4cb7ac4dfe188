/*
 * Defines the message keys the proxy looks up in its localized i18n.proxy resource bundle, and
 * offers a reflective self-check of those keys. Each key is a public static final String whose
 * value is identical to its field name. validate4Nulls walks the declared fields, keeps the public
 * static final String ones, and asks ResourceBundleUtil.getGlobalLocalizedMessage for each key
 * under the locale held in the proxy options. That lookup returns the key itself when the bundle
 * or entry is missing, so a result equal to the key is reported on stderr and through
 * MuseProxy.log. Only a null constant makes the check return false.
 */
package com.soldetix.muse.proxy.util.resources;

import com.soldetix.muse.proxy.core.MuseProxy;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

/**
 * Keys of the localized messages defined in the i18n/proxy.properties file(s).
 */
public class BundleConstants {

    /**
     * Each value repeats its field name exactly and must match a key in the properties files.
     * Renaming a field without changing its string leaves the lookup key untouched. Changing the
     * string needs the same change in every localized properties file, or validate4Nulls reports
     * the key as missing.
     */
    public static final String AUTHENTICATION_GROUP_NOT_LOADED = "AUTHENTICATION_GROUP_NOT_LOADED";
    public static final String DEFAULT_AUTHENTICATION_GROUP_NOT_LOADED = "DEFAULT_AUTHENTICATION_GROUP_NOT_LOADED";
    public static final String AUTHENTICATION_PRE_CON_FAILED = "AUTHENTICATION_PRE_CON_FAILED";
    public static final String LOCAL_LOGIN_FORM_NOT_CONFIGURED = "LOCAL_LOGIN_FORM_NOT_CONFIGURED";
    public static final String AUTHENTICATION_FAILED = "AUTHENTICATION_FAILED";
    public static final String LOGIN_FORM_PAGE_NOT_FOUND = "LOGIN_FORM_PAGE_NOT_FOUND";
    public static final String LOGIN_FORM_PAGE_CONSTRUCTION_EXCEPTION = "LOGIN_FORM_PAGE_CONSTRUCTION_EXCEPTION";
    public static final String LOGOUT_PAGE_NOT_FOUND = "LOGOUT_PAGE_NOT_FOUND";
    public static final String LOGOUT_PAGE_CONSTRUCTION_EXCEPTION = "LOGOUT_PAGE_CONSTRUCTION_EXCEPTION";
    public static final String REDIRECT_FORM_PAGE_NOT_FOUND = "REDIRECT_FORM_PAGE_NOT_FOUND";
    public static final String REDIRECT_FORM_PAGE_CONSTRUCTION_EXCEPTION = "REDIRECT_FORM_PAGE_CONSTRUCTION_EXCEPTION";
    public static final String IMPROPER_STATE = "IMPROPER_STATE";

    /**
     * Any public static final String added here is picked up by validate4Nulls through reflection,
     * so a constant without a bundle entry is reported without further registration.
     */
    public static final String RETURN_ERROR = "RETURN_ERROR";
    public static final String SOURCE_NOT_FOUND_BY_URL_EXCEPTION = "SOURCE_NOT_FOUND_BY_URL_EXCEPTION";
    public static final String SOURCE_NOT_FOUND_BY_URL = "SOURCE_NOT_FOUND_BY_URL";
    public static final String SOURCE_NOT_FOUND = "SOURCE_NOT_FOUND";
    public static final String EXPIRED_LINK_STOP = "EXPIRED_LINK_STOP";
    public static final String RESOURCE_PAGE_NOT_FOUND = "RESOURCE_PAGE_NOT_FOUND";
    public static final String RESOURCE_PAGE_CONSTRUCTION_EXCEPTION = "RESOURCE_PAGE_CONSTRUCTION_EXCEPTION";
    public static final String HANDLER_ERROR = "HANDLER_ERROR";
    public static final String HANDLER_ERROR_REASON = "HANDLER_ERROR_REASON";
    public static final String CLIENT_TIMED_OUT = "CLIENT_TIMED_OUT";
    public static final String NAVIGATION_FILTER_DEFAULT_ERROR_MESSAGE = "NAVIGATION_FILTER_DEFAULT_ERROR_MESSAGE";

    public static final String CANNOT_READ_RESPONSE = "CANNOT_READ_RESPONSE";
    public static final String MISSING_NAVIGATION_SESSION = "MISSING_NAVIGATION_SESSION";

    public static final String HTTP_EXPIRED_SAMESITE_SECURE = "HTTP_EXPIRED_SAMESITE_SECURE";
    public static final String REWRITING_PATTERNS_NOT_MATCH = "REWRITING_PATTERNS_NOT_MATCH";
    public static final String UNSUPPORTED_PROTOCOL = "UNSUPPORTED_PROTOCOL";
    public static final String INVALID_HOST = "INVALID_HOST";
    public static final String REMOTE_PORT_DENIED = "REMOTE_PORT_DENIED";
    public static final String REQUEST_CANNOT_BE_FULFILLED = "REQUEST_CANNOT_BE_FULFILLED";

    public static final String NAVIGATION_SESSION_EXPIRED = "NAVIGATION_SESSION_EXPIRED";
    public static final String NAVIGATION_SESSION_EXPIRED_CANNOT_RECONSTRUCT = "NAVIGATION_SESSION_EXPIRED_CANNOT_RECONSTRUCT";
    public static final String NAVIGATION_SESSION_EXPIRED_SOURCE = "NAVIGATION_SESSION_EXPIRED_SOURCE";
    public static final String USAGE_LIMITS_EXCEEDED = "USAGE_LIMITS_EXCEEDED";
    public static final String SESSION_MAX_AGE = "SESSION_MAX_AGE";
    public static final String SESSION_MAX_AGE_MNM = "SESSION_MAX_AGE_MNM";
    public static final String NAVIGATION_INTERRUPTED = "NAVIGATION_INTERRUPTED";

    public static final String REMOTE_SCRIPT_URL_NOT_CONFIGURED = "REMOTE_SCRIPT_URL_NOT_CONFIGURED";
    public static final String REMOTE_SCRIPT_URL_VARIABLE_NOT_FOUND = "REMOTE_SCRIPT_URL_VARIABLE_NOT_FOUND";
    public static final String REMOTE_INVALID_RETURNING_STEP = "REMOTE_INVALID_RETURNING_STEP";
    public static final String REMOTE_DENY_WITH_MESSAGE = "REMOTE_DENY_WITH_MESSAGE";

    public static final String SAML_UNEXPECTED_EXCEPTION = "SAML_UNEXPECTED_EXCEPTION";

    public static final String RUN_IF_PARAM_ELSE_MESSAGE = "RUN_IF_PARAM_ELSE_MESSAGE";

    public static final String SSO_UNEXPECTED_EXCEPTION = "SSO_UNEXPECTED_EXCEPTION";


    public static final String EXPIRED_APPLICATION_CONTEXT = "EXPIRED_APPLICATION_CONTEXT";
    public static final String LOGON_NEEDED_FOR_LINKOUT = "LOGON_NEEDED_FOR_LINKOUT";


    public static final String SAML_FILTER_DEFAULT_ERROR_MESSAGE = "SAML_FILTER_DEFAULT_ERROR_MESSAGE";

    public static final String SERVICE_PROVIDER_ERROR = "SERVICE_PROVIDER_ERROR";
    public static final String USER_DETAILS_CANNOT_BE_READ = "USER_DETAILS_CANNOT_BE_READ";
    public static final String CLIENT_SESSION_CANNOT_BE_CREATED = "CLIENT_SESSION_CANNOT_BE_CREATED";

    public static final String SSO_INTERNAL_ERROR = "SSO_INTERNAL_ERROR";
    public static final String SERVICE_PROVIDER_ACCESS_DENIED = "SERVICE_PROVIDER_ACCESS_DENIED";

    public static final String IMPROPER_CONTEXT = "IMPROPER_CONTEXT";
    public static final String TINY_URL_ID_EXPIRED = "TINY_URL_ID_EXPIRED";

    public static final String INVALID_REQUEST_URI = "INVALID_REQUEST_URI";
    public static final String RESOURCE_NOT_FOUND = "RESOURCE_NOT_FOUND";

    public static final String MISSING_HOST = "MISSING_HOST";

    public static final String WEB_MODULE_DEFAULT_ERROR_MESSAGE = "WEB_MODULE_DEFAULT_ERROR_MESSAGE";
    public static final String FREEMARKER_PREPROCESSING_ERROR = "FREEMARKER_PREPROCESSING_ERROR";

    public static final String APPLICATION_NOT_SERVED_SN = "APPLICATION_NOT_SERVED_SN";
    public static final String APPLICATION_NOT_SERVED_FQDN = "APPLICATION_NOT_SERVED_FQDN";
    public static final String LOGOUT_UNEXPECTED_EXCEPTION = "LOGOUT_UNEXPECTED_EXCEPTION";

    public static final String LOGIN_FLOW_CANNOT_BE_INITIATED = "LOGIN_FLOW_CANNOT_BE_INITIATED";
    public static final String IMPROPER_SSO_CONFIGURATION = "IMPROPER_SSO_CONFIGURATION";
    public static final String SSO_TOO_MANY_REDIRECTS_COOKIE = "SSO_TOO_MANY_REDIRECTS_COOKIE";
    public static final String SSO_TOO_MANY_REDIRECTS = "SSO_TOO_MANY_REDIRECTS";
    public static final String AUTHENTICATION_FORM_NOT_LOADED = "AUTHENTICATION_FORM_NOT_LOADED";
    public static final String SSO_SCRIPT_DENY_WITH_MESSAGE = "SSO_SCRIPT_DENY_WITH_MESSAGE";
    public static final String SSO_SCRIPT_DENY = "SSO_SCRIPT_DENY";


    public static final String APPLICATION_LIST_SOURCES_EXCEPTION = "APPLICATION_LIST_SOURCES_EXCEPTION";
    public static final String INVALID_SOURCE_URL = "INVALID_SOURCE_URL";
    public static final String ACCESS_TARGET_SOURCE_EXCEPTION = "ACCESS_TARGET_SOURCE_EXCEPTION";
    public static final String ACCESS_TARGET_SSE = "ACCESS_TARGET_SSE";
    public static final String APPLICATION_EXCEPTION = "APPLICATION_EXCEPTION";
    public static final String REASON_EXCEPTION_MESSAGE = "REASON_EXCEPTION_MESSAGE";

    /**
     * Field order here does not affect lookups; validate4Nulls visits fields in whatever order
     * getDeclaredFields returns, which the reflection API does not guarantee.
     */
    public static final String TARGET_SOURCE_INVALID_URL_REASON = "TARGET_SOURCE_INVALID_URL_REASON";
    public static final String TARGET_SOURCE_CANNOT_READ_HOST_NOT_FOUND_REASON = "TARGET_SOURCE_CANNOT_READ_HOST_NOT_FOUND_REASON";
    public static final String TARGET_SOURCE_CANNOT_READ_FILE_NOT_FOUND_REASON = "TARGET_SOURCE_CANNOT_READ_FILE_NOT_FOUND_REASON";
    public static final String TARGET_SOURCE_TIMED_OUT_REASON = "TARGET_SOURCE_TIMED_OUT_REASON";
    public static final String TARGET_SOURCE_CANNOT_CONNECT_REASON = "TARGET_SOURCE_CANNOT_CONNECT_REASON";
    public static final String TARGET_SOURCE_CANNOT_READ_INTERNAL_SERVER_ERROR_REASON = "TARGET_SOURCE_CANNOT_READ_INTERNAL_SERVER_ERROR_REASON";
    public static final String TARGET_SOURCE_CANNOT_READ_CLOSED_CONNECTION_REASON = "TARGET_SOURCE_CANNOT_READ_CLOSED_CONNECTION_REASON";
    public static final String TARGET_SOURCE_CANNOT_READ_BAD_REQUEST_REASON = "TARGET_SOURCE_CANNOT_READ_BAD_REQUEST_REASON";
    public static final String TARGET_SOURCE_CANNOT_READ_REASON = "TARGET_SOURCE_CANNOT_READ_REASON";
    public static final String TARGET_SOURCE_INVALID_URL = "TARGET_SOURCE_INVALID_URL";
    public static final String TARGET_SOURCE_CANNOT_READ = "TARGET_SOURCE_CANNOT_READ";
    public static final String TARGET_SOURCE_CANNOT_READ_INTERNAL_SERVER_ERROR = "TARGET_SOURCE_CANNOT_READ_INTERNAL_SERVER_ERROR";
    public static final String TARGET_SOURCE_CANNOT_READ_CLOSED_CONNECTION = "TARGET_SOURCE_CANNOT_READ_CLOSED_CONNECTION";
    public static final String TARGET_SOURCE_CANNOT_READ_BAD_REQUEST = "TARGET_SOURCE_CANNOT_READ_BAD_REQUEST";
    public static final String TARGET_SOURCE_CANNOT_READ_HOST_NOT_FOUND = "TARGET_SOURCE_CANNOT_READ_HOST_NOT_FOUND";
    public static final String TARGET_SOURCE_CANNOT_READ_FILE_NOT_FOUND = "TARGET_SOURCE_CANNOT_READ_FILE_NOT_FOUND";
    public static final String TARGET_SOURCE_TIMED_OUT = "TARGET_SOURCE_TIMED_OUT";
    public static final String TARGET_SOURCE_CANNOT_CONNECT = "TARGET_SOURCE_CANNOT_CONNECT";
    public static final String TARGET_SOURCE_PROCESSING = "TARGET_SOURCE_PROCESSING";
    public static final String LOGON_NEEDED = "LOGON_NEEDED";
    public static final String LINK_CANNOT_BE_INTERPRETED = "LINK_CANNOT_BE_INTERPRETED";
    public static final String REQUEST_NOT_SERVED = "REQUEST_NOT_SERVED";
    public static final String TARGET_HOST_NOT_RESOLVED = "TARGET_HOST_NOT_RESOLVED";
    public static final String TARGET_HOST_TIMED_OUT = "TARGET_HOST_TIMED_OUT";
    public static final String TARGET_HOST_CANNOT_CONNECT = "TARGET_HOST_CANNOT_CONNECT";
    public static final String READ_REPLY_TIMED_OUT = "READ_REPLY_TIMED_OUT";
    public static final String RELAY_EXCEPTION = "RELAY_EXCEPTION";



    public static final String MNM_NOT_SERVED_SN = "MNM_NOT_SERVED_SN";

    public static final String PROXY_AUTH = "PROXY_AUTH";
    public static final String CANNOT_PROCEED_WITH_URL = "CANNOT_PROCEED_WITH_URL";
    public static final String INACTIVE_SSO_COMPONENT = "INACTIVE_SSO_COMPONENT";
    public static final String SSO_NOT_SERVED_SN = "SSO_NOT_SERVED_SN";
    public static final String OUT_OF_SCOPE = "OUT_OF_SCOPE";

    public static final String NOT_RESPONSIVE_SAML_COMPONENT = "NOT_RESPONSIVE_SAML_COMPONENT";
    public static final String INTERNAL_SAML_FILTER_NOT_CREATED = "INTERNAL_SAML_FILTER_NOT_CREATED";
    public static final String SSO_RELAY_EXCEPTION = "SSO_RELAY_EXCEPTION";

    public static final String SERVICES_NOT_SERVED_SN = "SERVICES_NOT_SERVED_SN";

    public static final String TINY_URL_MANAGER_INVALID_POST_REQUEST = "TINY_URL_MANAGER_INVALID_POST_REQUEST";

    public static final String WMR_EXCEPTION = "WMR_EXCEPTION";
    public static final String INVALID_REWRITTEN_URL = "INVALID_REWRITTEN_URL";
    public static final String UNRECOGNIZED_REWRITTEN_URL = "UNRECOGNIZED_REWRITTEN_URL";

    public static final String HTTPS_REWRITTEN_URL_WRONG_SEPARATOR = "HTTPS_REWRITTEN_URL_WRONG_SEPARATOR";
    public static final String HTTP_REWRITTEN_URL_WRONG_SEPARATOR = "HTTP_REWRITTEN_URL_WRONG_SEPARATOR";
    public static final String IMPROPER_REWRITE_BY_HOST = "IMPROPER_REWRITE_BY_HOST";

    public static final String SERVER_BUSY_EXCEPTION = "SERVER_BUSY_EXCEPTION";

    public static final String PROXY_NOT_SERVED_SN = "PROXY_NOT_SERVED_SN";

    /**
     * The private constructor keeps the class from being instantiated; every member is static.
     */
    private BundleConstants() {
    }

    /**
     * Returns false only when some constant evaluates to null. Keys missing from the bundle, and
     * any exception raised while checking a field, are reported but still let the method return
     * true. Example: a bundle lacking SSO_SCRIPT_DENY prints one warning for that key, and the
     * call still ends with true.
     */
    public static boolean validate4Nulls() {
        // getDeclaredFields lists only fields of this class, not of superclasses, and it includes
        // private ones, which the modifier filter below discards.
        Field[] declaredFields = BundleConstants.class.getDeclaredFields();
        for(Field field : declaredFields) {
            int mod = field.getModifiers();
            // All four conditions must hold: the field must be public, static, final and of type
            // String. The type comparison uses ==, so only fields declared exactly as String
            // qualify.
            if(Modifier.isStatic(mod) &&
                    Modifier.isFinal(mod) &&
                    Modifier.isPublic(mod) &&
                    field.getType() == String.class
            ) {
                try {
                    // The receiver is null because the field is static; get would throw on an
                    // instance field, but the static check above rules that out.
                    String key = (String) field.get(null);
                    if(key != null) {
                        // Called with no message arguments, so the lookup formats the entry
                        // through MessageFormat with an empty argument array. Placeholders such as
                        // {0} stay in the text as written, and the result differs from the key as
                        // long as the entry exists. A missing bundle or entry makes the lookup
                        // swallow the exception and return the key unchanged.
                        String res = ResourceBundleUtil.getGlobalLocalizedMessage(key);
                        // The equality test detects that fallback: a result equal to the key, for
                        // example "TINY_URL_ID_EXPIRED" coming back for TINY_URL_ID_EXPIRED, means
                        // no entry was found. An entry whose text happens to equal its own key is
                        // therefore reported as well. continue skips the warning for keys that
                        // were found.
                        if(res != null && !res.equals(key)) {
                            continue;
                        } else {
                            // The warning goes to both stderr and the proxy log, but execution
                            // continues with the next field, so every missing key is listed in a
                            // single pass rather than stopping at the first.
                            System.err.println(key + " is not defined in the i18n/proxy.properties file(s) or the localization file(s) cannot be found.");
                            MuseProxy.log(1, BundleConstants.class, key + " is not defined in the i18n/proxy.properties file(s) or the localization file(s) cannot be found.");
                        }
                    } else {
                        // A null constant aborts the scan immediately, so fields visited after it
                        // are not checked at all.
                        System.err.println("BundleConstants." + field.getName() + " is null. Cannot start.");
                        MuseProxy.log(1, BundleConstants.class, "BundleConstants." + field.getName() + " is null. Cannot start.");
                        return false;
                    }
                } catch(Throwable t) {
                    // Exceptions from reflection or from the lookup are only printed; the loop
                    // moves on to the next field without changing the result.
                    t.printStackTrace();
                }
            }
        }
        // Reached when no constant was null, however many keys were missing from the bundle, so
        // callers needing full bundle coverage must rely on the printed warnings.
        return true;
    }
}
