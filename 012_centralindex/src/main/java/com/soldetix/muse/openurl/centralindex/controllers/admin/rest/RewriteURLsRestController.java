/*
 * Handles the POST that saves the rewrite-URL settings. The form is bound into a RewriteURLsDTO
 * and passed to RewriteURLsService.save. The outcome is left in the session as messageSuccess or
 * messageError, and the response body is "success" or "error".
 */
package com.soldetix.muse.openurl.centralindex.controllers.admin.rest;

import com.soldetix.muse.openurl.centralindex.administrator.model.RewriteURLsDTO;
import com.soldetix.muse.openurl.centralindex.administrator.services.rewriteurl.RewriteURLsService;

import javax.servlet.http.HttpSession;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Scope;
import org.springframework.ui.Model;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("${root.path}")
@Scope
public class RewriteURLsRestController
{
    private static final Logger log = LogManager.getLogger( RewriteURLsRestController.class);

    @Autowired
    private RewriteURLsService rewriteURLsService;

    @Value( "${root.path}")
    private String rootPath;

    @RequestMapping( value = "/admin/updateRewriteURL", method = { RequestMethod.POST})
    public String updateRewriteUrl ( HttpSession session, Model model, RewriteURLsDTO rewriteURLs)
    {

        log.info( "Updating 'Rewrite URLs' values..");
        // Every exception from the save is caught, so the caller always gets a normal response,
        // with the body "error" on failure. Only e.getMessage() is logged, so a null message
        // leaves no detail in the log.
        try
        {
            rewriteURLsService.save( rewriteURLs);

            session.setAttribute("messageSuccess", "Success saving the Rewrite URLs!");
            log.info("Success saving the Rewrite URLs!");
        }
        catch( Exception e)
        {
            session.setAttribute("messageError", "Error saving the Rewrite URLs! " + e.getMessage() );
            log.error(e.getMessage());
            return "error";
        }
        return "success";
    }
}
