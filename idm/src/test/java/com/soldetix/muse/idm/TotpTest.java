/*
 * Walks one user through TOTP: the administrator turns the feature on, and the user enables it and
 * reads the generated secret from the set-up page. The user confirms the secret with a current
 * code, then fetches backup codes. Fresh browsers then log in with the password and are held at
 * the code page until they send a valid code or backup code. The Totp library computes the
 * expected code from the same secret, so test and server must fall in the same time step.
 */
package com.soldetix.muse.idm;

import static com.soldetix.muse.idm.IdmTestServer.location;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.soldetix.muse.idm.IdmTestServer.Browser;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jboss.aerogear.security.otp.Totp;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** TOTP set-up, login with a code and with a backup code. */
class TotpTest {

    private static final String USER = "totp.user@example.org";
    private static final String PASSWORD = "Totp-user-2026";

    @BeforeAll
    static void start() throws Exception {
        IdmTestServer.start();
        IdmTestServer.addUser(USER, PASSWORD);
    }

    @Test
    void setUpAndLoginWithCodeAndBackupCode() throws Exception {
        assertEquals("/totp-admin", location(IdmTestServer.admin().post("/totp-admin", "totpState", "ENABLED")));

        Browser user = new Browser();
        assertEquals("/", user.login(USER, PASSWORD));
        assertEquals(200, user.post("/totp/enable", "enable", "true").statusCode());
        // The secret is matched as a run of Base32 characters inside a code element.
        Matcher secret = Pattern.compile("<code>([A-Z2-7]+)</code>").matcher(user.get("/totp/add").body());
        assertTrue(secret.find());
        // A wrong code keeps the user on the add page. Only the computed current code moves on to
        // the details page.
        assertEquals("/totp/add", location(user.post("/totp/add", "secret", secret.group(1), "password", "000000x",
                "userPassword", PASSWORD)));
        assertEquals("/totp/details", location(user.post("/totp/add", "secret", secret.group(1),
                "password", new Totp(secret.group(1)).now(), "userPassword", PASSWORD)));
        // Backup codes are picked out as quoted eight-character alphanumeric strings in the
        // response, and the first one is kept.
        Matcher codes = Pattern.compile("\"([A-Za-z0-9]{8})\"").matcher(user.post("/totp/backupCodes").body());
        assertTrue(codes.find());
        String backupCode = codes.group(1);

        Browser next = new Browser();
        assertEquals("/totp-login", next.login(USER, PASSWORD));
        // Until the second factor is given, even an ordinary page redirects back to the code
        // prompt.
        assertEquals("/totp-login", location(next.get("/profile")));
        // A short wrong code is refused and returns to the same prompt.
        assertEquals("/totp-login", location(next.post("/totp-login", "password", "123")));
        assertEquals("/", location(next.post("/totp-login", "password", new Totp(secret.group(1)).now())));
        assertEquals(200, next.get("/profile").statusCode());

        Browser withBackup = new Browser();
        assertEquals("/totp-login", withBackup.login(USER, PASSWORD));
        assertEquals("/", location(withBackup.post("/totp-login", "password", backupCode, "useBackupCode", "true")));
        Browser again = new Browser();
        again.login(USER, PASSWORD);
        // Sending the same backup code a second time is refused, and the user lands on the
        // backup-code form again, so each code works once.
        assertEquals("/totp-login?useBackupCode=true", location(again.post("/totp-login", "password", backupCode, "useBackupCode", "true")));
    }
}
