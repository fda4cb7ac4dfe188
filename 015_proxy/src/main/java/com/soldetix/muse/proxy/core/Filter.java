/*
 * Per-connection filter that receives its preferences and handler through setters.
 */
package com.soldetix.muse.proxy.core;

/**
 * A filter made by a FilterFactory for one connection.
 */
public interface Filter {

    public void setPrefs(Prefs prefs);

    public void setHandler(Handler handler);
}
