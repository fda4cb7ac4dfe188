/*
 * Drives sign-in on the shared server through form posts and cookie-holding browsers, checking
 * each step by the redirect path it produces. The licence test turns off the server-wide licensed
 * flag and restores it in a finally block, because the flag is global and tests that run later
 * would otherwise meet the real licence check.
 */
package com.soldetix.muse.idm;

import static com.soldetix.muse.idm.IdmTestServer.ADMIN;
import static com.soldetix.muse.idm.IdmTestServer.ADMIN_PASSWORD;
import static com.soldetix.muse.idm.IdmTestServer.location;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.soldetix.muse.idm.IdmTestServer.Browser;

import java.net.HttpCookie;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Form login and logout, remember-me, and the licence check. */
class LoginTest {

    @BeforeAll
    static void start() throws Exception {
        IdmTestServer.start();
    }

    @Test
    void formLoginAndLogout() throws Exception {
        Browser browser = new Browser();
        // A wrong password leads back to the login page with an error; the same browser can then
        // sign in and land on the root page.
        assertEquals("/login?error", browser.login(ADMIN, "wrong-password"));
        assertEquals("/", browser.login(ADMIN, ADMIN_PASSWORD));
        assertEquals(200, browser.get("/").statusCode());
        // Logout takes two redirects, and afterwards a protected page sends the browser to the
        // login page; only the end of that path is compared.
        assertEquals("/logoutImpl", location(browser.get("/logout")));
        assertEquals("/login?logout", location(browser.get("/logoutImpl")));
        assertTrue(location(browser.get("/users")).endsWith("/login"));
    }

    @Test
    void pagesMayBeFramedOnlyByTheSameSite() throws Exception {
        assertEquals("SAMEORIGIN", new Browser().get("/login").headers().firstValue("X-Frame-Options").orElse(null));
    }

    @Test
    void rememberMe() throws Exception {
        Browser browser = new Browser();
        browser.login(ADMIN, ADMIN_PASSWORD, "remember-me", "on");
        // The cookie set by the remember-me login is copied into a fresh browser that has no
        // session of its own.
        HttpCookie rememberMe = browser.cookies.getCookieStore().getCookies().stream()
                .filter(c -> c.getName().equals("remember-me")).findFirst().orElseThrow();
        Browser returning = new Browser();
        returning.cookies.getCookieStore().add(java.net.URI.create(IdmTestServer.base), rememberMe);
        // The first request is authenticated from the cookie and redirected to the root page; the
        // second reaches the page through the session that was just created, so the two calls must
        // stay in this order.
        assertEquals("/", location(returning.get("/users")));
        assertEquals(200, returning.get("/users").statusCode());
    }

    @Test
    void licenceRefusedWithoutValidKeyFile() throws Exception {
        IdmTestServer.licensed = false;
        try {
            Browser browser = new Browser();
            // With the real check running and no valid key file, sign-in and other pages redirect
            // to the licence page, and an uploaded file with an invalid serial is refused with an
            // error.
            assertEquals("/license", browser.login(ADMIN, ADMIN_PASSWORD));
            assertEquals("/license", location(browser.get("/users")));
            assertTrue(browser.get("/license").body().contains("licenseFile"));
            var upload = browser.multipart("/license/install", "licenseFile", "serial.properties", "serialNumber=not-a-serial",
                    "licensePage", "true");
            assertEquals("/license", location(upload));
            assertTrue(browser.get("/license").body().contains("class=\"error\""));
        } finally {
            IdmTestServer.licensed = true;
        }
    }
}
