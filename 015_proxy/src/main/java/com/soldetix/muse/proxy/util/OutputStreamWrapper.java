/*
 * Wraps an output stream so that each write and the close are reported to listeners once the
 * wrapped call has returned. The listener list is guarded by the wrapper's lock. Each notification
 * walks a copy, so a listener may remove itself during its callback.
 */
package com.soldetix.muse.proxy.util;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Vector;

/**
 * Passes writes to the wrapped stream and tells the listeners about them.
 */
public class OutputStreamWrapper extends FilterOutputStream {

    private Vector<OutputStreamListener> listeners = new Vector<OutputStreamListener>();

    public OutputStreamWrapper(OutputStream out) {
        super(out);
    }

    public synchronized void addListener(OutputStreamListener listener) {
        listener.outputStreamWrapper = this;
        listeners.add(listener);
    }

    public synchronized void removeListener(OutputStreamListener listener) {
        listeners.remove(listener);
    }

    public synchronized Vector<OutputStreamListener> getListeners() {
        return new Vector<OutputStreamListener>(listeners);
    }

    @Override
    public void write(int b) throws IOException {
        out.write(b);
        for (OutputStreamListener listener : getListeners()) {
            listener.byteWritten(b);
        }
    }

    @Override
    public void write(byte[] b, int off, int len) throws IOException {
        // Writing to out directly, rather than through super, stops FilterOutputStream from
        // splitting the array write into single-byte write calls. Those calls would reach the
        // overridden write(int) and report each byte twice.
        out.write(b, off, len);
        for (OutputStreamListener listener : getListeners()) {
            listener.bytesWritten(b, off, len);
        }
    }

    @Override
    public void close() throws IOException {
        // FilterOutputStream.close flushes and then closes the wrapped stream. The listeners hear
        // of the close only if that succeeded.
        super.close();
        for (OutputStreamListener listener : getListeners()) {
            listener.streamClosed();
        }
    }
}
