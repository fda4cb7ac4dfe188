/*
 * Starts one proxy from a copy of the shipped MUSE_HOME for the whole class and sends it raw
 * HTTP/1.1 requests as an anonymous client, then checks the status lines, headers and bodies of
 * the built-in web contexts. start() writes an extra file into the Public context before the proxy
 * starts, so the path-decoding test has a file to find. Every test then shares the running proxy
 * through the static field, and stop() closes it after the last test. Only the web-module test
 * builds and runs a home of its own.
 */
package com.soldetix.muse.proxy.handler.web;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.soldetix.muse.proxy.ProxyTestSupport;

import java.net.URLEncoder;
import java.nio.file.Files;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The Root, Public, NotFound and Services web contexts of the shipped MUSE_HOME, for a client the
 * Root context does not authenticate.
 */
class WebContextsTest {

    /**
     * Set once in start() and read by get() and the tiny URL test for the listening port; closed
     * in stop().
     */
    static ProxyTestSupport.Running proxy;

    @BeforeAll
    static void start() throws Exception {
        ProxyTestSupport.Home home = ProxyTestSupport.home();
        // The file must exist before start() runs. Its name holds a space, so a request reaches it
        // only after the proxy percent-decodes the path.
        Files.createDirectories(home.file("proxy/webcontexts/Public/www/dir"));
        Files.writeString(home.file("proxy/webcontexts/Public/www/dir/Read me.txt"), "spaced");
        proxy = home.start();
    }

    @AfterAll
    static void stop() throws Exception {
        proxy.close();
    }

    static String get(String path, String... headers) throws Exception {
        // Each request ends with Connection: close, so the exchange reads until the proxy closes
        // the socket. Every extra header passed in must already end with CRLF, because the headers
        // are joined as given.
        return ProxyTestSupport.exchange(proxy.home.port, "GET " + path + " HTTP/1.1\r\nHost: 127.0.0.1:" + proxy.home.port + "\r\n"
                + String.join("", headers) + "Connection: close\r\n\r\n");
    }

    static int status(String response) {
        // The status line is cut into at most three parts, e.g. "HTTP/1.1 304 Not Modified" gives
        // "304" as the second part.
        return Integer.parseInt(response.split(" ", 3)[1]);
    }

    static String header(String response, String name) {
        // Only the header block is searched: the +2 keeps the last header's CRLF, and a body line
        // shaped like "Name: value" cannot match. The match ignores case and works line by line;
        // null means the header is absent.
        Matcher matcher = Pattern.compile("(?im)^" + name + ": *([^\r\n]*)").matcher(response.substring(0, response.indexOf("\r\n\r\n") + 2));
        return matcher.find() ? matcher.group(1) : null;
    }

    /**
     * Uses a separate home whose Public web.xml names a class that does not exist. run(true) must
     * end with exit code 1, and the proxy log must mention the class name.
     */
    @Test
    void aWebModuleClassThatCannotBeLoadedStopsTheStart() throws Exception {
        ProxyTestSupport.Home home = ProxyTestSupport.home()
                .set("proxy/webcontexts/Public/WEB-INF/web.xml", "publiccontext.WebModulePublic<", "publiccontext.NoSuchModule<");
        assertEquals(1, home.run(true).exitCode);
        assertTrue(Files.readString(home.file("proxy/logs/MuseProxy.log")).contains("NoSuchModule"));
    }

    @Test
    void rootServesTheStaticIndexToAnAnonymousClient() throws Exception {
        String response = get("/");
        assertEquals(200, status(response));
        assertTrue(response.contains("You are not authenticated"), response);
    }

    @Test
    void rootGetResourceServesPublicFilesOnly() throws Exception {
        assertEquals(200, status(get("/?action=getResource&resourcePath=/static/index.html")));
        // Only paths under /static are served by getResource; a private path and a root-level
        // index both give 404.
        assertEquals(404, status(get("/?action=getResource&resourcePath=/private/ReadMe.txt")));
        assertEquals(404, status(get("/?action=getResource&resourcePath=/index.html")));
    }

    @Test
    void publicServesAStaticFileWithItsMimeTypeAndNotModifiedSinceItsDate() throws Exception {
        String response = get("/public/style.css");
        assertEquals(200, status(response));
        assertEquals("text/css", header(response, "Content-Type"));
        String lastModified = header(response, "Last-Modified");
        // Sends back the exact Last-Modified value received, so the proxy must parse its own date
        // format to answer 304.
        assertEquals(304, status(get("/public/style.css", "If-Modified-Since: " + lastModified + "\r\n")));
        assertEquals(404, status(get("/public/stylesheets/ProxyError.xsl")));
    }

    @Test
    void publicServesAFileWhoseEncodedPathHasASpaceOrASlash() throws Exception {
        // %20 must decode to the space in the file name. endsWith checks that the body after the
        // blank line is exactly the file's content.
        assertTrue(get("/public/dir/Read%20me.txt").endsWith("\r\n\r\nspaced"));
        // Here %2F must act as a path separator and lead to the same file.
        assertTrue(get("/public/dir%2FRead%20me.txt").endsWith("\r\n\r\nspaced"));
    }

    @Test
    void notFoundAnswersAnUnmappedPathWithTheErrorPage() throws Exception {
        String response = get("/no/such/page.html");
        assertEquals(404, status(response));
        assertTrue(response.contains("<h1>404"), response);
        // the path is escaped once
        assertTrue(get("/opac.php?id=31&view=full").contains("The resource /opac.php?id=31&amp;view=full was not found."));
    }

    @Test
    void servicesDescribeTheProxyInXml() throws Exception {
        String response = get("/services/info/");
        assertEquals(200, status(response));
        assertTrue(header(response, "Content-Type").startsWith("text/xml"));
        assertTrue(response.contains("<MUSE_PROXY_INFORMATION>") && response.contains("<VERSION>"), response);
    }

    @Test
    void tinyURLGeneratorCreatesAndReportsATinyURLOnPostOnly() throws Exception {
        String url = "http://127.0.0.1:" + proxy.home.port + "/?MuseHost=example.org&MusePath=/a";
        String body = "URL=" + URLEncoder.encode(url, StandardCharsets.UTF_8);
        // Content-Length uses body.length(). That count matches the bytes only because
        // URL-encoding leaves the body in ASCII.
        String created = ProxyTestSupport.exchange(proxy.home.port, "POST /services/tinyurl/ HTTP/1.1\r\nHost: 127.0.0.1:" + proxy.home.port
                + "\r\nContent-Type: application/x-www-form-urlencoded\r\nContent-Length: " + body.length() + "\r\nConnection: close\r\n\r\n" + body);
        assertEquals("Success", header(created, "TinyURLGenerator-Status"), created);
        // The created answer carries the new id in hex after MuseTinyURLID=; the id is reused
        // below with showID.
        Matcher id = Pattern.compile("MuseTinyURLID=([0-9a-f]+)").matcher(created);
        assertTrue(id.find(), created);

        String shown = get("/services/tinyurl/?showID=" + id.group(1));
        // The report HTML-escapes the stored URL, so its & appears as &amp;.
        assertTrue(shown.contains("Original rewritten URL: " + url.replace("&", "&amp;")), shown);

        // A GET with no posted URL is refused with 405, and the status header says Failed.
        String refused = get("/services/tinyurl/");
        assertEquals(405, status(refused));
        assertEquals("Failed", header(refused, "TinyURLGenerator-Status"));
    }
}
