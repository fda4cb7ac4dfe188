/*
 * Validates a reCAPTCHA token from a servlet request against a remote verification endpoint and
 * throws when the token is not accepted. The token's characters are checked first, then
 * CaptchaAttemptService is asked whether the client IP is blocked, then a URI built from
 * CaptchaConfig is fetched with RestTemplate. A client error in the result counts as a failed
 * attempt for that IP, and only a fully passed check is recorded as a success. A
 * RestClientException gives ReCaptchaUnavailableException; other rejections give
 * ReCaptchaInvalidException.
 */
package com.soldetix.muse.idm.captcha;

import com.soldetix.muse.idm.attempt.captcha.CaptchaAttemptService;
import com.soldetix.muse.idm.exceptions.ReCaptchaInvalidException;
import com.soldetix.muse.idm.exceptions.ReCaptchaUnavailableException;
import com.soldetix.muse.idm.i18n.InternationalizationUtils;
import com.soldetix.muse.idm.utils.RequestUtils;

import java.net.URI;
import java.util.Objects;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.web.client.RestClientException;
import org.springframework.web.client.RestTemplate;

@Service
public class CaptchaServiceGoogle implements CaptchaService {

    private static final Logger log = LogManager.getLogger(CaptchaServiceGoogle.class);

    /**
     * Allows only letters, digits, underscore and hyphen, so the token cannot add '&', '%' or
     * similar characters to the query string it is formatted into.
     */
    private static final Pattern RESPONSE_PATTERN = Pattern.compile("[A-Za-z0-9_-]+");

    private static final String CAPTCHA_PARAMETER_NAME = "g-recaptcha-response";

    @Autowired
    private InternationalizationUtils internationalizationUtils;

    @Autowired
    private CaptchaConfig captchaConfig;

    @Autowired
    private CaptchaAttemptService captchaAttemptService;

    @Autowired
    private RestTemplate restTemplate;

    @Override
    public void validate(HttpServletRequest request) {
        String captchaResult = request.getParameter(CAPTCHA_PARAMETER_NAME);

        log.debug("Attempting to validate response {}", captchaResult);

        // This check comes before the block lookup and the remote call, so a missing or malformed
        // token costs no request and is not counted as an attempt.
        if (!responseSanityCheck(captchaResult)) {
            log.warn("Failed to check [{}] reCAPTCHA value.", captchaResult);
            throw new ReCaptchaInvalidException(internationalizationUtils.getMessage("captcha.invalid_characters"));
        }

        String clientIP = RequestUtils.getIP(request);
        log.debug("Check if user with {} IP is blocked.", clientIP);
        if (captchaAttemptService.isBlocked(clientIP)) {
            log.error("User with {} IP is blocked.", clientIP);
            throw new ReCaptchaInvalidException(internationalizationUtils.getMessage("captcha.number_of_requests_exceeded"));
        }

        try {
            String verifyURIString = String.format(captchaConfig.getCaptchaVerificationUrl(),
                    captchaConfig.getCaptchaSecretKey(),
                    captchaResult,
                    clientIP);
            URI verifyUri = URI.create(verifyURIString);

            GoogleReCaptchaResponse googleResponse = restTemplate.getForObject(verifyUri, GoogleReCaptchaResponse.class);

            log.debug("Received Google's response is : {} ", googleResponse);

            if (Objects.isNull(googleResponse)) {
                throw new ReCaptchaInvalidException(internationalizationUtils.getMessage("captcha.not_validated"));
            }

            if (!googleResponse.isSuccess()) {
                // Only a client-side error counts against the IP; a failure without one is
                // rejected but not recorded.
                if (googleResponse.hasClientError()) {
                    captchaAttemptService.reCaptchaFailed(clientIP);
                }
                throw new ReCaptchaInvalidException(internationalizationUtils.getMessage("captcha.not_validated"));
            }
        } catch (RestClientException rce) {
            // we treat this as an exception to be reported as error and prevent further processing
            log.error("Failed to get captcha response from Google.", rce);
            throw new ReCaptchaUnavailableException(internationalizationUtils.getMessage("captcha.unavailable"), rce);
        } catch (Exception e) {
            // we treat this as an exception to be reported as error and prevent further processing
            log.error("Failed to validate captcha.", e);
            // The rejections thrown inside the try are unchecked, so they also end up here and are
            // replaced by a new not-validated exception; a failure already recorded stays
            // recorded.
            throw new ReCaptchaInvalidException(internationalizationUtils.getMessage("captcha.not_validated"));
        }

        // Reached only when no exception was thrown, that is, when the remote check reported
        // success.
        captchaAttemptService.reCaptchaSucceeded(clientIP);
    }

    /**
     * Validates the response is in URL-safe Base64 alphabet.
     *
     * @param response the response to validate
     * @return {@code true} if the response is not {@link StringUtils#isBlank(CharSequence)} and in URL-safe Base64
     */
    static boolean responseSanityCheck(String response) {
        // isNotBlank runs first and short-circuits, so null never reaches the matcher. matches()
        // needs the whole string to fit: 'a_B-9' passes, while 'a+b' fails.
        return StringUtils.isNotBlank(response) && RESPONSE_PATTERN.matcher(response).matches();
    }
}
