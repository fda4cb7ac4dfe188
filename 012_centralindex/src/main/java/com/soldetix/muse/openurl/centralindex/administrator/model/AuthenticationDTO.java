/*
 * Mutable holder for authentication settings: credentials, a type string, a JWT secret and
 * parameter name, and two pairs of IP allow and deny sets. It only stores and returns values, with
 * no validation and no defensive copies.
 */
package com.soldetix.muse.openurl.centralindex.administrator.model;

import java.util.Set;

public class AuthenticationDTO {

    private String username;

    /**
     * Kept exactly as the setter receives it; nothing here hashes or masks it.
     */
    private String password;

    /**
     * Null until its setter is called, so callers must tell an unset list apart from an empty one.
     */
    private Set<String> adminIpAllowList;

    private Set<String> adminIpDenyList;

    private String type;

    /**
     * Stored and returned as given, with no checks on its length or format.
     */
    private String jwtSecretKey;

    private String jwtTokenParam;

    /**
     * A second allow/deny pair next to the admin lists; nothing in this class links the two pairs.
     */
    private Set<String> ipListDeny;

    private Set<String> ipListAllow;

    public void setUsername(final String username) {
        this.username = username;
    }

    public void setPassword(final String password) {
        this.password = password;
    }

    /**
     * Keeps the caller's set reference, so later changes to that set show through the getter.
     */
    public void setAdminIpAllowList(final Set<String> adminIpAllowList) {
        this.adminIpAllowList = adminIpAllowList;
    }

    public void setAdminIpDenyList(final Set<String> adminIpDenyList) {
        this.adminIpDenyList = adminIpDenyList;
    }

    public void setType(final String type) {
        this.type = type;
    }

    public void setJwtSecretKey(final String jwtSecretKey) {
        this.jwtSecretKey = jwtSecretKey;
    }

    public void setJwtTokenParam(final String jwtTokenParam) {
        this.jwtTokenParam = jwtTokenParam;
    }

    public void setIpListDeny(final Set<String> ipListDeny) {
        this.ipListDeny = ipListDeny;
    }

    public void setIpListAllow(final Set<String> ipListAllow) {
        this.ipListAllow = ipListAllow;
    }

    public String getUsername() {
        return this.username;
    }

    public String getPassword() {
        return this.password;
    }

    public Set<String> getAdminIpAllowList() {
        return this.adminIpAllowList;
    }

    public Set<String> getAdminIpDenyList() {
        return this.adminIpDenyList;
    }

    public String getType() {
        return this.type;
    }

    public String getJwtSecretKey() {
        return this.jwtSecretKey;
    }

    public String getJwtTokenParam() {
        return this.jwtTokenParam;
    }

    public Set<String> getIpListDeny() {
        return this.ipListDeny;
    }

    public Set<String> getIpListAllow() {
        return this.ipListAllow;
    }

}
