/*
 * Attempt store for login failures, keyed by a LoginAttemptModel that the login service builds
 * from a username and an address.
 */
package com.soldetix.muse.idm.attempt.login;

import com.soldetix.muse.idm.attempt.cache.AttemptCacheRepository;

import org.springframework.stereotype.Repository;

@Repository
public class LoginAttemptRepository extends AttemptCacheRepository<LoginAttemptModel> {

    public LoginAttemptRepository(LoginAttemptConfig loginAttemptConfig) {
        super(loginAttemptConfig);
    }
}
