/*
 * Runs one low-priority daemon thread that wakes every 300000 ms (five minutes) and sweeps every
 * ObjectCache registered through addCache. A cache whose last access is more than six hours old is
 * emptied whole. In any other cache, each entry is invalidated through
 * ObjectCache.invalidateObject if its soft reference was cleared or it has been idle longer than
 * that cache's own expiration interval.
 */
package com.soldetix.ice.util.cache;

import java.lang.ref.SoftReference;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.concurrent.LinkedBlockingQueue;

public final class CacheCleanUpThread extends Thread {
    /**
     * This field is declared before CLEANUP_THREAD, so it is already set when the static
     * constructor call starts the thread. The queue's iterator does not throw
     * ConcurrentModificationException, so addCache can run during a sweep.
     */
    private static volatile LinkedBlockingQueue<ObjectCache> caches = new LinkedBlockingQueue<ObjectCache>();

    private volatile boolean runnable = true;

    /**
     * The interval in milliseconds when the thread cleans the caches.
     */
    private static final int CHECK_INTERVAL = 300000;
    /**
     * The time in milliseconds when a object cache should be
     * invalidated. 6 hrs
     */
    public static final int CACHE_EXPIRATION = 21600000;

    /**
     * The instance.
     */
    private static final CacheCleanUpThread CLEANUP_THREAD = new CacheCleanUpThread();

    private CacheCleanUpThread() {
        this.setPriority(MIN_PRIORITY);
        this.setName("CacheCleaner");
        this.setDaemon(true);
        // The thread starts as soon as this class is initialized.
        this.start();
    }

    public static CacheCleanUpThread getInstance() {
        return CLEANUP_THREAD;
    }

    public void addCache(final ObjectCache cache) {
        caches.add(cache);
    }

    @Override
    public void run() {
        while (runnable) {
            try {
                sleep(CHECK_INTERVAL);
            } catch (InterruptedException e) {
                // After an interrupt, cleanUp still runs once more before the loop ends.
                runnable = false;
            }
            cleanUp();
        }
    }

    public void stopThread() {
        runnable = false;
        this.interrupt();
    }

    /**
     * Clears caches not accessed for too long and removes expired or collected entries from the others.
     */
    public void cleanUp() {

        if (caches == null) {
            caches = new LinkedBlockingQueue<ObjectCache>();
            return;
        }

        if (caches.isEmpty()) {
            return;
        }

        final Iterator<ObjectCache> cacheIterator = caches.iterator();
        while (cacheIterator.hasNext()) {

            final ObjectCache currentCache = cacheIterator.next();

            long now = System.currentTimeMillis();
            // A cache last used seven hours ago gives 25,200,000 > 21,600,000. Such a cache is
            // cleared without calling its ObjectCleaner.
            if (now - currentCache.getLastAccess() > CACHE_EXPIRATION) {
                currentCache.cleanUp();
            } else {
                // The sweep walks a copy of the map, so removals made by invalidateObject do not
                // affect this enumeration.
                final Hashtable<String, SoftReference<CacheEntry>> poolClone = currentCache.getCache();
                final Enumeration<String> keys = poolClone.keys();

                now = System.currentTimeMillis();

                while (keys.hasMoreElements()) {
                    final String key = keys.nextElement();
                    final CacheEntry pe = poolClone.get(key).get();
                    // A null entry means the garbage collector has cleared the soft reference.
                    if (pe == null || now - pe.getLastAccessed() > currentCache.getExpirationInterval()) {
                        currentCache.invalidateObject(key);
                    }
                }
            }
        }
    }

    public static int getUsedCaches() {
        return caches.size();
    }
}
