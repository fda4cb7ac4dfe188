/*
 * A ByteArrayOutputStream that hands out its internal buffer instead of a copy.
 */
package com.soldetix.muse.proxy.io;

import java.io.ByteArrayOutputStream;

/**
 * A ByteArrayOutputStream whose buffer can be read without copying; only the first size()
 * bytes of getBuffer() are valid.
 */
public class CustomByteArrayOutputStream extends ByteArrayOutputStream {

    public CustomByteArrayOutputStream() {
        super();
    }

    public CustomByteArrayOutputStream(int size) {
        super(size);
    }

    /**
     * The array may be longer than size(). A later write that grows the stream switches to a new
     * array, leaving this reference stale.
     */
    public synchronized byte[] getBuffer() {
        return buf;
    }
}
