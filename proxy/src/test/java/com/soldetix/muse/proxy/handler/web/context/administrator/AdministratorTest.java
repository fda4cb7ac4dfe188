package com.soldetix.muse.proxy.handler.web.context.administrator;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.soldetix.muse.proxy.ProxyTestSupport;

import java.io.FileInputStream;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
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

    static ProxyTestSupport.Running proxy;
    static int jmxPort;
    static String cookie;

    @BeforeAll
    static void start() throws Exception {
        ProxyTestSupport.Home home = ProxyTestSupport.home();
        jmxPort = ProxyTestSupport.freePort();
        home.set("proxy/MuseProxy.xml", "<JMX_ENABLED>false</JMX_ENABLED>", "<JMX_ENABLED>true</JMX_ENABLED>");
        home.set("proxy/MuseProxy.xml", "<JMX_PORT>9798</JMX_PORT>", "<JMX_PORT>" + jmxPort + "</JMX_PORT><RMI_SERVER_ADDRESS>127.0.0.1</RMI_SERVER_ADDRESS>");
        proxy = home.start();
        cookie = login("administrator", "admin", null);
    }

    @AfterAll
    static void stop() throws Exception {
        proxy.close();
    }

    static String request(String method, String path, String cookie, String contentType, byte[] body) throws Exception {
        String head = method + " " + path + " HTTP/1.1\r\nHost: 127.0.0.1:" + proxy.home.port + "\r\n"
                + (cookie == null ? "" : "Cookie: " + cookie + "\r\n")
                + (body == null ? "" : "Content-Type: " + contentType + "\r\nContent-Length: " + body.length + "\r\n")
                + "Connection: close\r\n\r\n";
        return ProxyTestSupport.exchange(proxy.home.port, head + (body == null ? "" : new String(body, StandardCharsets.ISO_8859_1)));
    }

    static String get(String path) throws Exception {
        return request("GET", path, cookie, null, null);
    }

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
        String body = "userName=" + user + "&userPassword=" + password + (code == null ? "" : "&verificationCode=" + code);
        String response = request("POST", "/admin/login", null, "application/x-www-form-urlencoded", body.getBytes(StandardCharsets.UTF_8));
        String setCookie = header(response, "Set-Cookie");
        return status(response) == 302 && setCookie != null ? setCookie.split(";")[0] : null;
    }

    static int status(String response) {
        return Integer.parseInt(response.split(" ")[1]);
    }

    static String header(String response, String name) {
        Matcher matcher = Pattern.compile("(?im)^" + name + ": *([^\r\n]*)").matcher(response.substring(0, response.indexOf("\r\n\r\n")));
        return matcher.find() ? matcher.group(1) : null;
    }

    static String element(String response, String name) {
        Matcher matcher = Pattern.compile("<" + name + "[^>]*>([^<]*)</" + name + ">").matcher(response);
        return matcher.find() ? matcher.group(1) : null;
    }

    @Test
    void loginAndLogout() throws Exception {
        String anonymous = request("GET", "/admin/logfiles", null, null, null);
        assertTrue(anonymous.contains("name=\"userPassword\"") && anonymous.contains("/admin/logfiles"), anonymous);
        assertEquals(null, login("administrator", "wrong", null));
        String session = login("administrator", "admin", null);
        assertTrue(request("GET", "/admin/", session, null, null).contains("Administrator Console"));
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
        String zip = get("/admin/logfiles?action=download&downloadedLogFiles=MuseProxy.log");
        assertEquals("application/zip", header(zip, "Content-Type").split(";")[0]);
        assertTrue(zip.contains("PK"));

        String rewritten = "//s1.y.http.www.example.com.127.0.0.1:" + proxy.home.port + "/path";
        assertTrue(get("/admin/UnRewriteURL?do=unrewriteUrl&value=" + URLEncoder.encode("http:" + rewritten, "UTF-8")).contains("<pre>http://www.example.com/path</pre>"));
        assertTrue(get("/admin/UnRewriteURL?do=unrewriteUrl&value=" + URLEncoder.encode("https:" + rewritten, "UTF-8")).contains("the '-' separator must be used"));
        assertTrue(get("/admin/limits/usageLimitsRules").contains("<h1>Usage Limits Rules</h1>"));
        assertTrue(get("/admin/limits/usageLimitsCounters").contains("<h1>Usage Limits Counters</h1>"));
        assertTrue(get("/admin/limits/usageLimitsSuspendedUsers").contains("<h1>Suspended Users</h1>"));
        assertTrue(get("/admin/cache/files").contains("FILES [serverIP=127.0.0.1] [total=0]"));
        assertTrue(get("/admin/cache/stats").contains("<th>ENTRIES</th>"));
        assertTrue(get("/admin/IPLocation").contains("<h1>IP Location</h1>"));
        assertTrue(get("/admin/LTI13Auth").contains("<h1>LTI 1.3</h1>"));
        assertTrue(get("/admin/advanced/VM?action=gc").contains("freeMemory"));

        String policy = "grant { permission java.util.PropertyPermission \"x\", \"read\"; };";
        assertTrue(post("/admin/JaasPolicy", "action", "updateTextFile", "textEdit", policy).contains("PropertyPermission"));
        assertEquals(policy, Files.readString(proxy.home.file("proxy/java.policy")));
    }

    @Test
    void keyStores() throws Exception {
        String saved = post("/admin/keyStore/actions", "action", "save", "key-store-name", "test", "key-store-password", "secret1",
                "key-store-retype-password", "secret1", "alias", "site", "certificate-common-name", "localhost", "certificate-validity", "1",
                "certificate-validity-type", "year", "encryption-algorithm", "RSA", "key-size", "2048", "certificate-signature-algorithm", "SHA256withRSA");
        assertTrue(saved.contains("succesfully created"), saved);
        assertTrue(get("/admin/keyStore/AvailableKeyStores").contains("[fullPath=${MUSE_HOME}/proxy/keystores/test]"));
        assertTrue(get("/admin/keyStore/actions?action=download-csr&path=test&alias=localhost").contains("BEGIN CERTIFICATE REQUEST"));

        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(proxy.home.file("proxy/keystores/test").toFile())) {
            keyStore.load(in, "secret1".toCharArray());
        }
        String boundary = "XyZ";
        StringBuilder body = new StringBuilder();
        String[][] fields = {{"key-store-name", "imported"}, {"key-store-password", "secret2"}, {"alias", "copy"},
                {"certificate-der", new String(keyStore.getCertificate("localhost").getEncoded(), StandardCharsets.ISO_8859_1)},
                {"key-der", new String(keyStore.getKey("localhost", "secret1".toCharArray()).getEncoded(), StandardCharsets.ISO_8859_1)}};
        for (String[] field : fields) {
            body.append("--").append(boundary).append("\r\nContent-Disposition: form-data; name=\"").append(field[0]).append("\"; filename=\"f\"\r\n\r\n").append(field[1]).append("\r\n");
        }
        body.append("--").append(boundary).append("--\r\n");
        String imported = request("POST", "/admin/keyStore/actions?action=import", cookie, "multipart/form-data; boundary=" + boundary, body.toString().getBytes(StandardCharsets.ISO_8859_1));
        assertTrue(imported.contains("uploaded successfully"), imported);

        assertTrue(post("/admin/keyStore/actions", "action", "add-new-ip", "ip", "127.0.0.1", "fullPath", "${MUSE_HOME}/proxy/keystores/test", "password", "secret1").contains("success"));
        assertTrue(get("/admin/keyStore/AssignedKeyStores").contains("[ip=127.0.0.1]"));
    }

    @Test
    void ajaxActions() throws Exception {
        assertTrue(get("/admin/AjaxReply?action=getVersion&name=museproxyfilters").contains("<ERROR>"));
        String token = element(get("/admin/AjaxReply?action=generateAuthenticationToken"), "AUTHENTICATION_TOKEN");
        assertFalse(token.isEmpty());
        assertTrue(get("/admin/AjaxReply?action=deleteAuthenticationToken&authenticationTokenId=" + token).contains("<AUTHENTICATION_TOKEN/>"));
        assertTrue(get("/admin/AjaxReply?action=proxyPACCacheClean").contains("The Proxy PAC Cache was cleaned."));
        for (String refresh : new String[] {"refreshApplications", "refreshCHH", "refreshNonApps", "refreshConfig", "refreshClassLoader", "refreshPolicy"}) {
            String response = get("/admin/AjaxReply?action=" + refresh);
            assertTrue(response.contains("type=\"info\""), refresh + ": " + response);
        }

        String encrypted = element(post("/admin/AjaxReply", "action", "encryptPassword", "password", "p@ss", "algorithm", "DES", "encoding", "Base64"), "ENCRYPTED_PASSWORD");
        assertEquals("p@ss", element(post("/admin/AjaxReply", "action", "decryptPassword", "password", encrypted, "algorithm", "DES", "encoding", "Base64"), "UNENCRYPTED_PASSWORD"));
        assertTrue(post("/admin/AjaxReply", "action", "generateHMACLink", "customParametersOrder", "user", "user", "u1", "algorithm", "HmacSHA256", "message", "m",
                "secret", "s", "introducedApplicationID", "Demo", "proxyURL", "http://127.0.0.1").contains("<GENERATED_LINK_HMAC>http://127.0.0.1/"));
        assertTrue(post("/admin/AjaxReply", "action", "escapeRegexFind", "str", "a.b").contains("<ESCAPED>\\Qa.b\\E</ESCAPED>"));
        assertTrue(post("/admin/AjaxReply", "action", "evaluateRegex", "input", "abc", "FIND", "b", "REPLACE", "x", "rewritingPatterns", "a", "useRF", "false",
                "url", "", "rewriteByHost", "false").contains("axc"));

        String added = post("/admin/AjaxReply", "action", "passwordsXMLAddEntry", "userID", "jane", "password", "pw", "encryption", "SHA", "name", "Jane", "group", "staff");
        assertTrue(added.contains("<STATUS>OK</STATUS>"), added);
        assertTrue(post("/admin/AjaxReply", "action", "passwordsXMLUpdateEntry", "userID", "jane", "name", "Jane Doe", "group", "staff").contains("Jane Doe"));
        assertTrue(post("/admin/AjaxReply", "action", "passwordsXMLEditEntry", "userID", "jane").contains("<GROUP>staff</GROUP>"));
        String secret = element(post("/admin/AjaxReply", "action", "updateTOTPSecret", "userID", "jane"), "TOTP_SECRET");
        assertTrue(Files.readString(proxy.home.file("proxy/passwords.xml")).contains(secret));
        assertTrue(post("/admin/AjaxReply", "action", "generateTOTPPassword", "userID", "jane").matches("(?s).*<TOTP_PASSWORD>\\d{6}</TOTP_PASSWORD>.*"));
        assertTrue(post("/admin/AjaxReply", "action", "passwordsXMLDeleteEntry", "userID", "jane").contains("<STATUS>OK</STATUS>"));
        assertFalse(Files.readString(proxy.home.file("proxy/passwords.xml")).contains("jane"));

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
            assertEquals(7, connection.getAttribute(log, "LoggingLevel"));
            connection.invoke(log, "setLoggingLevel", new Object[] {"DEBUG"}, new String[] {"java.lang.String"});
            assertEquals(15, connection.getAttribute(log, "LoggingLevel"));
            assertTrue(connection.queryNames(new ObjectName("com.soldetix.muse.proxy.handler.web.context:type=Administrator,*"), null).size() > 0);
        }
    }

    @Test
    void pageRequestWithAMissingParameterAnswersWithItsMessage() throws Exception {
        assertTrue(get("/admin/AjaxReply?action=getLocationDetails").contains("IP field is required!"));
        assertEquals(200, status(get("/admin/advanced/VM")));
    }
}
