/*
 * Callbacks a monitor receives as a connection Handler starts, changes and ends.
 */
package com.soldetix.muse.proxy.monitor;

import com.soldetix.muse.proxy.core.Handler;

/**
 * Keeps track of the connection handlers while they run.
 */
public interface Monitor {

    public void register(Handler handler);

    public void unregister(Handler handler);

    public void update(Handler handler);
}
