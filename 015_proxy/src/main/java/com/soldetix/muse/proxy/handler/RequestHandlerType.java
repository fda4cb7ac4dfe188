/*
 * RequestHandlersManager resolves a TYPE element with valueOf, so the text must equal the constant
 * name WEB or PROXY exactly. The identifier string appears in that manager's load log message.
 */
package com.soldetix.muse.proxy.handler;

/**
 * The kinds of request handler: WEB serves the proxy's own pages (requests for "/..."), PROXY
 * forwards requests for other hosts and CONNECT tunnels.
 */
public enum RequestHandlerType {

    WEB("RequestHandlerWeb"),
    PROXY("RequestHandlerProxy");

    private final String identifier;

    private RequestHandlerType(String identifier) {
        this.identifier = identifier;
    }

    public String getIdentifier() {
        return identifier;
    }
}
