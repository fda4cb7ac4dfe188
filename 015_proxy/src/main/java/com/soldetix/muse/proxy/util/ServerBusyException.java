package com.soldetix.muse.proxy.util;

/**
 * Raised when no thread is free to serve a request.
 */
public class ServerBusyException extends Exception {

    private String messageKey = null;

    public ServerBusyException(String message, String messageKey) {
        super(message);
        this.messageKey = messageKey;
    }

    public String getMessageKey() {
        return messageKey;
    }
}
