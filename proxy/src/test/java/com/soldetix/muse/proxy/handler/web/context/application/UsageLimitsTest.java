package com.soldetix.muse.proxy.handler.web.context.application;

import static com.soldetix.muse.proxy.handler.web.context.application.ApplicationTest.header;
import static com.soldetix.muse.proxy.handler.web.context.application.ApplicationTest.login;
import static com.soldetix.muse.proxy.handler.web.context.application.ApplicationTest.request;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.soldetix.muse.proxy.ProxyTestSupport;
import com.sun.net.httpserver.HttpServer;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;

/**
 * The usage limits of the Demo application: the requests a user makes through the navigation
 * sessions of its sources are counted, and past the limit the user is suspended (403) until the
 * ban ends, also after a restart. The counters are aggregated once a minute.
 */
class UsageLimitsTest {

    @Test
    void userPastTheLimitIsSuspendedAndStaysSoAfterRestart() throws Exception {
        HttpServer origin = ApplicationTest.origin();
        ProxyTestSupport.Home home = ApplicationTest.demoHome(origin.getAddress().getPort());
        home.set("proxy/MuseProxy.xml", "<USAGE_LIMITS_ENABLED>false", "<USAGE_LIMITS_ENABLED>true");
        home.set("proxy/webcontexts/Applications/Demo/profiles/Limits.xml", "<MAX_REQUESTS>1000", "<MAX_REQUESTS>2");
        try (ProxyTestSupport.Running proxy = home.start()) {
            String session = login(home, "1");
            String location = header(request(home, "GET", "/Demo/?action=source&sourceID=Alpha", session, null), "Location");
            for (int i = 0; i < 3; i++) {
                String page = request(home, "GET", location.replaceFirst("^https?://[^/]*", ""), session, null);
                assertTrue(page.contains("origin page /alpha"), page);
            }
            String answer = "";
            for (long end = System.currentTimeMillis() + 150000; System.currentTimeMillis() < end && !answer.startsWith("HTTP/1.0 403"); Thread.sleep(2000)) {
                answer = request(home, "GET", "/Demo/?action=source&sourceID=Alpha", session, null);
            }
            assertTrue(answer.startsWith("HTTP/1.0 403") && !answer.contains("userPassword"), answer);
            proxy.stop();
            assertTrue(Files.readString(home.file("proxy/tmp/_rwpSuspendedUsers"), StandardCharsets.ISO_8859_1).contains("demo"));
        } finally {
            origin.stop(0);
        }
        try (ProxyTestSupport.Running proxy = home.start()) {
            String again = request(home, "POST", "/Demo/", null, "doLogin=true&userName=demo&userPassword=demo");
            assertTrue(again.startsWith("HTTP/1.0 403") && !again.contains("userPassword") && !again.contains("All sources"), again);
        }
    }
}
