/*
 * Runs the shipped proxy from a prepared MUSE_HOME against origins on this machine: a plain HTTP
 * server and an HTTPS server sharing one handler, a raw WebSocket echo server, and a port the host
 * rules deny. start() builds these, makes the HTTPS origin's self-signed keystore the proxy's
 * trust store and edits the configuration before starting the proxy. Each test sends raw HTTP
 * through ProxyTestSupport.exchange and checks the answer, what the origins recorded in received,
 * or the proxy's log and files. A Type 1 request opens a navigation session that later Type 2
 * paths name by number, and the tests predict that number with the shared sessions counter. Some
 * tests start further homes, chained to an upstream proxy or with JMX on, and close them before
 * returning.
 */
package com.soldetix.muse.proxy.handler.web.context.navigationmanager;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.soldetix.muse.proxy.ProxyTestSupport;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import javax.management.Attribute;
import javax.management.MBeanServerConnection;
import javax.management.ObjectName;
import javax.management.remote.JMXConnector;
import javax.management.remote.JMXConnectorFactory;
import javax.management.remote.JMXServiceURL;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The rewriting proxy (NavigationManager context) started with the shipped MUSE_HOME, against
 * origin servers on this machine. Without the link rewriting component the pages are relayed as
 * the origins send them.
 */
class NavigationManagerTest {

    private static HttpServer origin;
    private static HttpsServer secureOrigin;
    private static ServerSocket webSocketOrigin;
    /**
     * Nothing listens on this port, so the refusal seen for it can only come from the host rule.
     */
    private static int deniedPort;
    private static ProxyTestSupport.Home home;
    private static ProxyTestSupport.Running proxy;
    /** The last request each origin path received: "method", "body" and the lower-case header names. */
    private static final Map<String, Map<String, String>> received = new ConcurrentHashMap<String, Map<String, String>>();
    /** Type 1 requests made so far: the proxy numbers its navigation sessions in base 36. */
    private static int sessions = 0;

    @BeforeAll
    static void start() throws Exception {
        origin = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        origin.createContext("/", NavigationManagerTest::answer);
        origin.start();
        secureOrigin = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // The same file becomes the keystore of the HTTPS origin through selfSigned and then the
        // proxy's trust store below.
        File originStore = File.createTempFile("origin", ".p12");
        secureOrigin.setHttpsConfigurator(new HttpsConfigurator(selfSigned(originStore)));
        secureOrigin.createContext("/", NavigationManagerTest::answer);
        secureOrigin.start();
        // Loopback only with backlog 5; the echo thread is a daemon so it never keeps the JVM
        // alive.
        webSocketOrigin = new ServerSocket(0, 5, java.net.InetAddress.getLoopbackAddress());
        Thread echo = new Thread(NavigationManagerTest::echoWebSocket);
        echo.setDaemon(true);
        echo.start();
        deniedPort = ProxyTestSupport.freePort();

        home = ProxyTestSupport.home();
        // the proxy trusts the certificate of the HTTPS origin
        home.jvmOptions.add("-Djavax.net.ssl.trustStore=" + originStore);
        home.jvmOptions.add("-Djavax.net.ssl.trustStorePassword=changeit");
        // The Type 3 test builds host names that end in this server name.
        home.set("proxy/MuseProxy.xml", "</ICE-CONFIG>", "<SERVER_NAMES>localhost</SERVER_NAMES></ICE-CONFIG>");
        // The guest rule denies remote port deniedPort and allows every other one.
        home.set("proxy/hosts.xml", "</HOSTS>", "<USER_RULE><ID>guest</ID><REMOTE_PORTS><DENY>" + deniedPort + "</DENY><ALLOW>*</ALLOW></REMOTE_PORTS></USER_RULE></HOSTS>");
        home.set("proxy/webcontexts/NavigationManager/profiles/Filters.xml", "<FILTER enabled=\"false\">", "<FILTER enabled=\"true\">");
        // the filters report their session changes on the debug level (8) alone
        home.set("proxy/MuseProxy.xml", "<LOG_LEVEL>NOTICE</LOG_LEVEL>", "<LOG_LEVEL>8</LOG_LEVEL>");
        proxy = home.start();
    }

    @AfterAll
    static void stop() throws Exception {
        // proxy is null when start() failed before it came up; closing webSocketOrigin makes
        // accept throw and ends the echo loop.
        if (proxy != null) {
            proxy.close();
        }
        origin.stop(0);
        secureOrigin.stop(0);
        webSocketOrigin.close();
    }

    @Test
    void type1UrlEndsOnOriginPageThroughType2UrlWhichRelaysPathAndQuery() throws Exception {
        Session s = newSession(null);
        assertEquals(proxied(s.id, "/start"), s.location);
        // Strips the proxy's scheme and host so exchange gets the path alone.
        String start = get(s.location.substring(("http://localhost:" + home.port).length()), s.cookies);
        assertTrue(start.contains("origin page /start"), start);
        // The page echoing "/a/b?x=1" shows path and query reached the origin unchanged; either
        // HTTP version is accepted in the status line.
        String page = get(type2(s.id, origin.getAddress().getPort(), "/a/b?x=1"), s.cookies);
        assertTrue(page.startsWith("HTTP/1.1 200") || page.startsWith("HTTP/1.0 200"), page);
        assertTrue(page.contains("origin page /a/b?x=1"), page);
    }

    @Test
    void relativeResourceOfType2PageIsFetchedThroughItsReferer() throws Exception {
        Session s = newSession(null);
        String referer = "Referer: " + proxied(s.id, "/dir/page") + "\r\n";
        // With only a Referer naming a Type 2 page, a root-relative path redirects into that
        // page's session and origin.
        assertEquals(proxied(s.id, "/wing.png"), header(get("/wing.png", s.cookies, referer), "Location"));
        // a client without the session is given a clone of it
        String other = get("/wing.png", null, referer);
        // The clone takes the next session number: at 9 it is "9", padded to "0000009"; at 36 it
        // is "10", padded to "0000010".
        sessions++;
        String clone = Integer.toString(sessions, 36);
        assertEquals(proxied("0000000".substring(clone.length()) + clone, "/wing.png"), header(other, "Location"));
        // Follows the clone's Location with the cookies its answer set.
        String resource = get(header(other, "Location").substring(("http://localhost:" + home.port).length()), cookies(other));
        assertTrue(resource.contains("origin page /wing.png"), resource);
    }

    @Test
    void type3HostFormUrlReachesOrigin() throws Exception {
        Session s = newSession(null);
        // Session, protocol, host and port go into the Host name: session 0000003 and origin port
        // 5000 give "0000003.y.http.127.0.0.1.p5000.localhost:" plus the proxy port.
        String host = s.id + ".y.http.127.0.0.1.p" + origin.getAddress().getPort() + ".localhost:" + home.port;
        String page = ProxyTestSupport.exchange(home.port, "GET /third HTTP/1.1\r\nHost: " + host + "\r\nCookie: " + s.cookies + "\r\nConnection: close\r\n\r\n");
        assertTrue(page.contains("origin page /third"), page);
    }

    @Test
    void expiredOrMissingSessionAnswersAsConfigured() throws Exception {
        // "zzzzzzz" is a seven-character id no session has, so the expired page comes back and the
        // origin is never asked for /x.
        String expired = get(type2("zzzzzzz", origin.getAddress().getPort(), "/x"), null);
        assertTrue(expired.contains("Navigation session expired") && expired.contains("zzzzzzz"), expired);
        assertEquals(null, received.get("/x"));
        // The path names no session and the request sends no cookie; though the Referer names
        // 0000001, the answer is the missing-session page and /y never reaches the origin.
        String missing = ProxyTestSupport.exchange(home.port, "GET /MuseProtocol=http/MuseHost=127.0.0.1:" + origin.getAddress().getPort() + "/MusePath/y HTTP/1.1\r\nHost: localhost:"
                + home.port + "\r\nReferer: http://localhost:" + home.port + type2("0000001", origin.getAddress().getPort(), "/") + "\r\nConnection: close\r\n\r\n");
        assertTrue(missing.contains("No navigation session") && missing.contains("The navigation session is missing."), missing);
        assertEquals(null, received.get("/y"));
    }

    @Test
    void deniedRemotePortIsRefused() throws Exception {
        // A Type 1 request to deniedPort must be refused with 400 both in the status line and in
        // the error page.
        String answer = get("/?MuseProtocol=http&MuseHost=127.0.0.1:" + deniedPort + "&MusePath=/", null);
        assertTrue(answer.startsWith("HTTP/1.0 400") || answer.startsWith("HTTP/1.1 400"), answer);
        assertTrue(answer.contains("<span id=\"code\">400</span>"), answer);
    }

    @Test
    void originCookiesAreKeptInSessionAndSentBack() throws Exception {
        Session s = newSession(null);
        get(type2(s.id, origin.getAddress().getPort(), "/cookie/set"), s.cookies);
        get(type2(s.id, origin.getAddress().getPort(), "/cookie/read"), s.cookies);
        assertEquals("flavour=oat", received.get("/cookie/read").get("cookie"));
    }

    @Test
    void refererMarkerIsSentAsReferer() throws Exception {
        // The marker is URL-encoded in the Type 1 query and must reach the origin decoded as its
        // Referer header.
        Session s = newSession("&MuseReferer=http%3A%2F%2Fsite.example%2Ffrom");
        get(type2(s.id, origin.getAddress().getPort(), "/referred"), s.cookies);
        assertEquals("http://site.example/from", received.get("/referred").get("referer"));
    }

    @Test
    void proxyAuthorizationMarkerAuthorizesUpstreamProxy() throws Exception {
        // A bare socket plays the upstream proxy so the test sees exactly what the chained proxy
        // sends; the two requests arrive one after the other, so a backlog of 1 suffices.
        try (ServerSocket upstream = new ServerSocket(0, 1, java.net.InetAddress.getLoopbackAddress())) {
            ProxyTestSupport.Home chained = ProxyTestSupport.home();
            chained.set("proxy/MuseProxy.xml", "<PROXY_HOST></PROXY_HOST>", "<PROXY_HOST>127.0.0.1</PROXY_HOST>");
            chained.set("proxy/MuseProxy.xml", "<PROXY_PORT></PROXY_PORT>", "<PROXY_PORT>" + upstream.getLocalPort() + "</PROXY_PORT>");
            try (ProxyTestSupport.Running running = chained.start()) {
                String credentials = Base64.getEncoder().encodeToString("user:secret".getBytes(StandardCharsets.UTF_8));
                // The chained proxy is new, so this opens its session 0000001, named by the later
                // paths; the main counter is untouched.
                String type1 = ProxyTestSupport.exchange(chained.port, "GET /?MuseProtocol=http&MuseHost=127.0.0.1:" + origin.getAddress().getPort()
                        + "&MusePath=/&MuseNavigationManagerMode=*&MuseProxyAuthorization=" + credentials + " HTTP/1.1\r\nHost: localhost\r\nConnection: close\r\n\r\n");
                // A separate thread, since the test thread must meanwhile accept and answer the
                // upstream connection.
                Thread client = new Thread(() -> {
                    try {
                        ProxyTestSupport.exchange(chained.port, "GET /MuseSessionID=0000001/MuseProtocol=https/MuseHost=127.0.0.1:"
                                + secureOrigin.getAddress().getPort() + "/MusePath/ HTTP/1.1\r\nHost: localhost\r\nCookie: " + cookies(type1) + "\r\nConnection: close\r\n\r\n");
                    } catch (IOException e) {
                        // the upstream refuses the tunnel
                    }
                });
                client.start();
                // Both accept calls give up after 20 seconds if the proxy never connects.
                upstream.setSoTimeout(20000);
                try (Socket tunnel = upstream.accept()) {
                    String connect = readHead(tunnel.getInputStream());
                    // The tunnel is refused before the checks, so the waiting client gets an
                    // answer whatever they find.
                    tunnel.getOutputStream().write("HTTP/1.1 403 Forbidden\r\nContent-Length: 0\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
                    // For HTTPS the proxy asks the upstream for a CONNECT tunnel to the origin,
                    // carrying the marker's credentials as Basic authorization.
                    assertTrue(connect.startsWith("CONNECT 127.0.0.1:" + secureOrigin.getAddress().getPort()), connect);
                    assertEquals("Basic " + credentials, header(connect, "Proxy-Authorization"));
                }
                client.join(20000);
                // plain HTTP: the request itself goes to the upstream proxy with the header
                client = new Thread(() -> {
                    try {
                        ProxyTestSupport.exchange(chained.port, "GET " + type2("0000001", origin.getAddress().getPort(), "/plain")
                                + " HTTP/1.1\r\nHost: localhost\r\nCookie: " + cookies(type1) + "\r\nConnection: close\r\n\r\n");
                    } catch (IOException e) {
                        // the upstream closes the connection
                    }
                });
                client.start();
                try (Socket plain = upstream.accept()) {
                    String request = readHead(plain.getInputStream());
                    // For plain HTTP the request line holds the origin's absolute URL.
                    assertTrue(request.startsWith("GET http://127.0.0.1:" + origin.getAddress().getPort() + "/plain"), request);
                    assertEquals("Basic " + credentials, header(request, "Proxy-Authorization"));
                }
                client.join(20000);
            }
        }
    }

    @Test
    void tinyUrlFromServicesGeneratorLeadsToItsOrigin() throws Exception {
        // The service takes the Type 1 URL and the POST data to replay, both form-encoded; the
        // encoded body is ASCII, so its length in chars equals Content-Length in bytes.
        String body = "URL=" + java.net.URLEncoder.encode("http://localhost:" + home.port + "/?MuseProtocol=http&MuseHost=127.0.0.1:"
                + origin.getAddress().getPort() + "&MusePath=/tiny&MuseNavigationManagerMode=*", StandardCharsets.UTF_8) + "&POST_DATA=q%3Dtiny";
        // The pattern takes the tiny URL's path and query up to a quote, a tag or whitespace.
        Matcher tiny = Pattern.compile("/\\?MuseTinyURLID=[^<\\s\"]+").matcher(ProxyTestSupport.exchange(home.port, "POST /services/tinyurl/ HTTP/1.1\r\nHost: localhost:"
                + home.port + "\r\nContent-Type: application/x-www-form-urlencoded\r\nContent-Length: " + body.length() + "\r\nConnection: close\r\n\r\n" + body));
        assertTrue(tiny.find());
        String answer = get(tiny.group(), null);
        // Following the tiny URL opens a navigation session, so the counter rises.
        sessions++;
        // the stored POST data waits in the navigation session for the redirected request
        get(header(answer, "Location").replaceFirst("^http://[^/]*", ""), cookies(answer));
        assertEquals("POST", received.get("/tiny").get("method"));
        assertEquals("q=tiny", received.get("/tiny").get("body"));
    }

    @Test
    void uidMarkerIsKeptInSession() throws Exception {
        Session s = newSession("&MuseUID=reader7");
        // The filters log the UID with the session id only at the debug level set in start().
        assertTrue(log().contains("Added the UID \"reader7\" to the Navigation Session \"" + s.id + "\""), log());
    }

    @Test
    void knownAuthenticationTokenIsBoundToSession() throws Exception {
        // The info service lists a known authentication token; the first one is used.
        Matcher token = Pattern.compile("<AUTHENTICATION_TOKEN>(\\w+)<").matcher(get("/services/info/", null));
        assertTrue(token.find());
        Session s = newSession("&MuseProxyAuthenticationToken=" + token.group(1));
        assertTrue(log().contains("=\"" + token.group(1) + "\" to the Navigation Session \"" + s.id + "\""), log());
        // An unknown token still opens a session, counted inside newSession, but must not be
        // logged as bound.
        newSession("&MuseProxyAuthenticationToken=unknown");
        assertTrue(!log().contains("=\"unknown\""), log());
    }

    @Test
    void modeMarkerRestrictsRewritingPatterns() throws Exception {
        // The mode names only the plain origin's host and port.
        Session s = newSession("&MuseNavigationManagerMode=127.0.0.1:" + origin.getAddress().getPort());
        String inside = get(type2(s.id, origin.getAddress().getPort(), "/inside"), s.cookies);
        assertTrue(inside.contains("origin page /inside"), inside);
        // The secure origin's port lies outside the mode, so the proxy redirects straight to the
        // origin URL instead of relaying.
        String outside = get(type2(s.id, secureOrigin.getAddress().getPort(), "/outside"), s.cookies);
        assertTrue(outside.startsWith("HTTP/1.0 302"), outside);
        assertEquals("http://127.0.0.1:" + secureOrigin.getAddress().getPort() + "/outside", header(outside, "Location"));
    }

    @Test
    void unknownPostIdIsRedirectedInsteadOfRelayed() throws Exception {
        Session s = newSession(null);
        // 0123 names no stored POST data, so the proxy redirects and /posted never reaches the
        // origin.
        String answer = get("/MuseSessionID=" + s.id + "/MuseProtocol=http/MuseHost=127.0.0.1:" + origin.getAddress().getPort() + "/MusePostID=0123/MusePath/posted", s.cookies);
        assertTrue(answer.startsWith("HTTP/1.0 302"), answer);
        assertEquals(null, received.get("/posted"));
    }

    @Test
    void storePagesRecordsRelayedPages() throws Exception {
        Session s = newSession(null);
        get(type2(s.id, origin.getAddress().getPort(), "/stored"), s.cookies);
        // read gives "" for a file it cannot read, so such a file simply does not match.
        try (Stream<Path> pages = Files.walk(home.file("proxy/tmp/pages"))) {
            assertTrue(pages.filter(Files::isRegularFile).anyMatch(p -> read(p).contains("origin page /stored")));
        }
    }

    @Test
    void httpsOriginThroughDecryptedRelay() throws Exception {
        Session s = newSession(null);
        // Succeeds only because start() made the proxy trust the origin's self-signed certificate.
        String page = get("/MuseSessionID=" + s.id + "/MuseProtocol=https/MuseHost=127.0.0.1:" + secureOrigin.getAddress().getPort() + "/MusePath/secure", s.cookies);
        assertTrue(page.contains("origin page /secure"), page);
    }

    @Test
    void httpsOriginIsRefusedWhenItsCertificateIsForAnotherName() throws Exception {
        Session s = newSession(null);
        // the trusted certificate of the origin names 127.0.0.1 alone
        String page = get("/MuseSessionID=" + s.id + "/MuseProtocol=https/MuseHost=localhost:" + secureOrigin.getAddress().getPort() + "/MusePath/elsewhere", s.cookies);
        // The name mismatch ends the connection attempt, shown as 504 with the connect error.
        assertTrue(page.startsWith("HTTP/1.0 504") && page.contains("Cannot connect to the target host."), page);
        assertEquals(null, received.get("/elsewhere"));
    }

    @Test
    void httpsOriginThroughUpstreamProxyIsRefusedWhenItsCertificateIsForAnotherName() throws Exception {
        // upstream runs an unchanged proxy; chained forwards to it through PROXY_HOST and
        // PROXY_PORT.
        ProxyTestSupport.Home upstream = ProxyTestSupport.home();
        ProxyTestSupport.Home chained = ProxyTestSupport.home();
        // Copies the trust store options, so the refusal comes from the name localhost and not
        // from an untrusted certificate.
        chained.jvmOptions.addAll(home.jvmOptions);
        chained.set("proxy/MuseProxy.xml", "<PROXY_HOST></PROXY_HOST>", "<PROXY_HOST>127.0.0.1</PROXY_HOST>");
        chained.set("proxy/MuseProxy.xml", "<PROXY_PORT></PROXY_PORT>", "<PROXY_PORT>" + upstream.port + "</PROXY_PORT>");
        try (ProxyTestSupport.Running up = upstream.start(); ProxyTestSupport.Running running = chained.start()) {
            String type1 = ProxyTestSupport.exchange(chained.port, "GET /?MuseProtocol=http&MuseHost=127.0.0.1:" + origin.getAddress().getPort()
                    + "&MusePath=/&MuseNavigationManagerMode=* HTTP/1.1\r\nHost: localhost\r\nConnection: close\r\n\r\n");
            String page = ProxyTestSupport.exchange(chained.port, "GET /MuseSessionID=0000001/MuseProtocol=https/MuseHost=localhost:" + secureOrigin.getAddress().getPort()
                    + "/MusePath/tunnelled HTTP/1.1\r\nHost: localhost\r\nCookie: " + cookies(type1) + "\r\nConnection: close\r\n\r\n");
            assertTrue(page.startsWith("HTTP/1.0 504") && page.contains("Cannot connect to the target host."), page);
            assertEquals(null, received.get("/tunnelled"));
        }
    }

    @Test
    void serverSentEventsAreRelayed() throws Exception {
        Session s = newSession(null);
        // get reads until the origin closes, so both events, sent apart, must arrive.
        String stream = get(type2(s.id, origin.getAddress().getPort(), "/events"), s.cookies);
        assertTrue(stream.contains("data: one\n\n") && stream.contains("data: two\n\n"), stream);
    }

    @Test
    void webSocketMessagesAreEchoedThroughRelay() throws Exception {
        Session s = newSession(null);
        // A raw socket, since after the 101 answer the connection carries WebSocket frames.
        try (Socket socket = new Socket("127.0.0.1", home.port)) {
            socket.setSoTimeout(20000);
            OutputStream out = socket.getOutputStream();
            out.write(("GET " + type2(s.id, webSocketOrigin.getLocalPort(), "/ws") + " HTTP/1.1\r\nHost: localhost:" + home.port
                    + "\r\nCookie: " + s.cookies + "\r\nUpgrade: websocket\r\nConnection: Upgrade\r\nSec-WebSocket-Version: 13\r\n"
                    + "Sec-WebSocket-Key: dGhlIHNhbXBsZSBub25jZQ==\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
            InputStream in = socket.getInputStream();
            // readHead reads one byte at a time, so no frame byte after the head is consumed.
            String head = readHead(in);
            assertTrue(head.startsWith("HTTP/1.1 101"), head);
            byte[] mask = {1, 2, 3, 4};
            byte[] text = "hello".getBytes(StandardCharsets.UTF_8);
            // 0x81 opens a final text frame; 0x80 | 5 = 0x85 sets the mask bit over the length,
            // then come the four mask bytes, which must equal mask.
            out.write(new byte[] {(byte) 0x81, (byte) (0x80 | text.length), 1, 2, 3, 4});
            // Each byte is XORed with the mask byte at its index modulo 4: 'h' (0x68) XOR 1 gives
            // 0x69.
            for (int i = 0; i < text.length; i++) {
                out.write(text[i] ^ mask[i % 4]);
            }
            out.flush();
            // The echo returns unmasked: 0x81, the bare length 5, then "hello" in clear.
            assertEquals(0x81, in.read());
            assertEquals(text.length, in.read());
            assertArrayEquals(text, in.readNBytes(text.length));
        }
    }

    @Test
    void navigationSessionSettingsSavedOverJmxSurviveARestart() throws Exception {
        int jmxPort = ProxyTestSupport.freePort();
        ProxyTestSupport.Home saved = jmxHome(jmxPort);
        JMXServiceURL url = new JMXServiceURL("service:jmx:rmi:///jndi/rmi://127.0.0.1:" + jmxPort + "/jmxrmi");
        // Two starts of the same home: the first sets both settings over JMX and saves them to
        // disk, the second must read them back set from the saved files.
        for (boolean restarted : new boolean[] {false, true}) {
            try (ProxyTestSupport.Running running = saved.start(); JMXConnector connector = jmx(url)) {
                MBeanServerConnection connection = connector.getMBeanServerConnection();
                // The configuration MBean is found by the type in its name, whatever the rest of
                // the name is.
                ObjectName name = connection.queryNames(null, null).stream().filter(n -> n.toString().contains("type=NavigationSessionConfiguration")).findFirst().get();
                if (restarted) {
                    assertEquals(true, connection.getAttribute(name, "USE_CONTENT_ENCODING"));
                    assertEquals(true, connection.getAttribute(name, "loExclude"));
                } else {
                    connection.setAttribute(name, new Attribute("USE_CONTENT_ENCODING", true));
                    connection.setAttribute(name, new Attribute("loExclude", true));
                    connection.invoke(name, "saveToDisk", null, null);
                }
            }
        }
    }

    @Test
    void savingOverJmxReplacesAllTheOldContentOfASetting() throws Exception {
        int jmxPort = ProxyTestSupport.freePort();
        ProxyTestSupport.Home saved = jmxHome(jmxPort);
        String file = "proxy/webcontexts/NavigationManager/profiles/NavigationSession.xml";
        // Puts an XML comment inside the element, before its value.
        saved.set(file, "<USE_CONTENT_ENCODING>false", "<USE_CONTENT_ENCODING><!-- on when the origins need it -->false");
        JMXServiceURL url = new JMXServiceURL("service:jmx:rmi:///jndi/rmi://127.0.0.1:" + jmxPort + "/jmxrmi");
        try (ProxyTestSupport.Running running = saved.start(); JMXConnector connector = jmx(url)) {
            MBeanServerConnection connection = connector.getMBeanServerConnection();
            ObjectName name = connection.queryNames(null, null).stream().filter(n -> n.toString().contains("type=NavigationSessionConfiguration")).findFirst().get();
            connection.setAttribute(name, new Attribute("USE_CONTENT_ENCODING", true));
            connection.invoke(name, "saveToDisk", null, null);
        }
        // The element must now read just true, comment gone, so saving rewrites its whole content.
        String text = Files.readString(saved.file(file), StandardCharsets.UTF_8);
        assertTrue(text.contains("<USE_CONTENT_ENCODING>true</USE_CONTENT_ENCODING>"), text);
    }

    /**
     * Connects to the JMX endpoint, which the proxy starts after its servers.
     */
    /** A home whose proxy serves JMX on jmxPort of this machine. */
    private static ProxyTestSupport.Home jmxHome(int jmxPort) throws Exception {
        ProxyTestSupport.Home saved = ProxyTestSupport.home();
        saved.set("proxy/MuseProxy.xml", "<JMX_ENABLED>false</JMX_ENABLED>", "<JMX_ENABLED>true</JMX_ENABLED>");
        saved.set("proxy/MuseProxy.xml", "<JMX_PORT>9798</JMX_PORT>", "<JMX_PORT>" + jmxPort + "</JMX_PORT><RMI_SERVER_ADDRESS>127.0.0.1</RMI_SERVER_ADDRESS>");
        return saved;
    }

    private static JMXConnector jmx(JMXServiceURL url) throws Exception {
        // Up to 101 tries 200 ms apart, about 20 seconds; the last failure is rethrown.
        for (int i = 0;; i++) {
            try {
                return JMXConnectorFactory.connect(url);
            } catch (IOException e) {
                if (i == 100) {
                    throw e;
                }
                Thread.sleep(200);
            }
        }
    }

    /**
     * A navigation session made by a Type 1 request with the given extra markers; unless they give
     * a mode, the mode "*" lets the session reach any site.
     */
    private static Session newSession(String markers) throws IOException {
        // null and "" both mean no extra markers; mode "*" is added unless the markers give one.
        markers = (markers == null) ? "" : markers;
        String answer = get("/?MuseProtocol=http&MuseHost=127.0.0.1:" + origin.getAddress().getPort() + "&MusePath=/start"
                + (markers.contains("MuseNavigationManagerMode") ? "" : "&MuseNavigationManagerMode=*") + markers, null);
        assertTrue(answer.startsWith("HTTP/1.0 302"), answer);
        // The next number in base 36, left-padded with zeros to seven characters: the first
        // session is "0000001".
        String id = Integer.toString(++sessions, 36);
        return new Session("0000000".substring(id.length()) + id, cookies(answer), header(answer, "Location"));
    }

    private static String log() throws IOException {
        // ISO-8859-1 maps every byte to a char, so bytes of other encodings never make reading
        // fail.
        return Files.readString(home.file("proxy/logs/MuseProxy.log"), StandardCharsets.ISO_8859_1);
    }

    private static String type2(String session, int port, String path) {
        return "/MuseSessionID=" + session + "/MuseProtocol=http/MuseHost=127.0.0.1:" + port + "/MusePath" + path;
    }

    /** The Type 2 URL through the proxy, as the proxy writes it in a Location. */
    private static String proxied(String session, String path) {
        // The proxy's Location encodes the colon after the host as %3A; the port is always the
        // plain origin's.
        return "http://localhost:" + home.port + type2(session, origin.getAddress().getPort(), path).replace("127.0.0.1:", "127.0.0.1%3A");
    }

    private static String get(String path, String cookies) throws IOException {
        return get(path, cookies, "");
    }

    private static String get(String path, String cookies, String headers) throws IOException {
        // One exchange per connection; null cookies leave the Cookie header out, and extra headers
        // must each end in CRLF.
        return ProxyTestSupport.exchange(home.port, "GET " + path + " HTTP/1.1\r\nHost: localhost:" + home.port + "\r\n"
                + (cookies == null ? "" : "Cookie: " + cookies + "\r\n") + headers + "Connection: close\r\n\r\n");
    }

    private static String header(String answer, String name) {
        // Case-insensitive and multiline, so it matches at the start of any line, body included;
        // the first match wins and null means none.
        Matcher m = Pattern.compile("(?im)^" + name + ": *([^\r\n]*)").matcher(answer);
        return m.find() ? m.group(1) : null;
    }

    /** The cookies an answer sets, as a Cookie header value. */
    private static String cookies(String answer) {
        StringBuilder cookies = new StringBuilder();
        // Keeps only each Set-Cookie's name=value: "a=1; Path=/" and "b=2" give "a=1; b=2"; with
        // none the result is "".
        Matcher m = Pattern.compile("(?im)^Set-Cookie: *([^;\r]*)").matcher(answer);
        while (m.find()) {
            cookies.append(cookies.length() == 0 ? "" : "; ").append(m.group(1));
        }
        return cookies.toString();
    }

    private static void answer(HttpExchange exchange) throws IOException {
        // The key is the raw request URI with its query, such as "/a/b?x=1".
        String path = exchange.getRequestURI().toString();
        Map<String, String> request = new ConcurrentHashMap<String, String>();
        request.put("method", exchange.getRequestMethod());
        request.put("body", new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        // Header names lower-cased with their first value; the body is read first so replayed POST
        // data can be checked.
        exchange.getRequestHeaders().forEach((name, values) -> request.put(name.toLowerCase(), values.get(0)));
        received.put(path, request);
        byte[] body;
        if (path.equals("/events")) {
            exchange.getResponseHeaders().set("Content-Type", "text/event-stream");
            // Length 0 makes the answer chunked and open-ended; the first event is flushed before
            // the second is written.
            exchange.sendResponseHeaders(200, 0);
            exchange.getResponseBody().write("data: one\n\n".getBytes(StandardCharsets.UTF_8));
            exchange.getResponseBody().flush();
            exchange.getResponseBody().write("data: two\n\n".getBytes(StandardCharsets.UTF_8));
            exchange.close();
            return;
        }
        if (path.equals("/cookie/set")) {
            exchange.getResponseHeaders().add("Set-Cookie", "flavour=oat; Path=/");
        }
        // Every other path gets a page naming the path, which tests look for in relayed answers.
        body = ("<html><body>origin page " + path + "</body></html>").getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/html");
        exchange.sendResponseHeaders(200, body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
    }

    /** Answers the WebSocket handshake, then sends every frame back unmasked. */
    private static void echoWebSocket() {
        // Serves one connection at a time until the socket closes; an error, including the accept
        // failing after close, lands in the catch and the loop test.
        while (!webSocketOrigin.isClosed()) {
            try (Socket socket = webSocketOrigin.accept()) {
                InputStream in = socket.getInputStream();
                OutputStream out = socket.getOutputStream();
                Matcher key = Pattern.compile("(?im)^Sec-WebSocket-Key: *(\\S+)").matcher(readHead(in));
                key.find();
                // The accept value is the Base64 SHA-1 of the client's key joined with the fixed
                // GUID the WebSocket handshake defines.
                String accept = Base64.getEncoder().encodeToString(MessageDigest.getInstance("SHA-1")
                        .digest((key.group(1) + "258EAFA5-E914-47DA-95CA-C5AB0DC85B11").getBytes(StandardCharsets.ISO_8859_1)));
                out.write(("HTTP/1.1 101 Switching Protocols\r\nUpgrade: websocket\r\nConnection: Upgrade\r\nSec-WebSocket-Accept: "
                        + accept + "\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
                out.flush();
                int first;
                while ((first = in.read()) != -1) {
                    // Frames are taken to be masked with a payload under 126 bytes, whose length
                    // fits the low seven bits; the mask bit is dropped.
                    int length = in.read() & 0x7F;
                    byte[] mask = in.readNBytes(4);
                    byte[] payload = in.readNBytes(length);
                    for (int i = 0; i < length; i++) {
                        payload[i] ^= mask[i % 4];
                    }
                    // Same first byte and the bare length, so the reply frame is unmasked.
                    out.write(new byte[] {(byte) first, (byte) length});
                    out.write(payload);
                    out.flush();
                }
            } catch (Exception e) {
                // the next connection is served
            }
        }
    }

    private static String readHead(InputStream in) throws IOException {
        ByteArrayOutputStream head = new ByteArrayOutputStream();
        // Stops after the blank line ending the head, or at end of stream with what was read.
        while (!head.toString(StandardCharsets.ISO_8859_1).endsWith("\r\n\r\n")) {
            int b = in.read();
            if (b == -1) {
                break;
            }
            head.write(b);
        }
        return head.toString(StandardCharsets.ISO_8859_1);
    }

    private static SSLContext selfSigned(File store) throws Exception {
        // Removes the empty temp file so keytool writes a new keystore at that path.
        store.delete();
        Process keytool = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/keytool").getPath(), "-genkeypair",
                "-alias", "origin", "-keyalg", "RSA", "-dname", "CN=127.0.0.1", "-ext", "SAN=ip:127.0.0.1", "-validity", "2", "-storetype", "PKCS12",
                "-keystore", store.getPath(), "-storepass", "changeit", "-keypass", "changeit").redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
        assertEquals(0, keytool.waitFor());
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(store)) {
            keyStore.load(in, "changeit".toCharArray());
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(keyStore, "changeit".toCharArray());
        SSLContext context = SSLContext.getInstance("TLS");
        // No trust managers are given, so the defaults apply; the origin asks for no client
        // certificate.
        context.init(keys.getKeyManagers(), null, null);
        return context;
    }

    private static String read(Path path) {
        try {
            return Files.readString(path, StandardCharsets.ISO_8859_1);
        } catch (IOException e) {
            return "";
        }
    }

    /**
     * The id as written in Type 2 paths, the Type 1 answer's cookies as a Cookie header value, and
     * the Location it redirected to.
     */
    private static class Session {
        final String id;
        final String cookies;
        final String location;

        Session(String id, String cookies, String location) {
            this.id = id;
            this.cookies = cookies;
            this.location = location;
        }
    }
}
