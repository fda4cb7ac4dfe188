/*
 * Static JPA metamodel for User, giving typed attribute handles for Criteria API queries and
 * string constants holding the matching property names. The persistence provider fills the static
 * volatile fields when it builds its metamodel, so they are null before that point.
 */
package com.soldetix.muse.idm.entity;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.UUID;

import javax.persistence.metamodel.ListAttribute;
import javax.persistence.metamodel.MapAttribute;
import javax.persistence.metamodel.SetAttribute;
import javax.persistence.metamodel.SingularAttribute;
import javax.persistence.metamodel.StaticMetamodel;

@StaticMetamodel(User.class)
public abstract class User_ {
    /**
     * Each handle's name and type match a persistent field of User. The transient session and
     * token counters have no entry because they are not mapped.
     */
    public static volatile SingularAttribute<User, LocalDateTime> lastLogin;
    public static volatile SingularAttribute<User, TOTPStates> totpState;
    public static volatile ListAttribute<User, TOTPBackupCode> totpBackupCodes;
    public static volatile ListAttribute<User, PasswordHistory> passwordHistory;
    public static volatile SetAttribute<User, Role> roles;
    public static volatile SingularAttribute<User, String> paymentCustomerId;
    /**
     * The int and boolean fields of User appear here as Integer and Boolean, because the attribute
     * type parameters cannot be primitives.
     */
    public static volatile SingularAttribute<User, Integer> maximumConcurrentSessions;
    public static volatile SingularAttribute<User, Boolean> enabled;
    public static volatile SingularAttribute<User, Token> token;
    public static volatile SingularAttribute<User, LocalDate> createdAt;
    public static volatile SingularAttribute<User, String> password;
    public static volatile SingularAttribute<User, String> totpSecret;
    public static volatile SingularAttribute<User, String> affiliation;
    public static volatile SingularAttribute<User, LocalDate> expiryAt;
    public static volatile ListAttribute<User, LoginHistory> loginHistory;
    /**
     * The key type is String because User maps attributes by each Attribute's name property.
     */
    public static volatile MapAttribute<User, String, Attribute> attributes;
    public static volatile SingularAttribute<User, UUID> id;
    public static volatile SingularAttribute<User, String> fullname;
    public static volatile SingularAttribute<User, Boolean> locked;
    public static volatile SingularAttribute<User, String> email;
    public static volatile SingularAttribute<User, PaymentStatus> paymentStatus;
    public static volatile SingularAttribute<User, Status> status;

    /**
     * Each constant equals the Java property name, not the column name. For example, FULLNAME is
     * fullname, while the column is full_name, so these constants work where a property path is
     * expected.
     */
    public static final String LAST_LOGIN = "lastLogin";
    public static final String TOTP_STATE = "totpState";
    public static final String TOTP_BACKUP_CODES = "totpBackupCodes";
    public static final String PASSWORD_HISTORY = "passwordHistory";
    public static final String ROLES = "roles";
    public static final String PAYMENT_CUSTOMER_ID = "paymentCustomerId";
    public static final String MAXIMUM_CONCURRENT_SESSIONS = "maximumConcurrentSessions";
    public static final String ENABLED = "enabled";
    public static final String TOKEN = "token";
    public static final String CREATED_AT = "createdAt";
    public static final String PASSWORD = "password";
    public static final String TOTP_SECRET = "totpSecret";
    public static final String AFFILIATION = "affiliation";
    public static final String EXPIRY_AT = "expiryAt";
    public static final String LOGIN_HISTORY = "loginHistory";
    public static final String ATTRIBUTES = "attributes";
    public static final String ID = "id";
    public static final String FULLNAME = "fullname";
    public static final String LOCKED = "locked";
    public static final String EMAIL = "email";
    public static final String PAYMENT_STATUS = "paymentStatus";
    public static final String STATUS = "status";
}
