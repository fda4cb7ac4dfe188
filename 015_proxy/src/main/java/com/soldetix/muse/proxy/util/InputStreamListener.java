/*
 * Base class for observers of an InputStreamWrapper. Every callback is an empty default, so
 * subclasses override only the events they need, and each runs on the reading thread.
 */
package com.soldetix.muse.proxy.util;

/**
 * Told about every read on the InputStreamWrapper it is added to.
 */
public abstract class InputStreamListener {

    /**
     * The wrapper this listener is added to; set by InputStreamWrapper.addListener.
     */
    protected InputStreamWrapper inputStreamWrapper = null;

    public void byteRead(int ch) {
    }

    public void bytesRead(byte[] b, int off, int bytesRequested, int bytesReturned) {
    }

    public void bytesSkipped(long bytesWantedToSkip, long bytesSkipped) {
    }

    public void streamClosed() {
    }
}
