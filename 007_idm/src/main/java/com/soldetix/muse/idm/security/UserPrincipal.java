/*
 * Wraps a User entity as a Spring Security UserDetails: roles are mapped to authorities once, at
 * construction, and the attribute map is kept as a read-only view. Most getters read straight
 * through to the wrapped User. Because of this, the package-private setters and update() change
 * that same shared entity. Account checks combine several user flags. When payment is enabled, an
 * expired account is reported as usable after the user is switched to await-payment. Equality,
 * hash code and string form all rest on the email username alone.
 */
package com.soldetix.muse.idm.security;

import com.soldetix.muse.idm.entity.Attribute;
import com.soldetix.muse.idm.entity.Role;
import com.soldetix.muse.idm.entity.Status;
import com.soldetix.muse.idm.entity.User;
import com.soldetix.muse.idm.mapper.RoleMapper;
import com.fasterxml.jackson.annotation.JsonIgnore;

import java.time.LocalDateTime;
import java.util.Collection;
import java.util.Collections;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import javax.xml.bind.annotation.XmlTransient;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.security.core.GrantedAuthority;
import org.springframework.security.core.userdetails.UserDetails;

/**
 * Adapts the {@link User} domain entity so it can be integrated with Spring Security
 *
 */
public class UserPrincipal implements UserDetails {
    private static final Logger log = LogManager.getLogger(UserPrincipal.class);

    private static final long serialVersionUID = -1600905280819837473L;

    private final User user;
    private final Collection<? extends GrantedAuthority> authorities;
    /**
     * A read-only view, not a copy. Later changes to the caller's map still show through, and a
     * null map makes the constructor throw NullPointerException.
     */
    private final Map<String, Attribute> userAttributes;
    private final boolean isCredentialsNonExpired;
    private final boolean isPaymentEnabled;

    public UserPrincipal(final User user, final Set<Role> roles, final Map<String, Attribute> userAttributes, final boolean isCredentialsNonExpired) {
        // Payment defaults to disabled, so principals built this way report an expired account as
        // expired.
        this(user, roles, userAttributes, isCredentialsNonExpired, false);
    }

    public UserPrincipal(final User user, final Set<Role> roles, final Map<String, Attribute> userAttributes,
                         final boolean isCredentialsNonExpired, final boolean isPaymentEnabled) {
        this.user = user;
        // Authorities are fixed here; later role changes on the user are not reflected until a new
        // principal is built.
        this.authorities = RoleMapper.mapToAuthorities(roles);
        this.userAttributes = Collections.unmodifiableMap(userAttributes);
        this.isCredentialsNonExpired = isCredentialsNonExpired;
        this.isPaymentEnabled = isPaymentEnabled;
    }

    @Override
    public String getUsername() {
        return user.getEmail();
    }

    @Override
    @JsonIgnore
    @XmlTransient
    public String getPassword() {
        return user.getPassword();
    }

    @Override
    public Collection<? extends GrantedAuthority> getAuthorities() {
        return authorities;
    }

    /**
     * Indicates whether the user's account has expired. An expired account cannot be authenticated.
     */
    @Override
    public boolean isAccountNonExpired() {
        final boolean isUserAccountExpired = user.isExpired();
        // This check has a side effect during authentication. With payment enabled and an expired
        // user, the status becomes await-payment and true is returned, so login goes ahead. With
        // payment disabled, the same user gets false and is rejected.
        if (isPaymentEnabled && isUserAccountExpired) {
            log.info("Payment feature is enabled and user account is expired, the payment status will be set to await for [{}] user and it will be redirected to the payment page.", getUsername());
            setAwaitPaymentStatus();
            return true;
        }
        return !isUserAccountExpired;
    }

    /**
     * Indicates whether the user is locked or unlocked. A locked user cannot be authenticated.
     */
    @Override
    public boolean isAccountNonLocked() {
        return !user.isLocked();
    }

    /**
     * Indicates whether the user's credentials (password) has expired. An expired credentials
     * prevents authentication.
     */
    @Override
    public boolean isCredentialsNonExpired() {
        return isCredentialsNonExpired;
    }

    /**
     * Indicates whether the user is enabled or disabled. A disabled user cannot be authenticated.
     */
    @Override
    public boolean isEnabled() {
        // Both conditions must hold. An enabled user that is neither registered nor required to
        // update the password still yields false.
        return user.isEnabled() && (user.hasRegisteredStatus() || user.requiresPasswordUpdate());
    }

    public Map<String, Attribute> getUserAttributes() {
        return userAttributes;
    }

    public String getEmail() {
        return user.getEmail();
    }

    public String getAffiliation() {
        return user.getAffiliation();
    }

    public String getFullname() {
        return user.getFullname();
    }

    public LocalDateTime getLastLogin() {
        return user.getLastLogin();
    }

    public Status getStatus() {
        return user.getStatus();
    }

    public boolean alreadyPaid() {
        return user.alreadyPaid();
    }

    public boolean awaitPayment() {
        return user.isPaymentStatusAwait();
    }

    public String getPaymentCustomerId() {
        return user.getPaymentCustomerId();
    }

    /**
     * Sets the user's payment status to await-payment.
     */
    void setAwaitPaymentStatus() {
        // Package-private, so only code in this package, such as SecurityUtils.processUserPayment,
        // can change the payment state of the shared user entity.
        user.setAwaitPaymentStatus();
    }

    /**
     * Sets the payment customer identifier of the user
     */
    void setPaymentCustomerId(final String paymentCustomerId){
        user.setPaymentCustomerId(paymentCustomerId);
    }

    /**
     * Only full name and affiliation are copied from the given user; its other fields are ignored.
     * The argument must not be null.
     */
    void update(final User user) {
        this.user.setFullname(user.getFullname());
        this.user.setAffiliation(user.getAffiliation());
    }

    public int getMaximumConcurrentSessions() {
        return user.getMaximumConcurrentSessions();
    }

    @Override
    public boolean equals(final Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj instanceof UserPrincipal) {
            // Matches hashCode by comparing only the email. Two principals whose users both have
            // null emails compare equal.
            return Objects.equals(getUsername(), ((UserPrincipal) obj).getUsername());
        }
        return false;
    }

    @Override
    public int hashCode() {
        final String username = getUsername();
        return Objects.hashCode(username);
    }

    @Override
    public String toString() {
        return getUsername();
    }
}
