/*
 * Immutable key pairing a user name with a source IP; Lombok equality and hashing cover both
 * fields, so equal pairs select the same counter entry.
 */
package com.soldetix.muse.idm.attempt.login;

import java.io.Serializable;

import lombok.AllArgsConstructor;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.ToString;

/**
 * Key of the failed-login counter: the user name and the IP it was tried from.
 */
@Getter
@ToString
@EqualsAndHashCode
@AllArgsConstructor
public class LoginAttemptModel implements Serializable {
    private static final long serialVersionUID = 1L;

    private final String username;
    private final String ip;
}
