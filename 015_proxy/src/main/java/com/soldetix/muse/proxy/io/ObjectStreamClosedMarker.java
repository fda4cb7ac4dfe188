/*
 * Singleton end-of-stream object; the private constructor makes INSTANCE the only one, so readers
 * can test for it by identity.
 */
package com.soldetix.muse.proxy.io;

/**
 * Written last into an object stream; the reader takes it as the end of the stream.
 */
public final class ObjectStreamClosedMarker {

    public static final ObjectStreamClosedMarker INSTANCE = new ObjectStreamClosedMarker();

    private ObjectStreamClosedMarker() {
    }
}
