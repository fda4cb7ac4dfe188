/*
 * Starts one proxy for the class with JMX, the page cache, IP location and the servlet engine
 * turned on. It logs in once as the shipped administrator and shares that session cookie among the
 * tests. request() writes raw HTTP/1.1 with an optional cookie and body; get() and post() add the
 * shared cookie. login(), status(), header() and element() pull results out of the raw answer
 * text. A local origin server answers with as many zero bytes as its last path segment names, so
 * the cache test controls entry sizes. countryDatabase() and mmdb() build a small MaxMind DB file,
 * so IP location answers come from known networks.
 */
package com.soldetix.muse.proxy.handler.web.context.administrator;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.soldetix.muse.proxy.ProxyTestSupport;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.management.MBeanServerConnection;
import javax.management.ObjectName;
import javax.management.remote.JMXConnector;
import javax.management.remote.JMXConnectorFactory;
import javax.management.remote.JMXServiceURL;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The administrator console through a started proxy, logged in as the shipped administrator, with
 * JMX on a loopback port.
 */
class AdministratorTest {

    /**
     * Also assigned by AdministratorShutdownTest before it calls login(), because request() reads
     * the port from here.
     */
    static ProxyTestSupport.Running proxy;
    /**
     * Taken from freePort() and written into MuseProxy.xml; the JMX test connects to the same
     * value.
     */
    static int jmxPort;
    /**
     * The "name=value" part of the administrator's session cookie, sent by get() and post(); null
     * if the login in start() failed.
     */
    static String cookie;
    /** A local origin whose answer has as many bytes as the last path segment says. */
    static HttpServer origin;

    @BeforeAll
    static void start() throws Exception {
        ProxyTestSupport.Home home = ProxyTestSupport.home();
        jmxPort = ProxyTestSupport.freePort();
        home.set("proxy/MuseProxy.xml", "<JMX_ENABLED>false</JMX_ENABLED>", "<JMX_ENABLED>true</JMX_ENABLED>");
        home.set("proxy/MuseProxy.xml", "<JMX_PORT>9798</JMX_PORT>", "<JMX_PORT>" + jmxPort + "</JMX_PORT><RMI_SERVER_ADDRESS>127.0.0.1</RMI_SERVER_ADDRESS>");
        // the page cache, and IP location from a country database of our own at the default path
        Files.createDirectories(home.file("proxy/ext/GeoIP"));
        // Two /24 networks, one per country. Addresses outside both find no data in the tree.
        Files.write(home.file("proxy/ext/GeoIP/GeoLite2-Country.mmdb"), countryDatabase(new String[] {"81.2.69.0/24", "GB", "United Kingdom"}, new String[] {"216.160.83.0/24", "US", "United States"}));
        // Inserted just before the closing root element of MuseProxy.xml.
        home.set("proxy/MuseProxy.xml", "</ICE-CONFIG>", "<CACHE_ENABLED>true</CACHE_ENABLED><IP_LOCATION enabled=\"true\"><CLASS>com.soldetix.muse.proxy.util.location.GeoIPLocationService</CLASS></IP_LOCATION></ICE-CONFIG>");
        // the servlet engine, whose web application "sso3" holds the LTI settings
        home.set("proxy/MuseProxy.xml", "<SERVLET_ENGINE_ENABLED>false", "<SERVLET_ENGINE_ENABLED>true");
        // Moves the servlet engine off its shipped default port onto a free one.
        home.set("proxy/ServletEngine.xml", "default=\"9796\"", "default=\"" + ProxyTestSupport.freePort() + "\"");
        home.set("proxy/ServletEngine.xml", "<New class=\"org.eclipse.jetty.webapp.WebAppContext\">", "<New id=\"sso3\" class=\"org.eclipse.jetty.webapp.WebAppContext\">");
        // The LTI test expects the answer of the page's iframe to end with exactly this content,
        // trailing newline included.
        Files.writeString(home.file("proxy/ServletEngine/webapps/ssoRWP/WEB-INF/lti.properties"), "client_id=lti-client-7\n");
        // Port 0 lets the system pick a free loopback port; the tests read it back through
        // getAddress().
        origin = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        origin.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            // E.g. /cached/3000 gives a body of 3000 zero bytes. A last segment that is not a
            // number makes parseInt throw inside the handler.
            byte[] body = new byte[Integer.parseInt(path.substring(path.lastIndexOf('/') + 1))];
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        origin.start();
        proxy = home.start();
        // Runs after the proxy is up. A failed login leaves cookie null, and get() then sends no
        // Cookie header.
        cookie = login("administrator", "admin", null);
    }

    @AfterAll
    static void stop() throws Exception {
        proxy.close();
        // The delay of 0 stops the origin without waiting for open exchanges.
        origin.stop(0);
    }

    static String request(String method, String path, String cookie, String contentType, byte[] body) throws Exception {
        // Content-Type and Content-Length are added only when a body is given; without one,
        // contentType is ignored.
        String head = method + " " + path + " HTTP/1.1\r\nHost: 127.0.0.1:" + proxy.home.port + "\r\n"
                + (cookie == null ? "" : "Cookie: " + cookie + "\r\n")
                + (body == null ? "" : "Content-Type: " + contentType + "\r\nContent-Length: " + body.length + "\r\n")
                + "Connection: close\r\n\r\n";
        // ISO-8859-1 maps each byte to one char. Binary bodies such as the multipart DER fields
        // therefore keep every byte and the body.length count.
        return ProxyTestSupport.exchange(proxy.home.port, head + (body == null ? "" : new String(body, StandardCharsets.ISO_8859_1)));
    }

    static String get(String path) throws Exception {
        return request("GET", path, cookie, null, null);
    }

    /**
     * nameValues alternates names and values, so an odd count throws on nameValues[i + 1]. Only
     * the values are URL-encoded, e.g. ("a", "x y") gives "a=x+y".
     */
    static String post(String path, String... nameValues) throws Exception {
        StringBuilder body = new StringBuilder();
        for (int i = 0; i < nameValues.length; i += 2) {
            body.append(i == 0 ? "" : "&").append(nameValues[i]).append('=').append(URLEncoder.encode(nameValues[i + 1], "UTF-8"));
        }
        return request("POST", path, cookie, "application/x-www-form-urlencoded", body.toString().getBytes(StandardCharsets.UTF_8));
    }

    /**
     * @return the session cookie of a successful login, else null
     */
    static String login(String user, String password, String code) throws Exception {
        // The parameters are not URL-encoded; the verification code is added only when one is
        // given.
        String body = "userName=" + user + "&userPassword=" + password + (code == null ? "" : "&verificationCode=" + code);
        String response = request("POST", "/admin/login", null, "application/x-www-form-urlencoded", body.getBytes(StandardCharsets.UTF_8));
        String setCookie = header(response, "Set-Cookie");
        // Success is recognised only as a 302 that sets a cookie. E.g. "s=1; Path=/admin" gives
        // "s=1".
        return status(response) == 302 && setCookie != null ? setCookie.split(";")[0] : null;
    }

    static int status(String response) {
        // Splits at every space; element 1 is the status code.
        return Integer.parseInt(response.split(" ")[1]);
    }

    static String header(String response, String name) {
        // Searches the header block without its final CRLF. An answer without a blank line gives
        // -1 here, and substring then throws.
        Matcher matcher = Pattern.compile("(?im)^" + name + ": *([^\r\n]*)").matcher(response.substring(0, response.indexOf("\r\n\r\n")));
        return matcher.find() ? matcher.group(1) : null;
    }

    static String element(String response, String name) {
        // Finds the first element with that name, attributes allowed, and returns its text if the
        // text holds no '<'. A self-closing form such as <AUTHENTICATION_TOKEN/> does not match
        // and gives null.
        Matcher matcher = Pattern.compile("<" + name + "[^>]*>([^<]*)</" + name + ">").matcher(response);
        return matcher.find() ? matcher.group(1) : null;
    }

    @Test
    void loginAndLogout() throws Exception {
        // An anonymous request to a console page gets the login form, and the form carries the
        // requested path.
        String anonymous = request("GET", "/admin/logfiles", null, null, null);
        assertTrue(anonymous.contains("name=\"userPassword\"") && anonymous.contains("/admin/logfiles"), anonymous);
        assertEquals(null, login("administrator", "wrong", null));
        String session = login("administrator", "admin", null);
        assertTrue(request("GET", "/admin/", session, null, null).contains("Administrator Console"));
        // Logout answers with a redirect. The same cookie then gets the login form again, so the
        // server drops the session and not just the browser side.
        assertEquals(302, status(request("GET", "/admin/logout", session, null, null)));
        assertTrue(request("GET", "/admin/", session, null, null).contains("name=\"userPassword\""));
    }

    @Test
    void pagesRenderTheirOwnData() throws Exception {
        assertTrue(get("/admin/AjaxReply?action=getAboutLicenseInformationContent").contains("SERIAL_NUMBER"));
        assertTrue(get("/admin/AjaxReply?action=getAboutLicenseAgreementContent").contains("This file holds the licence agreement"));
        assertTrue(get("/admin/AjaxReply?action=getAboutInformationContent").contains("<h1>About</h1>"));

        assertTrue(get("/admin/logfiles").contains("MuseProxyStatistics.log"));
        String filtered = get("/admin/logfiles?fileName=*Access*");
        assertTrue(filtered.contains("[type=access]") && !filtered.contains("[type=statistics]"), filtered);
        // The log download comes back as a zip; "PK" is the ZIP local header signature.
        String zip = get("/admin/logfiles?action=download&downloadedLogFiles=MuseProxy.log");
        assertEquals("application/zip", header(zip, "Content-Type").split(";")[0]);
        assertTrue(zip.contains("PK"));

        // A host in the proxy's rewritten form. Over http it unrewrites to the original URL; over
        // https the page asks for the '-' separator instead.
        String rewritten = "//s1.y.http.www.example.com.127.0.0.1:" + proxy.home.port + "/path";
        assertTrue(get("/admin/UnRewriteURL?do=unrewriteUrl&value=" + URLEncoder.encode("http:" + rewritten, "UTF-8")).contains("<pre>http://www.example.com/path</pre>"));
        assertTrue(get("/admin/UnRewriteURL?do=unrewriteUrl&value=" + URLEncoder.encode("https:" + rewritten, "UTF-8")).contains("the '-' separator must be used"));
        assertTrue(get("/admin/limits/usageLimitsRules").contains("<h1>Usage Limits Rules</h1>"));
        assertTrue(get("/admin/limits/usageLimitsCounters").contains("<h1>Usage Limits Counters</h1>"));
        assertTrue(get("/admin/limits/usageLimitsSuspendedUsers").contains("<h1>Suspended Users</h1>"));
        assertTrue(get("/admin/cache/files").contains("FILES [serverIP=127.0.0.1]"));
        assertTrue(get("/admin/cache/stats").contains("<th>ENTRIES</th>"));
        String ipLocation = get("/admin/IPLocation");
        assertTrue(ipLocation.contains("<h1>IP Location</h1>") && ipLocation.contains("proxy/ext/GeoIP/GeoLite2-Country.mmdb"), ipLocation);
        assertTrue(get("/admin/LTI13Auth").contains("<h1>LTI 1.3</h1>"));
        assertTrue(get("/admin/advanced/VM?action=gc").contains("freeMemory"));

        String policy = "grant { permission java.util.PropertyPermission \"x\", \"read\"; };";
        // The posted policy text must be saved unchanged to proxy/java.policy, as the next line
        // compares.
        assertTrue(post("/admin/JaasPolicy", "action", "updateTextFile", "textEdit", policy).contains("PropertyPermission"));
        assertEquals(policy, Files.readString(proxy.home.file("proxy/java.policy")));
    }

    @Test
    void logFilesPageRendersWithADateFilterInAnotherLayout() throws Exception {
        // With a lastModifiedTimeFrom filter the page must still render and list the statistics
        // log.
        String page = get("/admin/logfiles?lastModifiedTimeFrom=2026-12-15");
        assertTrue(page.contains("MuseProxyStatistics.log"), page);
    }

    @Test
    void keyStores() throws Exception {
        // Creates a PKCS12 keystore file proxy/keystores/test holding an RSA key pair with a
        // certificate for common name localhost, valid one year.
        String saved = post("/admin/keyStore/actions", "action", "save", "key-store-name", "test", "key-store-password", "secret1",
                "key-store-retype-password", "secret1", "alias", "site", "certificate-common-name", "localhost", "certificate-validity", "1",
                "certificate-validity-type", "year", "encryption-algorithm", "RSA", "key-size", "2048", "certificate-signature-algorithm", "SHA256withRSA");
        assertTrue(saved.contains("succesfully created"), saved);
        assertTrue(get("/admin/keyStore/AvailableKeyStores").contains("[fullPath=${MUSE_HOME}/proxy/keystores/test]"));
        // The CSR and the certificate below are both read under the alias localhost, the common
        // name given above.
        assertTrue(get("/admin/keyStore/actions?action=download-csr&path=test&alias=localhost").contains("BEGIN CERTIFICATE REQUEST"));

        // Reads the saved file directly, to take the certificate and private key bytes to import
        // as a second keystore.
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(proxy.home.file("proxy/keystores/test").toFile())) {
            keyStore.load(in, "secret1".toCharArray());
        }
        String boundary = "XyZ";
        StringBuilder body = new StringBuilder();
        // The DER bytes travel as ISO-8859-1 strings, so every byte survives the string step and
        // the final getBytes.
        String[][] fields = {{"key-store-name", "imported"}, {"key-store-password", "secret2"}, {"alias", "copy"},
                {"certificate-der", new String(keyStore.getCertificate("localhost").getEncoded(), StandardCharsets.ISO_8859_1)},
                {"key-der", new String(keyStore.getKey("localhost", "secret1".toCharArray()).getEncoded(), StandardCharsets.ISO_8859_1)}};
        for (String[] field : fields) {
            // Every field is sent as a file part with filename "f".
            body.append("--").append(boundary).append("\r\nContent-Disposition: form-data; name=\"").append(field[0]).append("\"; filename=\"f\"\r\n\r\n").append(field[1]).append("\r\n");
        }
        // The closing delimiter, with "--" after the boundary, ends the multipart body.
        body.append("--").append(boundary).append("--\r\n");
        String imported = request("POST", "/admin/keyStore/actions?action=import", cookie, "multipart/form-data; boundary=" + boundary, body.toString().getBytes(StandardCharsets.ISO_8859_1));
        assertTrue(imported.contains("uploaded successfully"), imported);

        // Assigns the test keystore, by its ${MUSE_HOME} path and password, to the address
        // 127.0.0.1.
        assertTrue(post("/admin/keyStore/actions", "action", "add-new-ip", "ip", "127.0.0.1", "fullPath", "${MUSE_HOME}/proxy/keystores/test", "password", "secret1").contains("success"));
        assertTrue(get("/admin/keyStore/AssignedKeyStores").contains("[ip=127.0.0.1]"));
    }

    @Test
    void ajaxActions() throws Exception {
        assertTrue(get("/admin/AjaxReply?action=getVersion&name=museproxyfilters").contains("<ERROR>"));
        // A generated token must be non-empty. Deleting it by its id gives back an empty
        // self-closing element.
        String token = element(get("/admin/AjaxReply?action=generateAuthenticationToken"), "AUTHENTICATION_TOKEN");
        assertFalse(token.isEmpty());
        assertTrue(get("/admin/AjaxReply?action=deleteAuthenticationToken&authenticationTokenId=" + token).contains("<AUTHENTICATION_TOKEN/>"));
        assertTrue(get("/admin/AjaxReply?action=proxyPACCacheClean").contains("The Proxy PAC Cache was cleaned."));
        // Each refresh action must answer with a message of type info; the action name goes into
        // the failure text.
        for (String refresh : new String[] {"refreshApplications", "refreshCHH", "refreshNonApps", "refreshConfig", "refreshClassLoader", "refreshPolicy"}) {
            String response = get("/admin/AjaxReply?action=" + refresh);
            assertTrue(response.contains("type=\"info\""), refresh + ": " + response);
        }

        // Encrypting with DES and Base64 and then decrypting the result must give back the
        // original password.
        String encrypted = element(post("/admin/AjaxReply", "action", "encryptPassword", "password", "p@ss", "algorithm", "DES", "encoding", "Base64"), "ENCRYPTED_PASSWORD");
        assertEquals("p@ss", element(post("/admin/AjaxReply", "action", "decryptPassword", "password", encrypted, "algorithm", "DES", "encoding", "Base64"), "UNENCRYPTED_PASSWORD"));
        assertTrue(post("/admin/AjaxReply", "action", "generateHMACLink", "customParametersOrder", "user", "user", "u1", "algorithm", "HmacSHA256", "message", "m",
                "secret", "s", "introducedApplicationID", "Demo", "proxyURL", "http://127.0.0.1").contains("<GENERATED_LINK_HMAC>http://127.0.0.1/"));
        // The expected text is \Qa.b\E; the Java literal doubles the backslashes.
        assertTrue(post("/admin/AjaxReply", "action", "escapeRegexFind", "str", "a.b").contains("<ESCAPED>\\Qa.b\\E</ESCAPED>"));
        // With FIND b and REPLACE x, the input abc becomes axc.
        assertTrue(post("/admin/AjaxReply", "action", "evaluateRegex", "input", "abc", "FIND", "b", "REPLACE", "x", "rewritingPatterns", "a", "useRF", "false",
                "url", "", "rewriteByHost", "false").contains("axc"));

        // The passwords.xml entry for jane is added, renamed, read back with its group and given a
        // new TOTP secret, which must then appear in the file. A six-digit TOTP password is
        // generated from it, and after deletion the file no longer mentions jane.
        String added = post("/admin/AjaxReply", "action", "passwordsXMLAddEntry", "userID", "jane", "password", "pw", "encryption", "SHA", "name", "Jane", "group", "staff");
        assertTrue(added.contains("<STATUS>OK</STATUS>"), added);
        assertTrue(post("/admin/AjaxReply", "action", "passwordsXMLUpdateEntry", "userID", "jane", "name", "Jane Doe", "group", "staff").contains("Jane Doe"));
        assertTrue(post("/admin/AjaxReply", "action", "passwordsXMLEditEntry", "userID", "jane").contains("<GROUP>staff</GROUP>"));
        String secret = element(post("/admin/AjaxReply", "action", "updateTOTPSecret", "userID", "jane"), "TOTP_SECRET");
        assertTrue(Files.readString(proxy.home.file("proxy/passwords.xml")).contains(secret));
        assertTrue(post("/admin/AjaxReply", "action", "generateTOTPPassword", "userID", "jane").matches("(?s).*<TOTP_PASSWORD>\\d{6}</TOTP_PASSWORD>.*"));
        assertTrue(post("/admin/AjaxReply", "action", "passwordsXMLDeleteEntry", "userID", "jane").contains("<STATUS>OK</STATUS>"));
        assertFalse(Files.readString(proxy.home.file("proxy/passwords.xml")).contains("jane"));

        // A multipart request whose action part names the serial file update and whose file part
        // is not a licence; the proxy must refuse it.
        String upload = "--B\r\nContent-Disposition: form-data; name=\"action\"\r\n\r\nupdateSerialPropertiesFile\r\n"
                + "--B\r\nContent-Disposition: form-data; name=\"newSerialPropertiesFile\"; filename=\"serial.properties\"\r\n\r\nnot a licence\r\n--B--\r\n";
        String refused = request("POST", "/admin/AjaxReply", cookie, "multipart/form-data; boundary=B", upload.getBytes(StandardCharsets.ISO_8859_1));
        assertTrue(refused.contains("not valid"), refused);
    }

    @Test
    void jmxClientReadsAnAttributeAndInvokesAnOperation() throws Exception {
        JMXServiceURL url = new JMXServiceURL("service:jmx:rmi:///jndi/rmi://127.0.0.1:" + jmxPort + "/jmxrmi");
        try (JMXConnector connector = JMXConnectorFactory.connect(url)) {
            MBeanServerConnection connection = connector.getMBeanServerConnection();
            ObjectName log = new ObjectName("com.soldetix.muse.proxy:type=Log,name=\"MuseProxy.log\"");
            // The attribute reads 7 before and 15 after setLoggingLevel("DEBUG"). The change stays
            // on the shared proxy for the tests that run after this one.
            assertEquals(7, connection.getAttribute(log, "LoggingLevel"));
            connection.invoke(log, "setLoggingLevel", new Object[] {"DEBUG"}, new String[] {"java.lang.String"});
            assertEquals(15, connection.getAttribute(log, "LoggingLevel"));
            // At least one MBean of type Administrator must be registered in the web context
            // domain.
            assertTrue(connection.queryNames(new ObjectName("com.soldetix.muse.proxy.handler.web.context:type=Administrator,*"), null).size() > 0);
        }
    }

    @Test
    void cacheFilesPageListsEveryCachedEntryAcrossPagesAndFiltersBySize() throws Exception {
        // Absolute origin URLs are sent to the proxy port without a cookie, so the proxy fetches
        // each one and the page cache stores it.
        String url = "http://127.0.0.1:" + origin.getAddress().getPort() + "/cached/";
        for (int size : new int[] {10, 200, 3000}) {
            request("GET", url + size, null, null, null);
        }
        // With two per page, the first page holds the 10 and 200 byte entries, and start=3 reaches
        // the third entry, 3000. total counts all three entries.
        String first = get("/admin/cache/files?perPage=2");
        String second = get("/admin/cache/files?perPage=2&start=3");
        assertTrue(first.contains("[total=3]"), first);
        // The '<' after each size pins the end of the URL text in the page.
        assertTrue(first.contains(url + "10<") && first.contains(url + "200<") && second.contains(url + "3000<"), first + second);
        // sizeMin=1000 keeps only the 3000-byte entry.
        String large = get("/admin/cache/files?sizeMin=1000");
        assertTrue(large.contains("[total=1]") && large.contains(url + "3000<"), large);
    }

    @Test
    void ipLocationOfPublicAddressesFromTheCountryDatabase() throws Exception {
        assertEquals("GB", element(get("/admin/AjaxReply?action=getLocationDetails&ip=81.2.69.160"), "COUNTRY_CODE"));
        assertEquals("United States", element(get("/admin/AjaxReply?action=getLocationDetails&ip=216.160.83.56"), "COUNTRY_NAME"));
        assertEquals("Unable to get the country location details.", element(get("/admin/AjaxReply?action=getLocationDetails&ip=8.8.8.8"), "ERROR"));
    }

    @Test
    void encryptFormAndLtiPageRenderTheirValues() throws Exception {
        // (?s) lets .*? span lines; the lazy match stops at the first </form> of the console page.
        Matcher form = Pattern.compile("(?s)<form.*?</form>").matcher(get("/admin/"));
        assertTrue(form.find() && form.group().contains("encryptPassword"));
        // what a browser sends: the first option of each list
        Matcher algorithm = Pattern.compile("name=\"algorithm\"><option>([^<]*)<").matcher(form.group());
        Matcher encoding = Pattern.compile("name=\"encoding\"><option>([^<]*)<").matcher(form.group());
        assertTrue(algorithm.find() && encoding.find(), form.group());
        String encrypted = post("/admin/AjaxReply", "action", "encryptPassword", "password", "admin", "algorithm", algorithm.group(1), "encoding", encoding.group(1));
        // Encrypting "admin" with the form's default algorithm and encoding must give this fixed
        // value, so the defaults produce a repeatable result.
        assertEquals("0DAgIoQAyaVbI1MLZbh7hVmEcPi=", element(encrypted, "ENCRYPTED_PASSWORD"), encrypted);

        String lti = get("/admin/LTI13Auth");
        // The LTI page embeds an iframe. Its src, fetched with the admin cookie, must return the
        // lti.properties content written in start().
        Matcher frame = Pattern.compile("<iframe[^>]*src=\"([^\"]+)\"").matcher(lti);
        assertTrue(frame.find(), lti);
        assertTrue(get(frame.group(1)).endsWith("client_id=lti-client-7\n"));
    }

    /**
     * A MaxMind DB file of countries (IPv4, 24-bit records): each entry is a network
     * "a.b.c.d/length", its ISO code and its English name.
     */
    static byte[] countryDatabase(String[]... networks) throws Exception {
        // the children of each node: a node, -1 for none, or -2 - n for the data of network n
        List<int[]> nodes = new ArrayList<int[]>();
        // Node 0 is the root, where an IPv4 lookup starts; both of its children start empty.
        nodes.add(new int[] {-1, -1});
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        List<Integer> offsets = new ArrayList<Integer>();
        for (int n = 0; n < networks.length; n++) {
            // Only the part before '/' is the address, and its bytes are read most significant
            // first.
            byte[] address = InetAddress.getByName(networks[n][0].split("/")[0]).getAddress();
            int length = Integer.parseInt(networks[n][0].split("/")[1]);
            int node = 0;
            for (int bit = 0; bit < length; bit++) {
                // Bit number bit of the address, the high bit of each byte first. For 81
                // (01010001), bit 0 is 0 and bit 1 is 1.
                int side = (address[bit / 8] >> (7 - bit % 8)) & 1;
                if (bit == length - 1) {
                    // The last prefix bit holds the data marker -2 - n, so network 0 stores -2 and
                    // network 1 stores -3, and n comes back as -2 - child.
                    nodes.get(node)[side] = -2 - n;
                } else {
                    // A missing child gets a new node. With 81.x and 216.x, which differ in the
                    // first bit, each network adds 23 nodes below the root, 47 nodes in all.
                    if (nodes.get(node)[side] < 0) {
                        nodes.add(new int[] {-1, -1});
                        nodes.get(node)[side] = nodes.size() - 1;
                    }
                    node = nodes.get(node)[side];
                }
            }
            // The data of network n starts at the data section's current size, taken before the
            // data is written.
            offsets.add(data.size());
            mmdb(data, Map.of("country", Map.of("iso_code", networks[n][1], "names", Map.of("en", networks[n][2]))));
        }
        ByteArrayOutputStream db = new ByteArrayOutputStream();
        for (int[] node : nodes) {
            for (int child : node) {
                // A node child is written as its index. An empty child is written as node_count
                // (47 in the example), which the format reads as no data. Data is written as
                // node_count + 16 + offset, the 16 skipping the separator, so network 0 gets 63.
                int record = child >= 0 ? child : child == -1 ? nodes.size() : nodes.size() + 16 + offsets.get(-2 - child);
                // 24-bit records, big-endian: three bytes per record, six per node.
                db.write(new byte[] {(byte) (record >> 16), (byte) (record >> 8), (byte) record});
            }
        }
        // Sixteen zero bytes separate the tree from the data section, which is why data records
        // add 16.
        db.write(new byte[16]);
        data.writeTo(db);
        // The metadata marker of the MaxMind DB format; the metadata map written next follows it.
        db.write(new byte[] {(byte) 0xAB, (byte) 0xCD, (byte) 0xEF});
        db.write("MaxMind.com".getBytes(StandardCharsets.US_ASCII));
        // The value types decide the encoding: the Integer node_count becomes a uint32, the Shorts
        // become uint16 values and the Long build_epoch becomes a uint64.
        mmdb(db, Map.of("node_count", nodes.size(), "record_size", (short) 24, "ip_version", (short) 4, "database_type", "Test-Country",
                "languages", List.of("en"), "binary_format_major_version", (short) 2, "binary_format_minor_version", (short) 0,
                "build_epoch", System.currentTimeMillis() / 1000, "description", Map.of("en", "test")));
        return db.toByteArray();
    }

    /**
     * Writes a value of the MaxMind DB data section: a String, a Map, a List, a Short (uint16),
     * an Integer (uint32) or a Long (uint64).
     */
    static void mmdb(ByteArrayOutputStream out, Object value) {
        if (value instanceof String) {
            byte[] bytes = ((String) value).getBytes(StandardCharsets.UTF_8);
            // The control byte holds the type in its top three bits and the size in its low five,
            // e.g. "GB" gives 2 << 5 | 2 = 66. A string must stay under 29 bytes, because no
            // extended size bytes are written.
            out.write(2 << 5 | bytes.length);
            out.writeBytes(bytes);
        } else if (value instanceof Map) {
            // Type 7 (map), with the entry count in the low five bits, followed by each key and
            // value in turn.
            out.write(7 << 5 | ((Map<?, ?>) value).size());
            ((Map<?, ?>) value).forEach((k, v) -> {
                mmdb(out, k);
                mmdb(out, v);
            });
        } else if (value instanceof List) {
            // Arrays use an extended type: the first byte has type bits 0 and the size, and the
            // next byte holds 11 - 7 = 4.
            out.write(((List<?>) value).size());
            out.write(11 - 7);
            ((List<?>) value).forEach(v -> mmdb(out, v));
        } else {
            // A Short is written as 2 bytes with type 5 (uint16) and an Integer as 4 bytes with
            // type 6 (uint32). Any other Number is written as 8 bytes.
            int size = value instanceof Short ? 2 : value instanceof Integer ? 4 : 8;
            if (size == 8) {
                // The 8-byte uint64 is also an extended type: 8 in the low bits, then 9 - 7 = 2.
                out.write(size);
                out.write(9 - 7);
            } else {
                out.write((size == 2 ? 5 : 6) << 5 | size);
            }
            for (int i = size - 1; i >= 0; i--) {
                // Writes the bytes most significant first; write keeps the low eight bits. E.g.
                // Integer 47 gives 0xC4, then 0, 0, 0, 47.
                out.write((int) (((Number) value).longValue() >> (8 * i)));
            }
        }
    }

    @Test
    void pageRequestWithAMissingParameterAnswersWithItsMessage() throws Exception {
        // Without the ip parameter the page answers with its required-field message. The VM page
        // without an action still answers 200.
        assertTrue(get("/admin/AjaxReply?action=getLocationDetails").contains("IP field is required!"));
        assertEquals(200, status(get("/admin/advanced/VM")));
    }
}
