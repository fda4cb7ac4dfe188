/*
 * Runs one proxy for the class on a Demo home whose three sources point at a local origin server,
 * and drives the Demo application with raw requests. Cookies from a login answer are replayed on
 * later requests to stay authenticated. The origin echoes the method, URI and body it received, so
 * a test can see which path and form data reached it through the proxy. Two tests go beyond single
 * requests: one edits InterfaceOptions.xml in the shared home and restores it, and one starts its
 * own home twice. The proxy's answers start with HTTP/1.0, and the checks expect that.
 */
package com.soldetix.muse.proxy.handler.web.context.application;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.soldetix.muse.proxy.ProxyTestSupport;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The Demo application of the shipped MUSE_HOME: login through its authentication groups and the
 * user-and-password login module, the sources page, opening sources through the shipped HTTP source
 * module, Type 1 links, logout. The sources start at an origin server on this machine.
 */
class ApplicationTest {

    /**
     * Started before the home is built, because demoHome() writes its port into the source files.
     */
    private static HttpServer origin;
    private static ProxyTestSupport.Home home;
    private static ProxyTestSupport.Running proxy;

    @BeforeAll
    static void start() throws Exception {
        origin = origin();
        home = demoHome(origin.getAddress().getPort());
        proxy = home.start();
    }

    @AfterAll
    static void stop() throws Exception {
        // If home.start() failed, proxy stays null; the origin is still stopped.
        if (proxy != null) {
            proxy.close();
        }
        origin.stop(0);
    }

    @Test
    void loginWithGoodAndWrongPassword() throws Exception {
        String form = request(home, "GET", "/Demo/", null, null);
        // The first anonymous GET gets 403 with the login form. Its cookies are sent with both
        // login attempts.
        assertTrue(form.startsWith("HTTP/1.0 403") && form.contains("name=\"userPassword\""), form);
        String wrong = request(home, "POST", "/Demo/", cookies(form), "doLogin=true&userName=demo&userPassword=nope");
        assertTrue(wrong.startsWith("HTTP/1.0 403") && wrong.contains("class=\"error\""), wrong);
        String good = request(home, "POST", "/Demo/", cookies(form), "doLogin=true&userName=demo&userPassword=demo");
        assertTrue(good.startsWith("HTTP/1.0 200") && good.contains("All sources"), good);
    }

    @Test
    void sourcesListIsSortedHidesHiddenSourcesAndIsPaged() throws Exception {
        String session = login(home, "1");
        String configured = request(home, "GET", "/Demo/?perPage=all", session, null);
        // With the configured order, Gamma comes before Alpha, and the Hidden source is not
        // listed.
        assertTrue(configured.indexOf(">Gamma<") < configured.indexOf(">Alpha<") && !configured.contains(">Hidden<"), configured);
        // Ascending by name, two per page from 1, shows Alpha then Beta but not Gamma.
        String first = request(home, "GET", "/Demo/?sortBy=name&sortDirection=ascending&perPage=2&start=1", session, null);
        assertTrue(first.indexOf(">Alpha<") > 0 && first.indexOf(">Alpha<") < first.indexOf(">Beta<") && !first.contains(">Gamma<"), first);
        assertTrue(first.contains("Sources 1 to 2 of 3"), first);
        // Descending, start=3 is the last of the three, so only Alpha is shown.
        String second = request(home, "GET", "/Demo/?sortBy=name&sortDirection=descending&perPage=2&start=3", session, null);
        assertTrue(second.contains(">Alpha<") && !second.contains(">Beta<") && !second.contains(">Gamma<"), second);
    }

    @Test
    void openedSourcesAreReachedThroughTheProxyAndTheRedirectFormPostsThroughIt() throws Exception {
        String session = login(home, "1");
        for (String source : new String[] {"Alpha", "Beta"}) {
            // Opening a source redirects to a MuseSessionID path whose MuseHost is the origin,
            // with ':' encoded as %3A.
            String answer = request(home, "GET", "/Demo/?action=source&sourceID=" + source, session, null);
            assertTrue(answer.startsWith("HTTP/1.0 302"), answer);
            String location = header(answer, "Location");
            assertTrue(location.startsWith("/MuseSessionID=") && location.contains("/MuseHost=127.0.0.1%3A" + origin.getAddress().getPort()), location);
            String page = request(home, "GET", location, session, null);
            assertTrue(page.contains("origin page GET /" + source.toLowerCase()), page);
        }
        // Beta reuses its navigation session: the native parameters are posted there by the redirect form
        String form = request(home, "GET", "/Demo/?action=source&sourceID=Beta&nativeParams=POST&_rwp_q=from+form", session, null);
        // The form action is absolute on localhost, the server name set by demoHome(). group(1)
        // keeps only the path, which is then posted with q.
        Matcher action = Pattern.compile("action=\"http://localhost:" + home.port + "(/MuseSessionID=[^\"]*/MusePath/beta)\"").matcher(form);
        assertTrue(action.find() && form.contains("name=\"q\" value=\"from form\""), form);
        String posted = request(home, "POST", action.group(1), session, "q=from+form");
        assertTrue(posted.contains("origin page POST /beta q=from+form"), posted);
    }

    @Test
    void type1LinkLoginFormContinuesToTheType1Target() throws Exception {
        // An unauthenticated Type 1 link at the root, naming protocol, host, path and application
        // root, gets a login form.
        String form = request(home, "GET", "/?MuseProtocol=http&MuseHost=127.0.0.1:" + origin.getAddress().getPort() + "&MusePath=/t1&MuseAppRoot=Demo", null, null);
        Matcher action = Pattern.compile("<form method=\"post\" action=\"([^\"]*)\"").matcher(form);
        assertTrue(action.find() && form.contains("name=\"userPassword\""), form);
        StringBuilder body = new StringBuilder("userName=demo&userPassword=demo");
        Matcher input = Pattern.compile("<input type=\"hidden\" name=\"([^\"]*)\" value=\"([^\"]*)\"").matcher(form);
        // Copies every hidden field: &amp; is turned back into & before the value is URL-encoded.
        while (input.find()) {
            body.append('&').append(input.group(1)).append('=').append(URLEncoder.encode(input.group(2).replace("&amp;", "&"), StandardCharsets.UTF_8));
        }
        String answer = request(home, "POST", action.group(1), null, body.toString());
        assertTrue(answer.startsWith("HTTP/1.0 302"), answer);
        // Follows the redirect with the cookies of the login answer and must land on the origin's
        // /t1 page.
        String page = request(home, "GET", header(answer, "Location"), cookies(answer), null);
        assertTrue(page.contains("origin page GET /t1"), page);
    }

    @Test
    void unknownSourceOrUrlOutsideTheSourceIsAHarmlessMistake() throws Exception {
        String session = login(home, "1");
        // An unknown source gives 502 with its message, and the session stays usable.
        String answer = request(home, "GET", "/Demo/?action=source&sourceID=Nope", session, null);
        assertTrue(answer.startsWith("HTTP/1.0 502") && answer.contains("The source Nope was not found."), answer);
        assertTrue(request(home, "GET", "/Demo/", session, null).contains("All sources"));
        // a url the source's rewriting patterns do not match opens the start URL of the source
        String foreign = request(home, "GET", "/Demo/?action=source&sourceID=Alpha&url=http%3A%2F%2Felsewhere.example%2Fx", session, null);
        assertTrue(header(foreign, "Location").endsWith("/MuseHost=127.0.0.1%3A" + origin.getAddress().getPort() + "/MusePath/alpha"), foreign);
    }

    @Test
    void logoutEndsTheAuthentication() throws Exception {
        String session = login(home, "1");
        // The logout link is taken from the sources page, where its & is written as &amp;.
        Matcher link = Pattern.compile("href=\"([^\"]*action=logout[^\"]*)\"").matcher(request(home, "GET", "/Demo/", session, null));
        assertTrue(link.find());
        String logout = request(home, "GET", link.group(1).replace("&amp;", "&"), session, null);
        // Logout redirects to /Demo?groupID=1. The old cookies then get the login form again.
        assertTrue(logout.startsWith("HTTP/1.0 302") && "/Demo?groupID=1".equals(header(logout, "Location")), logout);
        String after = request(home, "GET", "/Demo/", session, null);
        assertTrue(after.startsWith("HTTP/1.0 403") && after.contains("name=\"userPassword\""), after);
    }

    @Test
    void authenticationGroupRulesChooseTheGroupByClientAddress() throws Exception {
        String local = request(home, "POST", "/Demo/", null, "groupID=2&doLogin=true&userName=demo&userPassword=demo");
        assertTrue(local.startsWith("HTTP/1.0 200") && local.contains("Local sources") && !local.contains(">Gamma<"), local);
        String other;
        try (Socket socket = new Socket()) {
            socket.bind(new InetSocketAddress(InetAddress.getByName("127.0.0.2"), 0));
            socket.connect(new InetSocketAddress("127.0.0.1", home.port));
            socket.getOutputStream().write(post("/Demo/", null, "groupID=2&doLogin=true&userName=demo&userPassword=demo").getBytes(StandardCharsets.ISO_8859_1));
            other = new String(socket.getInputStream().readAllBytes(), StandardCharsets.ISO_8859_1);
        }
        assertTrue(other.startsWith("HTTP/1.0 412"), other);
        assertFalse(other.contains("Local sources"), other);
    }

    @Test
    void indentedInterfaceOptionValuesAreAccepted() throws Exception {
        String file = "proxy/webcontexts/Applications/Demo/profiles/InterfaceOptions.xml";
        String indented = "<VALUE>\n\t\t\tdefault\n\t\t</VALUE>";
        // Pads the value with a newline and tabs. The finally block puts the shipped text back so
        // later tests read the original file.
        home.set(file, "<VALUE>default</VALUE>", indented);
        try {
            String sources = request(home, "GET", "/Demo/", login(home, "1"), null);
            assertTrue(sources.startsWith("HTTP/1.0 200") && sources.contains("All sources"), sources);
        } finally {
            home.set(file, indented, "<VALUE>default</VALUE>");
        }
    }

    @Test
    void loginOutlivesARestart() throws Exception {
        // Uses a home of its own and starts two proxies on it in turn. The cookie from the first
        // run must still authenticate on the second.
        ProxyTestSupport.Home restarted = demoHome(origin.getAddress().getPort());
        String session;
        try (ProxyTestSupport.Running running = restarted.start()) {
            session = login(restarted, "1");
        }
        try (ProxyTestSupport.Running running = restarted.start()) {
            String sources = request(restarted, "GET", "/Demo/", session, null);
            assertTrue(sources.startsWith("HTTP/1.0 200") && sources.contains("All sources"), sources);
        }
    }

    // ---------------------------------------------------------------- shared with the other tests

    /** An origin server answering "origin page METHOD PATH[ BODY]". */
    static HttpServer origin() throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", ApplicationTest::answer);
        server.start();
        return server;
    }

    /** A copy of the shipped home whose sources start at the origin. */
    static ProxyTestSupport.Home demoHome(int originPort) throws Exception {
        ProxyTestSupport.Home home = ProxyTestSupport.home();
        // localhost matches the Host header that request() sends and the absolute form action the
        // Beta test expects.
        home.set("proxy/MuseProxy.xml", "</ICE-CONFIG>", "<SERVER_NAMES>localhost</SERVER_NAMES></ICE-CONFIG>");
        for (String source : new String[] {"Alpha", "Beta", "Gamma"}) {
            // Replaces each source's start URL with an origin path, e.g. Alpha's becomes /alpha on
            // the origin port.
            home.set("proxy/webcontexts/Applications/Demo/profiles/sources/" + source + ".xml", "http://" + source.toLowerCase() + ".example.com/",
                    "http://127.0.0.1:" + originPort + "/" + source.toLowerCase());
        }
        return home;
    }

    /** Logs the demo user in the given authentication group; returns the session cookies. */
    static String login(ProxyTestSupport.Home home, String groupID) throws IOException {
        String answer = request(home, "POST", "/Demo/", null, "groupID=" + groupID + "&doLogin=true&userName=demo&userPassword=demo");
        // A login that does not answer 200 fails the calling test inside this helper.
        assertTrue(answer.startsWith("HTTP/1.0 200"), answer);
        return cookies(answer);
    }

    static String request(ProxyTestSupport.Home home, String method, String path, String cookies, String body) throws IOException {
        // POST requests are built by post(); every other method is sent with no body.
        return ProxyTestSupport.exchange(home.port, "POST".equals(method) ? post(path, cookies, body)
                : method + " " + path + " HTTP/1.1\r\nHost: localhost\r\n" + (cookies == null ? "" : "Cookie: " + cookies + "\r\n") + "Connection: close\r\n\r\n");
    }

    private static String post(String path, String cookies, String body) {
        return "POST " + path + " HTTP/1.1\r\nHost: localhost\r\n" + (cookies == null ? "" : "Cookie: " + cookies + "\r\n")
                + "Content-Type: application/x-www-form-urlencoded\r\nContent-Length: " + body.length() + "\r\nConnection: close\r\n\r\n" + body;
    }

    static String header(String answer, String name) {
        // Searches the whole answer, body included, unlike the header block searches of the other
        // tests.
        Matcher m = Pattern.compile("(?im)^" + name + ": *([^\r\n]*)").matcher(answer);
        return m.find() ? m.group(1) : null;
    }

    /** The cookies an answer sets, as a Cookie header value. */
    static String cookies(String answer) {
        StringBuilder cookies = new StringBuilder();
        // Takes each value up to its first ';' or CR. E.g. "Set-Cookie: a=1; Path=/" and
        // "Set-Cookie: b=2" give "a=1; b=2"; an answer that sets none gives "".
        Matcher m = Pattern.compile("(?im)^Set-Cookie: *([^;\r]*)").matcher(answer);
        while (m.find()) {
            cookies.append(cookies.length() == 0 ? "" : "; ").append(m.group(1));
        }
        return cookies.toString();
    }

    private static void answer(HttpExchange exchange) throws IOException {
        // Read before answering; a GET has an empty body, so no trailing space is added.
        String posted = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        // E.g. a POST to /beta with q=from+form gives "origin page POST /beta q=from+form";
        // getRequestURI keeps any query string.
        byte[] body = ("<html><body>origin page " + exchange.getRequestMethod() + " " + exchange.getRequestURI() + (posted.isEmpty() ? "" : " " + posted)
                + "</body></html>").getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/html");
        exchange.sendResponseHeaders(200, body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
    }
}
