/*
 * Binds the "administrator.*" properties into a username, a password, and one set of IP entries to
 * allow and one to deny. Refresh scope rebuilds the bean on a context refresh. Every field is null
 * when its property is unset. Nothing here checks or combines the values.
 */
package com.soldetix.muse.openurl.centralindex.config;

import java.util.Set;

import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.cloud.context.config.annotation.RefreshScope;
import org.springframework.context.annotation.Configuration;

@Configuration
@ConfigurationProperties(prefix = "administrator")
@RefreshScope
public class AdministratorConfiguration {

    private String username;
    private String password;
    /**
     * Spring binding fills a set from an indexed list or a comma-separated value, so a repeated
     * entry appears only once.
     */
    private Set<String> ipListAllow;
    private Set<String> ipListDeny;

    public void setUsername(final String username) {
        this.username = username;
    }

    public void setPassword(final String password) {
        this.password = password;
    }

    public void setIpListAllow(final Set<String> ipListAllow) {
        this.ipListAllow = ipListAllow;
    }

    public void setIpListDeny(final Set<String> ipListDeny) {
        this.ipListDeny = ipListDeny;
    }

    public String getUsername() {
        return username;
    }

    public String getPassword() {
        return password;
    }

    public Set<String> getIpListAllow() {
        return ipListAllow;
    }

    public Set<String> getIpListDeny() {
        return ipListDeny;
    }
}
