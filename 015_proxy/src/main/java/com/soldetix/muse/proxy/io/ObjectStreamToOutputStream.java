/*
 * Adapts an OutputObjectStream to the OutputStream API by wrapping each written chunk in its own
 * ByteArray object; flush and close pass straight through to the object stream.
 */
package com.soldetix.muse.proxy.io;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes bytes into an object stream as ByteArray objects.
 */
public class ObjectStreamToOutputStream extends OutputStream {

    private final OutputObjectStream out;

    public ObjectStreamToOutputStream(OutputObjectStream out) {
        this.out = out;
    }

    @Override
    public void write(int b) throws IOException {
        write(new byte[] {(byte) b}, 0, 1);
    }

    @Override
    public void write(byte[] b, int off, int len) throws IOException {
        // An empty or negative write sends no object at all, so the reader never sees a
        // zero-length ByteArray from here.
        if (len <= 0) {
            return;
        }
        // Copies into a new array of exactly len bytes, so the caller may reuse b after the call;
        // offset is set to the number of bytes copied in.
        ByteArray array = new ByteArray(len);
        System.arraycopy(b, off, array.bytes, 0, len);
        array.offset = len;
        out.write(array);
    }

    @Override
    public void flush() throws IOException {
        out.flush();
    }

    @Override
    public void close() throws IOException {
        out.close();
    }
}
