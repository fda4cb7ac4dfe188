package com.soldetix.muse.proxy.util.resources;

import com.soldetix.muse.proxy.core.MuseProxy;
import com.soldetix.muse.proxy.core.Options;
import com.soldetix.muse.proxy.handler.web.context.WebContext;
import com.soldetix.muse.proxy.handler.web.context.WebModule;
import com.soldetix.muse.proxy.session.ClientSession;
import com.soldetix.muse.proxy.session.NavigationSession;

import java.text.MessageFormat;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.Optional;
import java.util.ResourceBundle;

/**
 * Message lookups never throw. A null key gives an empty string, and any failure to find the
 * bundle or the entry returns the key unchanged. Callers such as BundleConstants.validate4Nulls
 * rely on that to detect missing messages.
 */
public class ResourceBundleUtil {

    private static final String DEFAULT_BASE_NAME = "i18n.proxy";

    /**
     * Get Proxy global localized message
     * @param messageKey - message key
     * @param args - key arguments
     * @return localized message for proxy global Locale
     */
    public static String getGlobalLocalizedMessage(String messageKey, Object... args) {
        return getLocalizedMessage((Locale)MuseProxy.getOptions().get("LOCALE"), messageKey, args);
    }

    /**
     * Get (proxy) global ResourceBundle instance
     * @return global ResourceBundle instance
     */
    public static ResourceBundle getGlobalResourceBundle() {
        return getResourceBundle((Locale)MuseProxy.getOptions().get("LOCALE"));
    }

    /**
     * Get localized message by key from given resource bundle
     * @param resourceBundle - resource bundle instance
     * @param messageKey - message key
     * @param args - message arguments
     * @return localized message for given resource bundle
     */
    public static String getGlobalLocalizedMessage(ResourceBundle resourceBundle, String messageKey, Object... args) {
        return getLocalizedMessage(resourceBundle, (Locale)MuseProxy.getOptions().get("LOCALE"), messageKey, args);
    }

    /**
     * Get localized message by key and locale
     * @param locale - locale used for getting message
     * @param messageKey - message key
     * @param args - message arguments
     * @return localized message for given locale
     */
    public static String getLocalizedMessage(Locale locale, String messageKey, Object... args) {
        if(messageKey == null) {
            return "";
        }
        ResourceBundle resourceBundle = null;
        try {
            if(locale == null) {
                locale = Options.DEFAULT_LOCALE;
            }
            // getBundle and getString report a missing bundle or entry with
            // MissingResourceException, which the outer catch turns into returning the key.
            resourceBundle = ResourceBundle.getBundle(DEFAULT_BASE_NAME, locale);
            if(resourceBundle == null) {
                return messageKey;
            }
            String value = resourceBundle.getString(messageKey);
            if(value == null) {
                return messageKey;
            }

            try {
                // Formatting uses the bundle's locale. With value "Source {0} not found" and args
                // ["X"], the result is "Source X not found". Extra args are ignored, and a
                // placeholder with no matching argument stays as "{1}". A single quote starts a
                // quoted section in MessageFormat, so a literal apostrophe must be written as two.
                return new MessageFormat(value, resourceBundle.getLocale()).format(args);
            } catch(IllegalArgumentException ex) {  // the message can be formated ('{0' or '}' ...) or not
            }

            // The pattern was rejected by MessageFormat, so the raw text is returned with its
            // placeholders unreplaced.
            return value;
        } catch(Throwable e) {
        }

        return messageKey;
    }

    /**
     * Get localized message by key from given resource bundle for given locale
     * @param resourceBundle - resource bundle instance
     * @param locale - locale used for getting message
     * @param messageKey - message key
     * @param args - message arguments
     * @return localized message for given resource bundle and given locale
     */
    public static String getLocalizedMessage(ResourceBundle resourceBundle, Locale locale, String messageKey, Object... args) {
        if(messageKey == null) {
            return "";
        }
        try {
            if(resourceBundle == null) {
                return messageKey;
            }
            String value = resourceBundle.getString(messageKey);
            if(value == null) {
                return messageKey;
            }

            try {
                return new MessageFormat(value, resourceBundle.getLocale()).format(args);
            } catch(IllegalArgumentException ex) {  //the message can be formated ('{0' or '}' ...) or not
            }

            return value;
        } catch(Throwable e) {
        }

        return messageKey;
    }

    /**
     * Get resource bundle for given locale
     * @param locale - locale used for getting the resource bundle
     * @return resource bundle for given locale
     */
    public static ResourceBundle getResourceBundle(Locale locale) {
        ResourceBundle resourceBundle = null;
        try {
            if(locale == null) {
                locale = Options.DEFAULT_LOCALE;
            }
            // Returns null when no bundle exists for the base name; callers must handle that.
            resourceBundle = ResourceBundle.getBundle(DEFAULT_BASE_NAME, locale);
        } catch(MissingResourceException e) {
        }
        return resourceBundle;
    }

    /**
     * Get resource bundle instance for given webcontext
     * @param wc - webcontext
     * @return resource bundle for given webcontext
     */
    public static ResourceBundle getResourceBundle(WebContext wc) {
        if(wc != null) {
            // A null locale in the context configuration falls back to Options.DEFAULT_LOCALE, not
            // to the global LOCALE option that is used when wc itself is null.
            return getResourceBundle(wc.getConfiguration().getLocale());
        }
        return getGlobalResourceBundle();
    }

    /**
     * Get localized message by key for given webcontext
     * @param wc - webcontext
     * @param messageKey - message key
     * @param args - message arguments
     * @return localized message for given webcontext
     */
    public static String getLocalizedMessage(WebContext wc, String messageKey, Object... args) {
        if(wc != null) {
            return getLocalizedMessage(wc.getConfiguration().getLocale(), messageKey, args);
        }
        return getGlobalLocalizedMessage(messageKey, args);
    }

    /**
     * Get localized message by key for given webmodule
     * @param wm - webmodule
     * @param messageKey - message key
     * @param args - message arguments
     * @return localized message for given webmodule
     */
    public static String getLocalizedMessage(WebModule wm, String messageKey, Object... args) {
        if(wm != null) {
            // As with the web context, a null module locale means Options.DEFAULT_LOCALE rather
            // than the global LOCALE option.
            return getLocalizedMessage(wm.getLocale(), messageKey, args);
        }
        return getGlobalLocalizedMessage(messageKey, args);
    }

    /**
     * Get localized message by key for given client session, navigation session
     * @param session - client session
     * @param navSesssion - navigation session
     * @param messageKey - message key
     * @param args - message arguments
     * @return localized message for given client and navigation session
     */
    public static String getLocalizedMessage(ClientSession session, NavigationSession navSesssion, String messageKey, Object... args) {
        if(messageKey == null) {
            return "";
        }
        String message = messageKey;
        // Any exception while resolving the session locale leaves the unformatted key as the
        // result.
        try {
            Locale locale = null;
            if(session != null) {
                locale = session.getLocale(navSesssion);
            }
            if(locale != null) {
                message = getLocalizedMessage(locale, messageKey, args);
            }
            else {
                message = getGlobalLocalizedMessage(messageKey, args);
            }
        } catch(Throwable e) {
        }
        return message;
    }

    /**
     * Clear the ResourceBundle cache for this class's loader and for the current context class loader
     */
    public static synchronized void clearCache() {
        // Clears bundles cached for this class's loader. The second call covers bundles loaded
        // through the thread's context loader, which may differ. The next lookup rereads the
        // properties files.
        ResourceBundle.clearCache();
        getCurrentContextClassLoader().ifPresent(ResourceBundle::clearCache);
    }

    private static Optional<ClassLoader> getCurrentContextClassLoader() {
        // The context loader can be null, in which case the Optional skips the second clear.
        return Optional.ofNullable(Thread.currentThread().getContextClassLoader());
    }
}
