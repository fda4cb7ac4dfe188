package com.soldetix.muse.proxy.filter.tinyurl;

import com.soldetix.muse.proxy.core.MuseProxy;

public class TinyURLContextWithoutUID extends TinyURLContext {

    private static final long serialVersionUID = -7408885029018419202L;

    /**
     * volatile so that a time written in getURL is seen by other threads calling
     * getLastAccessedTime.
     */
    volatile long lastAccessedTime = System.currentTimeMillis ();

    public TinyURLContextWithoutUID (String tinyURLUniqueID) {
        super (tinyURLUniqueID);
    }

    @Override
    public String getURL (boolean updateAccessTime) {
        // *****************************
        // getURL () -> updates time
        // getURL (false) -> does not update the time
        // *****************************
        if (updateAccessTime) {
            // when using this context, its access time must be updated
            lastAccessedTime = System.currentTimeMillis ();
        }
        return readFromDisk ("URL");
    }

    @Override
    public long getLastAccessedTime () {
        return lastAccessedTime;
    }

    @Override
    public void expire () {
        // move the access time back by "WEB_TINY_URLS_TIMEOUT" minus "WEB_RWP_STATE_LINGER",
        // so the context is left with only the linger interval before it times out;
        // if the options cannot be read, leave it about one second before timing out

        try {
            // For example, a timeout of 600000 and a linger of 60000 move the access time back
            // 540000 ms. A zero or negative difference leaves it unchanged.
            long substractValue = (MuseProxy.getOptions ().getLong ("WEB_TINY_URLS_TIMEOUT") -
                    MuseProxy.getOptions ().getLong ("WEB_RWP_STATE_LINGER"));
            if (substractValue > 0) {
                lastAccessedTime -= substractValue;
            }
        } catch (Exception e) {
            // Fallback leaves one second before the timeout.
            lastAccessedTime -= (MuseProxy.getOptions ().getLong ("WEB_TINY_URLS_TIMEOUT") - 1000);
        }
    }
}
