/*
 * Feeds raw reply text to Reply through the read helper, then checks where the content ends and
 * how the keep-alive decision follows from the headers. Each reply is parsed from memory, so any
 * bytes left after the content show exactly where Reply stopped reading.
 */
package com.soldetix.muse.proxy.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

/**
 * The reply rules a relayed body and a kept-alive connection rely on.
 */
class ReplyTest {

    /**
     * read() parses the status line and headers and leaves the rest of the stream for the content
     * accessors.
     */
    static Reply read(String text) throws Exception {
        Reply reply = new Reply(new ByteArrayInputStream(text.getBytes(StandardCharsets.ISO_8859_1)));
        reply.read();
        return reply;
    }

    @Test
    void chunkedContentIsPassedOnUnchangedAndEndsAfterTheLastChunk() throws Exception {
        // The chunk extension ";x=y" and the trailer must pass through as raw bytes. The following
        // "HTTP/1.1 204 next" proves the chunked stream stops after the last chunk and leaves the
        // next bytes unread.
        String chunks = "5;x=y\r\nhello\r\n1\r\n!\r\n0\r\nTrailer: t\r\n\r\n";
        Reply reply = read("HTTP/1.1 200 OK\r\nTransfer-Encoding: chunked\r\n\r\n" + chunks + "HTTP/1.1 204 next");
        InputStream content = reply.getChunkedInputStream();
        assertEquals(chunks, new String(content.readAllBytes(), StandardCharsets.ISO_8859_1));
        assertEquals("HTTP/1.1 204 next", new String(reply.getContent().readAllBytes(), StandardCharsets.ISO_8859_1));
    }

    @Test
    void connectionStaysOpenOnlyWhenTheEndOfTheContentIsKnown() throws Exception {
        // With a known length the connection may stay open: Connection becomes keep-alive and the
        // Keep-Alive header is dropped.
        Reply sized = read("HTTP/1.1 200 OK\r\nContent-Length: 3\r\nKeep-Alive: timeout=5\r\n\r\nabc");
        assertTrue(sized.setKeepAlive(true));
        assertEquals("keep-alive", sized.getHeaderField("Connection"));
        assertEquals(null, sized.getHeaderField("Keep-Alive"));
        // HTTP/1.0 with no length means the body ends with the connection, so keep-alive is
        // refused and Connection becomes close.
        Reply unsized = read("HTTP/1.0 200 OK\r\n\r\nabc");
        assertFalse(unsized.setKeepAlive(true));
        assertEquals("close", unsized.getHeaderField("Connection"));
        // A 304 carries no body, so its end is known without any length.
        assertTrue(read("HTTP/1.1 304 Not Modified\r\n\r\n").setKeepAlive(true));
        assertThrows(MissingStatusLineException.class, () -> read("<html>no status line</html>"));
    }
}
