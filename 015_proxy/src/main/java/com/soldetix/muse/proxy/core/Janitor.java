/*
 * Runs on its own thread and sleeps between rounds, so the first clean() happens only after a full
 * interval. It stops when the proxy is no longer alive or the thread is interrupted.
 */
package com.soldetix.muse.proxy.core;

import com.soldetix.muse.proxy.util.Cleanable;
import com.soldetix.muse.proxy.util.MuseProxyServerUtils;

import java.util.Vector;

/**
 * Calls clean() on every registered object once each CLEANUP_INTERVAL milliseconds, for as long
 * as the proxy is alive.
 */
public class Janitor implements Runnable {

    private final Vector<Cleanable> cleanables = new Vector<Cleanable>();

    public void add(Cleanable cleanable) {
        // Null and objects already registered (by equals) are ignored, so each is cleaned once per
        // round.
        if (cleanable != null && !cleanables.contains(cleanable)) {
            cleanables.add(cleanable);
        }
    }

    @Override
    public void run() {
        Thread.currentThread().setName("Janitor");
        while (MuseProxy.isAlive()) {
            // Read again every round, so a changed interval applies from the next sleep; 0 or less
            // falls back to one minute.
            long interval = MuseProxy.getOptions().getLong("CLEANUP_INTERVAL");
            try {
                Thread.sleep(interval > 0 ? interval : 60000L);
            } catch (InterruptedException e) {
                return;
            }
            // Iterating over a copy lets add() run during a round, and a failing clean() is only
            // logged so the remaining objects are still cleaned.
            for (Cleanable cleanable : new Vector<Cleanable>(cleanables)) {
                try {
                    cleanable.clean();
                } catch (Throwable t) {
                    MuseProxy.log(1, this, "Cleaning " + cleanable + " failed: " + MuseProxyServerUtils.getStackTrace(t));
                }
            }
        }
    }
}
