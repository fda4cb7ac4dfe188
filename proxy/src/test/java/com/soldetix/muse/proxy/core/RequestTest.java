/*
 * Builds Request objects from raw request text held in memory and checks several rules: how the
 * target host, port and path are found, how a body is read in full, when it moves to a temporary
 * file, which headers survive hop-by-hop removal, and when the client wants the connection kept.
 * The read helper reads the whole message at once, so the body rules can be checked straight after
 * parsing.
 */
package com.soldetix.muse.proxy.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

/**
 * The request line, target and body rules the forward proxy relies on.
 */
class RequestTest {

    /**
     * Built with null and given an in-memory stream, the request reads the whole message, body
     * included.
     */
    static Request read(String text) throws Exception {
        Request request = new Request(null);
        request.read(new ByteArrayInputStream(text.getBytes(StandardCharsets.ISO_8859_1)));
        return request;
    }

    @Test
    void targetComesFromTheAbsoluteUrlTheConnectLineOrTheHostHeader() throws Exception {
        // The absolute URL wins over the Host header and its user info is dropped; getFile keeps
        // the query, while getPath stops before it.
        Request absolute = read("GET http://user@example.org:8080/a/b?c=d HTTP/1.1\r\nHost: other\r\n\r\n");
        assertEquals("example.org", absolute.getHost());
        assertEquals(8080, absolute.getPort());
        assertEquals("/a/b?c=d", absolute.getFile());
        assertEquals("/a/b", absolute.getPath());
        // The CONNECT host:port form, with the IPv6 brackets removed from the host.
        Request connect = read("CONNECT [::1]:8443 HTTP/1.1\r\n\r\n");
        assertEquals("::1", connect.getHost());
        assertEquals(8443, connect.getPort());
        // For an origin-form target the host comes from the Host header and the port defaults to
        // 80.
        Request local = read("GET /x HTTP/1.0\r\nHost: proxy.local\r\n\r\n");
        assertEquals("proxy.local", local.getHost());
        assertEquals(80, local.getPort());
    }

    @Test
    void bodyIsReadWholeAndChunkedBodiesGetALength() throws Exception {
        // Chunks of 4, 3 and 2 bytes join to "a=1&b=%41", which is 9 bytes and is written into
        // Content-Length; the parameter b decodes %41 to A.
        Request chunked = read("POST http://h/ HTTP/1.1\r\nTransfer-Encoding: chunked\r\nContent-Type: application/x-www-form-urlencoded\r\n\r\n4\r\na=1&\r\n3\r\nb=%\r\n2\r\n41\r\n0\r\n\r\n");
        assertEquals("a=1&b=%41", chunked.getData());
        assertEquals("9", chunked.getHeaderField("Content-Length"));
        assertEquals("A", chunked.getParameter("b", true).get(0));
        // A declared length of 10 with only 5 bytes present throws IOException; input with only a
        // blank line fails as the peer closing.
        assertThrows(java.io.IOException.class, () -> read("POST http://h/ HTTP/1.1\r\nContent-Length: 10\r\n\r\nshort"));
        assertThrows(PeerCloseException.class, () -> read("\r\n"));
    }

    @Test
    void chunkedBodyOverTheMemoryLimitIsKeptInATemporaryFile() throws Exception {
        // Each chunk is one byte over half the memory limit, so together they pass it. The body
        // goes to a temporary file and getData is null; the test deletes the file itself.
        String chunk = "a".repeat(Request.POST_DATA_MEMORY_LIMIT / 2 + 1);
        String size = Integer.toHexString(chunk.length());
        Request chunked = read("POST http://h/ HTTP/1.1\r\nTransfer-Encoding: chunked\r\n\r\n" + size + "\r\n" + chunk + "\r\n" + size + "\r\n" + chunk + "\r\n0\r\n\r\n");
        assertNotNull(chunked.getTemporaryFilePostData());
        assertEquals(null, chunked.getData());
        assertEquals(2L * chunk.length(), chunked.getTemporaryFilePostData().length());
        assertEquals("" + 2 * chunk.length(), chunked.getHeaderField("Content-Length"));
        chunked.getTemporaryFilePostData().delete();
    }

    @Test
    void webSocketHandshakeKeepsItsUpgradeFields() throws Exception {
        Request handshake = read("GET http://h/ws HTTP/1.1\r\nUpgrade: websocket\r\nConnection: Upgrade\r\nSec-WebSocket-Version: 13\r\n\r\n");
        // Upgrade and Connection survive hop-by-hop removal, so a WebSocket handshake still
        // carries them onward.
        handshake.removeHopByHopHeaders();
        assertEquals("websocket", handshake.getHeaderField("Upgrade"));
        assertEquals("Upgrade", handshake.getHeaderField("Connection"));
    }

    @Test
    void keepAliveFollowsTheProtocolUnlessTheClientAsks() throws Exception {
        // HTTP/1.1 keeps the connection by default unless Proxy-Connection says close; HTTP/1.0
        // closes unless Connection asks for Keep-Alive.
        assertTrue(read("GET http://h/ HTTP/1.1\r\n\r\n").wantsKeepAlive());
        assertTrue(!read("GET http://h/ HTTP/1.1\r\nProxy-Connection: close\r\n\r\n").wantsKeepAlive());
        assertTrue(!read("GET http://h/ HTTP/1.0\r\n\r\n").wantsKeepAlive());
        assertTrue(read("GET http://h/ HTTP/1.0\r\nConnection: Keep-Alive\r\n\r\n").wantsKeepAlive());
    }
}
