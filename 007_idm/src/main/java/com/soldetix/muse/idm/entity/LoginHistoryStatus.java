/*
 * Lists the outcomes a LoginHistory row can record, stored by name in its status column.
 */
package com.soldetix.muse.idm.entity;

import java.io.Serializable;

/**
 * The possible login statuses.
 */
public enum LoginHistoryStatus implements Serializable {
    SUCCESS, FAILED, EXPIRED_CREDENTIALS, TEMPORARY_CREDENTIALS, AWAIT_PAYMENT, MAXIMUM_CONCURRENT_SESSIONS_EXCEEDED
}
