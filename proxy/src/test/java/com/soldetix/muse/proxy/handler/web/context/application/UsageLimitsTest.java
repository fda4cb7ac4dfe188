/*
 * Drives the Demo application end to end against a local origin server with usage limits switched
 * on. The outcome is read from the user's responses, the administrator's Counters page and its CSV
 * download, and the suspension file left on disk. Each test sets up its own origin and home, and
 * stops the origin in finally so it is released even when an assertion fails. Because counts are
 * only aggregated periodically, the tests poll for up to 150 seconds instead of checking once.
 */
package com.soldetix.muse.proxy.handler.web.context.application;

import static com.soldetix.muse.proxy.handler.web.context.application.ApplicationTest.header;
import static com.soldetix.muse.proxy.handler.web.context.application.ApplicationTest.login;
import static com.soldetix.muse.proxy.handler.web.context.application.ApplicationTest.request;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.soldetix.muse.proxy.ProxyTestSupport;
import com.sun.net.httpserver.HttpServer;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

/**
 * The usage limits of the Demo application: the requests a user makes through the navigation
 * sessions of its sources are counted (shown on the administrator's Counters page), and past the
 * limit the user is suspended (403) until the ban ends, also after a restart. The counters are
 * aggregated once a minute.
 */
class UsageLimitsTest {

    @Test
    void userPastTheLimitIsSuspendedAndStaysSoAfterRestart() throws Exception {
        HttpServer origin = ApplicationTest.origin();
        ProxyTestSupport.Home home = ApplicationTest.demoHome(origin.getAddress().getPort());
        home.set("proxy/MuseProxy.xml", "<USAGE_LIMITS_ENABLED>false", "<USAGE_LIMITS_ENABLED>true");
        // With a limit of 2, the three page loads below exceed it by one.
        home.set("proxy/webcontexts/Applications/Demo/profiles/Limits.xml", "<MAX_REQUESTS>1000", "<MAX_REQUESTS>2");
        try (ProxyTestSupport.Running proxy = home.start()) {
            String session = login(home, "1");
            // The source action answers with a redirect whose Location opens the navigation
            // session on Alpha.
            String location = header(request(home, "GET", "/Demo/?action=source&sourceID=Alpha", session, null), "Location");
            for (int i = 0; i < 3; i++) {
                String page = request(home, "GET", location.replaceFirst("^https?://[^/]*", ""), session, null);
                assertTrue(page.contains("origin page GET /alpha"), page);
            }
            String answer = "";
            // The sleep sits in the update clause, so the first attempt is immediate and later
            // ones wait 2 seconds each; the loop ends at the first 403 or after 150 seconds.
            for (long end = System.currentTimeMillis() + 150000; System.currentTimeMillis() < end && !answer.startsWith("HTTP/1.0 403"); Thread.sleep(2000)) {
                answer = request(home, "GET", "/Demo/?action=source&sourceID=Alpha", session, null);
            }
            // The suspension answer must not offer the login form again.
            assertTrue(answer.startsWith("HTTP/1.0 403") && !answer.contains("userPassword"), answer);
            String admin = ApplicationTest.cookies(request(home, "POST", "/admin/login", null, "userName=administrator&userPassword=admin"));
            String counters = request(home, "GET", "/admin/limits/usageLimitsCounters", admin, null);
            // The page must show exactly one counter row, and it must belong to Demo.
            assertTrue(Pattern.compile("USAGE_COUNTERS_COUNT</th><td>\\s*<pre>1</pre>").matcher(counters).find() && counters.contains("<pre>Demo</pre>"), counters);
            String csv = request(home, "GET", "/admin/limits/usageLimitsCounters?action=download-usage-limits-counters&applicationID=Demo", admin, null);
            // CSV rows start with the application and the user; the fourth column is the counted
            // value, which must cover at least the three page loads.
            Matcher count = Pattern.compile("(?m)^Demo,demo,[^,]*,(\\d+),").matcher(csv);
            assertTrue(count.find() && Integer.parseInt(count.group(1)) >= 3, csv);
            proxy.stop();
            // The suspension file is read only after the proxy has stopped; ISO-8859-1 decodes any
            // byte, so the read cannot fail on encoding.
            assertTrue(Files.readString(home.file("proxy/tmp/_rwpSuspendedUsers"), StandardCharsets.ISO_8859_1).contains("demo"));
        } finally {
            origin.stop(0);
        }
        // A second start on the same home must still refuse the user, even at login, without
        // showing the form or the sources list.
        try (ProxyTestSupport.Running proxy = home.start()) {
            String again = request(home, "POST", "/Demo/", null, "doLogin=true&userName=demo&userPassword=demo");
            assertTrue(again.startsWith("HTTP/1.0 403") && !again.contains("userPassword") && !again.contains("All sources"), again);
        }
    }

    @Test
    void trafficLimitOf2048MegabytesLeavesAUserBelowItFree() throws Exception {
        HttpServer origin = ApplicationTest.origin();
        ProxyTestSupport.Home home = ApplicationTest.demoHome(origin.getAddress().getPort());
        home.set("proxy/MuseProxy.xml", "<USAGE_LIMITS_ENABLED>false", "<USAGE_LIMITS_ENABLED>true");
        // Adds a MAX_TRAFFIC of 2048 next to a request limit high enough that it cannot trip here.
        home.set("proxy/webcontexts/Applications/Demo/profiles/Limits.xml", "<MAX_REQUESTS>1000</MAX_REQUESTS>", "<MAX_REQUESTS>1000</MAX_REQUESTS><MAX_TRAFFIC>2048</MAX_TRAFFIC>");
        try (ProxyTestSupport.Running proxy = home.start()) {
            String session = login(home, "1");
            String location = header(request(home, "GET", "/Demo/?action=source&sourceID=Alpha", session, null), "Location");
            assertTrue(request(home, "GET", location.replaceFirst("^https?://[^/]*", ""), session, null).contains("origin page GET /alpha"));
            String admin = ApplicationTest.cookies(request(home, "POST", "/admin/login", null, "userName=administrator&userPassword=admin"));
            // Matches a Demo row for the user whose fourth column starts with a non-zero digit,
            // which shows the aggregation has run and counted the page.
            Pattern counted = Pattern.compile("(?m)^Demo,demo,[^,]*,[1-9]");
            String csv = "";
            for (long end = System.currentTimeMillis() + 150000; System.currentTimeMillis() < end && !counted.matcher(csv).find(); Thread.sleep(2000)) {
                csv = request(home, "GET", "/admin/limits/usageLimitsCounters?action=download-usage-limits-counters&applicationID=Demo", admin, null);
            }
            assertTrue(counted.matcher(csv).find(), csv);
            String answer = request(home, "GET", "/Demo/?action=source&sourceID=Alpha", session, null);
            // Once the counters include the page, a new source request must still get the 302 into
            // the navigation session, not a 403.
            assertTrue(answer.startsWith("HTTP/1.0 302"), answer);
        } finally {
            origin.stop(0);
        }
    }
}
