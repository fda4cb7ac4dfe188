/*
 * Follows registration and password recovery from start to end on the shared server, using links
 * taken from the mails the application sends and checking each step by its redirect path. Each
 * test uses its own address because accounts persist in the shared database. lostPassword and
 * expiredPassword create their account through the admin form before they start.
 */
package com.soldetix.muse.idm;

import static com.soldetix.muse.idm.IdmTestServer.link;
import static com.soldetix.muse.idm.IdmTestServer.location;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.soldetix.muse.idm.IdmTestServer.Browser;

import java.net.http.HttpResponse;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Registration with e-mail validation and admin approval; lost and expired passwords. */
class RegistrationTest {

    @BeforeAll
    static void start() throws Exception {
        IdmTestServer.start();
    }

    /**
     * The same password fills both password fields; only the e-mail pair and the captcha token
     * vary to trigger each check.
     */
    private static String[] registration(String email, String confirmEmail, String captcha) {
        return new String[] {"fullName", "New User", "affiliation", "Tests", "email", email, "confirmEmail", confirmEmail,
                "newPassword", "Register-2026-pw", "confirmPassword", "Register-2026-pw", "attributes[userType]", "student",
                "g-recaptcha-response", captcha};
    }

    @Test
    void registerValidateAndApprove() throws Exception {
        String email = "new.user@example.org";
        Browser visitor = new Browser();
        // Mismatched addresses and a captcha token the services server never issued must both be
        // refused on the form; only a valid form with a freshly issued token redirects to the
        // confirmation page.
        assertTrue(visitor.post("/register", registration(email, "other@example.org", IdmTestServer.services.issueCaptchaToken()))
                .body().contains("The e-mail addresses do not match."));
        assertTrue(visitor.post("/register", registration(email, email, "not-issued")).body().contains("class=\"error\""));
        assertEquals("/register-confirm-email", location(visitor.post("/register",
                registration(email, email, IdmTestServer.services.issueCaptchaToken()))));

        // Following the validation link confirms the address but does not yet allow sign-in,
        // because the account still waits for approval.
        assertEquals("/welcome", location(visitor.get(link(email, "/validateEmail"))));
        assertEquals("/login?error", new Browser().login(email, "Register-2026-pw"));

        Browser admin = IdmTestServer.admin();
        // The approval link is taken from the newest mail to the administrator, so it must be the
        // one this registration triggered; after approval, the same credentials sign in.
        assertEquals("/users", location(admin.get(link(IdmTestServer.ADMIN, "approve=true"))));
        assertEquals("/", new Browser().login(email, "Register-2026-pw"));
    }

    @Test
    void lostPassword() throws Exception {
        String email = "lost.password@example.org";
        IdmTestServer.addUser(email, "Lost-2026-first");
        Browser visitor = new Browser();
        assertTrue(visitor.post("/reset", "email", "", "g-recaptcha-response", IdmTestServer.services.issueCaptchaToken())
                .body().contains("class=\"error\""));
        assertEquals("/reset-lost-password-details", location(visitor.post("/reset", "email", email,
                "g-recaptcha-response", IdmTestServer.services.issueCaptchaToken())));
        // The reset link's query is split by hand and each value URL-decoded, so the email and
        // token can be posted back as form fields.
        String reset = link(email, "/reset-password");
        assertEquals(200, visitor.get(reset).statusCode());
        java.util.Map<String, String> query = new java.util.HashMap<>();
        for (String pair : reset.substring(reset.indexOf('?') + 1).split("&")) {
            query.put(pair.substring(0, pair.indexOf('=')), java.net.URLDecoder.decode(pair.substring(pair.indexOf('=') + 1), "UTF-8"));
        }
        // A mismatched confirmation must fail; matching passwords redirect to the details page,
        // and the new password then works for a fresh sign-in.
        assertTrue(visitor.post("/reset-password", "userEmail", query.get("email"), "userToken", query.get("token"),
                "newPassword", "Lost-2026-second", "confirmPassword", "Lost-2026-other").body().contains("class=\"error\""));
        assertEquals("/reset-lost-password-details", location(visitor.post("/reset-password", "userEmail", query.get("email"),
                "userToken", query.get("token"), "newPassword", "Lost-2026-second", "confirmPassword", "Lost-2026-second")));
        assertEquals("/", new Browser().login(email, "Lost-2026-second"));
    }

    @Test
    void resetLinkWithoutTokenShowsTheErrorPage() throws Exception {
        Browser visitor = new Browser();
        // The email parameter is present but the token is missing, and the application answers
        // with a redirect to its generic error page.
        HttpResponse<String> reset = visitor.get("/reset-password?email=lost.password%40example.org");
        assertEquals(302, reset.statusCode());
        assertEquals("/internal-server-error", location(reset));
        String page = visitor.get("/internal-server-error").body();
        assertTrue(page.contains("<p class=\"error\">Exception error.</p>"), page);
    }

    @Test
    void expiredPassword() throws Exception {
        String email = "expired.password@example.org";
        IdmTestServer.addUser(email, "Expired-2026-first");
        // Back-dating the account's password history makes its current password count as expired.
        IdmTestServer.jdbc()
                .update("UPDATE password_history SET created_at = ? WHERE user_id = ?", "2020-01-01", IdmTestServer.userId(email));
        Browser user = new Browser();
        // Sign-in and any other page redirect to the reset page; reusing the current password is
        // refused, while a new one leads to the details page and then works for a fresh sign-in.
        assertEquals("/reset-expired-password", user.login(email, "Expired-2026-first"));
        assertEquals("/reset-expired-password", location(user.get("/profile")));
        assertTrue(user.post("/reset-expired-password", "newPassword", "Expired-2026-first", "confirmPassword", "Expired-2026-first")
                .body().contains("class=\"error\""));
        assertEquals("/reset-expired-password-details", location(user.post("/reset-expired-password",
                "newPassword", "Expired-2026-second", "confirmPassword", "Expired-2026-second")));
        assertEquals("/", new Browser().login(email, "Expired-2026-second"));
    }
}
