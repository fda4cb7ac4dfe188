/*
 * Builds an ObjectStream whose limits and timeouts come from the proxy's OBJECTS_STREAM_* options.
 */
package com.soldetix.muse.proxy.io;

import com.soldetix.muse.proxy.core.MuseProxy;

/**
 * Object stream factory.<br>
 *
 */
public class ObjectStreamFactory {

    /**
     * Creates an object stream configured from the OBJECTS_STREAM_* options.
     */
    public static ObjectStream createObjectStream() {

        ObjectStream objectStream = new ObjectStream();

        objectStream.setMaxObjects(MuseProxy.getOptions().getInteger("OBJECTS_STREAM_MAX_OBJECT_SIZE"));
        objectStream.setCycleReadTimeout(MuseProxy.getOptions().getLong("OBJECTS_STREAM_CYCLE_READ_TIMEOUT"));
        objectStream.setCycleWriteTimeout(MuseProxy.getOptions().getLong("OBJECTS_STREAM_CYCLE_WRITE_TIMEOUT"));
        objectStream.setReadTimeout(MuseProxy.getOptions().getLong("OBJECTS_STREAM_READ_TIMEOUT"));
        // A missing or non-"true" value turns retry off.
        objectStream.setReadRetry(Boolean.valueOf(MuseProxy.getOptions().getRawString("OBJECTS_STREAM_READ_RETRY")).booleanValue());

        // init must come after setMaxObjects, because it sizes the bounded queue from that value.
        objectStream.init();

        return objectStream;
    }
}
