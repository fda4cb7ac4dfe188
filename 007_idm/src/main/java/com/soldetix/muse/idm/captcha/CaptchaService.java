package com.soldetix.muse.idm.captcha;

import javax.servlet.http.HttpServletRequest;

/**
 * Reads the captcha answer from the request; a failed check is reported by throwing.
 */
public interface CaptchaService {

    /**
     * @param request the servlet request data to process
     */
    void validate(HttpServletRequest request);
}
