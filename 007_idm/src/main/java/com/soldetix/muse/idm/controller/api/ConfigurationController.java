/*
 * Exposes a GET endpoint that passes the current servlet context and the injected web application
 * context to the configuration service. The service builds the refresh result, and the controller
 * only wraps that result in an HTTP response.
 */
package com.soldetix.muse.idm.controller.api;

import com.soldetix.muse.idm.dto.ResponseDto;
import com.soldetix.muse.idm.service.ConfigurationService;

import javax.servlet.http.HttpServletRequest;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.context.WebApplicationContext;

@RestController
@RequestMapping(value = "/api/v1/configuration")
public class ConfigurationController {

    private final ConfigurationService configurationService;
    /**
     * Set through the setter rather than the constructor, so it is null until Spring calls
     * setWebApplicationContext after the object is built.
     */
    private WebApplicationContext webApplicationContext;

    @GetMapping("/refresh")
    public ResponseEntity<ResponseDto<Object>> refreshConfiguration(HttpServletRequest request) {
        // Unless the service throws, the status is always 200; any outcome the service reports
        // travels inside the DTO body.
        ResponseDto<Object> response = configurationService.refreshConfiguration(
                request.getServletContext(), webApplicationContext);
        return ResponseEntity.ok(response);
    }

    @Autowired
    public void setWebApplicationContext(WebApplicationContext webApplicationContext) {
        this.webApplicationContext = webApplicationContext;
    }

    public ConfigurationController(ConfigurationService configurationService) {
        this.configurationService = configurationService;
    }

}
