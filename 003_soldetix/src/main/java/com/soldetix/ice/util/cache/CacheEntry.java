/*
 * Wraps one cached object with its creation time, its last-access time and its counters.
 * ObjectCache.getObject calls hit and incReferences. ObjectCache.freeObject calls decReferences
 * and invalidates the entry once no references remain. The cleanup thread compares getLastAccessed
 * against the expiration interval.
 */
package com.soldetix.ice.util.cache;

import java.util.concurrent.atomic.AtomicLong;

public class CacheEntry<T> {
    private final T object;
    
    private final AtomicLong references = new AtomicLong(0);

    private volatile long lastAccessed;
    
    private final long added;

    private final AtomicLong hits = new AtomicLong(0);

    CacheEntry(final T obj) {
        object = obj;
        added = System.currentTimeMillis();
        lastAccessed = added;
    }

    /**
     * Registers when the object was used.
     */
    public final void hit() {
        lastAccessed = System.currentTimeMillis();
    }
    
    public final void incReferences() {
    	references.incrementAndGet();
    	hits.incrementAndGet();
    }
    
    public final long decReferences() {
    	return references.decrementAndGet();
    }
    
    public final boolean isReferenced() {
    	return references.get() != 0;
    }

    public final T getObject() {
        return object;
    }

    public final long getLastAccessed() {
        return lastAccessed;
    }
}
