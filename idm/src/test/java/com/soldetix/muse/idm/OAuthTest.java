/*
 * Tests the OAuth server of the shared application. The administrator creates, edits and deletes
 * clients through the forms, and a plain browser then gets tokens with the password grant and
 * refreshes them. Tokens are checked through check_token, authenticated as the client with HTTP
 * Basic, and through userinfo with the bearer token, and both answers must name the administrator.
 * Each test uses its own client id, because all tests share one database and may run in any order.
 */
package com.soldetix.muse.idm;

import static com.soldetix.muse.idm.IdmTestServer.location;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.soldetix.muse.idm.IdmTestServer.Browser;

import java.net.URI;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** OAuth client administration; tokens, refreshed tokens, check_token and userinfo of the authorization server. */
class OAuthTest {

    private static final String CLIENT = "local-client";
    private static final String SECRET = "Client-secret-2026";

    @BeforeAll
    static void start() throws Exception {
        IdmTestServer.start();
    }

    /**
     * Builds the client form; authorizedGrantTypes appears twice so that both the password and
     * refresh_token grants are submitted, and access tokens last 600 seconds, refresh tokens 3600.
     */
    private static String[] client(String id, String scope) {
        return new String[] {"clientId", id, "clientSecret", SECRET, "authorizedGrantTypes", "password",
                "authorizedGrantTypes", "refresh_token", "scope", scope, "registeredRedirectUri", "http://localhost:8081/callback",
                "accessTokenValiditySeconds", "600", "refreshTokenValiditySeconds", "3600"};
    }

    @Test
    void clientAdministrationTokenCheckTokenAndUserInfo() throws Exception {
        Browser admin = IdmTestServer.admin();
        // Adding the same id a second time must re-render the form with an error; the update then
        // changes the scope to user_info, which the list page must show.
        assertEquals("/oauth/clients?clientDetailsAdded=true", location(admin.post("/oauth/clients/add-client", client(CLIENT, "read"))));
        assertTrue(admin.post("/oauth/clients/add-client", client(CLIENT, "read")).body().contains("class=\"error\""));
        assertEquals("/oauth/clients?clientDetailsUpdated=true", location(admin.post("/oauth/clients/" + CLIENT, client(CLIENT, "user_info"))));
        assertTrue(admin.get("/oauth/clients").body().contains("user_info"));

        Browser client = new Browser();
        // The token endpoint gets a form post with the client id and secret in the body; a wrong
        // user password must give status 400.
        String token = client.post("/oauth/token", "grant_type", "password", "username", IdmTestServer.ADMIN,
                "password", IdmTestServer.ADMIN_PASSWORD, "client_id", CLIENT, "client_secret", SECRET).body();
        String accessToken = field(token, "access_token");
        assertEquals(400, client.post("/oauth/token", "grant_type", "password", "username", IdmTestServer.ADMIN,
                "password", "wrong", "client_id", CLIENT, "client_secret", SECRET).statusCode());

        assertTokenAccepted(client, CLIENT, accessToken);

        assertEquals("/oauth/clients?clientDetailsDeleted=true", location(admin.post("/oauth/clients/delete/" + CLIENT)));
    }

    @Test
    void refreshTokenGrant() throws Exception {
        String id = "refresh-client";
        assertEquals("/oauth/clients?clientDetailsAdded=true", location(IdmTestServer.admin().post("/oauth/clients/add-client",
                client(id, "user_info"))));
        Browser client = new Browser();
        String issued = client.post("/oauth/token", "grant_type", "password", "username", IdmTestServer.ADMIN,
                "password", IdmTestServer.ADMIN_PASSWORD, "client_id", id, "client_secret", SECRET).body();
        HttpResponse<String> refreshed = client.post("/oauth/token", "grant_type", "refresh_token",
                "refresh_token", field(issued, "refresh_token"), "client_id", id, "client_secret", SECRET);
        // The response body serves as the failure message, so a refused refresh shows the server's
        // reason.
        assertEquals(200, refreshed.statusCode(), refreshed.body());
        String accessToken = field(refreshed.body(), "access_token");
        // A refresh must issue a different access token, and that new token must be accepted just
        // like one from the password grant.
        assertNotEquals(field(issued, "access_token"), accessToken);
        assertTokenAccepted(client, id, accessToken);

        // An unknown refresh token may be refused with either 400 or 401; both count as a refusal.
        int forged = client.post("/oauth/token", "grant_type", "refresh_token", "refresh_token", "forged-refresh-token",
                "client_id", id, "client_secret", SECRET).statusCode();
        assertTrue(forged == 400 || forged == 401, "forged refresh token answered " + forged);
    }

    @Test
    void clientWithoutTokenValidities() throws Exception {
        // The row is written directly and leaves the token validity columns unset, which the admin
        // form never does; the list and edit pages must still render for such a client.
        IdmTestServer.jdbc().update("INSERT INTO oauth_client_details (client_id, client_secret, scope, authorized_grant_types, web_server_redirect_uri)"
                + " VALUES (?, ?, ?, ?, ?)", "default-validity-client", SECRET, "read", "password", "http://localhost:8081/callback");
        Browser admin = IdmTestServer.admin();
        assertEquals(200, admin.get("/oauth/clients").statusCode());
        HttpResponse<String> edit = admin.get("/oauth/clients/default-validity-client");
        assertEquals(200, edit.statusCode());
        assertTrue(edit.body().contains("default-validity-client"));
    }

    private static String field(String json, String name) {
        // Matches only a string value written as "name":"..." with no space after the colon; a
        // missing field fails the test with the whole JSON as the message. For example,
        // {"access_token":"abc"} yields abc.
        Matcher value = Pattern.compile("\"" + name + "\":\"([^\"]+)\"").matcher(json);
        assertTrue(value.find(), json);
        return value.group(1);
    }

    /** check_token and userinfo both accept the access token as the administrator's. */
    private static void assertTokenAccepted(Browser client, String id, String accessToken) throws Exception {
        // The Basic header is id:secret encoded in UTF-8 and then in Base64.
        String basic = "Basic " + Base64.getEncoder().encodeToString((id + ":" + SECRET).getBytes(StandardCharsets.UTF_8));
        String check = client.send(HttpRequest.newBuilder(URI.create(IdmTestServer.base + "/oauth/check_token?token=" + accessToken))
                .header("Authorization", basic).POST(HttpRequest.BodyPublishers.noBody()).build()).body();
        assertTrue(check.contains("\"user_name\":\"" + IdmTestServer.ADMIN + "\""), check);
        String userInfo = client.send(HttpRequest.newBuilder(URI.create(IdmTestServer.base + "/oauth/userinfo"))
                .header("Authorization", "Bearer " + accessToken).build()).body();
        assertTrue(userInfo.contains("\"name\":\"" + IdmTestServer.ADMIN + "\""), userInfo);
    }
}
