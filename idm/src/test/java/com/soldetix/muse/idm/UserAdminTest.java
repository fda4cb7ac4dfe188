/*
 * Drives profile editing and user administration over HTTP against the shared IdmTestServer and
 * checks the outcome in the database and in received mail. @BeforeAll starts the server, adds the
 * plain user USER and signs in one administrator Browser that most tests reuse. Tests that rename,
 * lock or delete create their own addresses, because the database lives on across the test classes
 * of the JVM and runs in no fixed order within a class.
 */
package com.soldetix.muse.idm;

import static com.soldetix.muse.idm.IdmTestServer.jdbc;
import static com.soldetix.muse.idm.IdmTestServer.location;
import static com.soldetix.muse.idm.IdmTestServer.userId;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.soldetix.muse.idm.IdmTestServer.Browser;

import java.net.URI;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Profile edit and user administration. */
class UserAdminTest {

    private static final String USER = "managed.user@example.org";
    private static final String PASSWORD = "Managed-2026-pw";
    private static Browser admin;

    @BeforeAll
    static void start() throws Exception {
        IdmTestServer.start();
        IdmTestServer.addUser(USER, PASSWORD);
        admin = IdmTestServer.admin();
    }

    @Test
    void profileEdit() throws Exception {
        Browser user = new Browser();
        user.login(USER, PASSWORD);
        // New and confirmation passwords differ, so the form comes back with an error instead of a
        // redirect.
        assertTrue(user.post("/profile", "fullName", "Edited Name", "affiliation", "Edited", "attributes[userType]", "staff",
                "currentPassword", PASSWORD, "newPassword", "Managed-2026-new", "confirmPassword", "Managed-2026-other")
                .body().contains("class=\"error\""));
        // Without password fields the same edit saves and redirects to /profile.
        assertEquals("/profile", location(user.post("/profile", "fullName", "Edited Name", "affiliation", "Edited",
                "attributes[userType]", "staff")));
        assertEquals("Edited Name", jdbc().queryForObject("SELECT full_name FROM users WHERE email = ?", String.class, USER));
    }

    @Test
    void profileChangePostedWithoutTheFormsTokenIsRefused() throws Exception {
        Browser user = new Browser();
        user.login(USER, PASSWORD);
        // Built by hand, not through Browser.post, so no _csrf field is added and the session
        // cookie alone must be refused.
        HttpResponse<String> refused = user.send(HttpRequest.newBuilder(URI.create(IdmTestServer.base + "/profile"))
                .header("Content-Type", "application/x-www-form-urlencoded")
                .POST(HttpRequest.BodyPublishers.ofString(IdmTestServer.form("fullName", "Unasked Name", "affiliation", "Elsewhere"))).build());
        assertEquals(403, refused.statusCode());
        // Compared against the unasked name, not the old one, since profileEdit may already have
        // renamed the user.
        assertNotEquals("Unasked Name", jdbc().queryForObject("SELECT full_name FROM users WHERE email = ?", String.class, USER));
    }

    @Test
    void plainUserPostToAdministratorUrlsIsDenied() throws Exception {
        Browser user = new Browser();
        user.login(USER, PASSWORD);
        // Both requests carry a valid CSRF token added by Browser, so the 403 and access-denied
        // page come from the user's role and not from a token check.
        for (HttpResponse<String> refused : List.of(user.post("/users/export", "format", "CSV"),
                user.postJson("/api/v1/localization", "{\"locale\":\"en\",\"code\":\"password.not_match\"}"))) {
            assertEquals(403, refused.statusCode());
            assertTrue(refused.body().contains("<h1>Access denied</h1>"), refused.body());
        }
    }

    @Test
    void searchAddEditAndBulkActions() throws Exception {
        assertTrue(admin.get("/users?searchTerm=managed").body().contains(USER));
        // The confirmation address differs from the email, so the form returns with an error.
        assertTrue(admin.post("/users/add-user", "fullName", "X", "email", "x@example.org", "confirmEmail", "y@example.org",
                "roles", "ROLE_USER", "status", "REGISTERED", "paymentStatus", "PAID", "expiryDate", "2030-01-01",
                "newPassword", "Some-2026-pw", "confirmPassword", "Some-2026-pw").body().contains("class=\"error\""));
        String email = "edited.user@example.org";
        IdmTestServer.addUser(email, "Edited-2026-pw");
        String id = userId(email);
        assertTrue(admin.get("/users/" + id).body().contains("name=\"userId\" value=\"" + id + "\""));
        // An empty full name is refused, and the name addUser gave must still be stored.
        assertTrue(admin.post("/users/" + id, "userId", id, "fullName", "", "email", email, "confirmEmail", email, "roles", "ROLE_USER",
                "status", "REGISTERED", "paymentStatus", "PAID", "expiryDate", "2030-01-01").body().contains("class=\"error\""));
        assertEquals("Test " + email, jdbc().queryForObject("SELECT full_name FROM users WHERE id = ?", String.class, id));
        assertEquals("/users", location(admin.post("/users/" + id, "userId", id, "fullName", "Renamed", "email", email,
                "confirmEmail", email, "roles", "ROLE_USER", "status", "REGISTERED", "paymentStatus", "PAID", "expiryDate", "2030-01-01")));
        assertEquals("Renamed", jdbc().queryForObject("SELECT full_name FROM users WHERE id = ?", String.class, id));

        assertEquals("/users", location(admin.post("/users/reset-password", "ids", id)));
        // The matcher is reset with the newest mail's text on each pass, up to 50 passes 100 ms
        // apart, since lastMailTo may first return an earlier mail to this address; group(1) is
        // the mailed password.
        java.util.regex.Matcher generated = java.util.regex.Pattern.compile("reset by an administrator. Your new password: (\\w+)").matcher("");
        for (int i = 0; i < 50 && !generated.reset(IdmTestServer.text(IdmTestServer.lastMailTo(email))).find(); i++) {
            Thread.sleep(100);
        }
        // After the reset the old password is refused and only the mailed one signs in.
        assertEquals("/login?error", new Browser().login(email, "Edited-2026-pw"));
        assertEquals("/", new Browser().login(email, generated.group(1)));

        assertEquals("/users", location(admin.post("/users/update", "ids", id, "updateLocked", "true", "locked", "true")));
        assertEquals(Boolean.TRUE, jdbc().queryForObject("SELECT locked FROM users WHERE id = ?", Boolean.class, id));
        assertEquals("/users", location(admin.post("/users/delete", "ids", id)));
        assertEquals(0, jdbc().queryForObject("SELECT count(*) FROM users WHERE id = ?", Integer.class, id));
    }

    @Test
    void bulkEmail() throws Exception {
        // A separate administrator session, so the message about the refused mail shows on that
        // session's next /users page.
        Browser own = IdmTestServer.admin();
        assertEquals("/users", location(own.post("/users/send-bulk-email", "ids", userId(USER), "subject", "", "content", "Text")));
        assertTrue(own.get("/users").body().contains("Email form required content and subject."));
        // The second send is a multipart form with a text attachment; the subject of the last mail
        // to USER confirms it arrived.
        assertEquals("/users", location(admin.multipart("/users/send-bulk-email", "attachments", "notes.txt", "attached text",
                "ids", userId(USER), "subject", "Maintenance", "content", "The service stops tonight.")));
        assertEquals("Maintenance", IdmTestServer.lastMailTo(USER).getSubject());
    }

    @Test
    void exportAndImport() throws Exception {
        // USER must appear in each format, as a quoted JSON string and as XML element text.
        assertTrue(admin.post("/users/export", "format", "CSV").body().contains(USER));
        assertTrue(admin.post("/users/export", "format", "JSON").body().contains("\"" + USER + "\""));
        assertTrue(admin.post("/users/export", "format", "XML").body().contains(">" + USER + "<"));
        // An invalid expiry date without a file shows the import page again instead of
        // redirecting.
        assertTrue(admin.post("/users/import", "expiryDate", "not-a-date").body().contains("<h1>Import users</h1>"));
        // The header names the columns; the one row makes a new user whose password then signs in.
        assertEquals("/users/import", location(admin.multipart("/users/import", "csvFile", "users.csv",
                "EMAIL,FULLNAME,PASSWORD,AFFILIATION,STATUS,ENABLED,LOCKED,EXPIRY_AT,ROLES\n"
                        + "imported.user@example.org,Imported User,Imported-2026-pw,Tests,REGISTERED,true,false,2030-01-01,ROLE_USER\n",
                "skipExistingUsers", "true")));
        assertEquals("/", new Browser().login("imported.user@example.org", "Imported-2026-pw"));
    }

    @Test
    void bulkUpdateOfTwoUsersRecordsNoPasswordChange() throws Exception {
        String first = "bulk.first@example.org";
        String second = "bulk.second@example.org";
        IdmTestServer.addUser(first, "Bulk-2026-first");
        IdmTestServer.addUser(second, "Bulk-2026-second");
        String histories = "SELECT count(*) FROM password_history WHERE user_id IN (?, ?)";
        // The count of both users' password history rows must be the same after locking them
        // together in one bulk update.
        Integer before = jdbc().queryForObject(histories, Integer.class, userId(first), userId(second));
        assertEquals("/users", location(admin.post("/users/update", "ids", userId(first), "ids", userId(second),
                "updateLocked", "true", "locked", "true")));
        assertEquals(before, jdbc().queryForObject(histories, Integer.class, userId(first), userId(second)));
    }

    @Test
    void exportWithoutMatchingUsersReturnsToTheForm() throws Exception {
        // A random UUID matches no user, so the export redirects back to its form, which must then
        // load.
        assertEquals("/users/export", location(admin.post("/users/export", "format", "CSV", "ids", java.util.UUID.randomUUID().toString())));
        assertEquals(200, admin.get("/users/export").statusCode());
    }

    @Test
    void importSkipsInvalidRowOfExistingUser() throws Exception {
        String email = "import.skipped@example.org";
        IdmTestServer.addUser(email, "Skipped-2026-pw");
        // The row has an empty password and month 13 in its date; with skipInvalidEntries it is
        // dropped even though skipExistingUsers is false, so the name from addUser stays.
        assertEquals("/users/import", location(admin.multipart("/users/import", "csvFile", "users.csv",
                "EMAIL,FULLNAME,PASSWORD,AFFILIATION,STATUS,ENABLED,LOCKED,EXPIRY_AT,ROLES\n"
                        + email + ",Changed Name,,Tests,REGISTERED,true,false,2030-13-45,ROLE_USER\n",
                "skipExistingUsers", "false", "skipInvalidEntries", "true")));
        assertEquals("Test " + email, jdbc().queryForObject("SELECT full_name FROM users WHERE email = ?", String.class, email));
    }

    @Test
    void searchFindsUsersInactiveForDays() throws Exception {
        String email = "inactive.user@example.org";
        IdmTestServer.addUser(email, "Inactive-2026-pw");
        // Forty days back lies beyond the 30-day filter, so the search must list the user.
        jdbc().update("UPDATE users SET last_login = ? WHERE email = ?", java.time.LocalDateTime.now().minusDays(40), email);
        assertTrue(IdmTestServer.admin().get("/users?inactiveInDays=30").body().contains(email));
    }

    @Test
    void sessionsAndRememberMeTokens() throws Exception {
        String email = "sessions.user@example.org";
        IdmTestServer.addUser(email, "Sessions-2026-pw");
        assertEquals("/", new Browser().login(email, "Sessions-2026-pw"));
        String id = userId(email);
        // Signing in stores the session in spring_session under the email; its id must show on the
        // sessions page and be gone after the administrator logs it out.
        String sessionId = jdbc().queryForObject("SELECT session_id FROM spring_session WHERE principal_name = ?", String.class, email);
        assertTrue(admin.get("/users/" + id + "/sessions").body().contains(sessionId));
        assertEquals("/users/" + id + "/sessions", location(admin.post("/users/" + id + "/sessions/logout", "ids", sessionId)));
        assertEquals(0, jdbc().queryForObject("SELECT count(*) FROM spring_session WHERE principal_name = ?", Integer.class, email));
        // The remember-me field makes sign-in store a persistent_logins row, whose series the page
        // lists and the delete removes.
        new Browser().login(email, "Sessions-2026-pw", "remember-me", "on");
        String series = jdbc().queryForObject("SELECT series FROM persistent_logins WHERE username = ?", String.class, email);
        assertTrue(admin.get("/users/" + id + "/remember-me-tokens").body().contains(series));
        admin.post("/users/" + id + "/remember-me-tokens/delete", "ids", series);
        assertEquals(0, jdbc().queryForObject("SELECT count(*) FROM persistent_logins WHERE username = ?", Integer.class, email));
    }
}
