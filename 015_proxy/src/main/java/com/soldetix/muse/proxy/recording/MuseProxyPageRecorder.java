/*
 * Saves a copy of each relayed page to disk, one numbered text file per call inside a folder per
 * navigation session. The session ID comes from the reply, else from the request, else the folder
 * is "_". A failure to create the folder or to write the file is logged at level 1 and not thrown.
 */
package com.soldetix.muse.proxy.recording;

import com.soldetix.muse.proxy.core.MuseProxy;
import com.soldetix.muse.proxy.core.Reply;
import com.soldetix.muse.proxy.core.Request;
import com.soldetix.muse.proxy.util.MuseProxyServerUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Records the pages relayed through the Navigation Manager, one file each, in the "pages" folder
 * of the temporary directory, grouped by navigation session: the URL, the rewriting pattern, the
 * reply's status line and headers, an empty line, then the body as relayed.
 */
public class MuseProxyPageRecorder {

    /**
     * Shared by all sessions and threads, so file numbers are unique within a run and rise across
     * folders, for example 1.txt in one session folder and 2.txt in another; a new process starts
     * again at 1 and FileOutputStream truncates a file of the same name.
     */
    private static final AtomicLong pagesIndex = new AtomicLong(0);

    public static void storePage(Request request, Reply reply, byte[] content, int length, String url, String rewritingPattern) {
        String navigationSessionID = (reply != null) ? reply.getNavigationSessionID() : null;
        if (navigationSessionID == null && request != null) {
            navigationSessionID = request.getNavigationSessionID();
        }
        File directory = new File(new File(MuseProxy.getOptions().getString("TEMPORARY_DIRECTORY"), "pages"),
                (navigationSessionID == null) ? "_" : navigationSessionID);
        // An existing folder is reused; only a failed creation stops the recording.
        if (!directory.isDirectory() && !directory.mkdirs()) {
            MuseProxy.log(1, "MuseProxyPageRecorder", "Cannot create the pages folder \"" + directory + "\".");
            return;
        }
        File page = new File(directory, pagesIndex.incrementAndGet() + ".txt");
        try (OutputStream out = new FileOutputStream(page)) {
            out.write(("URL: " + url + "\r\nREWRITING_PATTERN: " + rewritingPattern + "\r\n").getBytes(StandardCharsets.UTF_8));
            // The reply supplies its status line and headers; without a reply only the empty line
            // that separates the header block from the body is written.
            if (reply != null) {
                reply.write(out);
            } else {
                out.write("\r\n".getBytes(StandardCharsets.UTF_8));
            }
            // Only the first length bytes of content belong to the page; the array may be a larger
            // buffer.
            out.write(content, 0, length);
        } catch (IOException e) {
            MuseProxy.log(1, "MuseProxyPageRecorder", "Cannot record the page \"" + url + "\": " + MuseProxyServerUtils.getStackTrace(e));
        }
    }
}
