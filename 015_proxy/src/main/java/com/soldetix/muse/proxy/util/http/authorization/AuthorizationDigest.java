/*
 * Holds the challenge parameters and request line for Digest authentication and turns them into a
 * header value on demand. Callers set the server's realm, nonce, qop, algorithm and opaque, and
 * the request's method and URI. They call computeNc for each request sent with the current nonce,
 * then computeAuthorization, which draws a fresh client nonce every time. The nonce count is the
 * only state carried between requests, and it is reset when the nonce changes.
 */
package com.soldetix.muse.proxy.util.http.authorization;

import com.soldetix.muse.proxy.util.MuseProxyServerUtils;

import java.io.Serializable;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

/**
 * The value of a Digest (Proxy-)Authorization header (RFC 2617), computed from the challenge
 * parameters given by the server (realm, nonce, qop, algorithm, opaque).
 */
public class AuthorizationDigest implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String userName;
    private final String password;
    private String realm = "";
    private String nonce = null;
    private String qop = null;
    private String algorithm = "MD5";
    private String opaque = null;
    private String requestURI = "/";
    private String requestMethod = "GET";
    /**
     * Starts at 0, so it is written as 00000000 until computeNc has run since the last nonce
     * change.
     */
    private int nc = 0;

    public AuthorizationDigest(String userName, String password) {
        this.userName = userName == null ? "" : userName;
        this.password = password == null ? "" : password;
    }

    public void setRealm(String realm) {
        this.realm = realm;
    }

    public String getNonce() {
        return nonce;
    }

    /**
     * A new nonce restarts the nonce count.
     */
    public void setNonce(String nonce) {
        // A null nonce, or the same nonce again, keeps the count.
        if (nonce != null && !nonce.equals(this.nonce)) {
            nc = 0;
        }
        this.nonce = nonce;
    }

    public void setQop(String qop) {
        this.qop = qop;
    }

    public void setAlgorithm(String algorithm) {
        this.algorithm = algorithm;
    }

    public void setOpaque(String opaque) {
        this.opaque = opaque;
    }

    public void setRequestURI(String requestURI) {
        this.requestURI = requestURI;
    }

    public void setRequestMethod(String requestMethod) {
        this.requestMethod = requestMethod;
    }

    /**
     * Counts one more request made with the current nonce.
     */
    public void computeNc() {
        nc++;
    }

    public String computeAuthorization() throws NoSuchAlgorithmException {
        // A "-sess" suffix in any letter case, as in "MD5-sess", selects the session form. The
        // suffix is stripped to find the hash name, here MD5.
        boolean sess = algorithm != null && algorithm.toUpperCase().endsWith("-SESS");
        String baseAlgorithm = algorithm == null ? "MD5" : algorithm.replaceAll("(?i)-sess$", "");
        String cnonce = MuseProxyServerUtils.toHexString(new SecureRandom().generateSeed(8));
        // Eight lowercase hex digits; for example, nc 26 gives "0000001a".
        String ncValue = String.format("%08x", nc);
        String ha1 = hash(baseAlgorithm, userName + ":" + realm + ":" + password);
        if (sess) {
            // In the session form, HA1 is hashed again together with the server and client nonces.
            ha1 = hash(baseAlgorithm, ha1 + ":" + nonce + ":" + cnonce);
        }
        String ha2 = hash(baseAlgorithm, requestMethod + ":" + requestURI);
        // Any qop value containing "auth", such as "auth,auth-int", selects the form with nc and
        // cnonce. Otherwise the nonce-only response is used.
        boolean auth = qop != null && qop.contains("auth");
        String response = auth ? hash(baseAlgorithm, ha1 + ":" + nonce + ":" + ncValue + ":" + cnonce + ":auth:" + ha2)
                : hash(baseAlgorithm, ha1 + ":" + nonce + ":" + ha2);
        StringBuilder value = new StringBuilder("Digest username=\"").append(userName).append("\", realm=\"").append(realm)
                .append("\", nonce=\"").append(nonce).append("\", uri=\"").append(requestURI).append("\", response=\"").append(response).append("\"");
        // The algorithm is written unquoted and exactly as set, suffix included. A null algorithm
        // is left out, and MD5 is used.
        if (algorithm != null) {
            value.append(", algorithm=").append(algorithm);
        }
        if (auth) {
            value.append(", qop=auth, nc=").append(ncValue).append(", cnonce=\"").append(cnonce).append("\"");
        }
        if (opaque != null) {
            value.append(", opaque=\"").append(opaque).append("\"");
        }
        return value.toString();
    }

    private static String hash(String algorithm, String text) throws NoSuchAlgorithmException {
        // Names other than SHA-256 fall back to MD5. The hashed text is encoded as ISO-8859-1.
        String name = "SHA-256".equalsIgnoreCase(algorithm) ? "SHA-256" : "MD5";
        return MuseProxyServerUtils.toHexString(MessageDigest.getInstance(name).digest(text.getBytes(StandardCharsets.ISO_8859_1)));
    }
}
