/*
 * The reading side of an object stream. It either makes a new stream or shares the stream of an
 * existing OutputObjectStream.
 */
package com.soldetix.muse.proxy.io;

import java.io.IOException;

/**
 * The reading end of an object stream.
 */
public class InputObjectStream {

    /**
     * Package-visible so an output end can be built on the same stream.
     */
    final ObjectStream stream;

    /**
     * A new stream, to be written by an OutputObjectStream made on this end.
     */
    public InputObjectStream() {
        stream = ObjectStreamFactory.createObjectStream();
    }

    /**
     * The reading end of the stream the given output writes.
     */
    public InputObjectStream(OutputObjectStream out) {
        // Both ends share one ObjectStream, so objects written on the output side are read here.
        stream = out.stream;
    }

    /**
     * The next object, or null at the end of the stream.
     */
    public Object read() throws IOException {
        return stream.read();
    }
}
