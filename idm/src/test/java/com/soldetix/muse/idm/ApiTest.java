package com.soldetix.muse.idm;

import static com.soldetix.muse.idm.IdmTestServer.jdbc;
import static com.soldetix.muse.idm.IdmTestServer.location;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.soldetix.muse.idm.IdmTestServer.Browser;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The REST API, the configuration refresh, and each payment type's checkout answering unpaid. */
class ApiTest {

    @BeforeAll
    static void start() throws Exception {
        IdmTestServer.start();
    }

    @AfterAll
    static void noPayment() throws Exception {
        System.setProperty("registration.payment.type", "none");
        IdmTestServer.admin().get("/api/v1/configuration/refresh");
    }

    @Test
    void restApi() throws Exception {
        Browser admin = IdmTestServer.admin();
        assertTrue(admin.get("/api/v1/profile").body().contains("\"name\":\"" + IdmTestServer.ADMIN + "\""));
        assertTrue(admin.postJson("/api/v1/localization", "{\"locale\":\"en\",\"code\":\"password.not_match\"}").body()
                .contains("The passwords do not match."));
        assertEquals(400, admin.postJson("/api/v1/localization", "{\"locale\":\"en-US\",\"code\":\"password.not_match\"}").statusCode());
        assertTrue(admin.get("/api/v1/password-encoder/encoders").body().contains("sha256"));
        assertTrue(admin.post("/api/v1/password-encoder/encode", "algorithm", "sha256", "password", "secret").body()
                .contains("{sha256}"));
        assertEquals(400, admin.post("/api/v1/password-encoder/encode", "algorithm", "sha256").statusCode());
    }

    @Test
    void refreshAndCheckoutOfEachPaymentType() throws Exception {
        String[][] types = {{"stripe", "{\"priceId\":\"price_local_yearly\"}", "session_id"},
                {"paystack", "{\"isOneTimePayment\":true}", "authorization_url"}, {"verifone", "{}", "order_url"}};
        for (String[] type : types) {
            System.setProperty("registration.payment.type", type[0]);
            assertTrue(IdmTestServer.admin().get("/api/v1/configuration/refresh").body().contains("successMessages\":[\"Refresh configuration success"));
            String email = type[0] + ".payer@example.org";
            IdmTestServer.addUser(email, "Payer-2026-pw", "UNPAID");
            Browser payer = new Browser();
            assertEquals("/payment/" + type[0] + "/", payer.login(email, "Payer-2026-pw"));
            assertEquals("/payment/" + type[0] + "/", location(payer.get("/profile")));
            String checkout = payer.postJson("/payment/" + type[0] + "/create-checkout-session", type[1]).body();
            assertTrue(checkout.contains(type[2]), checkout);
            if (type[0].equals("stripe")) {
                String sessionId = checkout.replaceAll(".*\"session_id\":\"([^\"]+)\".*", "$1");
                assertEquals("/payment/stripe/error", location(payer.get("/payment/stripe/success?session_id=" + sessionId)));
            }
            if (type[0].equals("paystack")) {
                String reference = checkout.replaceAll(".*/pay/([^\"]+)\".*", "$1");
                assertEquals("/payment/paystack/error", location(payer.get("/payment/paystack/success?reference=" + reference)));
            }
            assertNotEquals("PAID", jdbc().queryForObject("SELECT payment_status FROM users WHERE email = ?", String.class, email));
        }
    }
}
