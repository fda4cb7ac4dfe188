/*
 * Adapts an InputObjectStream to the InputStream API by pulling objects from it and serving the
 * bytes of each ByteArray until that array is used up, then fetching the next one.
 */
package com.soldetix.muse.proxy.io;

import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the ByteArray objects of an object stream as bytes.
 */
public class ObjectStreamToInputStream extends InputStream {

    private final InputObjectStream in;
    private ByteArray current = null;
    private int position = 0;

    public ObjectStreamToInputStream(InputObjectStream in) {
        this.in = in;
    }

    @Override
    public int read() throws IOException {
        byte[] b = new byte[1];
        // Masks to 0-255 so that a byte of value -1 is not mistaken for end of stream; a bulk
        // result of 0 or -1 both map to -1.
        return read(b, 0, 1) <= 0 ? -1 : b[0] & 0xff;
    }

    @Override
    public int read(byte[] b, int off, int len) throws IOException {
        // Skips objects that are not ByteArray, and arrays with nothing left; a null from the
        // object stream ends the input with -1.
        while (current == null || position >= current.length()) {
            Object next = in.read();
            if (next == null) {
                return -1;
            }
            if (next instanceof ByteArray) {
                current = (ByteArray) next;
                position = 0;
            }
        }
        // Never crosses into the next array, so a call can return fewer than len bytes; with len 0
        // and data pending it returns 0.
        int n = Math.min(len, current.length() - position);
        System.arraycopy(current.bytes, position, b, off, n);
        position += n;
        return n;
    }
}
