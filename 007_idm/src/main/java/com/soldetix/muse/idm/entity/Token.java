/*
 * JPA entity for an expiring token string tied to one User. The constructor,
 * completeAccountRegistration and reset each regenerate the string from the user's email through
 * EncoderUtils and recompute expiryAt from createdAt. isCompleted and isExpired compare the stored
 * timestamps with the current clock. The user must be set before any regeneration, and createdAt
 * must hold the intended start before updateExpiryAt runs.
 */
package com.soldetix.muse.idm.entity;

import com.soldetix.muse.idm.encoder.EncoderUtils;
import com.fasterxml.jackson.annotation.JsonIgnore;

import java.io.Serializable;
import java.time.LocalDateTime;
import java.time.temporal.TemporalAmount;
import java.util.Objects;
import java.util.UUID;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.ForeignKey;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.OneToOne;
import javax.persistence.Table;
import javax.persistence.UniqueConstraint;
import javax.validation.constraints.NotBlank;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

import org.hibernate.annotations.GenericGenerator;
import org.hibernate.annotations.Type;

@Entity
@Table(name = "token",
        uniqueConstraints = @UniqueConstraint(
                name = "UK_TOKEN_TOKEN",
                columnNames = {"token"}
        )
)
@NoArgsConstructor
@Setter
@Getter
public class Token implements Serializable {
    private static final long serialVersionUID = 1L;

    @Id
    @GeneratedValue(generator = "uuid2")
    @GenericGenerator(name = "uuid2", strategy = "uuid2")
    @Type(type = "uuid-char")
    private UUID id;

    // Each value must be unique (UK_TOKEN_TOKEN) and non-blank under bean validation.
    @Column(name = "token")
    @NotBlank
    private String token;

    @Column(name = "completedAt")
    private LocalDateTime completedAt;

    @Column(name = "createdAt")
    private LocalDateTime createdAt = LocalDateTime.now();

    @Column(name = "expiryAt")
    private LocalDateTime expiryAt;

    @JsonIgnore
    @Setter(onMethod = @__({@JsonIgnore}))
    @OneToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "user_id",
            foreignKey = @ForeignKey(
                    name = "FK_TOKEN_USER"
            )
    )
    private User user;

    // The user is assigned first because updateToken reads its email. The expiry is then counted
    // from the createdAt set by the field initializer.
    public Token(User user, TemporalAmount untilExpiry) {
        this.user = user;
        updateToken();
        updateExpiryAt(untilExpiry);
    }

    // createdAt is left unchanged, so the new expiry counts from the original creation. For
    // example, created 10:00, completed 12:00, with 24 hours gives expiry 10:00 the next day.
    public void completeAccountRegistration(TemporalAmount untilExpiry) {
        setCompletedAt(LocalDateTime.now());
        updateToken();
        updateExpiryAt(untilExpiry);
    }

    // createdAt must be refreshed before updateExpiryAt, which adds to it; otherwise the new
    // expiry would count from the old creation time.
    public void reset(TemporalAmount untilExpiry) {
        setCreatedAt(LocalDateTime.now());
        updateToken();
        updateExpiryAt(untilExpiry);
    }

    void updateToken() {
        this.token = EncoderUtils.generateToken(this.user.getEmail());
    }

    void updateExpiryAt(TemporalAmount untilExpiry) {
        this.expiryAt = this.createdAt.plus(untilExpiry);
    }

    // Returns false when completedAt is null; a value set to now counts once the clock has moved
    // past it.
    public boolean isCompleted() {
        return Objects.nonNull(this.completedAt) && this.completedAt.isBefore(LocalDateTime.now());
    }

    // A null expiryAt counts as expired, so a no-arg Token that is never given an expiry reads as
    // expired.
    public boolean isExpired() {
        return Objects.isNull(this.expiryAt) || this.expiryAt.isBefore(LocalDateTime.now());
    }
}
