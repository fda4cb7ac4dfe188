/*
 * Starts the identity application once per JVM in embedded Tomcat and gives tests the means to
 * drive it. start() drops the test database and starts a GreenMail SMTP server and the IdmServices
 * server. It points the application at them through system properties, then launches it with
 * TestInitializer, whose TestLicense bean lets tests settle the licence check through the shared
 * licensed flag. Browser talks HTTP to base with its own cookies and a CSRF token read from the
 * login page, while jdbc(), userId() and the mail helpers inspect the database and the received
 * mail. start() must run first, since base, tomcat, mail and services stay null until then.
 */
package com.soldetix.muse.idm;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;
import com.soldetix.muse.idm.licensing.LicenseService;
import com.soldetix.muse.idm.licensing.LicenseServiceImpl;
import com.soldetix.muse.stubs.idmservices.IdmServices;

import java.net.CookieManager;
import java.net.ServerSocket;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.util.Map;
import java.util.StringJoiner;

import javax.mail.internet.MimeMessage;

import org.apache.catalina.Context;
import org.apache.catalina.startup.Tomcat;
import org.mockito.Mockito;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Primary;
import org.springframework.web.context.WebApplicationContext;
import org.springframework.web.context.support.WebApplicationContextUtils;

/**
 * The application served once for all tests: a fresh MariaDB database, GreenMail as SMTP server,
 * the outside-service stand-in, and the test's own licence answer.
 */
public final class IdmTestServer {

    public static final String ADMIN = "admin@example.org";
    public static final String ADMIN_PASSWORD = "Admin-2026-pass";

    /** The test's licence answer: true accepts, false leaves the check to the application's own service. */
    public static volatile boolean licensed = true;

    public static GreenMail mail;
    public static IdmServices services;
    public static Tomcat tomcat;
    public static String base;

    private IdmTestServer() {
    }

    /**
     * The early return under synchronized makes every test class in the JVM share one server;
     * tomcat is assigned last, so a start that throws is tried again on the next call.
     */
    public static synchronized void start() throws Exception {
        if (tomcat != null) {
            return;
        }
        // Connects to the MariaDB server rather than a database so idm_test can be dropped;
        // jdbc.url below has createDatabaseIfNotExist=true, so the application starts on a new,
        // empty idm_test.
        try (Connection connection = DriverManager.getConnection("jdbc:mariadb://127.0.0.1:3306/", "root", "")) {
            connection.createStatement().execute("DROP DATABASE IF EXISTS idm_test");
        }
        mail = new GreenMail(new ServerSetup(freePort(), "127.0.0.1", ServerSetup.PROTOCOL_SMTP));
        mail.start();
        services = IdmServices.start(0, "local-secret-key");
        int port = freePort();
        base = "http://localhost:" + port;
        String local = "http://127.0.0.1:" + services.getPort();
        // Set before IdmLauncher.start so they are in place when the application starts; the
        // captcha URL keeps three %s slots for secret, response and remote address, and both
        // payment URLs lead to the IdmServices server.
        Map.of("jdbc.url", "jdbc:mariadb://127.0.0.1:3306/idm_test?createDatabaseIfNotExist=true",
                "mail.port", String.valueOf(mail.getSmtp().getPort()),
                "application.url", base, "entryPoint.url", base + "/",
                "captcha.verification.url", local + "/recaptcha/api/siteverify?secret=%s&response=%s&remoteip=%s",
                "payment.stripe.api.url", local, "payment.paystack.api.url", local)
                .forEach(System::setProperty);
        tomcat = IdmLauncher.start(port, TestInitializer.class);
    }

    /**
     * A new JdbcTemplate on each call over the application's own DataSource bean, so tests see
     * exactly the rows the running application sees.
     */
    public static org.springframework.jdbc.core.JdbcTemplate jdbc() {
        return new org.springframework.jdbc.core.JdbcTemplate(context().getBean(javax.sql.DataSource.class));
    }

    public static String userId(String email) {
        return jdbc().queryForObject("SELECT id FROM users WHERE email = ?", String.class, email);
    }

    public static WebApplicationContext context() {
        // Takes the host's first child as the application's context;
        // getRequiredWebApplicationContext throws IllegalStateException when no root Spring
        // context is attached.
        Context context = (Context) tomcat.getHost().findChildren()[0];
        return WebApplicationContextUtils.getRequiredWebApplicationContext(context.getServletContext());
    }

    /** Waits for the mails and returns the last one sent to the address. */
    public static MimeMessage lastMailTo(String address) throws Exception {
        // Polls up to 100 times 100 ms apart, about 10 seconds; the last message whose first
        // recipient equals the address wins. An earlier mail to the address ends the wait too, so
        // a caller expecting a newer mail must check its text itself.
        for (int i = 0; i < 100; i++) {
            MimeMessage found = null;
            for (MimeMessage message : mail.getReceivedMessages()) {
                if (message.getAllRecipients()[0].toString().equals(address)) {
                    found = message;
                }
            }
            if (found != null) {
                return found;
            }
            Thread.sleep(100);
        }
        throw new AssertionError("No mail to " + address);
    }

    /** The text of a mail, its parts joined. */
    public static String text(MimeMessage message) throws Exception {
        return text(message.getContent());
    }

    /**
     * Walks multiparts depth first and joins the text of the parts; a part that is neither String
     * nor Multipart, such as an attachment stream, adds nothing.
     */
    private static String text(Object content) throws Exception {
        if (content instanceof javax.mail.Multipart) {
            javax.mail.Multipart multipart = (javax.mail.Multipart) content;
            StringBuilder text = new StringBuilder();
            for (int i = 0; i < multipart.getCount(); i++) {
                text.append(text(multipart.getBodyPart(i).getContent()));
            }
            return text.toString();
        }
        return content instanceof String ? (String) content : "";
    }

    /** The first link of the mail to the address whose URL contains the text. */
    public static String link(String address, String contains) throws Exception {
        java.util.regex.Matcher links = java.util.regex.Pattern.compile("href=\"([^\"]+)\"").matcher(text(lastMailTo(address)));
        while (links.find()) {
            // Undoes the HTML entity and strips base, so href=base + "/confirm?a=1&amp;b=2" yields
            // "/confirm?a=1&b=2", ready for Browser.get.
            String link = links.group(1).replace("&amp;", "&");
            if (link.contains(contains)) {
                return link.replace(base, "");
            }
        }
        throw new AssertionError("No link with " + contains + " in the mail to " + address);
    }

    private static int freePort() throws Exception {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    /** The application's start with the test's licence answer added. */
    public static class TestInitializer extends IdmWebApplicationInitializer {
        @Override
        protected Class<?>[] getRootConfigClasses() {
            return new Class<?>[] {IdmApplicationConfiguration.class, TestLicense.class};
        }
    }

    @Configuration
    public static class TestLicense {
        @Bean
        @Primary
        public LicenseService testLicenseService() {
            // Mockito's default answer takes every call: while licensed is true, checkLicense
            // answers null without reaching the real service; every other method, and checkLicense
            // once the flag is false, runs by reflection on this LicenseServiceImpl. The flag is
            // read per call, so tests switch it without a restart.
            LicenseService real = new LicenseServiceImpl();
            LicenseService answer = Mockito.mock(LicenseService.class, invocation -> {
                if (licensed && invocation.getMethod().getName().equals("checkLicense")) {
                    return null;
                }
                return invocation.getMethod().invoke(real, invocation.getArguments());
            });
            return answer;
        }
    }

    /** A browser: its own cookies, no automatic redirects. */
    public static class Browser {
        /**
         * Separate CookieManagers keep each Browser's session apart; HttpClient never follows
         * redirects by default, so 3xx answers return with the Location that location() reads.
         */
        public final CookieManager cookies = new CookieManager();
        private final HttpClient client = HttpClient.newBuilder().cookieHandler(cookies).build();

        public HttpResponse<String> get(String path) throws Exception {
            return client.send(HttpRequest.newBuilder(URI.create(base + path)).build(), HttpResponse.BodyHandlers.ofString());
        }

        /**
         * nameValues alternate names and values, an odd count throwing
         * ArrayIndexOutOfBoundsException in form(); getting the token costs one more GET of /login
         * per post.
         */
        public HttpResponse<String> post(String path, String... nameValues) throws Exception {
            return send(HttpRequest.newBuilder(URI.create(base + path)).header("Content-Type", "application/x-www-form-urlencoded")
                    .POST(HttpRequest.BodyPublishers.ofString(form(withCsrf(nameValues)))).build());
        }

        public HttpResponse<String> postJson(String path, String json) throws Exception {
            return send(HttpRequest.newBuilder(URI.create(base + path)).header("Content-Type", "application/json")
                    .header("X-CSRF-TOKEN", csrf()).POST(HttpRequest.BodyPublishers.ofString(json)).build());
        }

        /** A multipart form with one file. */
        public HttpResponse<String> multipart(String path, String fileField, String fileName, String fileContent, String... nameValues)
                throws Exception {
            // The boundary is the fixed "b", so no value or file content may hold a line starting
            // "--b"; fields, CSRF token included, come first and the one file part ends with
            // "--b--".
            StringBuilder body = new StringBuilder();
            nameValues = withCsrf(nameValues);
            for (int i = 0; i < nameValues.length; i += 2) {
                body.append("--b\r\nContent-Disposition: form-data; name=\"").append(nameValues[i]).append("\"\r\n\r\n")
                        .append(nameValues[i + 1]).append("\r\n");
            }
            body.append("--b\r\nContent-Disposition: form-data; name=\"").append(fileField).append("\"; filename=\"")
                    .append(fileName).append("\"\r\nContent-Type: text/plain\r\n\r\n").append(fileContent).append("\r\n--b--\r\n");
            return send(HttpRequest.newBuilder(URI.create(base + path)).header("Content-Type", "multipart/form-data; boundary=b")
                    .POST(HttpRequest.BodyPublishers.ofString(body.toString())).build());
        }

        /** The fields with the CSRF token, as the application's pages put it in each form that posts. */
        private String[] withCsrf(String... nameValues) throws Exception {
            // ["email", "a"] becomes ["email", "a", "_csrf", token]; the caller's array is left as
            // it was.
            String[] fields = java.util.Arrays.copyOf(nameValues, nameValues.length + 2);
            fields[nameValues.length] = "_csrf";
            fields[nameValues.length + 1] = csrf();
            return fields;
        }

        /** The CSRF token of this browser's session, read from the form of the page that signing in shows. */
        public String csrf() throws Exception {
            // Follows at most five redirects that stay inside the application, which location()
            // leaves as paths starting with "/", until a page shows the _csrf field; otherwise the
            // result is an empty string.
            String path = "/login";
            for (int i = 0; i < 5 && path != null && path.startsWith("/"); i++) {
                HttpResponse<String> page = get(path);
                java.util.regex.Matcher token = java.util.regex.Pattern.compile("name=\"_csrf\" value=\"([^\"]+)\"").matcher(page.body());
                if (token.find()) {
                    return token.group(1);
                }
                path = location(page);
            }
            return "";
        }

        public HttpResponse<String> send(HttpRequest request) throws Exception {
            return client.send(request, HttpResponse.BodyHandlers.ofString());
        }

        /** Signs in and returns where the application sends the browser. */
        public String login(String email, String password, String... more) throws Exception {
            // Extra name-value pairs such as "remember-me", "on" follow email and password; the
            // result is "/" after a successful sign-in and "/login?error" after a refused one.
            String[] fields = new String[4 + more.length];
            fields[0] = "email";
            fields[1] = email;
            fields[2] = "password";
            fields[3] = password;
            System.arraycopy(more, 0, fields, 4, more.length);
            return location(post("/login", fields));
        }
    }

    /** A browser signed in as the administrator. */
    public static Browser admin() throws Exception {
        Browser admin = new Browser();
        admin.login(ADMIN, ADMIN_PASSWORD);
        return admin;
    }

    /** Adds a registered user (role USER) through the administration form. */
    public static void addUser(String email, String password) throws Exception {
        addUser(email, password, "PAID");
    }

    public static void addUser(String email, String password, String paymentStatus) throws Exception {
        // The expiry is one year after today; a saved user redirects back to /users/add-user, and
        // any other answer, such as the form shown again with errors, fails with its status and
        // body.
        HttpResponse<String> added = admin().post("/users/add-user", "fullName", "Test " + email, "affiliation", "Tests",
                "email", email, "confirmEmail", email, "expiryDate", java.time.LocalDate.now().plusYears(1).toString(),
                "status", "REGISTERED", "paymentStatus", paymentStatus, "roles", "ROLE_USER", "maximumConcurrentSessions", "0",
                "newPassword", password, "confirmPassword", password);
        if (!"/users/add-user".equals(location(added))) {
            throw new AssertionError("User not added: " + added.statusCode() + " " + added.body());
        }
    }

    public static String location(HttpResponse<?> response) {
        return response.headers().firstValue("Location").map(l -> l.replace(base, "")).orElse(null);
    }

    /**
     * UTF-8 URL encoding turns a space into "+": form("full name", "a&b") gives "full+name=a%26b".
     */
    public static String form(String... nameValues) {
        StringJoiner joiner = new StringJoiner("&");
        for (int i = 0; i < nameValues.length; i += 2) {
            joiner.add(URLEncoder.encode(nameValues[i], StandardCharsets.UTF_8) + "="
                    + URLEncoder.encode(nameValues[i + 1], StandardCharsets.UTF_8));
        }
        return joiner.toString();
    }
}
