/*
 * Handles requests forwarded to /errors for GET and POST. It reads the error status code and
 * exception from the request and logs them. It then hands the choice of view to
 * GlobalExceptionHandler, based on the status code.
 */
package com.soldetix.muse.idm.controller;

import com.soldetix.muse.idm.handler.GlobalExceptionHandler;
import com.soldetix.muse.idm.utils.RequestUtils;

import javax.servlet.http.HttpServletRequest;

import lombok.RequiredArgsConstructor;
import lombok.extern.log4j.Log4j2;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.servlet.ModelAndView;
import org.springframework.web.servlet.mvc.support.RedirectAttributes;

/**
 * Custom controller for errors page
 * <p>
 */
@Controller
@RequestMapping("/errors")
@Log4j2
@RequiredArgsConstructor
public class ErrorsController {

    private final GlobalExceptionHandler globalExceptionHandler;

    /**
     * If the errors page was reached the error parameters
     * from the request will be retrieved
     *
     *
     * @param request the HTTP servlet request
     * @param redirectAttributes the redirect attributes
     * @return the error page
     */
    @RequestMapping(method = {RequestMethod.GET, RequestMethod.POST})
    public ModelAndView errors(HttpServletRequest request, RedirectAttributes redirectAttributes) {
        // The status code and exception come from the servlet request attributes, which
        // RequestUtils reads.
        int requestErrorStatusCode = RequestUtils.getErrorStatusCode(request);
        Throwable requestErrorException = RequestUtils.getErrorException(request);

        // Every visit is logged at error level, including plain 404s.
        log.error("Errors page controller was accessed with [{}] request error status code and [{}] error exception.",
                requestErrorStatusCode, requestErrorException);

        // 404 maps to the not-found view and 401 to the access-denied view. Every other code, such
        // as 400, 403 or 500, falls through to the generic error view, which also receives the
        // redirect attributes.
        switch (requestErrorStatusCode) {
            case 404:
                return globalExceptionHandler.createPageNotFoundModelAndView();
            case 401:
                return globalExceptionHandler.createAccessDeniedModelAndView();
            case 400:
            case 500:
            default:
                return this.globalExceptionHandler.createErrorModelAndView(redirectAttributes);
        }
    }

}
