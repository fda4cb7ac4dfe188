/*
 * Records captcha results per client IP and reports blocking, but only while the captcha config is
 * enabled. When it is disabled, results are ignored and isBlocked returns false.
 */
package com.soldetix.muse.idm.attempt.captcha;

import lombok.AllArgsConstructor;

import org.springframework.stereotype.Service;

@Service
@AllArgsConstructor
public class CaptchaAttemptService {

    private final CaptchaAttemptConfig captchaAttemptConfig;

    private final CaptchaAttemptRepository captchaAttemptRepository;

    public void reCaptchaSucceeded(String clientIP) {
        if (captchaAttemptConfig.isEnabled()) {
            captchaAttemptRepository.succeeded(clientIP);
        }
    }

    public void reCaptchaFailed(String clientIP) {
        if (captchaAttemptConfig.isEnabled()) {
            captchaAttemptRepository.failed(clientIP);
        }
    }

    /**
     * With the defaults, an IP is blocked once it has 3 failures, each arriving within 30 seconds
     * of the previous one.
     */
    public boolean isBlocked(String clientIP) {
        if (captchaAttemptConfig.isEnabled()) {
            return captchaAttemptRepository.isBlocked(clientIP);
        }
        return false;
    }
}
