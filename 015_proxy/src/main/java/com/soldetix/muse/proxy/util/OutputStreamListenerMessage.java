/*
 * Counts each byte written for a message. The bytes go into the message's final size when the
 * connection type is CLIENT, and into the outgoing traffic of the server IP in the proxy-wide
 * statistics.
 */
package com.soldetix.muse.proxy.util;

import com.soldetix.muse.proxy.core.Message;
import com.soldetix.muse.proxy.core.MuseProxy;
import com.soldetix.muse.proxy.statistics.MuseProxyStatistics;

/**
 * Counts the bytes written for a message: into the message's final size and into the traffic of
 * the server IP.
 */
public class OutputStreamListenerMessage extends OutputStreamListener {

    private Message message = null;
    private String serverIPAddress = null;
    private ConnectionType connectionType = null;

    public OutputStreamListenerMessage(Message message, String serverIPAddress, String remoteIPAddress, ConnectionType connectionType) {
        this.message = message;
        this.serverIPAddress = serverIPAddress;
        this.connectionType = connectionType;
    }

    @Override
    public void byteWritten(int b) {
        count(1);
    }

    @Override
    public void bytesWritten(byte[] b, int off, int len) {
        // The requested length is counted because the wrapper calls this only after the wrapped
        // write of all len bytes has returned.
        count(len);
    }

    private void count(long bytes) {
        // Bytes on other connection types still reach the traffic statistics but never the message
        // size. A null message skips only the size.
        if (message != null && connectionType == ConnectionType.CLIENT) {
            message.addFinalSize(bytes);
        }
        MuseProxyStatistics statistics = MuseProxy.getStatistics();
        if (statistics != null && serverIPAddress != null) {
            statistics.getServerIPsStatistics().addTrafficOut(serverIPAddress, connectionType, bytes);
        }
    }
}
