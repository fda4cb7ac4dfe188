/*
 * Handles GET and POST on /logout by redirecting the browser to a logout URL that URLUtils builds
 * from the request. The target is logged.
 */
package com.soldetix.muse.idm.controller;

import com.soldetix.muse.idm.utils.URLUtils;

import javax.servlet.http.HttpServletRequest;

import lombok.extern.log4j.Log4j2;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;

/**
 * Custom controller for logout page
 * <p>
 */
@Controller
@RequestMapping(value = "/logout")
@Log4j2
public class LogoutController {

    @GetMapping
    public String getLogout(HttpServletRequest request) {
        // The URL comes from the current request, so it can differ between hosts and context
        // paths.
        String logoutImplUrl = URLUtils.getLogoutImplUrl(request);
        log.info("User will be redirected to [{}] URL on logout.", logoutImplUrl);

        return "redirect:" + logoutImplUrl;
    }

    @PostMapping
    public String postLogout(HttpServletRequest request) {
        // POST delegates to the GET handler, so both methods log and redirect to the same URL.
        return getLogout(request);
    }

}
