/*
 * Wraps the socket to a browser. For each request read and each reply written, it attaches a
 * listener that counts that message's bytes on the stream. Behind a front proxy, the end user's
 * address recorded in endUserIP replaces the socket's peer in getInetAddress.
 */
package com.soldetix.muse.proxy.core;

import com.soldetix.muse.proxy.util.ConnectionType;
import com.soldetix.muse.proxy.util.InputStreamListenerMessage;
import com.soldetix.muse.proxy.util.OutputStreamListenerMessage;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;

/**
 * The connection with a client (browser). Reads its requests and writes the replies, counting
 * the bytes of each message.
 */
public class Client extends Connection {

    /**
     * The scheme the client used when a front proxy told it; null otherwise, and the scheme is
     * then taken from the forwarded headers or the server.
     */
    public String scheme = null;

    /**
     * The end user behind a front proxy, when known; null otherwise.
     */
    public InetAddress endUserIP = null;
    /**
     * Stays -1 until the end user's port is known.
     */
    public int endUserPort = -1;

    public Client(Socket socket) throws IOException {
        super(socket);
    }

    /**
     * Reads the next request from the client.
     */
    public Request read() throws IOException {
        Request request = new Request(this);
        // The listener counts the bytes of this request only; removing it in finally stops later
        // reads, including those after a failed read, from being counted for it.
        InputStreamListenerMessage listener = new InputStreamListenerMessage(null, getLocalServerIpAddress(), getRemoteAddress(), ConnectionType.CLIENT);
        addInputStreamListener(listener);
        try {
            request.read(getInputStream());
        } finally {
            removeInputStreamListener(listener);
        }
        return request;
    }

    /**
     * Writes the status line and header fields of the reply; from here on, the bytes written to
     * the client are counted for this reply until the counting listeners are removed.
     */
    public void write(Reply reply) throws IOException {
        // Dropping the previous counting listeners first keeps the rest of the last reply from
        // being counted for this one. Only the head is written here; the caller writes the content
        // through the same output stream.
        removeCountingOutputStreamListeners();
        addOutputStreamListener(new OutputStreamListenerMessage(reply, getLocalServerIpAddress(), getRemoteAddress(), ConnectionType.CLIENT));
        reply.write(getOutputStream());
    }

    @Override
    public InetAddress getInetAddress() {
        // Callers that ask for the client's address get the end user when one was recorded.
        return endUserIP != null ? endUserIP : super.getInetAddress();
    }
}
