/*
 * Holds named settings in a Hashtable whose typed getters all start from the stored string.
 * getString resolves its variables through ICEConfiguration, and getBoolean, getInteger and
 * getLong parse that resolved text, so a variable can stand for a number or a flag. Because put
 * turns a null value into a removal, the table never holds null values, which Hashtable would
 * reject. The initialized flag is kept apart from the entries and is only read and set here.
 */
package com.soldetix.muse.proxy.core;

import com.soldetix.ice.util.configuration.ICEConfiguration;

import java.util.Hashtable;

/**
 * Named settings. String values may hold variables such as ${MUSE_HOME}, resolved by getString;
 * getRawString returns them as stored. A null value removes the setting.
 */
public class Prefs extends Hashtable<String, Object> {

    private boolean initialized = false;

    public Prefs() {
        super();
    }

    public boolean exists(String name) {
        return containsKey(name);
    }

    @Override
    public synchronized Object put(String name, Object value) {
        // Hashtable throws on a null value, so null becomes a removal that still returns the old
        // value, as put would.
        if (value == null) {
            return super.remove(name);
        }
        return super.put(name, value);
    }

    public void putString(String name, String value) {
        put(name, value);
    }

    /**
     * The value with its variables resolved; null when unset or not a string.
     */
    public String getString(String name) {
        String value = getRawString(name);
        return value == null ? null : ICEConfiguration.resolveVariables(value);
    }

    public String getRawString(String name) {
        Object value = super.get(name);
        return value instanceof String ? (String) value : null;
    }

    /**
     * True only for "true" (in any case).
     */
    public boolean getBoolean(String name) {
        Object value = super.get(name);
        // A stored Boolean is used as is. Any other type falls through to getString, which yields
        // null for non-strings, and parseBoolean(null) gives false.
        if (value instanceof Boolean) {
            return ((Boolean) value).booleanValue();
        }
        String text = getString(name);
        return Boolean.parseBoolean(text == null ? null : text.trim());
    }

    /**
     * The number, or -1 when unset or not a number.
     */
    public int getInteger(String name) {
        try {
            // When the setting is missing, getString returns null and trim throws
            // NullPointerException. Catching RuntimeException maps that and NumberFormatException
            // to -1, so " 42 " gives 42 and "4x" gives -1; a stored -1 cannot be told apart.
            return Integer.parseInt(getString(name).trim());
        } catch (RuntimeException e) {
            return -1;
        }
    }

    /**
     * The number, or -1 when unset or not a number.
     */
    public long getLong(String name) {
        try {
            return Long.parseLong(getString(name).trim());
        } catch (RuntimeException e) {
            return -1L;
        }
    }

    public boolean isInitialized() {
        return initialized;
    }

    public void setInitialized(boolean initialized) {
        this.initialized = initialized;
    }
}
