/*
 * Checks proxy requests against the handler's request mappings. The first matching mapping names
 * the JAAS context. The Basic credentials in Proxy-Authorization are decoded, and a recent success
 * for the same context, user and password digest is reused from the shared cache. Only on a cache
 * miss is a full Authenticator login run. Both success paths set the logUserID request attribute.
 */
package com.soldetix.muse.proxy.authentication.jaas;

import com.soldetix.ice.util.ICEPasswordUtil;
import com.soldetix.muse.proxy.authentication.RequestAuthenticationException;
import com.soldetix.muse.proxy.core.Request;
import com.soldetix.muse.proxy.handler.proxy.RequestHandlerProxy;
import com.soldetix.muse.proxy.handler.proxy.RequestHandlerProxyConfiguration.ProxyRequestMapping;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.List;

/**
 * Checks the Proxy-Authorization (Basic) credentials of a proxy request when its target host
 * matches a request mapping of the proxy handler; requests for other hosts pass unchecked.
 */
public class RequestHandlerAuthenticatorProxy {

    /**
     * The outcome of an authentication check.
     */
    public enum RequestHandlerAuthenticationResult {
        SUCCESS,
        FAILED
    }

    private final RequestHandlerProxy requestHandlerProxy;
    private final AuthorizedCacheProxy authorizedCacheProxy;
    private final List<ProxyRequestMapping> requestMappings;

    public RequestHandlerAuthenticatorProxy(RequestHandlerProxy requestHandlerProxy, AuthorizedCacheProxy authorizedCacheProxy, List<ProxyRequestMapping> requestMappings) {
        this.requestHandlerProxy = requestHandlerProxy;
        this.authorizedCacheProxy = authorizedCacheProxy;
        this.requestMappings = requestMappings;
    }

    /**
     * True when the request needs no login or carries credentials the mapping's JAAS context
     * accepts.
     */
    public boolean handleRequest(Request request) throws RequestAuthenticationException {
        ProxyRequestMapping mapping = null;
        // The first mapping that matches wins, so the order of the list decides which JAAS context
        // applies.
        for (ProxyRequestMapping candidate : requestMappings) {
            if (candidate.matches(request)) {
                mapping = candidate;
                break;
            }
        }
        if (mapping == null) {
            return true;
        }
        String authorization = request.getHeaderField("Proxy-Authorization");
        // The scheme is compared without regard to case over exactly the six characters of "Basic
        // ".
        if (authorization == null || !authorization.regionMatches(true, 0, "Basic ", 0, 6)) {
            return false;
        }
        String credentials;
        try {
            credentials = new String(Base64.getDecoder().decode(authorization.substring(6).trim()), StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            // Text that is not valid Base64 counts as failed credentials rather than as an error.
            return false;
        }
        // The split is at the first colon, so "alice:a:b" gives user alice and password "a:b".
        int colon = credentials.indexOf(':');
        if (colon < 0) {
            return false;
        }
        String userName = credentials.substring(0, colon);
        String password = credentials.substring(colon + 1);
        // the credentials are for this proxy, not for the next hop
        request.removeHeaderField("Proxy-Authorization");
        // The key stores a SHA-256 digest rather than the password itself, and a changed password
        // produces a different key, so it misses the cache.
        String key = mapping.getJaasContext() + ":" + userName + ":" + digest(password);
        long timeout = requestHandlerProxy.getAuthenticationTimeout();
        if (authorizedCacheProxy.isAuthorized(key, timeout)) {
            request.setAttribute("logUserID", userName);
            return true;
        }
        Authenticator authenticator = new Authenticator();
        authenticator.setJaasContext(mapping.getJaasContext());
        authenticator.setUserName(userName);
        authenticator.setUserPassword(password);
        // Client and handler details are optional; the Authenticator skips any that are missing.
        if (request.getClient() != null) {
            authenticator.setUserAddress(request.getClient().getInetAddress().getHostAddress());
        }
        if (request.getHandler() != null) {
            authenticator.setConnectionId(request.getHandler().getId());
        }
        if (!authenticator.authenticateUser().isAuthenticated()) {
            return false;
        }
        // Only successful logins are cached, so a failed attempt is checked again on the next
        // request.
        authorizedCacheProxy.authorize(key);
        // the user of the access log (%u)
        request.setAttribute("logUserID", userName);
        return true;
    }

    private static String digest(String password) throws RequestAuthenticationException {
        try {
            // A digest failure becomes a RequestAuthenticationException, which propagates out of
            // handleRequest instead of being reported as a plain false.
            return ICEPasswordUtil.encodeToString(password, "SHA-256", true);
        } catch (Exception e) {
            throw new RequestAuthenticationException("Cannot digest the password.", e);
        }
    }
}
