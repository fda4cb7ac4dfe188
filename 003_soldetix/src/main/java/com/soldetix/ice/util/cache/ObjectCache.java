package com.soldetix.ice.util.cache;

import java.lang.ref.SoftReference;
import java.util.Collection;
import java.util.Hashtable;
import java.util.Iterator;

/**
 * A keyed cache that holds entries through soft references, so the GC may reclaim them under
 * memory pressure. Entries are reference-counted through getObject and freeObject.
 */
public class ObjectCache<T> {
    /**
     * Default interval for invalidating objects.
     * 
     * interval - 1 hr
     */
    public static final long EXPIRATION_INTERVAL = 3600000;
    
    private volatile Hashtable<String, SoftReference<CacheEntry<T>>> cache = new Hashtable<String, SoftReference<CacheEntry<T>>>();

    /**
     * Touching this starts the cleanup thread when this class initializes, even if no cache ever
     * registers.
     */
    private static final CacheCleanUpThread CLEANUP_THREAD = CacheCleanUpThread.getInstance();

    /**
     * The time when the object entry is invalidated.
     */
    private long expirationInterval = EXPIRATION_INTERVAL;

    /**
     * Time of the last addObject or getObject, including misses. The cleanup thread clears the
     * whole cache once this is more than 6 hours old.
     */
    private long lastAccess = System.currentTimeMillis();
    
    private ObjectCleaner objectCleaner = null;

    /**
     * ObjectCache() is equivalent to ObjectCache(EXPIRATION_INTERVAL, false).
     */
    public ObjectCache() {
        this(EXPIRATION_INTERVAL, false);
    }

    /**
     * ObjectCache(boolean autoClean) is equivalent to ObjectCache(EXPIRATION_INTERVAL, autoClean).
     * 
     * @param autoClean     if <tt>true</tt>, registers this object with the cache clean up thread.
     */
    public ObjectCache(final boolean autoClean) {
        this(EXPIRATION_INTERVAL, autoClean);
    }

    /**
     * 
     * @param interval      the time, in miliseconds, used for invalidating objects
     * @param autoClean     if <tt>true</tt>, register this object with the cache clean up thread.
     */
    public ObjectCache(final long interval, final boolean autoClean) {
        this.expirationInterval = interval;
        if (autoClean) {
            CLEANUP_THREAD.addCache(this);
        }
    }
    
    /**
     * 
     * @param interval      the time, in miliseconds, used for invalidating objects
     * @param autoClean     if <tt>true</tt>, register this object with the cache clean up thread.
     * @param cleaner       an object that cleans up the domain objects
     */
    public ObjectCache(final long interval, final boolean autoClean, final ObjectCleaner cleaner) {
    	this.expirationInterval = interval;
    	if (autoClean) {
            CLEANUP_THREAD.addCache(this);
        }
    	this.objectCleaner = cleaner;
    }

    public final void addObject(final String key, final T target) {
    	
    	if (key != null && target != null) {
        	// An existing key is never replaced, even if its referent has been collected. In that
        	// case the new target is silently discarded.
        	if (this.cache.containsKey(key)) {
				return;
			}
        	
        	// A new entry starts with zero references, because adding an object does not count as
        	// using it.
        	CacheEntry<T> pe = new CacheEntry<T>(target);
        	cache.put(key, new SoftReference<CacheEntry<T>>(pe));
        	this.lastAccess = System.currentTimeMillis();
        }
    }
    
    public final void freeObject(final String key) {
    	if (key == null){
            return;
        }
    	
    	final SoftReference<CacheEntry<T>> softReference = this.cache.get(key);
    	
    	if (softReference != null) {
    		final CacheEntry<T> ce = softReference.get();
    		if (ce != null) {
				// Each call should pair with an earlier getObject. For example, after two gets the
				// entry is removed and cleaned on the second free. A free with no get drives the
				// count negative, and the entry then stays.
				synchronized (ce) {
					ce.decReferences();
					
					if (!ce.isReferenced()) {
						invalidateObject(key);
					}
				}
			}
		}
    }

    public final T getObject(final String key) {
        // Updated even for a null key or a miss, so lookups alone keep the cache from the 6-hour
        // wholesale clear.
        this.lastAccess = System.currentTimeMillis();
        if ((key != null) && this.cache.containsKey(key)) {
            final SoftReference<CacheEntry<T>> sr = this.cache.get(key);
            if (sr == null) {
                return null;
            }
            final CacheEntry<T> pe = sr.get();
            if (pe == null) {
                // the object has been removed by GC
                this.cache.remove(key);
                return null;
            }
            
            // A retrieval records both a use time and one more reference. The caller must later
            // call freeObject.
            synchronized (pe) {
                if (this.cache.get(key) != sr) {
                    return null;
                }
                pe.hit();
                pe.incReferences();
            }

            return pe.getObject();
        } else {
            return null;
        }
    }

    public final boolean contains(final String key) {
        if (key == null){
            return false;
        }

        final SoftReference<CacheEntry<T>> sr = this.cache.get(key);
        // Does not update lastAccess or the reference count.
        if ((sr == null ) || sr.get() == null) {
            return false;
        } 
        if (sr.get() == null) {
            this.cache.remove(key);
            return false;
        }
        return true;
    }

    /**
     * Remove the <tt>key</tt> object from cache.
     * @param key       the identifier used to store the object in cache
     * @return the removed object, or null if it was not cached or has been collected
     */
    public final T invalidateObject(final String key) {
        if ((key != null) && this.cache.containsKey(key)) {
            // Removing the entry from cache
            final SoftReference<CacheEntry<T>> sr = this.cache.remove(key);

            if (sr == null) {
                return null;
            }

            final CacheEntry<T> pe = sr.get();
            // A collected entry is dropped without calling the cleaner.
            if (pe == null) {
                return null;
            }
            final T object = pe.getObject();
            
            if (this.objectCleaner != null && object != null) {
				// Runs on the calling thread, which is the cleanup thread during sweeps.
				this.objectCleaner.cleanUpObject(object);
			}
            return object;
        } else {
            return null;
        }

    }
    
    /**
     * Removes all entries from the cache, without invoking the object cleaner.
     */
    public final void cleanUp() {
		// Cleaning up
		this.cache.clear();
	}

    /**
     * 
     * @return the number of objects stored in this cache
     */
    public final int size() {
    	return  size(false);
    }
    
    /**
     * 
     * @param deep  - if <tt>true</tt> returns the size of the live objects, <tt>false</tt> returns the number of objects stored in this cache.
     * @return the requested number of objects
     */
    public final int size(final boolean deep) {
        if (!deep) {
            // Also counts entries whose referents have already been collected.
            return this.cache.size();
        }
        
        int size = 0;
        
        // Iterating a Hashtable view requires holding the table's lock. Without it, a concurrent
        // change can throw ConcurrentModificationException.
        synchronized (cache) {
        	final Collection<SoftReference<CacheEntry<T>>> values = this.cache.values();
			Iterator<SoftReference<CacheEntry<T>>> it = values.iterator();
			while(it.hasNext()) {
				SoftReference<CacheEntry<T>> value = it.next();
				if (value.get() != null) {
					size++;
				}
			}
		}
		return size;    	
    }
    
    /**
     * 
     * @return a shallow copy of the underlying cache map
     */
    final Hashtable<String, SoftReference<CacheEntry<T>>> getCache() {
        // Copies only the map of soft references, not the entries themselves. Changes made to this
        // cache afterwards do not affect the copy.
        return (Hashtable<String, SoftReference<CacheEntry<T>>>) this.cache.clone();
    }

    public final long getExpirationInterval() {
        return expirationInterval;
    }

    public final long getLastAccess() {
        return lastAccess;
    }
}
