/*
 * JPA entity recording one login attempt of a User: the client user agent and IP, a timestamp and
 * an outcome status. prePersist sets the timestamp on first save, and the column is not updatable,
 * so it reflects insertion time whatever the builder set. The user link is lazy and marked as a
 * Jackson back reference, so JSON output omits it. The isXxxStatus helpers are hidden from JSON
 * and XML binding.
 */
package com.soldetix.muse.idm.entity;

import com.fasterxml.jackson.annotation.JsonBackReference;
import com.fasterxml.jackson.annotation.JsonIgnore;

import java.io.Serializable;
import java.time.LocalDateTime;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.FetchType;
import javax.persistence.ForeignKey;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.PrePersist;
import javax.persistence.Table;
import javax.validation.constraints.NotNull;
import javax.xml.bind.annotation.XmlTransient;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

import org.hibernate.annotations.GenericGenerator;

/**
 * The {@link LoginHistory} entity model containing information related to a user's login history
 */
@Entity
@Table(name = "login_history")
@AllArgsConstructor
@NoArgsConstructor
@Builder
@Getter
@Setter
public class LoginHistory implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * Hibernate's "native" generator picks the id strategy from the database dialect; the
     * primitive long reads 0 before the row is saved.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.AUTO, generator = "native")
    @GenericGenerator(name = "native", strategy = "native")
    @Column(name = "id", updatable = false, nullable = false, unique = true)
    private long id;

    @Column(name = "user_agent")
    private String userAgent;

    @Column(name = "ip")
    private String ip;


    @Column(name = "last_login", updatable = false, nullable = false)
    @NotNull
    private LocalDateTime lastLogin;

    /**
     * Stored as the enum constant's name, so renaming a constant breaks reading existing rows,
     * while reordering does not.
     */
    @Enumerated(EnumType.STRING)
    @Column(name = "status", nullable = false)
    @NotNull
    private LoginHistoryStatus status;

    /**
     * Loaded lazily, so reading it after the persistence session closes can fail.
     */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "user_id", foreignKey = @ForeignKey(name = "FK_LOGINHISTORY_USER"))
    @JsonBackReference
    @NotNull
    private User user;

    /**
     * Each helper compares with equals on the constant, so a null status yields false instead of
     * throwing.
     */
    @XmlTransient
    @JsonIgnore
    public boolean isSuccessStatus() {
        return LoginHistoryStatus.SUCCESS.equals(status);
    }

    @XmlTransient
    @JsonIgnore
    public boolean isFailedStatus() {
        return LoginHistoryStatus.FAILED.equals(status);
    }

    @XmlTransient
    @JsonIgnore
    public boolean isExpiredCredentialsStatus() {
        return LoginHistoryStatus.EXPIRED_CREDENTIALS.equals(status);
    }

    @XmlTransient
    @JsonIgnore
    public boolean isTemporaryCredentialsStatus() {
        return LoginHistoryStatus.TEMPORARY_CREDENTIALS.equals(status);
    }
    
    @XmlTransient
    @JsonIgnore
    public boolean isAwaitPaymentStatus() {
        return LoginHistoryStatus.AWAIT_PAYMENT.equals(status);
    }
    
    @PrePersist
    protected void prePersist() {
        // Overwrites any value set beforehand, and runs only on persist, never on update.
        lastLogin = LocalDateTime.now();
    }
}
