/*
 * Holds the proxy handler's settings in memory, filled by the paired loader and written out by the
 * paired saver. Both are created with this instance and bound to it for its whole life. The
 * mapping list is a CopyOnWriteArrayList, so threads can iterate over it while a load appends,
 * without locking and without a ConcurrentModificationException.
 */
package com.soldetix.muse.proxy.handler.proxy;

import com.soldetix.muse.proxy.core.Request;
import com.soldetix.muse.proxy.util.MuseProxyServerUtils;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The configuration of the RequestHandlerProxy: how long a proxy login stays valid and which
 * target hosts need one (the request mappings), each with the JAAS context that checks it.
 */
public class RequestHandlerProxyConfiguration {

    private long authenticationTimeout = -1L;
    private final List<ProxyRequestMapping> requestMappings = new CopyOnWriteArrayList<ProxyRequestMapping>();
    /**
     * Created once per configuration, so the getter below always returns this same loader; it
     * needs a file path before its load is called.
     */
    private final RequestHandlerProxyConfigurationLoaderXml loaderXml = new RequestHandlerProxyConfigurationLoaderXml(this);
    private final RequestHandlerProxyConfigurationSaverXml saverXml = new RequestHandlerProxyConfigurationSaverXml(this);

    /**
     * Requests for a target host matching the pattern ("*" and "?" as wildcards, case ignored) must carry
     * credentials that the JAAS context accepts.
     */
    public static class ProxyRequestMapping {

        private final String hostPattern;
        private final String jaasContext;

        public ProxyRequestMapping(String hostPattern, String jaasContext) {
            this.hostPattern = hostPattern;
            this.jaasContext = jaasContext;
        }

        public String getHostPattern() {
            return hostPattern;
        }

        public String getJaasContext() {
            return jaasContext;
        }

        /**
         * Tests this single mapping only; choosing among several mappings is left to the code that
         * iterates getRequestMappings.
         */
        public boolean matches(Request request) {
            // Only the request's host is compared; the JAAS context is just carried along for the
            // caller to use.
            return MuseProxyServerUtils.matchSinglePattern(request.getHost(), hostPattern);
        }
    }

    /**
     * In milliseconds; -1 when not configured.
     */
    public long getAuthenticationTimeout() {
        return authenticationTimeout;
    }

    public void setAuthenticationTimeout(long authenticationTimeout) {
        this.authenticationTimeout = authenticationTimeout;
    }

    /**
     * Returns the live list. Since the loader only appends, loading again adds its mappings after
     * the ones already present.
     */
    public List<ProxyRequestMapping> getRequestMappings() {
        return requestMappings;
    }

    public RequestHandlerProxyConfigurationLoaderXml getRequestHandlerProxyConfigurationLoaderXml() {
        return loaderXml;
    }

    public RequestHandlerProxyConfigurationSaverXml getRequestHandlerProxyConfigurationSaverXml() {
        return saverXml;
    }
}
