/*
 * Base class for observers of an OutputStreamWrapper. All callbacks are empty defaults, called on
 * the writing thread after each write succeeds.
 */
package com.soldetix.muse.proxy.util;

/**
 * Told about every write on the OutputStreamWrapper it is added to.
 */
public abstract class OutputStreamListener {

    protected OutputStreamWrapper outputStreamWrapper = null;

    public void byteWritten(int b) {
    }

    public void bytesWritten(byte[] b, int off, int len) {
    }

    public void streamClosed() {
    }
}
