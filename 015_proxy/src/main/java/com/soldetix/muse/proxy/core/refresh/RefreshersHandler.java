/*
 * A single background loop that sleeps, then calls every registered Refresher, until MuseProxy
 * reports it is no longer alive.
 */
package com.soldetix.muse.proxy.core.refresh;

import com.soldetix.muse.proxy.core.MuseProxy;
import com.soldetix.muse.proxy.util.MuseProxyServerUtils;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Calls refresh() on every registered Refresher once each REFRESH_INTERVAL milliseconds.
 */
public class RefreshersHandler implements Runnable {

    /**
     * Created lazily under the class lock by createInstance; all callers share the one instance.
     */
    private static RefreshersHandler instance = null;

    /**
     * Copy-on-write lets add() run while run() iterates; a pass sees the list as it was when
     * iteration began.
     */
    private final CopyOnWriteArrayList<Refresher> refreshers = new CopyOnWriteArrayList<Refresher>();

    private RefreshersHandler() {
    }

    public static synchronized RefreshersHandler createInstance() {
        if (instance == null) {
            instance = new RefreshersHandler();
        }
        return instance;
    }

    public void add(Refresher refresher) {
        // The same refresher, by equals, registered twice is kept once.
        refreshers.addIfAbsent(refresher);
    }

    @Override
    public void run() {
        Thread.currentThread().setName("RefreshersHandler");
        while (MuseProxy.isAlive()) {
            // The interval is reread every cycle, so a changed option takes effect at the next
            // sleep. Zero or a negative value falls back to 300000 ms, five minutes.
            long interval = MuseProxy.getOptions().getLong("REFRESH_INTERVAL");
            try {
                // The loop sleeps before the first refresh, so nothing is refreshed at startup.
                Thread.sleep(interval > 0 ? interval : 300000L);
            } catch (InterruptedException e) {
                return;
            }
            for (Refresher refresher : refreshers) {
                try {
                    refresher.refresh();
                } catch (Throwable t) {
                    MuseProxy.log(1, this, "Refreshing " + refresher.getClass().getSimpleName() + " failed: " + MuseProxyServerUtils.getStackTrace(t));
                }
            }
        }
    }
}
