/*
 * Wraps an input stream so that each read, skip and close is reported to a set of listeners after
 * the wrapped call returns, with its result passed along. The listener list is guarded by the
 * wrapper's lock, but the reads themselves are not. Every notification walks a fresh copy of the
 * list.
 */
package com.soldetix.muse.proxy.util;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

/**
 * Passes reads to the wrapped stream and tells the listeners about them.
 */
public class InputStreamWrapper extends FilterInputStream {

    private Vector<InputStreamListener> listeners = new Vector<InputStreamListener>();

    public InputStreamWrapper(InputStream in) {
        super(in);
    }

    public synchronized void addListener(InputStreamListener listener) {
        // The back reference is set before the listener joins the list, so it is in place by the
        // first callback.
        listener.inputStreamWrapper = this;
        listeners.add(listener);
    }

    public synchronized void removeListener(InputStreamListener listener) {
        listeners.remove(listener);
    }

    /**
     * A copy of the listeners, so callers may remove listeners while walking it.
     */
    public synchronized Vector<InputStreamListener> getListeners() {
        return new Vector<InputStreamListener>(listeners);
    }

    @Override
    public int read() throws IOException {
        int ch = super.read();
        // Listeners see the returned value even at end of stream, so -1 reaches them too. An
        // exception thrown by a listener reaches the caller after the byte has been consumed.
        for (InputStreamListener listener : getListeners()) {
            listener.byteRead(ch);
        }
        return ch;
    }

    @Override
    public int read(byte[] b, int off, int len) throws IOException {
        // FilterInputStream.read(byte[]) calls this method, so whole-array reads are reported here
        // as well.
        int n = super.read(b, off, len);
        for (InputStreamListener listener : getListeners()) {
            listener.bytesRead(b, off, len, n);
        }
        return n;
    }

    @Override
    public long skip(long n) throws IOException {
        long skipped = super.skip(n);
        for (InputStreamListener listener : getListeners()) {
            listener.bytesSkipped(n, skipped);
        }
        return skipped;
    }

    @Override
    public void close() throws IOException {
        // If closing the wrapped stream throws, the listeners are not told.
        super.close();
        for (InputStreamListener listener : getListeners()) {
            listener.streamClosed();
        }
    }
}
