/*
 * Rewrites cookies for traffic passing through the proxy. The request side merges cookies carried
 * in a request attribute into the navigation session, rebuilds the Cookie header, or strips it
 * depending on session settings. The reply side parses every Set-Cookie header, stores the cookies
 * in the session, and sends back only the cookies selected by pass-through settings, plus removals
 * queued for the domain. Path, host, domain and navigation-manager address are captured by
 * filter(Request) and read by filter(Reply), so the request must be filtered first on the same
 * instance.
 */
package com.soldetix.muse.proxy.filter;

import com.soldetix.muse.proxy.core.FilterException;
import com.soldetix.muse.proxy.core.Handler;
import com.soldetix.muse.proxy.core.MuseProxy;
import com.soldetix.muse.proxy.core.Prefs;
import com.soldetix.muse.proxy.core.Reply;
import com.soldetix.muse.proxy.core.ReplyFilter;
import com.soldetix.muse.proxy.core.Request;
import com.soldetix.muse.proxy.core.RequestFilter;
import com.soldetix.muse.proxy.session.NavigationSession;
import com.soldetix.muse.proxy.util.ICEHttpCookie;
import com.soldetix.muse.proxy.util.MuseProxyServerUtils;
import com.soldetix.muse.proxy.util.ProxyCookiesProcessor;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

public class HeaderMuseCookieFilter implements RequestFilter, ReplyFilter {

    Handler handler;
    Prefs prefs;
    HeaderMuseCookie factory;

    /**
     * Shared by both filter methods; it is replaced only in filter(Reply) when a session exists,
     * so without a session it keeps growing across calls on this instance.
     */
    private Vector cookies = new Vector();
    private String currentDomain = null;
    private String currentHost = null;
    private String currentPath = null;
    private String mnmAddress = null;

    public HeaderMuseCookieFilter(HeaderMuseCookie factory) {
        this.factory = factory;
    }

    @Override
    public void setPrefs(Prefs prefs) {
        this.prefs = prefs;
    }

    private void filterMarker(Request request, String marker) throws FilterException {
        NavigationSession session = request.getNavigationSession();

        String cookie = (String) request.getAttribute(marker);
        if (cookie != null) {
            cookies.addAll(ProxyCookiesProcessor.parseICECookies(cookie, null));
            if (session != null) {
                // Walks the whole vector, not just the cookies parsed here, so every cookie
                // already held is added to the session again.
                for (int i = 0; i < cookies.size(); i++) {
                    ICEHttpCookie oneCookie = (ICEHttpCookie) cookies.get(i);
                    if (oneCookie.getDomain() == null || oneCookie.getDomain().length() == 0) {
                        oneCookie.setDomain(currentDomain);
                    }
                    session.addCookie(oneCookie);
                }
            }

            request.removeAttribute(marker);
        }
    }

    @Override
    public void filter(Request request) throws FilterException {
        // Keeps only the part before the first colon, for example "nm.host:8080" becomes
        // "nm.host".
        mnmAddress = (String) request.getAttribute("NavigationManagerAddress");
        int st = -1;
        if (mnmAddress != null && (st = mnmAddress.indexOf(":")) != -1) {
            mnmAddress = mnmAddress.substring(0, st);
        }

        String nativeSiteHost = null;
        currentPath = request.getPath();
        // Reduces the path to its directory, for example "/a/b/page.html" becomes "/a/b/"; a path
        // with no slash becomes "/".
        int index = currentPath.lastIndexOf("/");
        if (index == -1) {
            currentPath = "/";
        } else {
            currentPath = currentPath.substring(0, index + "/".length());
        }

        nativeSiteHost = (String) request.getAttribute("NativeSiteHost");
        if (nativeSiteHost == null || nativeSiteHost.length() == 0) {
            nativeSiteHost = request.getHost();
        }
        currentDomain = nativeSiteHost;
        if (currentDomain == null) {
            currentDomain = "";
        } else {
            currentDomain = currentDomain.toLowerCase();
        }
        currentHost = currentDomain;
        int pos = currentDomain.indexOf(46);
        if (pos > 0) {
            currentDomain = currentDomain.substring(pos);
        }

        filterMarker(request, "COOKIE_PARAMETER");

        String newCookieHeader = ProxyCookiesProcessor.prepareCookiesForSession(request, cookies);

        if (newCookieHeader.length() > 0) {
            request.setHeaderField("Cookie", newCookieHeader);
        } else {
            NavigationSession session = request.getNavigationSession();

            if (session != null) {
                // The setting comes from the session, then from the COOKIE_JS option, and defaults
                // to "true"; the Cookie header is removed when it is anything else or when CJSPT
                // is set.
                String cJS = (String) session.getProperty("CJS", false);
                if (cJS == null || cJS.length() == 0) {
                    cJS = MuseProxy.getOptions().getString("COOKIE_JS");
                }

                if (cJS == null || cJS.length() == 0) {
                    cJS = "true";
                }

                String cJSPT = (String) session.getProperty("CJSPT", true);

                if (!"true".equalsIgnoreCase(cJS) || cJSPT != null) {
                    request.removeHeaderField("Cookie");
                }
            }// else nothing to remove
        }
    }

    @Override
    public void filter(Reply reply) throws FilterException {

        NavigationSession session = reply.getNavigationSession();

        // A fresh vector here means only this reply's cookies are added to the session below.
        if (session != null) {
            // in session we use a temporal vector for storage of cookies from "Set-Cookie" reply header
            cookies = new Vector();
        }

        int count = reply.getHeaderValueCount("Set-Cookie");
        boolean cookiePass = false;

        String cPatterns = null;
        
        List<String> cookiesToKeep = null;

        if (count > 0) {
            boolean cookiePassHttpOnly = false;
            if (session != null) {
                cPatterns = (String) session.getProperty("CPP", true);
                // Boolean.valueOf gives false for null, so both CP and Type3 must be the string
                // "true".
                if (Boolean.valueOf((String) session.getProperty("CP", true)) &&
                        Boolean.valueOf((String) session.getProperty("Type3", true))) {
                    cookiePass = true;
                }
                // The keep list exists only in the two cases that can add to it, matching the
                // guard before the headers are re-added.
                if ((cPatterns != null && !cPatterns.isEmpty()) || cookiePass) {
                    cookiesToKeep = new ArrayList<>();
                }
                cookiePassHttpOnly = Boolean.valueOf((String) session.getProperty(
                        "CPHO", true));
            }

            // if has set-cookie headers
            for (int j = 0; j < count; j++) {
                String cookieString = reply.getHeaderField("Set-Cookie", j);
                try {
                    Map<String, String> parameters = new HashMap<>();
                    parameters.put("CURRENT_PATH", currentPath);
                    List<ICEHttpCookie> tmpC = ProxyCookiesProcessor.parseSetCookieHeader(cookieString, parameters);
                    if (tmpC.size() > 0) {
                        ICEHttpCookie iceHttpCookie = tmpC.get(0);
                        // HttpOnly cookies are kept for the client only when CPHO is "true".
                        if (cookiePassHttpOnly || !iceHttpCookie.isHTTPOnly()) {
                            if (cPatterns != null && !cPatterns.isEmpty() && MuseProxyServerUtils
                                    .matchRewritingPatterns(null, "http://" + iceHttpCookie.getName(), cPatterns)) {
                                String origDomain = iceHttpCookie.getDomain();
                                if (origDomain != null && origDomain.length() > 0 && mnmAddress != null) {
                                    iceHttpCookie.setDomain(mnmAddress);
                                    cookieString = ProxyCookiesProcessor.getFullCookieString(iceHttpCookie);
                                    iceHttpCookie.setDomain(origDomain);
                                }
                                cookiesToKeep.add(cookieString);
                            } else if (cookiePass && (iceHttpCookie.getDomain() == null || iceHttpCookie.getDomain().length() == 0)) {
                                cookiesToKeep.add(cookieString);
                            }
                        }
                    }
                    // Every parsed cookie is stored, whether or not it is passed back to the
                    // client.
                    cookies.addAll(tmpC);
                } catch (java.lang.IllegalArgumentException e) {
                    MuseProxy.log(2, this,
                            "Malformed cookie expression. Ignored. (Set-Cookie: " + cookieString + ")");
                }
            }

            // All original Set-Cookie headers go, so the client sees only kept cookies, removals,
            // or the non-session output below.
            reply.removeHeaderField("Set-Cookie");
            if (cookiePass || cPatterns != null && !cPatterns.isEmpty()) {
                for (String ck : cookiesToKeep) {
                    reply.addHeaderField("Set-Cookie", ck);
                }
            }
        }

        if (session != null) {
            for (int i = 0; i < cookies.size(); i++) {
                ICEHttpCookie oneCookie = (ICEHttpCookie) cookies.get(i);
                // && binds before ||, so a null domain is always filled in, while an empty one is
                // filled only when currentDomain is set; the full host is used, not the dotted
                // domain.
                if (oneCookie.getDomain() == null || oneCookie.getDomain().length() == 0 && currentDomain != null) {
                    oneCookie.setDomain(currentHost);
                }
                session.addCookie(oneCookie);
            }

            // Removals queued for this domain become Set-Cookie headers and the list is then
            // cleared, so each removal is sent once.
            List<ICEHttpCookie> removeCookies = (List<ICEHttpCookie>) session.getProperty(currentDomain,
                    "UNSET_COOKIES", true);
            List<String> cookiesForRemoval = ProxyCookiesProcessor.prepareCookiesForRemoval(removeCookies);
            for (int i = 0; i < cookiesForRemoval.size(); i++) {
                reply.addHeaderField("Set-Cookie", cookiesForRemoval.get(i));
            }
            session.setProperty(currentDomain, "UNSET_COOKIES", null);

        } else {
            // Without a session, the proxy keeps no cookies itself, so the collected cookies are
            // serialized back to the client.
            List<String> cookiesForSet = ProxyCookiesProcessor.prepareCookiesForSetCookie(cookies);
            for (int i = 0; i < cookiesForSet.size(); i++) {
                reply.addHeaderField("Set-Cookie", cookiesForSet.get(i));
            }
        }
    }

    @Override
    public void setHandler(Handler handler) {
        this.handler = handler;
    }

}
