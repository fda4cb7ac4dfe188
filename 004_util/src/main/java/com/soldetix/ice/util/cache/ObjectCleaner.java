/*
 * Lets a cache hand a dropped object to code that releases what it holds, through one method.
 */
package com.soldetix.ice.util.cache;

/**
 * Releases what a cached object holds when the cache drops it.
 */
public interface ObjectCleaner {

	void cleanUpObject(Object object);
}
