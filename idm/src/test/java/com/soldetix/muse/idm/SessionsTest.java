/*
 * Checks session management with two browsers logged in as the administrator and a plain user
 * added once in setup. One test finds the first browser's session on the second browser's
 * my-sessions page and logs it out from there. It then sees the first browser sent to login, and
 * also checks the admin session search and statistics pages for the plain user. The other test
 * makes one failed and one successful login, then compares the history page and the failed total
 * with the login_history table.
 */
package com.soldetix.muse.idm;

import static com.soldetix.muse.idm.IdmTestServer.jdbc;
import static com.soldetix.muse.idm.IdmTestServer.location;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.soldetix.muse.idm.IdmTestServer.Browser;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** My sessions, the administrator's sessions with statistics, login history with statistics. */
class SessionsTest {

    private static final String USER = "sessions.owner@example.org";
    private static final String PASSWORD = "Owner-2026-pw";

    @BeforeAll
    static void start() throws Exception {
        IdmTestServer.start();
        IdmTestServer.addUser(USER, PASSWORD);
    }

    @Test
    void mySessionsAndAdminSessions() throws Exception {
        Browser first = new Browser();
        first.login(IdmTestServer.ADMIN, IdmTestServer.ADMIN_PASSWORD);
        Browser second = new Browser();
        second.login(IdmTestServer.ADMIN, IdmTestServer.ADMIN_PASSWORD);
        // The SESSION cookie holds the session ID Base64-encoded. It is decoded because the page
        // lists the raw ID.
        String firstId = first.cookies.getCookieStore().getCookies().stream().filter(c -> c.getName().equals("SESSION"))
                .findFirst().orElseThrow().getValue();
        String firstSessionId = new String(java.util.Base64.getDecoder().decode(firstId));
        String page = second.get("/my-sessions").body();
        // The second browser's own session carries the "(this session)" marker, and the first
        // browser's ID must be listed as well.
        assertTrue(page.contains(firstSessionId) && page.contains("(this session)"));
        assertEquals("/my-sessions", location(second.post("/my-sessions/logout", "ids", firstSessionId)));
        // After the remote logout the first browser's cookie no longer matches a session, so a
        // protected page redirects it to login.
        assertTrue(location(first.get("/users")).endsWith("/login"));

        new Browser().login(USER, PASSWORD);
        assertTrue(second.get("/sessions?principalName=" + USER).body().contains(USER));
        assertTrue(second.get("/session-statistics").body().contains(USER));
    }

    @Test
    void loginHistoryAndStatistics() throws Exception {
        new Browser().login(USER, "wrong-password");
        new Browser().login(USER, PASSWORD);
        Browser admin = IdmTestServer.admin();
        String history = admin.get("/login-history?userEmail=" + USER).body();
        assertTrue(history.contains("FAILED") && history.contains("SUCCESS"));
        String statistics = admin.get("/login-history-statistics").body();
        // The failed total is read from the table rather than fixed. Every login made against the
        // same server is recorded, so the number is not known in advance.
        long failed = jdbc().queryForObject("SELECT count(*) FROM login_history WHERE status = 'FAILED'", Long.class);
        assertTrue(statistics.contains("<th>Failed</th><td>" + failed + "</td>"));
        assertEquals(200, admin.get("/user-statistics").statusCode());
    }
}
