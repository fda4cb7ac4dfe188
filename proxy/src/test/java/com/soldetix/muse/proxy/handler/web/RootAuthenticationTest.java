/*
 * Starts one proxy whose Root web context logs every client in as a default user from the password
 * file, so requests without credentials are served. It then checks the index, resources, documents
 * and session cookies over plain sockets. Session timeout and cleanup are shortened so the expiry
 * test takes seconds. The HTTPS test starts its own proxy because it changes the context's
 * configuration. Status and header parsing come from WebContextsTest.
 */
package com.soldetix.muse.proxy.handler.web;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.soldetix.muse.proxy.ProxyTestSupport;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The Root web context with the shipped JAAS login "root", whose accounts file holds its default
 * user, and client sessions that expire after 3 seconds.
 */
class RootAuthenticationTest {

    /**
     * Shared by every test except the HTTPS one; it is started before the first test and closed
     * after the last.
     */
    static ProxyTestSupport.Running proxy;

    static final String ROOT_WEB_XML = "proxy/webcontexts/Root/WEB-INF/web.xml";

    @BeforeAll
    static void start() throws Exception {
        ProxyTestSupport.Home home = ProxyTestSupport.home();
        // Adds a user with an empty password and makes it the context's default JAAS user.
        // Sessions are cut to 3000 ms, and a 500 ms cleanup interval removes expired ones soon
        // after they expire.
        home.set("proxy/passwords.xml", "</USERS>", "<USER><ID>guest</ID><PWD></PWD></USER></USERS>");
        home.set(ROOT_WEB_XML, "</JAAS_CONTEXT>", "</JAAS_CONTEXT><DEFAULT_JAAS_USER_NAME>guest</DEFAULT_JAAS_USER_NAME>");
        home.set("proxy/modules/handlers/RequestHandlerWeb.xml", "<CLIENT_SESSION_TIMEOUT>2100000<", "<CLIENT_SESSION_TIMEOUT>3000<");
        home.set("proxy/MuseProxy.xml", "</ICE-CONFIG>", "<CLEANUP_INTERVAL>500</CLEANUP_INTERVAL></ICE-CONFIG>");
        proxy = home.start();
    }

    @AfterAll
    static void stop() throws Exception {
        proxy.close();
    }

    /**
     * An origin-form GET to the proxy's own port, so it reaches the web contexts rather than an
     * origin.
     */
    static String get(int port, String path, String... headers) throws Exception {
        return ProxyTestSupport.exchange(port, "GET " + path + " HTTP/1.1\r\nHost: 127.0.0.1:" + port + "\r\n"
                + String.join("", headers) + "Connection: close\r\n\r\n");
    }

    @Test
    void rootServesTheIndexToAnAuthenticatedClient() throws Exception {
        // No credentials are sent; the default user is what gets the client authenticated.
        String response = get(proxy.home.port, "/");
        assertEquals(200, WebContextsTest.status(response));
        assertTrue(response.contains("You are authenticated."), response);
    }

    @Test
    void rootGetResourceServesAuthenticatedFiles() throws Exception {
        assertEquals(200, WebContextsTest.status(get(proxy.home.port, "/?action=getResource&resourcePath=/index.html")));
    }

    @Test
    void rootGetDocumentServesTheDocumentsFolder() throws Exception {
        String response = get(proxy.home.port, "/?action=getDocument&resourcePath=ReadMe.html");
        assertEquals(200, WebContextsTest.status(response));
        assertTrue(response.contains("<h1>Read me</h1>"), response);
        // A document that is not in the folder gives 404.
        assertEquals(404, WebContextsTest.status(get(proxy.home.port, "/?action=getDocument&resourcePath=Missing.html")));
    }

    @Test
    void clientSessionCookieIsSetHonouredAndExpires() throws Exception {
        // A first request without a cookie gets a new session cookie. Only its name=value part
        // before ";" is sent back.
        String setCookie = WebContextsTest.header(get(proxy.home.port, "/"), "Set-Cookie");
        assertNotNull(setCookie);
        String cookie = "Cookie: " + setCookie.split(";")[0] + "\r\n";
        // While the session is alive, no new cookie is set.
        assertNull(WebContextsTest.header(get(proxy.home.port, "/", cookie), "Set-Cookie"));
        // 4.5 seconds covers the 3 second timeout plus a 500 ms cleanup pass, so the session is
        // gone and a different cookie is issued.
        Thread.sleep(4500);
        String renewed = WebContextsTest.header(get(proxy.home.port, "/", cookie), "Set-Cookie");
        assertNotNull(renewed);
        assertNotEquals(setCookie.split(";")[0], renewed.split(";")[0]);
    }

    @Test
    void rootRedirectsPlainHttpToHttpsWhenEnforced() throws Exception {
        // Uses its own proxy so the shared one keeps the configured false and the other tests are
        // not redirected.
        ProxyTestSupport.Home home = ProxyTestSupport.home().set(ROOT_WEB_XML, "<ENFORCE_HTTPS>false", "<ENFORCE_HTTPS>true");
        try (ProxyTestSupport.Running enforcing = home.start()) {
            String response = get(home.port, "/?x=1");
            assertEquals(307, WebContextsTest.status(response));
            String location = WebContextsTest.header(response, "Location");
            // The redirect switches to https and keeps the host and the path with its query.
            assertTrue(location.startsWith("https://127.0.0.1") && location.endsWith("/?x=1"), location);
            // a front proxy that ended TLS says so
            assertEquals(200, WebContextsTest.status(get(home.port, "/?x=1", "X-Forwarded-Proto: https\r\n")));
        }
    }
}
