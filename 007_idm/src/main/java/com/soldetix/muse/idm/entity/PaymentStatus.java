/*
 * Defines the four payment states as enum constants.
 */
package com.soldetix.muse.idm.entity;

import java.io.Serializable;

/**
 * The possible payment statuses.
 */
public enum PaymentStatus implements Serializable {
    UNPAID, AWAIT, PAID, EXPIRED
}
