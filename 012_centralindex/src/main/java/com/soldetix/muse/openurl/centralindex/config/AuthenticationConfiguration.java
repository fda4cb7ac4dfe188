/*
 * Binds "authentication.*" into a type string and two nested sections, one for JWT and one for IP
 * lists. Each section is a static class with setters, so the binder can create it and fill it. For
 * example, authentication.jwt.token-param fills getJwt().getTokenParam(). Refresh scope rebuilds
 * all of it when the context is refreshed.
 */
package com.soldetix.muse.openurl.centralindex.config;

import java.util.Set;

import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.cloud.context.config.annotation.RefreshScope;
import org.springframework.context.annotation.Configuration;

@Configuration
@ConfigurationProperties(prefix = "authentication")
@RefreshScope
public class AuthenticationConfiguration {

    /**
     * Stored as given; nothing in this class checks it against the jwt or ip sections.
     */
    private String type;
    private JWTAuth jwt;
    private IPAuth ip;

    public void setType(final String type) {
        this.type = type;
    }

    public void setJwt(final JWTAuth jwt) {
        this.jwt = jwt;
    }

    public void setIp(final IPAuth ip) {
        this.ip = ip;
    }

    public String getType() {
        return type;
    }

    public JWTAuth getJwt() {
        return jwt;
    }

    public IPAuth getIp() {
        return ip;
    }

    /**
     * Holds the secret key and the name of the token parameter from authentication.jwt.*.
     */
    public static class JWTAuth {

        private String secretKey;
        private String tokenParam;

        public void setSecretKey(final String secretKey) {
            this.secretKey = secretKey;
        }

        public void setTokenParam(final String tokenParam) {
            this.tokenParam = tokenParam;
        }

        public String getSecretKey() {
            return secretKey;
        }

        public String getTokenParam() {
            return tokenParam;
        }
    }

    /**
     * Holds the deny and allow sets from authentication.ip.*. Duplicate entries in either property
     * collapse into one.
     */
    public static class IPAuth {

        private Set<String> listDeny;
        private Set<String> listAllow;

        public void setListDeny(final Set<String> listDeny) {
            this.listDeny = listDeny;
        }

        public void setListAllow(final Set<String> listAllow) {
            this.listAllow = listAllow;
        }

        public Set<String> getListDeny() {
            return listDeny;
        }

        public Set<String> getListAllow() {
            return listAllow;
        }
    }
}
