/*
 * Lifecycle states as enum constants; declaration order fixes each constant's ordinal(), so
 * reordering changes those values.
 */
package com.soldetix.muse.idm.entity;

import java.io.Serializable;

public enum Status implements Serializable {
    PENDING,
    CONFIRMED,
    REGISTERED,
    REJECTED,
    EXPIRED,
    PENDING_ADMIN_REVIEW,
    RESET_PASSWORD,
    ARCHIVED,
    AWAIT_EMAIL_VALIDATION,
    REQUIRES_PASSWORD_UPDATE;
}
