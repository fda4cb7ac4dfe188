/*
 * Starts a proxy whose Administrator context requires a TOTP verification code, with a TOTP secret
 * stored beside the administrator's password. It checks login with no code, a wrong code and the
 * current code, then runs MuseProxyShutdown against the proxy twice. The login calls go through
 * AdministratorTest's static helpers, which read AdministratorTest.proxy, so that field must be
 * set before the first call.
 */
package com.soldetix.muse.proxy.handler.web.context.administrator;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.soldetix.muse.proxy.ProxyTestSupport;

import java.util.concurrent.TimeUnit;

import org.jboss.aerogear.security.otp.Totp;
import org.junit.jupiter.api.Test;

/**
 * The administrator login with a TOTP verification code, and MuseProxyShutdown, which reads the
 * administrator's credentials and secret from the passwords file.
 */
class AdministratorShutdownTest {

    static final String SECRET = "JBFHX9CSUMMI2IFV";

    @Test
    void totpLoginAndShutdownCommand() throws Exception {
        ProxyTestSupport.Home home = ProxyTestSupport.home();
        home.set("proxy/webcontexts/Administrator/WEB-INF/web.xml", "<USE_TOTP>false</USE_TOTP>", "<USE_TOTP>true</USE_TOTP>");
        home.set("proxy/passwords.xml", "</PWD>", "</PWD><TOTP_SECRET>" + SECRET + "</TOTP_SECRET>");
        try (ProxyTestSupport.Running proxy = home.start()) {
            // login() and request() take the port from AdministratorTest.proxy. Without this
            // assignment they would reach another proxy or fail on null.
            AdministratorTest.proxy = proxy;
            assertNull(AdministratorTest.login("administrator", "admin", null));
            // Picks a code that differs from the current one: "000000", or "111111" when "000000"
            // happens to be the current code.
            assertNull(AdministratorTest.login("administrator", "admin", "000000".equals(new Totp(SECRET).now()) ? "111111" : "000000"));
            assertNotNull(AdministratorTest.login("administrator", "admin", new Totp(SECRET).now()));

            // With -w wrong the command must fail and leave the proxy process running.
            ProxyTestSupport.Result refused = home.runClass("com.soldetix.muse.proxy.MuseProxyShutdown", "-i", "127.0.0.1", "-w", "wrong");
            assertNotEquals(0, refused.exitCode, refused.output);
            assertTrue(proxy.process.isAlive());

            // Without -w the command must exit 0, and the proxy process must end within 60
            // seconds.
            ProxyTestSupport.Result accepted = home.runClass("com.soldetix.muse.proxy.MuseProxyShutdown", "-i", "127.0.0.1");
            assertEquals(0, accepted.exitCode, accepted.output);
            assertTrue(proxy.process.waitFor(60, TimeUnit.SECONDS));
        }
    }
}
