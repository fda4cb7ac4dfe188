/*
 * The writing end of an object stream, which shares one ObjectStream with the matching
 * InputObjectStream; it is either created new or taken from an existing input's stream, and write,
 * flush and close act on that shared stream.
 */
package com.soldetix.muse.proxy.io;

import com.soldetix.muse.proxy.util.ObjectInfo;

import java.io.IOException;

/**
 * The writing end of an object stream.
 */
public class OutputObjectStream implements ObjectInfo {

    /**
     * Package-visible so that an InputObjectStream made from this end can reach the same stream;
     * both ends then act on one object.
     */
    final ObjectStream stream;

    /**
     * A new stream, to be read by an InputObjectStream made on this end.
     */
    public OutputObjectStream() {
        // The stream comes from the factory; pass this end to an InputObjectStream to read what is
        // written here.
        stream = ObjectStreamFactory.createObjectStream();
    }

    /**
     * The writing end of the stream the given input reads.
     */
    public OutputObjectStream(InputObjectStream in) {
        // Writes and closes made through this end are seen by the given input, since both hold the
        // same stream.
        stream = in.stream;
    }

    public void write(Object object) throws IOException {
        stream.write(object);
    }

    public void flush() throws IOException {
        stream.flush();
    }

    public void close() throws IOException {
        stream.close();
    }

    @Override
    public void appendObjectInfo(StringBuilder details) {
        details.append("stream: " + stream + "\n");
    }
}
