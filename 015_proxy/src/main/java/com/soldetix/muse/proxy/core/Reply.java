/*
 * Models a reply coming back from a target and going on to the client. read consumes only the
 * status line and header fields and leaves the connection stream as content. The caller then uses
 * hasContent, isChunked and setKeepAlive to decide how to copy the body and whether the connection
 * stays open. For chunked bodies, getChunkedInputStream wraps content so that copying stops right
 * after the trailer, and Request also uses the static chunk helpers to read chunked uploads. write
 * rebuilds a missing status line from protocol and statusCode before the fields go out.
 */
package com.soldetix.muse.proxy.core;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

/**
 * An HTTP reply: status line, header fields and a content stream. A reply read from a target
 * keeps that connection's stream as its content, so the body is copied on from there.
 */
public class Reply extends Message {

    /**
     * The stream given to the constructor; read parses from it. content is what the caller copies
     * as the body, and a cache file stream replaces it.
     */
    private InputStream in = null;
    private InputStream content = null;
    private InputStream cacheFileInputStream = null;
    /**
     * Defaults that write uses to build a status line when none was read or set.
     */
    private int statusCode = 200;
    private String protocol = "HTTP/1.0";

    public Reply() {
    }

    public Reply(InputStream in) {
        this.in = in;
    }

    /**
     * Reads the status line and the header fields; the body stays in the stream as content.
     */
    public void read() throws IOException {
        String line;
        // Blank lines before the status line are skipped. If the stream ends first, the status
        // line becomes empty and no exception is raised, so write later builds one from protocol
        // and statusCode.
        do {
            line = readLine(in);
            if (line == null) {
                statusLine = "";
                return;
            }
        } while (line.trim().length() == 0);
        if (!line.startsWith("HTTP/")) {
            // no status line: the data read so far is a header or body of an HTTP/0.9 answer
            setStatusLine("HTTP/1.0 200 OK");
            // The reply is given a usable 200 status line before the exception is raised. content
            // stays null, so hasContent reports false. The line already read survives only in the
            // exception message.
            throw new MissingStatusLineException("Missing status line in reply [" + line + "]");
        }
        // The two extra bytes count the CRLF that ends the status line.
        initialSize += line.length() + 2;
        setStatusLine(line);
        readHeaders(in);
        // The body is not read here; whoever copies the content reads it straight from the
        // connection.
        content = in;
    }

    /**
     * Parses "HTTP/1.1 404 Not Found" into protocol and status code.
     */
    @Override
    public void setStatusLine(String statusLine) {
        super.setStatusLine(statusLine);
        if (statusLine == null) {
            return;
        }
        // The line is split on runs of spaces into at most three parts, so a reason phrase
        // containing spaces stays whole in parts[2]. For example, "HTTP/1.1 404 Not Found" gives
        // protocol "HTTP/1.1" and code 404.
        String[] parts = statusLine.trim().split(" +", 3);
        protocol = parts[0];
        if (parts.length > 1) {
            try {
                // A code that is not a number leaves statusCode as it was, which is 200 unless it
                // was set earlier.
                statusCode = Integer.parseInt(parts[1]);
            } catch (NumberFormatException e) {
            }
        }
    }

    public int getStatusCode() {
        return statusCode;
    }

    public void setStatusCode(int statusCode) {
        this.statusCode = statusCode;
    }

    public String getProtocol() {
        return protocol;
    }

    public InputStream getContent() {
        return content;
    }

    public void setContent(InputStream content) {
        this.content = content;
    }

    /**
     * The stream of the cached file this reply was built from, if any.
     */
    public InputStream getCacheFileInputStream() {
        return cacheFileInputStream;
    }

    public void setCacheFileInputStream(InputStream cacheFileInputStream) {
        this.cacheFileInputStream = cacheFileInputStream;
        // Setting a cache stream also makes it the body that is sent.
        this.content = cacheFileInputStream;
    }

    /**
     * False for 1xx, 204 and 304 replies, for a Content-Length of 0 and when there is no content
     * stream; true otherwise.
     */
    public boolean hasContent() {
        if (content == null || (statusCode >= 100 && statusCode < 200) || statusCode == 204 || statusCode == 304) {
            return false;
        }
        // Content-Length only counts when the body is not chunked. "0" gives false, "12" gives
        // true, and a value that does not parse falls through to true.
        String contentLength = getHeaderField("Content-Length");
        if (contentLength != null && !isChunked()) {
            try {
                return Long.parseLong(contentLength.trim()) > 0;
            } catch (NumberFormatException e) {
            }
        }
        return true;
    }

    public boolean isChunked() {
        String transferEncoding = getHeaderField("Transfer-Encoding");
        // contains is used so that a list such as "gzip, chunked" still counts as chunked.
        return transferEncoding != null && lower(transferEncoding).contains("chunked");
    }

    /**
     * The content in its chunked form, ending after the last chunk and the trailer.
     */
    public InputStream getChunkedInputStream() {
        if (content == null) {
            return null;
        }
        return new ChunkedPassThroughInputStream(content);
    }

    /**
     * Reads a chunk-size line and returns the size (0 for the last chunk, -1 at end of stream).
     */
    public static int getChunkSize(InputStream in) throws IOException {
        String line = readLine(in);
        // Blank lines are skipped, such as the CRLF that ends the previous chunk's data.
        while (line != null && line.trim().length() == 0) {
            line = readLine(in);
        }
        if (line == null) {
            return -1;
        }
        long size = parseChunkSize(line);
        // Sizes are parsed as hex longs, so "1a" gives 26; anything above Integer.MAX_VALUE is
        // refused rather than cut down to an int.
        if (size > Integer.MAX_VALUE) {
            throw new IOException("Invalid chunk size: " + line);
        }
        return (int) size;
    }

    /**
     * The size of a chunk-size line, its extensions after ';' ignored.
     */
    private static long parseChunkSize(String line) throws IOException {
        int pos = line.indexOf(';');
        try {
            // For example, "1A; name=v" keeps "1A" and gives 26; text that is not hex becomes an
            // IOException.
            return Long.parseLong((pos >= 0 ? line.substring(0, pos) : line).trim(), 16);
        } catch (NumberFormatException e) {
            throw new IOException("Invalid chunk size: " + line);
        }
    }

    /**
     * Reads the trailer fields after the last chunk, up to the empty line.
     */
    public static String getChunkedFooter(InputStream in) throws IOException {
        StringBuilder footer = new StringBuilder();
        String line;
        // The loop ends at the empty line or at end of stream. Each field is put back with CRLF,
        // and the closing empty line itself is not included.
        while ((line = readLine(in)) != null && line.length() > 0) {
            footer.append(line).append("\r\n");
        }
        return footer.toString();
    }

    /**
     * Sets the Connection header for the client and returns whether the connection can stay
     * open: only when asked and the end of the content can be told (a length, chunks, or none).
     */
    public boolean setKeepAlive(boolean keepAlive) {
        // A body that ends only when the connection closes, such as a 200 with neither
        // Content-Length nor chunking, is not delimited. Such a reply always gets "close", even
        // when keep-alive was asked for.
        boolean delimited = !hasContent() || isChunked() || getHeaderField("Content-Length") != null;
        boolean result = keepAlive && delimited;
        removeHeaderField("Proxy-Connection");
        removeHeaderField("Keep-Alive");
        // A websocket 101 keeps its own Connection header, which must carry the upgrade.
        if (!(isUpgradeToResponse("websocket"))) {
            setHeaderField("Connection", result ? "keep-alive" : "close");
        }
        return result;
    }

    /**
     * True for a 101 reply that upgrades to the given protocol.
     */
    public boolean isUpgradeToResponse(String upgradeProtocol) {
        String upgrade = getHeaderField("Upgrade");
        return statusCode == 101 && upgrade != null && upgrade.equalsIgnoreCase(upgradeProtocol);
    }

    @Override
    public void write(OutputStream out) throws IOException {
        if (statusLine == null || statusLine.length() == 0) {
            // For example, status 404 with no status line gives "HTTP/1.0 404 " followed by the
            // text HttpError.constructError returns for 404.
            statusLine = protocol + " " + statusCode + " " + HttpError.constructError(statusCode);
        }
        super.write(out);
    }

    /**
     * Passes a chunked body through unchanged and reports the end of the stream after the last
     * chunk and its trailer, so the connection behind it can stay open.
     */
    private static class ChunkedPassThroughInputStream extends FilterInputStream {

        /**
         * pending holds the chunk-size line, the blank lines before it and, at the last chunk, the
         * trailer, all re-encoded for output; remaining is the number of unread data bytes in the
         * current chunk.
         */
        private byte[] pending = new byte[0];
        private int pendingPos = 0;
        private long remaining = 0;
        private boolean done = false;

        ChunkedPassThroughInputStream(InputStream in) {
            super(in);
        }

        @Override
        public int read() throws IOException {
            byte[] b = new byte[1];
            int n = read(b, 0, 1);
            // A result of 0 or -1 from the array read is reported as end of stream, and the byte
            // is masked to the range 0 to 255.
            return n <= 0 ? -1 : b[0] & 0xff;
        }

        @Override
        public int read(byte[] b, int off, int len) throws IOException {
            // The order matters: header bytes that are already parsed go out before chunk data,
            // and new header parsing starts only once both are used up.
            if (pendingPos < pending.length) {
                int n = Math.min(len, pending.length - pendingPos);
                System.arraycopy(pending, pendingPos, b, off, n);
                pendingPos += n;
                return n;
            }
            if (remaining > 0) {
                // Reads never go past the current chunk, so no bytes of a following message on the
                // connection are consumed. A -1 from the underlying stream is passed straight on.
                int n = in.read(b, off, (int) Math.min(len, remaining));
                if (n > 0) {
                    remaining -= n;
                }
                return n;
            }
            if (done) {
                return -1;
            }
            // next chunk header (after the CRLF ending the previous chunk's data)
            ByteArrayOutputStream head = new ByteArrayOutputStream();
            String line = readLine(in);
            // Each blank line, normally the CRLF after the previous chunk's data, is written back
            // as CRLF so the output matches the input.
            while (line != null && line.length() == 0) {
                head.write("\r\n".getBytes(StandardCharsets.ISO_8859_1));
                line = readLine(in);
            }
            if (line == null) {
                // If the stream ends between chunks, the wrapper ends too instead of raising an
                // error.
                done = true;
                return -1;
            }
            head.write((line + "\r\n").getBytes(StandardCharsets.ISO_8859_1));
            long size = parseChunkSize(line);
            if (size == 0) {
                // At the last chunk, the trailer and its closing empty line are added after the
                // "0" line, and done makes every later read return -1.
                head.write((getChunkedFooter(in) + "\r\n").getBytes(StandardCharsets.ISO_8859_1));
                done = true;
            } else {
                remaining = size;
            }
            pending = head.toByteArray();
            pendingPos = 0;
            // pending always holds at least the chunk-size line at this point, so the recursive
            // call returns header bytes right away.
            return read(b, off, len);
        }
    }
}
