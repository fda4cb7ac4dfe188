/*
 * A per-UID timestamp, set at construction and overwritten by callers; volatile makes a write from
 * one thread visible to readers in other threads.
 */
package com.soldetix.muse.proxy.filter.uid;

/**
 * What is known about a user ID (UID) sent with rewritten requests: when it was last used.
 */
public class UIDInfo {

    private volatile long lastAccessedTime = System.currentTimeMillis();

    public long getLastAccessedTime() {
        return lastAccessedTime;
    }

    public void setLastAccessedTime(long lastAccessedTime) {
        this.lastAccessedTime = lastAccessedTime;
    }
}
