/*
 * Persists an account as a JPA entity in the users table, with its identity, encoded password,
 * registration status, payment state, expiry date and TOTP settings, plus lazily loaded links to
 * roles, a token, login and password histories, backup codes and named attributes. The
 * constructors and lifecycle methods such as register, reject and resetPassword change status and
 * the enabled flag together, while the plain setters each change one field. Before every insert or
 * update, jpaCallback lower-cases the email and raises the session limit to at least -1, whatever
 * the setters received. Jackson annotations hide the password and every relation from JSON, and
 * fix the date formats used for reading and writing.
 */
package com.soldetix.muse.idm.entity;

import com.soldetix.muse.idm.encoder.EncoderUtils;
import com.soldetix.muse.idm.listener.UserEntityListener;
import com.soldetix.muse.idm.utils.DateUtils;
import com.fasterxml.jackson.annotation.JsonFormat;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;
import com.fasterxml.jackson.datatype.jsr310.deser.LocalDateDeserializer;
import com.fasterxml.jackson.datatype.jsr310.deser.LocalDateTimeDeserializer;
import com.fasterxml.jackson.datatype.jsr310.ser.LocalDateSerializer;
import com.fasterxml.jackson.datatype.jsr310.ser.LocalDateTimeSerializer;

import java.io.Serializable;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.temporal.TemporalAmount;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EntityListeners;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.FetchType;
import javax.persistence.ForeignKey;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.Index;
import javax.persistence.JoinTable;
import javax.persistence.ManyToMany;
import javax.persistence.MapKey;
import javax.persistence.OneToMany;
import javax.persistence.OneToOne;
import javax.persistence.PrePersist;
import javax.persistence.PreUpdate;
import javax.persistence.Table;
import javax.persistence.Transient;
import javax.persistence.UniqueConstraint;
import javax.validation.constraints.NotBlank;
import javax.validation.constraints.NotNull;
import javax.xml.bind.annotation.XmlTransient;

import org.apache.commons.lang3.StringUtils;
import org.hibernate.annotations.GenericGenerator;
import org.hibernate.annotations.Type;
import org.springframework.format.annotation.DateTimeFormat.ISO;

import static java.util.Objects.isNull;
import static java.util.Objects.nonNull;

import org.springframework.format.annotation.DateTimeFormat;

@EntityListeners(UserEntityListener.class)
@Entity
@Table(name = "users", uniqueConstraints = {
        @UniqueConstraint(name = "UK_USER_EMAIL", columnNames = {"email"})
}, indexes = {
        @Index(name = "IDX_EMAIL_AFFILIATION_FULLNAME", columnList = "email,affiliation,full_name"),
        @Index(name = "IDX_EMAIL", columnList = "email", unique = true),
        @Index(name = "IDX_FULLNAME", columnList = "full_name"),
        @Index(name = "IDX_AFFILIATION", columnList = "affiliation"),
})
public class User implements Serializable {

    private static final long serialVersionUID = 1L;

    // The uuid2 generator assigns the id on persist, so a new instance has a null id until then.
    // The uuid-char type stores it as text rather than binary.
    @Id
    @GeneratedValue(generator = "uuid2")
    @GenericGenerator(name = "uuid2", strategy = "uuid2")
    @Type(type = "uuid-char")
    private UUID id;

    @NotBlank
    @Column(name = "full_name")
    private String fullname;

    @Column(name = "affiliation")
    private String affiliation;

    @NotBlank
    @Column(name = "email", nullable = false)
    private String email;

    // Holds the encoded password, never the plain one. JSON and XML both skip it, so it only
    // reaches the database.
    @NotBlank
    @JsonIgnore
    @XmlTransient
    @Column(name = "password")
    private String password;

    // The default is the date the object is created, not the date it is saved. The second
    // constructor takes expiryAt from this value, so both dates use the same clock reading.
    @NotNull
    @Column(name = "created_at")
    @DateTimeFormat(iso = ISO.DATE)
    @JsonFormat(shape = JsonFormat.Shape.STRING, pattern = "yyyy-MM-dd")
    @JsonDeserialize(using = LocalDateDeserializer.class)
    @JsonSerialize(using = LocalDateSerializer.class)
    private LocalDate createdAt = LocalDate.now();

    // Left null by the no-argument and email-only constructors. isExpired treats null as expired.
    @NotNull
    @Column(name = "expiry_at")
    @DateTimeFormat(iso = ISO.DATE)
    @JsonFormat(shape = JsonFormat.Shape.STRING, pattern = "yyyy-MM-dd")
    @JsonDeserialize(using = LocalDateDeserializer.class)
    @JsonSerialize(using = LocalDateSerializer.class)
    private LocalDate expiryAt;

    @Column(name = "enabled", nullable = false)
    private boolean enabled = false;

    @Column(name = "locked", nullable = false)
    private boolean locked = false;

    // Stored by constant name, so renaming a Status constant leaves existing rows that no longer
    // match.
    @NotNull
    @Enumerated(EnumType.STRING)
    @Column(name = "status", nullable = false)
    private Status status = Status.PENDING;

    @NotNull
    @Enumerated(EnumType.STRING)
    @Column(name = "payment_status", nullable = false)
    private PaymentStatus paymentStatus = PaymentStatus.UNPAID;

    @Column(name = "payment_customer_id")
    private String paymentCustomerId;

    // jpaCallback changes any value below -1 to -1 before saving, so -1 is the lowest value that
    // can be stored.
    @Column(name = "maximum_concurrent_sessions", nullable = false, columnDefinition = "int default 0")
    private int maximumConcurrentSessions = 0;

    // Stored by ordinal position, so reordering or inserting TOTPStates constants changes the
    // meaning of rows already stored.
    @NotNull
    @Enumerated(value = EnumType.ORDINAL)
    @Column(name = "totpState", nullable = false)
    private TOTPStates totpState = TOTPStates.DISABLED;

    @Column(name = "totpSecret")
    private String totpSecret;

    // Neither counter is persisted. Each starts at zero on every instance loaded from the database
    // and only holds what a caller sets.
    @Transient
    private long currentActiveSessions = 0L;

    @Transient
    private long currentRememberMeTokens = 0L;

    @Column(name = "last_login")
    @DateTimeFormat(iso = ISO.DATE_TIME)
    @JsonFormat(shape = JsonFormat.Shape.STRING, pattern = "yyyy-MM-dd'T'HH:mm:ss")
    @JsonDeserialize(using = LocalDateTimeDeserializer.class)
    @JsonSerialize(using = LocalDateTimeSerializer.class)
    private LocalDateTime lastLogin;

    // The join table's two foreign keys carry fixed names. Roles load only when the set is first
    // accessed.
    @JsonIgnore
    @XmlTransient
    @ManyToMany(fetch = FetchType.LAZY)
    @JoinTable(
        foreignKey = @ForeignKey(name = "FK_USERROLE_USER"),
        inverseForeignKey = @ForeignKey(name = "FK_USERROLE_ROLE")
    )
    private Set<Role> roles;

    // Token owns the foreign key through its user field. Only PERSIST cascades, and orphanRemoval
    // deletes a token that is detached from this user.
    @JsonIgnore
    @XmlTransient
    @OneToOne(mappedBy = "user", fetch = FetchType.LAZY, orphanRemoval = true, optional = false, cascade = CascadeType.PERSIST)
    private Token token;

    // New entries added here are persisted along with the user. Entries removed from the list are
    // deleted as orphans.
    @JsonIgnore
    @XmlTransient
    @OneToMany(mappedBy = "user", fetch = FetchType.LAZY, orphanRemoval = true, cascade = {
        CascadeType.PERSIST
    })
    private List<LoginHistory> loginHistory;

    @JsonIgnore
    @XmlTransient
    @OneToMany(mappedBy = "user", fetch = FetchType.LAZY, orphanRemoval = true, cascade = CascadeType.PERSIST)
    private List<PasswordHistory> passwordHistory;

    @JsonIgnore
    @XmlTransient
    @OneToMany(mappedBy = "user", fetch = FetchType.LAZY, orphanRemoval = true, cascade = CascadeType.PERSIST)
    private List<TOTPBackupCode> totpBackupCodes;

    // Keyed by each Attribute's name property. All operations cascade, but without orphanRemoval,
    // removing an entry from the map does not delete its row.
    @JsonIgnore
    @XmlTransient
    @OneToMany(mappedBy = "user", fetch = FetchType.LAZY, cascade = CascadeType.ALL)
    @MapKey(name = "name")
    private Map<String, Attribute> attributes = new HashMap<>();

    // Sets only the email. Status, payment status and createdAt keep their field defaults, and
    // expiryAt stays null.
    public User(String email) {
        this.email = email;
    }

    // Builds a fully populated account. It relies on createdAt already holding today, because the
    // field initialiser runs before this body.
    public User(EncoderUtils encoderUtils, Set<Role> roles,
                String email, String plainPassword, String fullname, String affiliation,
                TemporalAmount untilExpiry) {
        this(email);
        this.roles = roles;
        this.fullname = fullname;
        this.affiliation = affiliation;
        // For example, an untilExpiry of 30 days gives an expiry date 30 days after createdAt. A
        // null amount throws from LocalDate.plus.
        this.expiryAt = this.createdAt.plus(untilExpiry);
        this.encodeAndSetPassword(encoderUtils, plainPassword);
    }

    // Stores only what encoderUtils.encode returns, so the plain text is never kept on the entity.
    public void encodeAndSetPassword(EncoderUtils encoderUtils, String plainPassword) {
        this.setPassword(encoderUtils.encode(plainPassword));
    }

    // Enables the account and marks it REGISTERED in one step, so the flag and the status always
    // change together here.
    public void register() {
        this.enable();
        this.setStatus(Status.REGISTERED);
    }

    // The reverse of register: it disables the account and sets REJECTED.
    public void reject() {
        this.disable();
        this.setStatus(Status.REJECTED);
    }

    // Leaves the enabled flag as it is and changes only the status.
    public void changeStatusToPendingAdminReview() {
        this.setStatus(Status.PENDING_ADMIN_REVIEW);
    }

    // After this call the account is enabled and REGISTERED, whatever its earlier status was,
    // including REJECTED or PENDING.
    public void resetPassword(EncoderUtils encoderUtils, String plainPassword) {
        this.encodeAndSetPassword(encoderUtils, plainPassword);
        this.enable();
        this.register();
    }

    private void enable() {
        this.setEnabled(true);
    }

    private void disable() {
        this.setEnabled(false);
    }

    // Maps true to ENABLED and false to DISABLED. It leaves totpSecret and the backup codes
    // unchanged.
    public void setTotpEnabled(boolean flag) {
        if (flag) {
            setTotpState(TOTPStates.ENABLED);
        } else {
            setTotpState(TOTPStates.DISABLED);
        }
    }

    @XmlTransient
    @JsonIgnore
    public boolean isExpired() {
        // A missing expiry date counts as expired. The comparison is strict, so an expiry date of
        // today is not yet expired, and yesterday is.
        return isNull(this.expiryAt) || this.expiryAt.isBefore(LocalDate.now());
    }

    @XmlTransient
    @JsonIgnore
    public boolean isAboutToExpire() {
        // Because isExpired is checked first and short-circuits, expiryAt is non-null whenever the
        // second test runs. For example, with a window of N days, a date N-1 days ahead counts and
        // a date N days ahead does not.
        return !isExpired() && this.expiryAt.isBefore(LocalDate.now().plusDays(DateUtils.NUMBER_OF_DAYS_UNTIL_ABOUT_TO_EXPIRY));
    }

    // The status checks call equals on the constant, so a null status returns false and does not
    // throw.
    @XmlTransient
    @JsonIgnore
    public boolean isConfirmed() {
        return Status.CONFIRMED.equals(this.status);
    }

    @XmlTransient
    @JsonIgnore
    public boolean isRejected() {
        return Status.REJECTED.equals(this.status);
    }

    @XmlTransient
    @JsonIgnore
    public boolean isPending() {
        return Status.PENDING.equals(this.status);
    }

    @XmlTransient
    @JsonIgnore
    public boolean isPendingAdminReview() {
        return Status.PENDING_ADMIN_REVIEW.equals(this.status);
    }

    @XmlTransient
    @JsonIgnore
    public boolean hasExpiredStatus() {
        return Status.EXPIRED.equals(this.status);
    }

    @XmlTransient
    @JsonIgnore
    public boolean hasRegisteredStatus() {
        return Status.REGISTERED.equals(this.status);
    }

    @XmlTransient
    @JsonIgnore
    public boolean requiresPasswordUpdate() {
        return Status.REQUIRES_PASSWORD_UPDATE.equals(this.status);
    }

    @XmlTransient
    @JsonIgnore
    public boolean isTotpEnabled() {
        return TOTPStates.ENABLED.equals(totpState);
    }

    @XmlTransient
    @JsonIgnore
    public boolean isTotpDisabled() {
        return TOTPStates.DISABLED.equals(totpState);
    }

    // Runs before both insert and update, so the stored email is always lower-case and the session
    // limit is always at least -1.
    @PrePersist
    @PreUpdate
    void jpaCallback() {
        if (nonNull(this.email)) {
            // Locale.ROOT keeps the lower-casing the same on every server locale, so the unique
            // email constraint compares identical forms.
            var lowerCaseEmail = StringUtils.lowerCase(this.email, Locale.ROOT);
            this.setEmail(lowerCaseEmail);
        }
        // For example, -5 is stored as -1, while 0 and positive values are left as they are.
        if (this.maximumConcurrentSessions < -1) {
            this.setMaximumConcurrentSessions(-1);
        }
    }

    // Creates the list on first use. The new entry is persisted through the PERSIST cascade along
    // with this user.
    public void addNewPasswordHistory() {
        if (isNull(this.passwordHistory)) {
            this.passwordHistory = new ArrayList<>();
        }
        this.passwordHistory.add(new PasswordHistory(this));
    }

    @XmlTransient
    @JsonIgnore
    public String getLastLoginWithNoOffset() {
        return DateUtils.toIsoDateTimeNoOffset(this.lastLogin);
    }

    // Adds or updates one named attribute. The new Attribute gets this user as its owner, which
    // the mappedBy side needs for the row to link back.
    public void addAttribute(String name, String value) {
        // A null name or value is ignored silently, so no entry is created and no existing value
        // is cleared.
        if (isNull(name) || isNull(value)) {
            return;
        }

        if (isNull(this.attributes)) {
            this.attributes = new HashMap<>();
        }

        // An existing entry with the same name keeps its Attribute (and row) and takes the new value.
        Attribute attribute = this.attributes.get(name);
        if (isNull(attribute)) {
            this.attributes.put(name, new Attribute(name, value, this));
        } else {
            attribute.setValue(value);
        }
    }

    // Requires both PAID status and a non-blank customer id. For example, PAID with an empty id
    // returns false.
    public boolean alreadyPaid() {
        return isPaymentStatusPaid() && StringUtils.isNotBlank(this.paymentCustomerId);
    }
    public boolean isPaymentStatusExpired() {
        return PaymentStatus.EXPIRED.equals(this.paymentStatus);
    }

    public boolean isPaymentStatusPaid() {
        return PaymentStatus.PAID.equals(this.paymentStatus);
    }

    public boolean isPaymentStatusUnpaid() {
        return PaymentStatus.UNPAID.equals(this.paymentStatus);
    }

    public boolean isPaymentStatusAwait() {
        return PaymentStatus.AWAIT.equals(this.paymentStatus);
    }

    // The next four methods each set one PaymentStatus constant and do not check the current
    // value.
    public void setAwaitPaymentStatus() {
        this.setPaymentStatus(PaymentStatus.AWAIT);
    }

    public void setExpiredPaymentStatus() {
        this.setPaymentStatus(PaymentStatus.EXPIRED);
    }

    public void setPaidPaymentStatus() {
        this.setPaymentStatus(PaymentStatus.PAID);
    }

    public void setUnpaidPaymentStatus() {
        this.setPaymentStatus(PaymentStatus.UNPAID);
    }

    // Returns the email, which is null for an instance made with the no-argument constructor.
    @Override
    public String toString() {
        return this.email;
    }

    public UUID getId() {
        return this.id;
    }

    public String getFullname() {
        return this.fullname;
    }

    public String getAffiliation() {
        return this.affiliation;
    }

    public String getEmail() {
        return this.email;
    }

    public String getPassword() {
        return this.password;
    }

    public LocalDate getCreatedAt() {
        return this.createdAt;
    }

    public LocalDate getExpiryAt() {
        return this.expiryAt;
    }

    public boolean isEnabled() {
        return this.enabled;
    }

    public boolean isLocked() {
        return this.locked;
    }

    public Status getStatus() {
        return this.status;
    }

    public PaymentStatus getPaymentStatus() {
        return this.paymentStatus;
    }

    public String getPaymentCustomerId() {
        return this.paymentCustomerId;
    }

    public int getMaximumConcurrentSessions() {
        return this.maximumConcurrentSessions;
    }

    public TOTPStates getTotpState() {
        return this.totpState;
    }

    public String getTotpSecret() {
        return this.totpSecret;
    }

    public long getCurrentActiveSessions() {
        return this.currentActiveSessions;
    }

    public long getCurrentRememberMeTokens() {
        return this.currentRememberMeTokens;
    }

    public LocalDateTime getLastLogin() {
        return this.lastLogin;
    }

    public Set<Role> getRoles() {
        return this.roles;
    }

    public Token getToken() {
        return this.token;
    }

    public List<LoginHistory> getLoginHistory() {
        return this.loginHistory;
    }

    public List<PasswordHistory> getPasswordHistory() {
        return this.passwordHistory;
    }

    public List<TOTPBackupCode> getTotpBackupCodes() {
        return this.totpBackupCodes;
    }

    public Map<String, Attribute> getAttributes() {
        return this.attributes;
    }

    public void setId(UUID id) {
        this.id = id;
    }

    public void setFullname(String fullname) {
        this.fullname = fullname;
    }

    public void setAffiliation(String affiliation) {
        this.affiliation = affiliation;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    // Stores the value as given without encoding it, so callers with plain text must use
    // encodeAndSetPassword.
    @JsonIgnore
    public void setPassword(String password) {
        this.password = password;
    }

    @JsonFormat(shape = JsonFormat.Shape.STRING, pattern = "yyyy-MM-dd")
    @JsonDeserialize(using = LocalDateDeserializer.class)
    public void setCreatedAt(LocalDate createdAt) {
        this.createdAt = createdAt;
    }

    @JsonFormat(shape = JsonFormat.Shape.STRING, pattern = "yyyy-MM-dd")
    @JsonDeserialize(using = LocalDateDeserializer.class)
    public void setExpiryAt(LocalDate expiryAt) {
        this.expiryAt = expiryAt;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public void setLocked(boolean locked) {
        this.locked = locked;
    }

    public void setStatus(Status status) {
        this.status = status;
    }

    public void setPaymentStatus(PaymentStatus paymentStatus) {
        this.paymentStatus = paymentStatus;
    }

    public void setPaymentCustomerId(String paymentCustomerId) {
        this.paymentCustomerId = paymentCustomerId;
    }

    public void setMaximumConcurrentSessions(int maximumConcurrentSessions) {
        this.maximumConcurrentSessions = maximumConcurrentSessions;
    }

    public void setTotpState(TOTPStates totpState) {
        this.totpState = totpState;
    }

    public void setTotpSecret(String totpSecret) {
        this.totpSecret = totpSecret;
    }

    public void setCurrentActiveSessions(long currentActiveSessions) {
        this.currentActiveSessions = currentActiveSessions;
    }

    public void setCurrentRememberMeTokens(long currentRememberMeTokens) {
        this.currentRememberMeTokens = currentRememberMeTokens;
    }

    @JsonFormat(shape = JsonFormat.Shape.STRING, pattern = "yyyy-MM-dd'T'HH:mm:ss")
    @JsonDeserialize(using = LocalDateTimeDeserializer.class)
    public void setLastLogin(LocalDateTime lastLogin) {
        this.lastLogin = lastLogin;
    }

    // These relation setters are hidden from JSON, so request bodies cannot replace roles, token,
    // histories, codes or attributes.
    @JsonIgnore
    public void setRoles(Set<Role> roles) {
        this.roles = roles;
    }

    @JsonIgnore
    public void setToken(Token token) {
        this.token = token;
    }

    @JsonIgnore
    public void setLoginHistory(List<LoginHistory> loginHistory) {
        this.loginHistory = loginHistory;
    }

    @JsonIgnore
    public void setPasswordHistory(List<PasswordHistory> passwordHistory) {
        this.passwordHistory = passwordHistory;
    }

    @JsonIgnore
    public void setTotpBackupCodes(List<TOTPBackupCode> totpBackupCodes) {
        this.totpBackupCodes = totpBackupCodes;
    }

    @JsonIgnore
    public void setAttributes(Map<String, Attribute> attributes) {
        this.attributes = attributes;
    }

    // JPA requires this no-argument constructor to create instances when loading rows.
    public User() {
    }

}
