/*
 * Drives the SAML identity provider end to end through an administrator browser, with the shared
 * test server started once for the class. The test reads the provider metadata and takes the
 * HTTP-Redirect single sign-on location from it. It then builds an AuthnRequest aimed at that
 * location and sends it the way the redirect binding expects: raw-deflated, Base64-encoded, then
 * URL-encoded into the SAMLRequest parameter. The reply is an auto-post page for the service
 * provider. Its SAMLResponse field is decoded and checked for the request ID and the
 * administrator.
 */
package com.soldetix.muse.idm;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.soldetix.muse.idm.IdmTestServer.Browser;

import java.io.ByteArrayOutputStream;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.Base64;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.Deflater;
import java.util.zip.DeflaterOutputStream;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The SAML identity provider: its metadata, and single sign-on for the local service provider. */
class SamlTest {

    private static final String SP = "http://localhost:8081/sp";

    @BeforeAll
    static void start() throws Exception {
        IdmTestServer.start();
    }

    @Test
    void metadataAndSingleSignOn() throws Exception {
        Browser browser = IdmTestServer.admin();
        String metadata = browser.get("/saml/idp/metadata").body();
        assertTrue(metadata.contains("entityID=\"http://localhost:8080/saml/idp\""));
        // The captured group is the absolute endpoint URL. It serves both as the request's
        // Destination and, with the server base stripped off, as the path the browser fetches.
        Matcher sso = Pattern.compile("SingleSignOnService Binding=\"urn:oasis:names:tc:SAML:2.0:bindings:HTTP-Redirect\" Location=\"([^\"]+)\"")
                .matcher(metadata);
        assertTrue(sso.find());
        assertTrue(browser.get("/saml/idp/select").body().contains("Local service provider"));

        String request = "<samlp:AuthnRequest xmlns:samlp=\"urn:oasis:names:tc:SAML:2.0:protocol\" xmlns:saml=\"urn:oasis:names:tc:SAML:2.0:assertion\""
                + " ID=\"_req1\" Version=\"2.0\" IssueInstant=\"" + Instant.now() + "\" Destination=\"" + sso.group(1) + "\""
                + " AssertionConsumerServiceURL=\"" + SP + "/saml/SSO\" ProtocolBinding=\"urn:oasis:names:tc:SAML:2.0:bindings:HTTP-POST\">"
                + "<saml:Issuer>" + SP + "</saml:Issuer></samlp:AuthnRequest>";
        ByteArrayOutputStream deflated = new ByteArrayOutputStream();
        // Passing true to Deflater gives raw deflate with no zlib header or checksum, which is the
        // DEFLATE encoding the SAML redirect binding uses. Closing the stream at the end of the
        // try block finishes the deflater, so the buffer is complete only after that block.
        try (DeflaterOutputStream out = new DeflaterOutputStream(deflated, new Deflater(Deflater.DEFLATED, true))) {
            out.write(request.getBytes(StandardCharsets.UTF_8));
        }
        // The Base64 text may contain plus, slash and equals signs, so it must be URL-encoded to
        // travel as a query parameter.
        String encoded = URLEncoder.encode(Base64.getEncoder().encodeToString(deflated.toByteArray()), StandardCharsets.UTF_8);
        String page = browser.get(sso.group(1).replace(IdmTestServer.base, "") + "?SAMLRequest=" + encoded).body();
        assertTrue(page.contains("action=\"" + SP + "/saml/SSO\""), page);
        Matcher response = Pattern.compile("name=\"SAMLResponse\" value=\"([^\"]+)\"").matcher(page);
        assertTrue(response.find());
        // The MIME decoder skips line breaks inside the encoded value, which the basic decoder
        // would reject.
        String assertion = new String(Base64.getMimeDecoder().decode(response.group(1)), StandardCharsets.UTF_8);
        // The assertion message is the decoded XML, so a failure shows what the provider actually
        // returned.
        assertTrue(assertion.contains("InResponseTo=\"_req1\"") && assertion.contains(IdmTestServer.ADMIN), assertion);
    }
}
