/*
 * Adapts the inherited PAC interpreter to a lookup that also receives session properties, and adds
 * a cache-clearing hook that does nothing.
 */
package com.soldetix.muse.proxy.util;

import com.soldetix.ice.util.net.pac.ProxyPACInterpreter;

import java.net.URL;
import java.util.Map;

/**
 * Evaluates proxy auto-config (PAC) scripts for the proxy chaining.
 */
public class MuseProxyPACInterpreter extends ProxyPACInterpreter {

    public MuseProxyPACInterpreter() {
        super();
    }

    /**
     * The PAC answer for the URL and host, such as "PROXY host:port; DIRECT". The script is read
     * again on each call, so the properties of the navigation session are not needed here.
     */
    public String findProxyForURL(URL pacURL, String url, String host, Map<String, String> additionalProperties) throws Exception {
        // The extra properties are not passed on. The answer is exactly that of the inherited
        // three-argument lookup for the same script URL, URL and host.
        return findProxyForURL(pacURL, url, host);
    }

    /**
     * Nothing is cached between calls, so there is nothing to clear.
     */
    public void cacheClean() {
    }
}
