/*
 * Runs the whole proxy as a separate process in a scratch home prepared by ProxyTestSupport and
 * drives it over real sockets. One loopback HTTP origin, started once for the class, echoes the
 * method, request URI and body, so each test can tell from the reply text that the request arrived
 * unchanged. Most tests start a proxy with home.start() and send raw HTTP through it with get or
 * ProxyTestSupport.exchange. After closing the Running handle, they read the log files the proxy
 * left in its home. Tests that need a different upstream build their own: a TLS server with a key
 * made by keytool, a socket that resets every connection, or a second proxy to chain through.
 */
package com.soldetix.muse.proxy.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.soldetix.muse.proxy.ProxyTestSupport;
import com.soldetix.muse.proxy.ProxyTestSupport.Home;
import com.soldetix.muse.proxy.ProxyTestSupport.Result;
import com.soldetix.muse.proxy.ProxyTestSupport.Running;
import com.soldetix.muse.proxy.core.protocol.AcceptAllSSLSocketFactory;
import com.sun.net.httpserver.HttpServer;

import java.io.FileInputStream;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.Arrays;
import java.util.Base64;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executors;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The start of the proxy, its forward proxy, CONNECT tunnels, chaining, proxy logins, logs,
 * persistence and shutdown, each run through the real MuseProxy.main.
 */
class MuseProxyTest {

    /**
     * Shared by every test; created in startOrigin before any test runs and stopped in stopOrigin
     * after the last one.
     */
    static HttpServer origin;
    static String originUrl;
    /** Released when the origin receives /slow, which it answers after 6 seconds. */
    static final Semaphore slowRequests = new Semaphore(0);

    /**
     * A local origin that answers "method path body".
     */
    @BeforeAll
    static void startOrigin() throws Exception {
        // Port 0 lets the system pick a free port, which is read back into originUrl; a backlog of
        // 0 takes the system default.
        origin = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        // A cached pool lets /slow sleep on its own thread while other requests are still
        // answered, instead of all of them waiting on the server's dispatch thread.
        origin.setExecutor(Executors.newCachedThreadPool());
        origin.createContext("/", exchange -> {
            if ("/slow".equals(exchange.getRequestURI().getPath())) {
                // The permit is released before the sleep, so the shutdown test knows the proxy
                // has relayed the request and is now waiting on the origin.
                slowRequests.release();
                try {
                    Thread.sleep(6000);
                } catch (InterruptedException e) {
                }
            }
            // Example: POST /form with body hello echoes "POST /form hello", and a GET with no
            // body echoes "GET /hello?a=1 " with a trailing space, which the tests match on.
            byte[] body = (exchange.getRequestMethod() + " " + exchange.getRequestURI() + " " + new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)).getBytes(StandardCharsets.UTF_8);
            // Sending the exact length gives the response a known size, so the proxy can see where
            // the body ends.
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        origin.start();
        originUrl = "http://127.0.0.1:" + origin.getAddress().getPort();
    }

    @AfterAll
    static void stopOrigin() {
        origin.stop(0);
    }

    /**
     * Sends one absolute-form GET, as a client set up to use a proxy would, and returns the raw
     * reply. Connection: close asks for the connection to end after that one reply. Each extra
     * header must carry its own CRLF.
     */
    static String get(int proxyPort, String url, String... headers) throws Exception {
        return ProxyTestSupport.exchange(proxyPort, "GET " + url + " HTTP/1.1\r\nHost: x\r\n" + String.join("", headers) + "Connection: close\r\n\r\n");
    }

    @Test
    void withoutLicenceStartHelpAndVersionStopAtTheLicence() throws Exception {
        Home home = ProxyTestSupport.home();
        // With no licence file, running with no arguments, with help or with version all exit with
        // code 1 and the same message.
        for (String[] args : new String[][] {{}, {"-h"}, {"-v"}}) {
            Result result = home.run(false, args);
            assertEquals(1, result.exitCode);
            assertTrue(result.output.contains("The License Key File is missing"), result.output);
        }
        // Once a licence file exists but is not accepted, the message changes from missing to not
        // valid.
        Files.writeString(home.file("proxy/serial.properties"), "serialNumber=0000-0000-0000-0000\n");
        Result result = home.run(false);
        assertEquals(1, result.exitCode);
        assertTrue(result.output.contains("The License Key File is not valid"), result.output);
    }

    @Test
    void badPortNumberOnTheCommandLine() throws Exception {
        // Unlike the licence tests this passes true to run, so the failure comes from the port
        // value, which the message repeats.
        Result result = ProxyTestSupport.home().run(true, "-p", "80a");
        assertEquals(1, result.exitCode);
        assertTrue(result.output.contains("Invalid number specified for PORT property: 80a"), result.output);
    }

    @Test
    void forwardsGetAndPostAndWritesAccessAndStatisticsLogs() throws Exception {
        Home home = ProxyTestSupport.home();
        // Closing the Running handle stops the proxy; the log files are read only after that.
        try (Running proxy = home.start()) {
            assertTrue(get(home.port, originUrl + "/hello?a=1").contains("GET /hello?a=1 "));
            // Content-Length 5 matches "hello", and an echo ending in that body shows the proxy
            // forwarded the body whole.
            String post = ProxyTestSupport.exchange(home.port, "POST " + originUrl + "/form HTTP/1.1\r\nHost: x\r\nContent-Type: text/plain\r\nContent-Length: 5\r\nConnection: close\r\n\r\nhello");
            assertTrue(post.startsWith("HTTP/1.1 200") && post.endsWith("POST /form hello"), post);
        }
        // The access log records the request line with the absolute URL as the client sent it,
        // followed by the status.
        assertTrue(Files.readString(home.file("proxy/logs/MuseProxyAccess.log")).contains("\"POST " + originUrl + "/form HTTP/1.1\" 200"));
        assertTrue(Files.readString(home.file("proxy/logs/MuseProxyStatistics.log")).contains("211 |"));
    }

    @Test
    void connectTunnelsToALocalTlsServer() throws Exception {
        Path dir = Files.createTempDirectory("tls");
        // Uses keytool from the running JDK to make a self-signed RSA key in a temporary PKCS12
        // store; its output is thrown away, and the test fails if keytool takes over 60 seconds or
        // exits non-zero.
        Process keytool = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "keytool").toString(), "-genkeypair", "-keyalg", "RSA", "-alias", "t",
                "-dname", "CN=localhost", "-keystore", dir.resolve("ks.p12").toString(), "-storepass", "secret", "-storetype", "PKCS12").redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
        assertTrue(keytool.waitFor(60, TimeUnit.SECONDS) && keytool.exitValue() == 0);
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(dir.resolve("ks.p12").toFile())) {
            keyStore.load(in, "secret".toCharArray());
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keyStore, "secret".toCharArray());
        SSLContext serverContext = SSLContext.getInstance("TLS");
        // This is a server-side context: it has key managers, while trust managers and the random
        // source are left as the defaults.
        serverContext.init(keyManagers.getKeyManagers(), null, null);
        try (SSLServerSocket server = (SSLServerSocket) serverContext.getServerSocketFactory().createServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            // Reads one block of the request, which is enough for the short GET, then answers with
            // an HTTP/1.0 reply and closes the socket, which ends the client's readAllBytes.
            Thread tls = new Thread(() -> {
                try (Socket socket = server.accept()) {
                    socket.getInputStream().read(new byte[1024]);
                    socket.getOutputStream().write("HTTP/1.0 200 OK\r\n\r\ntls-ok".getBytes(StandardCharsets.ISO_8859_1));
                } catch (Exception e) {
                }
            });
            tls.start();
            Home home = ProxyTestSupport.home();
            // Resources close in reverse order: the client socket first, then the proxy.
            try (Running proxy = home.start(); Socket socket = new Socket("127.0.0.1", home.port)) {
                // The 30 second read timeout turns a hung tunnel into a failure rather than a
                // stuck test.
                socket.setSoTimeout(30000);
                socket.getOutputStream().write(("CONNECT 127.0.0.1:" + server.getLocalPort() + " HTTP/1.1\r\nHost: 127.0.0.1\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
                // The proxy must answer CONNECT with a 200 status line. The loop skips its header
                // lines up to the blank line, so the next bytes on the socket belong to the
                // tunnel.
                assertTrue(Message.readLine(socket.getInputStream()).contains(" 200 "));
                while (Message.readLine(socket.getInputStream()).length() > 0) {
                }
                // Layers TLS over the tunnelled socket. The factory must accept the self-signed
                // certificate for the handshake to pass, and true closes the plain socket along
                // with the TLS one.
                Socket ssl = new AcceptAllSSLSocketFactory().createSocket(socket, "localhost", server.getLocalPort(), true);
                ssl.getOutputStream().write("GET / HTTP/1.0\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
                assertTrue(new String(ssl.getInputStream().readAllBytes(), StandardCharsets.ISO_8859_1).endsWith("tls-ok"));
            }
        }
    }

    @Test
    void chainsThroughAnUpstreamProxyGivenOrChosenByAPacFile() throws Exception {
        // Three homes, each with its own port: the upstream both others forward to, one given its
        // upstream by host and port options, and one given it through a PAC file.
        Home upstream = ProxyTestSupport.home();
        Home direct = ProxyTestSupport.home();
        Home pac = ProxyTestSupport.home();
        Path pacFile = pac.file("proxy.pac");
        // The PAC script sends every URL to the upstream proxy.
        Files.writeString(pacFile, "function FindProxyForURL(url, host) { return \"PROXY 127.0.0.1:" + upstream.port + "\"; }");
        // Resources start in order, so the upstream is listening before the other two forward to
        // it.
        try (Running up = upstream.start(); Running first = direct.start("-H", "127.0.0.1", "-P", "" + upstream.port);
                Running second = pac.start("-pac", pacFile.toUri().toString())) {
            assertTrue(get(direct.port, originUrl + "/viaHost").contains("GET /viaHost "));
            assertTrue(get(pac.port, originUrl + "/viaPac").contains("GET /viaPac "));
        }
        String upstreamLog = Files.readString(upstream.file("proxy/logs/MuseProxyAccess.log"));
        // Both paths appearing in the upstream's access log shows each request went through the
        // chain rather than straight to the origin.
        assertTrue(upstreamLog.contains("/viaHost") && upstreamLog.contains("/viaPac"), upstreamLog);
    }

    @Test
    void proxyLoginAnswers407WithoutCredentialsAndPassesWithThem() throws Exception {
        // The request mapping puts hosts matching 127.0.0.* behind the JAAS context "proxy", and
        // the password file gains one user.
        Home home = ProxyTestSupport.home()
                .set("proxy/modules/handlers/RequestHandlerProxy.xml", "</ICE-CONFIG>", "<REQUEST_MAPPINGS><REQUEST_MAPPING><HOST>127.0.0.*</HOST><JAAS_CONTEXT>proxy</JAAS_CONTEXT></REQUEST_MAPPING></REQUEST_MAPPINGS></ICE-CONFIG>")
                .set("proxy/passwords.xml", "</USERS>", "<USER><ID>alice</ID><PWD>secret</PWD></USER></USERS>");
        try (Running proxy = home.start()) {
            String denied = get(home.port, originUrl + "/private");
            // Without credentials the proxy answers 407 in HTTP/1.0 with a Basic challenge. A
            // wrong password below gets the same 407.
            assertTrue(denied.startsWith("HTTP/1.0 407") && denied.contains("Proxy-Authenticate: Basic"), denied);
            String wrong = "Proxy-Authorization: Basic " + Base64.getEncoder().encodeToString("alice:nope".getBytes()) + "\r\n";
            assertTrue(get(home.port, originUrl + "/private", wrong).startsWith("HTTP/1.0 407"));
            String right = "Proxy-Authorization: Basic " + Base64.getEncoder().encodeToString("alice:secret".getBytes()) + "\r\n";
            assertTrue(get(home.port, originUrl + "/private", right).contains("GET /private "));
        }
        String accessLog = Files.readString(home.file("proxy/logs/MuseProxyAccess.log"));
        // The user field of the access log holds the logged-in name, and the request went through
        // with status 200.
        assertTrue(accessLog.contains("127.0.0.1 - alice [") && accessLog.contains("\"GET " + originUrl + "/private HTTP/1.1\" 200"), accessLog);
    }

    @Test
    void unreachableOriginGetsThe504Page() throws Exception {
        Home home = ProxyTestSupport.home();
        try (Running proxy = home.start()) {
            // freePort supplies a port with no listener, so the connect fails and the proxy
            // answers 504 with its error page.
            String page = get(home.port, "http://127.0.0.1:" + ProxyTestSupport.freePort() + "/");
            assertTrue(page.startsWith("HTTP/1.0 504") && page.contains("Cannot connect to the target host.</p>"), page);
        }
    }

    @Test
    void originThatResetsEveryConnectionGetsThe503Page() throws Exception {
        try (ServerSocket resetting = new ServerSocket(0, 50, InetAddress.getLoopbackAddress())) {
            Thread reset = new Thread(() -> {
                // Loops until the server socket is closed at the end of the test; accept then
                // throws, the exception is swallowed, and the check ends the loop.
                while (!resetting.isClosed()) {
                    try (Socket socket = resetting.accept()) {
                        String line;
                        // Reads the request headers up to the blank line or end of stream before
                        // resetting. This makes the reset come after the proxy has sent its
                        // request, and the page is then a 503, where a refused connect gave 504.
                        while ((line = Message.readLine(socket.getInputStream())) != null && line.length() > 0) {
                        }
                        // closing with a zero linger time resets the connection
                        socket.setSoLinger(true, 0);
                    } catch (Exception e) {
                        // the next connection is reset too
                    }
                }
            });
            reset.start();
            Home home = ProxyTestSupport.home();
            try (Running proxy = home.start()) {
                String page = get(home.port, "http://127.0.0.1:" + resetting.getLocalPort() + "/");
                assertTrue(page.startsWith("HTTP/1.0 503") && page.contains("Cannot connect to the target host.</p>"), page);
            }
        }
    }

    @Test
    void sessionsAndTokensPersistAcrossARestart() throws Exception {
        // Changing the NOTICE log level to 8 is what lets MuseProxy.log hold the token line
        // asserted at the end.
        Home home = ProxyTestSupport.home().set("proxy/MuseProxy.xml", "<LOG_LEVEL>NOTICE</LOG_LEVEL>", "<LOG_LEVEL>8</LOG_LEVEL>");
        // The shared tail of each request: protocol, a Host naming the proxy itself rather than an
        // origin, and Connection: close. Callers add any further headers and the final blank line.
        String web = " HTTP/1.1\r\nHost: 127.0.0.1:" + home.port + "\r\nConnection: close\r\n";
        // The query form of a rewritten URL naming the protocol, the origin's host:port and the
        // path /kept. It is reused on the second run with a token appended.
        String type1 = "GET /?MuseProtocol=http&MuseHost=" + originUrl.substring(7) + "&MusePath=/kept&MuseNavigationManagerMode=*";
        StringBuilder cookies = new StringBuilder();
        Matcher token;
        try (Running proxy = home.start()) {
            // The info service's reply carries the token inside an AUTHENTICATION_TOKEN element,
            // and the group keeps its word characters only.
            token = Pattern.compile("<AUTHENTICATION_TOKEN>(\\w+)<").matcher(ProxyTestSupport.exchange(home.port, "GET /services/info/" + web + "\r\n"));
            assertTrue(token.find());
            // Collects each Set-Cookie value without its attributes and joins them for one Cookie
            // header on the second run; for example "A=1; Path=/" and "B=2" become "A=1; B=2".
            Matcher cookie = Pattern.compile("(?im)^Set-Cookie: *([^;\r]*)").matcher(ProxyTestSupport.exchange(home.port, type1 + web + "\r\n"));
            while (cookie.find()) {
                cookies.append(cookies.length() == 0 ? "" : "; ").append(cookie.group(1));
            }
        }
        // A second process on the same home must bring back what the first one saved when it
        // stopped.
        try (Running proxy = home.start()) {
            // The path form of a rewritten URL with a session ID and the first run's cookies;
            // reaching /kept at the origin shows the session came back.
            String kept = ProxyTestSupport.exchange(home.port, "GET /MuseSessionID=0000001/MuseProtocol=http/MuseHost=" + originUrl.substring(7) + "/MusePath/kept" + web + "Cookie: " + cookies + "\r\n\r\n");
            assertTrue(kept.contains("GET /kept "), kept);
            // Reuses the first run's token in the new process. The reply is ignored, and the proof
            // that the token was kept is read from the log.
            ProxyTestSupport.exchange(home.port, type1 + "&MuseProxyAuthenticationToken=" + token.group(1) + web + "\r\n");
            String log = Files.readString(home.file("proxy/logs/MuseProxy.log"), StandardCharsets.ISO_8859_1);
            assertTrue(log.contains("=\"" + token.group(1) + "\" to the Navigation Session"), log);
        }
    }

    /**
     * Runs the separate shutdown class against this home's port on loopback as user administrator.
     * Extra arguments, such as the password after -w and the wait after -t, go after the fixed
     * ones.
     */
    static Result shutdown(Home home, String... args) throws Exception {
        String[] all = {"-p", "" + home.port, "-i", "127.0.0.1", "-u", "administrator"};
        return home.runClass("com.soldetix.muse.proxy.MuseProxyShutdown", Stream.concat(Arrays.stream(all), Arrays.stream(args)).toArray(String[]::new));
    }

    @Test
    void shutdownCommandWithTheTypedPasswordStopsTheProxy() throws Exception {
        Home home = ProxyTestSupport.home();
        try (Running proxy = home.start()) {
            // A wrong password is refused with exit code 1 and a 403 in the output, and the proxy
            // stays up for the next call.
            Result refused = shutdown(home, "-w", "wrong");
            assertEquals(1, refused.exitCode, refused.output);
            assertTrue(refused.output.contains("403"), refused.output);
            Result result = shutdown(home, "-w", "admin");
            assertEquals(0, result.exitCode, result.output);
            // The proxy process must end on its own within 60 seconds with exit code 0.
            assertTrue(proxy.process.waitFor(60, TimeUnit.SECONDS));
            assertEquals(0, proxy.process.exitValue());
        }
    }

    @Test
    void shutdownWaitsTheGivenTimeForARelayedRequestAndMinusOneDoesNot() throws Exception {
        // 30000 is a wait long enough to cover the origin's 6 second delay; -1 is the case where
        // shutdown does not wait. Each value gets a fresh home and proxy.
        for (String time : new String[] {"30000", "-1"}) {
            Home home = ProxyTestSupport.home();
            try (Running proxy = home.start()) {
                // Runs the slow request on another thread and turns any exception into its text,
                // so the assertion below can still compare it.
                CompletableFuture<String> slow = CompletableFuture.supplyAsync(() -> {
                    try {
                        return get(home.port, originUrl + "/slow");
                    } catch (Exception e) {
                        return e.toString();
                    }
                });
                // Waits until the origin holds the request, so shutdown starts while it is in
                // flight. The semaphore is static and shared by both rounds, and each round
                // releases and takes exactly one permit.
                assertTrue(slowRequests.tryAcquire(30, TimeUnit.SECONDS));
                assertEquals(0, shutdown(home, "-w", "admin", "-t", time).exitCode);
                assertTrue(proxy.process.waitFor(60, TimeUnit.SECONDS));
                // With 30000 the client still gets the full echo; with -1 the proxy stops before
                // the origin answers, so the text must not end with the echo.
                assertEquals("30000".equals(time), slow.get(60, TimeUnit.SECONDS).endsWith("GET /slow "), time);
            }
        }
    }
}
