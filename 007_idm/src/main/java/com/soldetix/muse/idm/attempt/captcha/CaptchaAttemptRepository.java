/*
 * Attempt store for captcha failures keyed by a string, which the captcha service fills with the
 * client IP.
 */
package com.soldetix.muse.idm.attempt.captcha;

import com.soldetix.muse.idm.attempt.cache.AttemptCacheRepository;

import org.springframework.stereotype.Repository;

@Repository
public class CaptchaAttemptRepository extends AttemptCacheRepository<String> {

    public CaptchaAttemptRepository(CaptchaAttemptConfig captchaAttemptConfig) {
        super(captchaAttemptConfig);
    }
}
