/*
 * Handles a POST to /admin/saveAuthentication under the root path taken from the root.path
 * property. The form fields are bound into an AuthenticationDTO and passed to
 * AuthenticationService.save. The outcome is reported in two ways: as a message stored in the HTTP
 * session for a later page, and as the plain response body "success" or "error".
 */
package com.soldetix.muse.openurl.centralindex.controllers.admin.rest;

import com.soldetix.muse.openurl.centralindex.administrator.model.AuthenticationDTO;
import com.soldetix.muse.openurl.centralindex.administrator.services.linkresolver.AuthenticationService;
import com.soldetix.muse.openurl.centralindex.config.AdministratorConfiguration;
import com.soldetix.muse.openurl.centralindex.config.AuthenticationConfiguration;

import javax.servlet.http.HttpServletRequest;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.ui.Model;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("${root.path}")
@Scope
public class AuthenticationRestController
{
    private static final Logger log = LogManager.getLogger(AuthenticationRestController .class);

    @Autowired
    AuthenticationConfiguration authenticationConfiguration;

    @Autowired
    AdministratorConfiguration administratorConfiguration;

    @Autowired
    AuthenticationService authenticationService;

    @RequestMapping(value = "/admin/saveAuthentication", method = {RequestMethod.POST})
    public String saveAuthentication(HttpServletRequest request, Model model, AuthenticationDTO authenticationDto)
    {
        try
        {
            authenticationService.save( authenticationDto);
            request.getSession().setAttribute("messageSuccess", "Success saving authentication!");
            log.info("Success saving authentication!");

        }
        catch(Exception e)
        {
            request.getSession().setAttribute("messageError", "Error saving authentication! " + e.getMessage() );
            log.error( e.getMessage());
            return "error";
        }
        return "success";
    }
}
