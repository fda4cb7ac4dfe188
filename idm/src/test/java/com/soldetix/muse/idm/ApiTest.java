/*
 * Exercises the IDM server started once by IdmTestServer over real HTTP, using Browser sessions
 * and direct SQL on the users table. Payment behaviour follows the registration.payment.type
 * system property, which takes effect only after an admin GET of /api/v1/configuration/refresh.
 * payer sets both for each type, and noPayment restores none after the class. Because the property
 * is JVM-wide, tests that change it must not run at the same time. Each webhook test signs its
 * requests with an HMAC: a wrong key must leave payment_status at AWAIT, and the right key moves
 * it to PAID, then to EXPIRED once the expiry date has passed.
 */
package com.soldetix.muse.idm;

import static com.soldetix.muse.idm.IdmTestServer.jdbc;
import static com.soldetix.muse.idm.IdmTestServer.location;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.soldetix.muse.idm.IdmTestServer.Browser;
import com.stripe.Stripe;

import java.net.URI;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.HexFormat;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The REST API, the configuration refresh, each payment type's checkout answering unpaid, and the signed webhooks. */
class ApiTest {

    @BeforeAll
    static void start() throws Exception {
        // The server is shared by every test in the class.
        IdmTestServer.start();
    }

    @AfterAll
    static void noPayment() throws Exception {
        // Refreshes so the server no longer uses the last payment type a test selected.
        System.setProperty("registration.payment.type", "none");
        IdmTestServer.admin().get("/api/v1/configuration/refresh");
    }

    @Test
    void restApi() throws Exception {
        Browser admin = IdmTestServer.admin();
        // The profile JSON names the signed-in admin.
        assertTrue(admin.get("/api/v1/profile").body().contains("\"name\":\"" + IdmTestServer.ADMIN + "\""));
        // Localization takes a locale and a message code. en works, while en-US is answered with
        // 400.
        assertTrue(admin.postJson("/api/v1/localization", "{\"locale\":\"en\",\"code\":\"password.not_match\"}").body()
                .contains("The passwords do not match."));
        assertEquals(400, admin.postJson("/api/v1/localization", "{\"locale\":\"en-US\",\"code\":\"password.not_match\"}").statusCode());
        assertTrue(admin.get("/api/v1/password-encoder/encoders").body().contains("sha256"));
        // The encoded password carries its algorithm as a {sha256} prefix. Leaving out the
        // password is answered with 400.
        assertTrue(admin.post("/api/v1/password-encoder/encode", "algorithm", "sha256", "password", "secret").body()
                .contains("{sha256}"));
        assertEquals(400, admin.post("/api/v1/password-encoder/encode", "algorithm", "sha256").statusCode());
    }

    @Test
    void refreshAndCheckoutOfEachPaymentType() throws Exception {
        // Each row holds a payment type, the checkout request body, and a field the checkout
        // answer must contain.
        String[][] types = {{"stripe", "{\"priceId\":\"price_local_yearly\"}", "session_id"},
                {"paystack", "{\"isOneTimePayment\":true}", "authorization_url"}, {"verifone", "{}", "order_url"}};
        for (String[] type : types) {
            String email = type[0] + ".payer@example.org";
            Browser payer = payer(type[0], email);
            // An unpaid user's profile redirects to the payment page of the current type.
            assertEquals("/payment/" + type[0] + "/", location(payer.get("/profile")));
            String checkout = payer.postJson("/payment/" + type[0] + "/create-checkout-session", type[1]).body();
            assertTrue(checkout.contains(type[2]), checkout);
            if (type[0].equals("stripe")) {
                // Keeps only the session_id value from the JSON answer. The session is unpaid, so
                // its success page redirects to the error page.
                String sessionId = checkout.replaceAll(".*\"session_id\":\"([^\"]+)\".*", "$1");
                assertEquals("/payment/stripe/error", location(payer.get("/payment/stripe/success?session_id=" + sessionId)));
            }
            if (type[0].equals("paystack")) {
                // The reference is the last path segment of the authorization URL, up to its
                // closing quote.
                String reference = checkout.replaceAll(".*/pay/([^\"]+)\".*", "$1");
                assertEquals("/payment/paystack/error", location(payer.get("/payment/paystack/success?reference=" + reference)));
            }
            // No checkout flow may mark the user as paid.
            assertNotEquals("PAID", paymentStatus(email));
        }
    }

    @Test
    void stripeWebhook() throws Exception {
        String email = "stripe.webhook@example.org";
        payer("stripe", email);
        // A minimal invoice.paid event that finds the user by customer e-mail.
        String paid = stripeEvent("invoice.paid", "{\"object\":\"invoice\",\"id\":\"in_local\",\"customer_email\":\"" + email + "\"}");
        // Signed with the wrong secret, the event is refused with 400 and the status stays AWAIT.
        assertEquals(400, stripeWebhook(paid, "whsec_wrong").statusCode());
        assertEquals("AWAIT", paymentStatus(email));
        assertEquals(200, stripeWebhook(paid, "whsec_local").statusCode());
        assertEquals("PAID", paymentStatus(email));

        // Moves the expiry date into the past first. The expiring event then finds the account
        // through the customer id stored for the user.
        expireAccount(email);
        assertEquals(200, stripeWebhook(stripeEvent("subscription_schedule.expiring", "{\"object\":\"subscription_schedule\","
                + "\"id\":\"sub_sched_local\",\"customer\":\"" + customerId(email) + "\"}"), "whsec_local").statusCode());
        assertEquals("EXPIRED", paymentStatus(email));
    }

    @Test
    void paystackWebhook() throws Exception {
        String email = "paystack.webhook@example.org";
        payer("paystack", email);
        String paid = "{\"event\":\"charge.success\",\"data\":{\"customer\":{\"email\":\"" + email + "\"}}}";
        // The answer to the wrongly signed request is not checked. Only the unchanged status is.
        paystackWebhook(paid, "sk_wrong");
        assertEquals("AWAIT", paymentStatus(email));
        assertEquals(200, paystackWebhook(paid, "sk_test_local").statusCode());
        assertEquals("PAID", paymentStatus(email));

        expireAccount(email);
        // subscription.disable identifies the customer by customer_code, which holds the stored
        // payment customer id.
        assertEquals(200, paystackWebhook("{\"event\":\"subscription.disable\",\"data\":{\"customer\":{\"customer_code\":\""
                + customerId(email) + "\"}}}", "sk_test_local").statusCode());
        assertEquals("EXPIRED", paymentStatus(email));
    }

    @Test
    void verifoneWebhook() throws Exception {
        String email = "verifone.webhook@example.org";
        payer("verifone", email);
        // Name/value pairs of the notification, sent as query parameters, with HASH appended last.
        String[] notification = {"IPN_PID[]", "1", "IPN_PNAME[]", "Subscription", "IPN_DATE", "20260101120000",
                "ORDERSTATUS", "COMPLETE", "EXTERNAL_CUSTOMER_REFERENCE", customerId(email)};
        StringBuilder signed = new StringBuilder();
        // Signs only the values, at odd indexes, each preceded by its UTF-8 byte length. For
        // example, 1 becomes 11, Subscription becomes 12Subscription and COMPLETE becomes
        // 8COMPLETE.
        for (int i = 1; i < notification.length; i += 2) {
            signed.append(notification[i].getBytes(StandardCharsets.UTF_8).length).append(notification[i]);
        }
        String webhook = "/payment/verifone/webhook?" + IdmTestServer.form(notification) + "&HASH=";
        // A wrong secret gets the plain Bad request! body and leaves the status unchanged.
        assertEquals("Bad request!", new Browser().get(webhook + hmac("HmacMD5", "wrong-secret", signed.toString())).body());
        assertEquals("AWAIT", paymentStatus(email));
        // The right secret gets an EPAYMENT acknowledgement and marks the user PAID.
        assertTrue(new Browser().get(webhook + hmac("HmacMD5", "local-secret", signed.toString())).body().startsWith("<EPAYMENT>"));
        assertEquals("PAID", paymentStatus(email));
    }

    /** Switches to the payment type and signs in a new unpaid user, whom the sign-in leaves waiting for the payment. */
    private static Browser payer(String type, String email) throws Exception {
        // The server reads the property only on refresh, so setting it alone changes nothing.
        System.setProperty("registration.payment.type", type);
        assertTrue(IdmTestServer.admin().get("/api/v1/configuration/refresh").body().contains("successMessages\":[\"Refresh configuration success"));
        // The new user starts UNPAID. login returns the sign-in redirect, which must be the
        // payment page.
        IdmTestServer.addUser(email, "Payer-2026-pw", "UNPAID");
        Browser payer = new Browser();
        assertEquals("/payment/" + type + "/", payer.login(email, "Payer-2026-pw"));
        return payer;
    }

    private static String paymentStatus(String email) {
        // Reads the column directly from the database rather than through the API.
        return jdbc().queryForObject("SELECT payment_status FROM users WHERE email = ?", String.class, email);
    }

    private static String customerId(String email) {
        return jdbc().queryForObject("SELECT payment_customer_id FROM users WHERE email = ?", String.class, email);
    }

    /** The account's own expiry date has passed, as it has when the provider ends the subscription. */
    private static void expireAccount(String email) {
        jdbc().update("UPDATE users SET expiry_at = ? WHERE email = ?", "2020-01-01", email);
    }

    private static String stripeEvent(String type, String object) {
        // Wraps an object in a Stripe event envelope with the API version of the Stripe library in
        // use.
        return "{\"id\":\"evt_local\",\"object\":\"event\",\"api_version\":\"" + Stripe.API_VERSION + "\",\"type\":\"" + type
                + "\",\"data\":{\"object\":" + object + "}}";
    }

    private static HttpResponse<String> stripeWebhook(String event, String webhookKey) throws Exception {
        // Stripe signs "timestamp.payload" with HMAC-SHA256 and sends t and v1 in the
        // Stripe-Signature header. A current timestamp in seconds keeps the event within the
        // allowed age.
        long time = System.currentTimeMillis() / 1000;
        return webhook("/payment/stripe/webhook", event, "Stripe-Signature",
                "t=" + time + ",v1=" + hmac("HmacSHA256", webhookKey, time + "." + event));
    }

    private static HttpResponse<String> paystackWebhook(String event, String secretKey) throws Exception {
        // Paystack signs the raw body with HMAC-SHA512 keyed by the secret key.
        return webhook("/payment/paystack/webhook", event, "X-Paystack-Signature", hmac("HmacSHA512", secretKey, event));
    }

    private static HttpResponse<String> webhook(String path, String event, String header, String signature) throws Exception {
        // Posts the body as JSON with the signature in the given header, from a new Browser with
        // no session.
        return new Browser().send(HttpRequest.newBuilder(URI.create(IdmTestServer.base + path)).header("Content-Type", "application/json")
                .header(header, signature).POST(HttpRequest.BodyPublishers.ofString(event)).build());
    }

    private static String hmac(String algorithm, String key, String text) throws Exception {
        Mac mac = Mac.getInstance(algorithm);
        mac.init(new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), algorithm));
        // The MAC is returned as lowercase hex, the form all three signature checks compare.
        return HexFormat.of().formatHex(mac.doFinal(text.getBytes(StandardCharsets.UTF_8)));
    }
}
