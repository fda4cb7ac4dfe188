package com.soldetix.muse.idm;

import static com.soldetix.muse.idm.IdmTestServer.location;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.soldetix.muse.idm.IdmTestServer.Browser;

import java.net.URI;
import java.net.http.HttpRequest;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** OAuth client administration; tokens, check_token and userinfo of the authorization server. */
class OAuthTest {

    private static final String CLIENT = "local-client";
    private static final String SECRET = "Client-secret-2026";

    @BeforeAll
    static void start() throws Exception {
        IdmTestServer.start();
    }

    private static String[] client(String scope) {
        return new String[] {"clientId", CLIENT, "clientSecret", SECRET, "authorizedGrantTypes", "password",
                "authorizedGrantTypes", "refresh_token", "scope", scope, "registeredRedirectUri", "http://localhost:8081/callback",
                "accessTokenValiditySeconds", "600", "refreshTokenValiditySeconds", "3600"};
    }

    @Test
    void clientAdministrationTokenCheckTokenAndUserInfo() throws Exception {
        Browser admin = IdmTestServer.admin();
        assertEquals("/oauth/clients?clientDetailsAdded=true", location(admin.post("/oauth/clients/add-client", client("read"))));
        assertTrue(admin.post("/oauth/clients/add-client", client("read")).body().contains("class=\"error\""));
        assertEquals("/oauth/clients?clientDetailsUpdated=true", location(admin.post("/oauth/clients/" + CLIENT, client("user_info"))));
        assertTrue(admin.get("/oauth/clients").body().contains("user_info"));

        Browser client = new Browser();
        String token = client.post("/oauth/token", "grant_type", "password", "username", IdmTestServer.ADMIN,
                "password", IdmTestServer.ADMIN_PASSWORD, "client_id", CLIENT, "client_secret", SECRET).body();
        Matcher accessToken = Pattern.compile("\"access_token\":\"([^\"]+)\"").matcher(token);
        assertTrue(accessToken.find(), token);
        assertEquals(400, client.post("/oauth/token", "grant_type", "password", "username", IdmTestServer.ADMIN,
                "password", "wrong", "client_id", CLIENT, "client_secret", SECRET).statusCode());

        String basic = "Basic " + Base64.getEncoder().encodeToString((CLIENT + ":" + SECRET).getBytes(StandardCharsets.UTF_8));
        String check = client.send(HttpRequest.newBuilder(URI.create(IdmTestServer.base + "/oauth/check_token?token=" + accessToken.group(1)))
                .header("Authorization", basic).POST(HttpRequest.BodyPublishers.noBody()).build()).body();
        assertTrue(check.contains("\"user_name\":\"" + IdmTestServer.ADMIN + "\""), check);
        String userInfo = client.send(HttpRequest.newBuilder(URI.create(IdmTestServer.base + "/oauth/userinfo"))
                .header("Authorization", "Bearer " + accessToken.group(1)).build()).body();
        assertTrue(userInfo.contains("\"name\":\"" + IdmTestServer.ADMIN + "\""), userInfo);

        assertEquals("/oauth/clients?clientDetailsDeleted=true", location(admin.post("/oauth/clients/delete/" + CLIENT)));
    }
}
