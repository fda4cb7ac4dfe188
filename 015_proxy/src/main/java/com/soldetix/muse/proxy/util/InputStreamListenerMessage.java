/*
 * Adds each byte actually read to the incoming traffic for one server IP and connection type in
 * the proxy-wide statistics.
 */
package com.soldetix.muse.proxy.util;

import com.soldetix.muse.proxy.core.Message;
import com.soldetix.muse.proxy.core.MuseProxy;
import com.soldetix.muse.proxy.statistics.MuseProxyStatistics;

/**
 * Counts the bytes read for a message into the traffic of the server IP (the message counts its
 * own header bytes while it reads them).
 */
public class InputStreamListenerMessage extends InputStreamListener {

    private String serverIPAddress = null;
    private ConnectionType connectionType = null;

    public InputStreamListenerMessage(Message message, String serverIPAddress, String remoteIPAddress, ConnectionType connectionType) {
        this.serverIPAddress = serverIPAddress;
        this.connectionType = connectionType;
    }

    @Override
    public void byteRead(int ch) {
        // A single-byte read that hits end of stream reports -1, which is not a byte and is not
        // counted.
        if (ch != -1) {
            count(1);
        }
    }

    @Override
    public void bytesRead(byte[] b, int off, int bytesRequested, int bytesReturned) {
        // Bytes returned count, not bytes requested: asking for 8192 and getting 300 adds 300. End
        // of stream (-1) or an empty read adds nothing.
        if (bytesReturned > 0) {
            count(bytesReturned);
        }
    }

    private void count(long bytes) {
        MuseProxyStatistics statistics = MuseProxy.getStatistics();
        // Nothing is counted when no statistics object is available or no server IP was given.
        if (statistics != null && serverIPAddress != null) {
            statistics.getServerIPsStatistics().addTrafficIn(serverIPAddress, connectionType, bytes);
        }
    }
}
