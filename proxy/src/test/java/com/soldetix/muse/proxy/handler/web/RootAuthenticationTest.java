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
 * The Root web context with a JAAS login that accepts its default user, HTTPS enforced and a
 * short client session timeout. The requests say they came over HTTPS (X-Forwarded-Proto).
 */
class RootAuthenticationTest {

    static ProxyTestSupport.Running proxy;

    static final String HTTPS = "X-Forwarded-Proto: https\r\n";

    @BeforeAll
    static void start() throws Exception {
        ProxyTestSupport.Home home = ProxyTestSupport.home();
        home.set("proxy/jaas.config", "proxy {", "root {\n    com.soldetix.ice.security.authentication.ICELoginModuleXML required passwords=\"${MUSE_HOME}/proxy/passwords.xml\";\n};\nproxy {");
        home.set("proxy/passwords.xml", "</USERS>", "<USER><ID>guest</ID><PWD></PWD></USER></USERS>");
        home.set("proxy/webcontexts/Root/WEB-INF/web.xml", "<ENFORCE_HTTPS>false</ENFORCE_HTTPS>",
                "<ENFORCE_HTTPS>true</ENFORCE_HTTPS><DEFAULT_JAAS_USER_NAME>guest</DEFAULT_JAAS_USER_NAME>");
        home.set("proxy/modules/handlers/RequestHandlerWeb.xml", "<CLIENT_SESSION_TIMEOUT>2100000<", "<CLIENT_SESSION_TIMEOUT>3000<");
        proxy = home.start();
    }

    @AfterAll
    static void stop() throws Exception {
        proxy.close();
    }

    static String get(String path, String... headers) throws Exception {
        return ProxyTestSupport.exchange(proxy.home.port, "GET " + path + " HTTP/1.1\r\nHost: 127.0.0.1:" + proxy.home.port + "\r\n"
                + String.join("", headers) + "Connection: close\r\n\r\n");
    }

    @Test
    void rootServesTheIndexToAnAuthenticatedClient() throws Exception {
        String response = get("/", HTTPS);
        assertEquals(200, WebContextsTest.status(response));
        assertTrue(response.contains("You are authenticated."), response);
    }

    @Test
    void rootGetResourceServesAuthenticatedFiles() throws Exception {
        assertEquals(200, WebContextsTest.status(get("/?action=getResource&resourcePath=/index.html", HTTPS)));
    }

    @Test
    void rootGetDocumentServesTheDocumentsFolder() throws Exception {
        String response = get("/?action=getDocument&resourcePath=ReadMe.html", HTTPS);
        assertEquals(200, WebContextsTest.status(response));
        assertTrue(response.contains("<h1>Read me</h1>"), response);
        assertEquals(404, WebContextsTest.status(get("/?action=getDocument&resourcePath=Missing.html", HTTPS)));
    }

    @Test
    void rootRedirectsPlainHttpToHttps() throws Exception {
        String response = get("/?x=1");
        assertEquals(307, WebContextsTest.status(response));
        String location = WebContextsTest.header(response, "Location");
        assertTrue(location.startsWith("https://127.0.0.1") && location.endsWith("/?x=1"), location);
    }

    @Test
    void clientSessionCookieIsSetHonouredAndExpires() throws Exception {
        String setCookie = WebContextsTest.header(get("/", HTTPS), "Set-Cookie");
        assertNotNull(setCookie);
        String cookie = "Cookie: " + setCookie.split(";")[0] + "\r\n";
        assertNull(WebContextsTest.header(get("/", HTTPS, cookie), "Set-Cookie"));
        Thread.sleep(4500);
        String renewed = WebContextsTest.header(get("/", HTTPS, cookie), "Set-Cookie");
        assertNotNull(renewed);
        assertNotEquals(setCookie.split(";")[0], renewed.split(";")[0]);
    }
}
