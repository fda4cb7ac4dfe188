/*
 * Spring injects the admin.* properties into read-only fields. Every property except fullName
 * defaults to an empty string when unset, so callers get empty strings rather than null.
 */
package com.soldetix.muse.idm.config;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

/**
 * The default administrator account created at start when no user has that e-mail.
 */
@Component
public class UserAdminConfiguration {

    @Value("${admin.email:}")
    private String email;

    @Value("${admin.password:}")
    private String password;

    /**
     * Uses the literal "Administrator" when admin.fullName is not set.
     */
    @Value("${admin.fullName:Administrator}")
    private String fullName;

    @Value("${admin.affiliation:}")
    private String affiliation;

    public String getEmail() {
        return email;
    }

    public String getPassword() {
        return password;
    }

    public String getFullName() {
        return fullName;
    }

    public String getAffiliation() {
        return affiliation;
    }
}
