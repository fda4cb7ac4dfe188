/*
 * Pumps bytes one way through a tunnel, run on its own thread for each direction.
 */
package com.soldetix.muse.proxy.core;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Copies one side of a tunnel to the other until the end of the input, then closes the output
 * so the other side ends too.
 */
public class Copy implements Runnable {

    private InputStream in = null;
    private OutputStream out = null;

    public Copy(InputStream in, OutputStream out) {
        this.in = in;
        this.out = out;
    }

    @Override
    public void run() {
        byte[] buffer = new byte[8 * 1024];
        try {
            int n;
            while ((n = in.read(buffer)) >= 0) {
                out.write(buffer, 0, n);
                // Flushing each chunk passes interactive tunnel traffic on at once instead of
                // holding it in a buffer.
                out.flush();
            }
        } catch (IOException e) {
            // the tunnel is closed by either side
        } finally {
            try {
                // Runs on both a normal end and a read or write error, so closing this output lets
                // the copy in the opposite direction end as well. The input is left open.
                out.close();
            } catch (IOException e) {
            }
        }
    }
}
