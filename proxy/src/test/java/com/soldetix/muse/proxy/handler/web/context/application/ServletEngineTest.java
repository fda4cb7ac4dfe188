/*
 * Starts a proxy from a test home, with the servlet engine either switched on or left as shipped,
 * and checks what the /ssoRWP/ path and its admin subpath answer in each case.
 */
package com.soldetix.muse.proxy.handler.web.context.application;

import static com.soldetix.muse.proxy.handler.web.context.application.ApplicationTest.request;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.soldetix.muse.proxy.ProxyTestSupport;

import org.junit.jupiter.api.Test;

/**
 * The servlet engine started from the shipped ServletEngine.xml and the SAML module of the Demo
 * application that forwards /ssoRWP/ to its web application.
 */
class ServletEngineTest {

    @Test
    void samlPathIsForwardedToTheWebApplicationAndAdminPathRefused() throws Exception {
        ProxyTestSupport.Home home = ProxyTestSupport.home();
        // Turns the engine on by replacing the shipped text, and moves its listening port from the
        // shipped default to a free one so the test does not depend on that port being unused.
        home.set("proxy/MuseProxy.xml", "<SERVLET_ENGINE_ENABLED>false", "<SERVLET_ENGINE_ENABLED>true");
        home.set("proxy/ServletEngine.xml", "default=\"9796\"", "default=\"" + ProxyTestSupport.freePort() + "\"");
        try (ProxyTestSupport.Running proxy = home.start()) {
            String page = request(home, "GET", "/ssoRWP/", null, null);
            assertTrue(page.startsWith("HTTP/1.1 200") && page.contains("SAML service"), page);
            String admin = request(home, "GET", "/ssoRWP/admin/", null, null);
            // The refusal must arrive without any of the administration page's content.
            assertTrue(admin.startsWith("HTTP/1.0 403") && !admin.contains("SAML administration"), admin);
        }
    }

    @Test
    void samlPathAnswers503WhenTheServletEngineIsOff() throws Exception {
        // The shipped home keeps the engine off, so the same path must be answered with 503.
        ProxyTestSupport.Home home = ProxyTestSupport.home();
        try (ProxyTestSupport.Running proxy = home.start()) {
            String page = request(home, "GET", "/ssoRWP/", null, null);
            assertTrue(page.startsWith("HTTP/1.0 503"), page);
        }
    }
}
