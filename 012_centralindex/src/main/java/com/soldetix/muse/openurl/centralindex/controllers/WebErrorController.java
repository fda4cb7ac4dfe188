/*
 * Renders the /error page with the same CSS theme chosen by sid as the search page, then picks an
 * error view from the servlet error status code. Only the theme values and the client custom pages
 * setting are put into the model.
 */
package com.soldetix.muse.openurl.centralindex.controllers;

import com.soldetix.muse.openurl.centralindex.config.MappingConfiguration;
import com.soldetix.muse.openurl.centralindex.config.PageDisplayConfiguration;

import java.util.Map;

import javax.servlet.RequestDispatcher;
import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.web.servlet.error.ErrorController;
import org.springframework.http.HttpStatus;
import org.springframework.stereotype.Controller;
import org.springframework.ui.Model;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;

@Controller
public class  WebErrorController  implements ErrorController {

    private static Logger log = LoggerFactory.getLogger(MuseWebController.class);

    @Autowired
    private MappingConfiguration mappingConfig;
    @Autowired
    private PageDisplayConfiguration pageDisplayConfig;

    @RequestMapping("/error")
    public String handleError(HttpServletRequest request, @RequestParam Map<String, String> parameters, Model model) {
        Object status = request.getAttribute(RequestDispatcher.ERROR_STATUS_CODE);

        MappingConfiguration.CSSThemeMapping cssThemeMapping = mappingConfig.getCSSTheme().get("default");
        String sid = getSid(parameters);

        log.info("Request performed by: {}", sid);

        // Falls back to the default theme when sid is empty or unmapped; unlike the search page,
        // no aspect parameter overrides the CSS prefix here.
        if (StringUtils.isEmpty(sid) || mappingConfig.getCSSTheme().get(sid) == null) {
            cssThemeMapping = mappingConfig.getCSSTheme().get("default");
        } else {
            cssThemeMapping = mappingConfig.getCSSTheme().get(sid);
        }

        String bodyClass = cssThemeMapping.getBodyClass();
        if (StringUtils.isEmpty(bodyClass)) {
            bodyClass = null;
        }
        String baseCSSPrefix = cssThemeMapping.getBaseCssPrefix();
        String integrationCss = cssThemeMapping.getIntegrationCss();
        if (StringUtils.isEmpty(integrationCss)) {
            integrationCss = null;
        }

        model.addAttribute("bodyClass", bodyClass);
        model.addAttribute("baseCSSPrefix", baseCSSPrefix);
        model.addAttribute("integrationCss", integrationCss);
        // page display properties
        model.addAttribute("clientCustomPages", pageDisplayConfig.getClientCustomPages());

        // 404, 500 and 401 each have their own view, and any other status, or no status attribute
        // at all, shows error-500; for example, 403 renders error-500.
        if (status != null) {
            Integer statusCode = Integer.valueOf(status.toString());

            // statusCode is unboxed for these == comparisons, so numbers are compared, not Integer
            // references.
            if(statusCode == HttpStatus.NOT_FOUND.value()) {
                return "error-404";
            } else if(statusCode == HttpStatus.INTERNAL_SERVER_ERROR.value()) {
                return "error-500";
            }
            else if(statusCode == HttpStatus.UNAUTHORIZED.value()) {
                return "error-401";
            }
        }
        return "error-500";
    }

    private String getSid(Map<String, String> parameters) {
        if (parameters == null || parameters.size() == 0) {
            return null;
        }
        return parameters.get("sid");
    }

    @Override
    public String getErrorPath() {
        return null;
    }


}
