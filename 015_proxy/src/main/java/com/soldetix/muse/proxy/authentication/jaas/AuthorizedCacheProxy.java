/*
 * Keeps the time of each successful proxy login under a key, so later requests can skip the login
 * modules. It is backed by a concurrent map because requests on different connections read and
 * write it at the same time.
 */
package com.soldetix.muse.proxy.authentication.jaas;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Remembers successful proxy logins, so a client is not checked against the login modules on
 * every request. A login is remembered for the configured authentication timeout.
 */
public class AuthorizedCacheProxy {

    private final Map<String, Long> authorized = new ConcurrentHashMap<String, Long>();

    /**
     * True when the key was authorized less than timeout milliseconds ago.
     */
    public boolean isAuthorized(String key, long timeout) {
        Long time = authorized.get(key);
        if (time == null) {
            return false;
        }
        // A negative timeout never expires an entry. Example: with a timeout of 60000, an entry
        // written 61000 ms ago is removed and reported as not authorized.
        if (timeout >= 0 && System.currentTimeMillis() - time.longValue() > timeout) {
            authorized.remove(key);
            return false;
        }
        return true;
    }

    public void authorize(String key) {
        // Writing a key again resets its time.
        authorized.put(key, System.currentTimeMillis());
    }
}
