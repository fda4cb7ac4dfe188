/*
 * A fixed-size buffer whose offset counts the valid bytes from index 0. Only those bytes are
 * written out.
 */
package com.soldetix.muse.proxy.io;

import java.io.IOException;
import java.io.OutputStream;

/**
 * A chunk of bytes passed through an object stream; offset is the number of valid bytes.
 */
public class ByteArray {

    public byte[] bytes;
    /**
     * For example, a 1024-byte array with offset 100 has length 100, and writeTo writes bytes 0 to
     * 99.
     */
    public int offset = 0;

    public ByteArray(int size) {
        bytes = new byte[size];
    }

    public int length() {
        return offset;
    }

    public void writeTo(OutputStream out) throws IOException {
        out.write(bytes, 0, offset);
    }
}
