package com.soldetix.muse.proxy.io;

import com.soldetix.muse.proxy.core.MuseProxy;
import com.soldetix.muse.proxy.util.ObjectInfo;

import java.io.IOException;
import java.io.InputStream;

/**
 * Source object stream:<br>
 * <br>
 * Reads data from an input stream and writes it as byte array objects.<br>
 * <br>
 *
 */
public class SourceObjectStream extends OutputObjectStream implements Runnable, ObjectInfo {

    protected InputStream src = null;
    protected int sourceLength = 0;

    /**
     * Constructor.
     */
    public SourceObjectStream(InputObjectStream in) throws IOException {
        super(in);
    }

    /**
     * Associate the input stream as data source for the source object stream.
     */
    public void setSourceInputStream(InputStream src) {
        this.src = src;
    }

    /**
     * Set the source data length.
     */
    public void setSourceLength(int length) {
        this.sourceLength = length;
    }


    /**
     * Run method from Runnable interface.
     */
    @Override
    public void run()
    {
        try {
            ByteArray array;
            int count;

            // The same option sets the chunk size in bytes here and the queue capacity in objects.
            int maxLength = MuseProxy.getOptions().getInteger("OBJECTS_STREAM_MAX_OBJECT_SIZE");
            do {
                // A length of 0 or less means unknown, and reading runs until EOF. With length
                // 10000 and max 4096, the chunks are 4096, 4096 and 1808.
                count = (sourceLength > 0 ) ? Math.min(sourceLength, maxLength) : maxLength;

                array = new ByteArray(count);
                // read may fill less than the buffer. offset records how many bytes are valid, and
                // a result of 0 or -1 ends the loop.
                if ((count = src.read(array.bytes)) > 0)
                {
                    array.offset = count;
                    this.write(array);

                    if (sourceLength > 0) {
                        sourceLength -= count;
                        if (sourceLength == 0) {
                            // Stops once the declared length is consumed, without waiting for EOF.
                            break;
                        }
                    }
                }

                array = null;
            } while (count > 0);

        } catch (Exception ex) {
            //The stream is ended below
        } finally {
            try {
                // The marker is written even after an error, so the reader gets null rather than
                // waiting. If the reader is gone, this write throws and the exception is ignored.
                this.write(ObjectStreamClosedMarker.INSTANCE);
            } catch (IOException ioe) {
                //Ignore it
            }
            try {
                close();
            } catch (IOException ioe) {
                //Ignore it
            }
        }

    }

    @Override
    public void appendObjectInfo(StringBuilder details) {
        details.append("src: "+this.src+"\n");
        details.append("sourceLength: "+this.sourceLength+"\n");
    }

}
