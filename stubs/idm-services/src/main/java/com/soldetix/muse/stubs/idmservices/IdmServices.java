package com.soldetix.muse.stubs.idmservices;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * STAND-IN, not the real services: a local HTTP server that takes the place of the identity
 * management application's outside services, bound to loopback only:
 * <ul>
 * <li>reCAPTCHA "siteverify" ({@code /recaptcha/api/siteverify}): a response passes once if it is a
 * token this server issued ({@link #issueCaptchaToken()} or {@code GET /recaptcha/api/token}) and the
 * secret is the configured one;</li>
 * <li>Stripe API ({@code /v1/customers}, {@code /v1/checkout/sessions}): customers and checkout
 * sessions kept in memory; a session is unpaid unless a test calls {@link #markStripeSessionPaid};</li>
 * <li>Paystack API ({@code /customer}, {@code /transaction/initialize}, {@code /transaction/verify/{ref}}):
 * customers and transactions kept in memory; a transaction is "abandoned" unless a test calls
 * {@link #markPaystackTransactionPaid}.</li>
 * </ul>
 * Nothing is charged and no outside host is called.
 */
public final class IdmServices {

    private final HttpServer server;
    private final String captchaSecret;
    private final Set<String> captchaTokens = ConcurrentHashMap.newKeySet();
    private final Map<String, String> stripeCustomers = new ConcurrentHashMap<>();
    private final Map<String, Map<String, String>> stripeSessions = new ConcurrentHashMap<>();
    private final Map<String, String> paystackCustomers = new ConcurrentHashMap<>();
    private final Map<String, Map<String, String>> paystackTransactions = new ConcurrentHashMap<>();

    private IdmServices(int port, String captchaSecret) throws IOException {
        this.captchaSecret = captchaSecret;
        this.server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/recaptcha/api/token", exchange -> send(exchange, 200, json(Map.of("token", issueCaptchaToken()))));
        server.createContext("/recaptcha/api/siteverify", this::siteverify);
        server.createContext("/v1/customers", this::stripeCustomers);
        server.createContext("/v1/checkout/sessions", this::stripeSessions);
        server.createContext("/customer", this::paystackCustomer);
        server.createContext("/transaction/initialize", this::paystackInitialize);
        server.createContext("/transaction/verify/", this::paystackVerify);
        server.start();
    }

    /** Starts the stand-in on the loopback port (0 = any free port). */
    public static IdmServices start(int port, String captchaSecret) throws IOException {
        return new IdmServices(port, captchaSecret);
    }

    public static void main(String[] args) throws IOException {
        IdmServices services = start(args.length > 0 ? Integer.parseInt(args[0]) : 8091,
                args.length > 1 ? args[1] : "local-secret-key");
        System.out.println("IDM outside-service stand-in on http://127.0.0.1:" + services.getPort());
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    /** A captcha response that siteverify accepts once. */
    public String issueCaptchaToken() {
        String token = UUID.randomUUID().toString();
        captchaTokens.add(token);
        return token;
    }

    /** Marks a Stripe checkout session paid (a test's own call). */
    public void markStripeSessionPaid(String sessionId) {
        // Only payment_status changes and status stays "open", whereas Stripe sets a completed
        // session's status to "complete".
        stripeSessions.get(sessionId).put("payment_status", "paid");
    }

    /** Marks a Paystack transaction paid (a test's own call). */
    public void markPaystackTransactionPaid(String reference) {
        paystackTransactions.get(reference).put("status", "success");
    }

    private void siteverify(HttpExchange exchange) throws IOException {
        // The secret and the response are read from the query string only, and any request body is
        // ignored. Google's siteverify accepts them as POST form fields, so a request that sends
        // them only in the body fails here with invalid-input-secret.
        Map<String, String> query = params(exchange.getRequestURI().getRawQuery());
        String response = query.getOrDefault("response", "");
        String error = null;
        if (!captchaSecret.equals(query.get("secret"))) {
            error = "invalid-input-secret";
        } else if (response.isEmpty()) {
            error = "missing-input-response";
        } else if (!captchaTokens.remove(response)) {
            error = "invalid-input-response";
        }
        String body = error == null
                ? "{\"success\":true,\"hostname\":\"127.0.0.1\"}"
                : "{\"success\":false,\"error-codes\":[\"" + error + "\"]}";
        send(exchange, 200, body);
    }

    private void stripeCustomers(HttpExchange exchange) throws IOException {
        if ("POST".equals(exchange.getRequestMethod())) {
            Map<String, String> form = params(body(exchange));
            String id = "cus_" + UUID.randomUUID().toString().replace("-", "");
            stripeCustomers.put(id, form.getOrDefault("email", ""));
            send(exchange, 200, stripeCustomer(id));
            return;
        }
        // HttpServer matches contexts by path prefix, so GET /v1/customers/{id} also lands here
        // and returns the whole list rather than one customer. The list also ignores limit and
        // always reports has_more as false, unlike Stripe's paged lists.
        String email = params(exchange.getRequestURI().getRawQuery()).get("email");
        StringBuilder data = new StringBuilder();
        stripeCustomers.forEach((id, customerEmail) -> {
            if (email == null || email.equals(customerEmail)) {
                data.append(data.length() == 0 ? "" : ",").append(stripeCustomer(id));
            }
        });
        send(exchange, 200, "{\"object\":\"list\",\"url\":\"/v1/customers\",\"has_more\":false,\"data\":[" + data + "]}");
    }

    private String stripeCustomer(String id) {
        return json(Map.of("id", id, "object", "customer", "email", stripeCustomers.get(id)));
    }

    private void stripeSessions(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        if ("POST".equals(exchange.getRequestMethod())) {
            Map<String, String> form = params(body(exchange));
            String id = "cs_" + UUID.randomUUID().toString().replace("-", "");
            Map<String, String> session = new LinkedHashMap<>();
            session.put("id", id);
            session.put("object", "checkout.session");
            session.put("customer", form.getOrDefault("customer", ""));
            session.put("mode", form.getOrDefault("mode", "payment"));
            session.put("success_url", form.getOrDefault("success_url", "").replace("{CHECKOUT_SESSION_ID}", id));
            session.put("cancel_url", form.getOrDefault("cancel_url", ""));
            session.put("url", "http://127.0.0.1:" + getPort() + "/checkout/" + id);
            session.put("status", "open");
            session.put("payment_status", "unpaid");
            stripeSessions.put(id, session);
            send(exchange, 200, json(session));
            return;
        }
        Map<String, String> session = stripeSessions.get(path.substring(path.lastIndexOf('/') + 1));
        if (session == null) {
            send(exchange, 404, "{\"error\":{\"type\":\"invalid_request_error\",\"message\":\"No such checkout.session\"}}");
        } else {
            send(exchange, 200, json(session));
        }
    }

    private void paystackCustomer(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        if ("POST".equals(exchange.getRequestMethod())) {
            String email = jsonField(body(exchange), "email");
            String code = "CUS_" + UUID.randomUUID().toString().replace("-", "").substring(0, 12);
            paystackCustomers.put(email, code);
            send(exchange, 200, paystackCustomerBody(email, code));
            return;
        }
        // The last path segment is looked up as an email only, whereas Paystack also accepts a
        // customer code in this position.
        String email = URLDecoder.decode(path.substring(path.lastIndexOf('/') + 1), StandardCharsets.UTF_8);
        String code = paystackCustomers.get(email);
        if (code == null) {
            send(exchange, 404, "{\"status\":false,\"message\":\"Customer not found\"}");
        } else {
            send(exchange, 200, paystackCustomerBody(email, code));
        }
    }

    private static String paystackCustomerBody(String email, String code) {
        return "{\"status\":true,\"message\":\"Customer retrieved\",\"data\":" + json(Map.of("email", email, "customer_code", code)) + "}";
    }

    private void paystackInitialize(HttpExchange exchange) throws IOException {
        String body = body(exchange);
        // Only the email is checked here. The amount, which Paystack requires when initializing a
        // transaction, is never read.
        String email = jsonField(body, "email");
        if (email == null || email.isEmpty()) {
            send(exchange, 400, "{\"status\":false,\"message\":\"Invalid Email Address Passed\"}");
            return;
        }
        String reference = UUID.randomUUID().toString().replace("-", "").substring(0, 16);
        Map<String, String> transaction = new HashMap<>();
        transaction.put("email", email);
        transaction.put("reference", reference);
        transaction.put("status", "abandoned");
        paystackTransactions.put(reference, transaction);
        send(exchange, 200, "{\"status\":true,\"message\":\"Authorization URL created\",\"data\":" + json(Map.of(
                "authorization_url", "http://127.0.0.1:" + getPort() + "/pay/" + reference,
                "access_code", reference, "reference", reference)) + "}");
    }

    private void paystackVerify(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Map<String, String> transaction = paystackTransactions.get(path.substring(path.lastIndexOf('/') + 1));
        if (transaction == null) {
            send(exchange, 400, "{\"status\":false,\"message\":\"Transaction reference not found\"}");
            return;
        }
        String email = transaction.get("email");
        send(exchange, 200, "{\"status\":true,\"message\":\"Verification successful\",\"data\":{\"status\":\""
                + transaction.get("status") + "\",\"reference\":\"" + transaction.get("reference") + "\",\"customer\":"
                + json(Map.of("email", email, "customer_code", paystackCustomers.getOrDefault(email, ""))) + "}}");
    }

    private static String body(HttpExchange exchange) throws IOException {
        return new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
    }

    private static Map<String, String> params(String encoded) {
        Map<String, String> result = new HashMap<>();
        if (encoded == null || encoded.isEmpty()) {
            return result;
        }
        for (String pair : encoded.split("&")) {
            int eq = pair.indexOf('=');
            String name = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
            result.put(name, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return result;
    }

    /** The string value of a top-level field of a flat JSON object. */
    private static String jsonField(String json, String name) {
        int key = json.indexOf("\"" + name + "\"");
        if (key < 0) {
            return null;
        }
        int start = json.indexOf('"', json.indexOf(':', key) + 1);
        int end = json.indexOf('"', start + 1);
        return start < 0 || end < 0 ? null : json.substring(start + 1, end);
    }

    private static String json(Map<String, String> fields) {
        StringBuilder json = new StringBuilder("{");
        fields.forEach((name, value) -> json.append(json.length() > 1 ? "," : "").append('"').append(name)
                .append("\":\"").append(value.replace("\\", "\\\\").replace("\"", "\\\"")).append('"'));
        return json.append('}').toString();
    }

    private static void send(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
