/*
 * Exercises the contact form and each scheduled maintenance task against the shared running
 * server, checking results through mails caught by the SMTP server and through direct queries on
 * the application's database. The tasks are fetched as a bean from the web application context and
 * called directly instead of waiting for their schedule. The scheduled-task test builds its data
 * step by step in one method, so the password-history step depends on the account created just
 * before it.
 */
package com.soldetix.muse.idm;

import static com.soldetix.muse.idm.IdmTestServer.jdbc;
import static com.soldetix.muse.idm.IdmTestServer.location;
import static com.soldetix.muse.idm.IdmTestServer.userId;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.soldetix.muse.idm.IdmTestServer.Browser;
import com.soldetix.muse.idm.tasks.ScheduledTasks;

import java.time.LocalDate;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Contact-us mail and the scheduled tasks. */
class ContactAndTasksTest {

    @BeforeAll
    static void start() throws Exception {
        IdmTestServer.start();
    }

    @Test
    void contactUsMail() throws Exception {
        Browser visitor = new Browser();
        // An invalid e-mail address with a freshly issued captcha token must fail validation and
        // re-render the form with an error instead of redirecting; a new token is issued for each
        // post.
        assertTrue(visitor.post("/contact-us", "name", "Visitor", "email", "not-an-address", "subject", "Question",
                "message", "Hello", "g-recaptcha-response", IdmTestServer.services.issueCaptchaToken()).body().contains("class=\"error\""));
        // A valid submission redirects back to the form, and the message text must then appear in
        // the newest mail sent to the contact address.
        assertEquals("/contact-us", location(visitor.post("/contact-us", "name", "Visitor", "email", "visitor@example.org",
                "subject", "Question", "message", "How do I register?", "g-recaptcha-response", IdmTestServer.services.issueCaptchaToken())));
        assertTrue(IdmTestServer.text(IdmTestServer.lastMailTo("contact@example.org")).contains("How do I register?"));
    }

    @Test
    void scheduledTasks() throws Exception {
        ScheduledTasks tasks = IdmTestServer.context().getBean(ScheduledTasks.class);
        String unvalidated = "unvalidated@example.org";
        assertEquals("/register-confirm-email", location(new Browser().post("/register", "fullName", "Late User", "email", unvalidated,
                "confirmEmail", unvalidated, "newPassword", "Late-2026-pw", "confirmPassword", "Late-2026-pw",
                "attributes[userType]", "staff", "g-recaptcha-response", IdmTestServer.services.issueCaptchaToken())));
        // Moving the registration token's expiry into the past makes the new, never validated
        // account due for removal, so the purge must delete its user row.
        jdbc().update("UPDATE token SET expiry_at = '2020-01-01' WHERE user_id = ?", userId(unvalidated));
        tasks.purgeUnvalidatedEmails();
        assertEquals(0, jdbc().queryForObject("SELECT count(*) FROM users WHERE email = ?", Integer.class, unvalidated));

        String expiring = "expiring@example.org";
        IdmTestServer.addUser(expiring, "Expiring-2026-pw");
        // An expiry thirty days ahead must fall inside the window the task reports on, since the
        // test expects the administrator to receive the notice mail.
        jdbc().update("UPDATE users SET expiry_at = ? WHERE email = ?", LocalDate.now().plusDays(30).toString(), expiring);
        tasks.notifyAdministratorsAboutAccountsToExpire();
        assertEquals("User accounts about to expire", IdmTestServer.lastMailTo(IdmTestServer.ADMIN).getSubject());

        // Seven dated history rows are added on top of any the account already holds; whatever the
        // starting count, the purge must leave exactly five.
        for (int i = 0; i < 7; i++) {
            jdbc().update("INSERT INTO password_history (password, created_at, user_id) VALUES ('x', ?, ?)",
                    "2025-01-0" + (i + 1), userId(expiring));
        }
        tasks.purgePasswordHistory();
        assertEquals(5, jdbc().queryForObject("SELECT count(*) FROM password_history WHERE user_id = ?", Integer.class, userId(expiring)));

        // A session row whose time columns are zero is long past any inactivity limit, so the
        // purge must remove it.
        jdbc().update("INSERT INTO spring_session VALUES ('old-anonymous', 'old-anonymous', 0, 0, 60, 1, NULL)");
        tasks.purgeExpiredSessions();
        assertEquals(0, jdbc().queryForObject("SELECT count(*) FROM spring_session WHERE primary_id = 'old-anonymous'", Integer.class));
        // These two tasks are only run here; the test passes as long as neither throws.
        tasks.cleanupSAMLStore();
        tasks.purgeNotPaidAccounts();
    }
}
