/*
 * Opens the target side of a CONNECT tunnel. The tunnel goes either straight to the target or
 * through an upstream proxy, which gets the client's CONNECT and answers it. init() connects the
 * socket and sets up its streams. sendRequest and recvReply then either relay the CONNECT exchange
 * or, for a direct tunnel, send nothing and build the success reply locally.
 */
package com.soldetix.muse.proxy.core;

import com.soldetix.muse.proxy.core.protocol.http.HttpSocketFactory;

import java.io.IOException;
import java.net.InetAddress;

/**
 * The target side of a CONNECT tunnel: a plain connection to the target, or to an upstream
 * proxy that is asked to open the tunnel in turn.
 */
public class Https extends Connection implements HttpRelay {

    private boolean usesProxy = false;

    public Https(String host, int port, InetAddress source) throws IOException {
        this(host, port, source, false);
    }

    public Https(String host, int port, InetAddress source, boolean usesProxy) throws IOException {
        super(host, port, source);
        this.usesProxy = usesProxy;
    }

    @Override
    public void init() throws IOException {
        try {
            socket = HttpSocketFactory.createAndConnectToSocket(host, port, source);
        } catch (IOException e) {
            // IOExceptions pass through unchanged; any other failure is wrapped with the target
            // host and port so the message shows where the connection was going.
            throw e;
        } catch (Exception e) {
            throw new IOException("[target.hostPort=" + host + ":" + port + "] connection generated " + e, e);
        }
        setupInputAndOutputStreams(socket);
    }

    /**
     * Through an upstream proxy the CONNECT request is passed on; otherwise nothing is sent.
     */
    @Override
    public void sendRequest(Object owner, Request request) throws IOException, RetryRequestException {
        if (usesProxy) {
            // On a direct tunnel the CONNECT was addressed to this proxy, so nothing goes to the
            // target.
            request.write(getOutputStream());
        }
    }

    /**
     * The upstream proxy's answer, or "200 Connection established" for a direct tunnel.
     */
    @Override
    public Reply recvReply(Object owner, Request request) throws IOException, RetryRequestException {
        if (usesProxy) {
            Reply reply = new Reply(getInputStream());
            reply.read();
            // Only the head of the upstream proxy's answer is read; the content is cleared so that
            // what follows on the stream remains tunnel data and is not read as a body.
            reply.setContent(null);
            return reply;
        }
        Reply reply = new Reply();
        // A reply built locally with no header fields, only the status line.
        reply.setStatusLine("HTTP/1.0 200 Connection established");
        return reply;
    }

    @Override
    public InetAddress getSource() {
        return source;
    }
}
