/*
 * Shows the URL rewriting settings page. RewriteURLsService turns the field map from
 * URLRewrittingConfiguration into a RewriteURLsDTO, the active flag and proxy prefix are copied
 * onto it, and the result goes to the admin/rewriteUrls view. Session messages are moved into the
 * model and removed, so each is shown once.
 */
package com.soldetix.muse.openurl.centralindex.controllers.admin;

import com.soldetix.muse.openurl.centralindex.administrator.model.RewriteURLsDTO;
import com.soldetix.muse.openurl.centralindex.administrator.services.rewriteurl.RewriteURLsService;
import com.soldetix.muse.openurl.centralindex.config.PageDisplayConfiguration;
import com.soldetix.muse.openurl.centralindex.config.URLRewrittingConfiguration;

import java.util.Map;

import javax.servlet.http.HttpSession;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Controller;
import org.springframework.ui.Model;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;

@Controller
@RequestMapping("${root.path}")
@Scope
public class RewriteURLsController {

    private static final Logger log = LogManager.getLogger(RewriteURLsController.class);

    @Autowired
    private URLRewrittingConfiguration urlRewrittingConfig;

    @Autowired
    private PageDisplayConfiguration pageDisplayConfig;

    @Autowired
    private RewriteURLsService rewriteURLsService;

    @Value("${root.path}")
    private String rootPath;

    @GetMapping({"/admin/rewriteUrl"})
    public String getRewriteURLs(HttpSession session, Model model)
    {
        log.info("Loading Rewrite URLs page..");

        Map< String,  String> urlRewritingFields= urlRewrittingConfig.getField();

        model.addAttribute("clientCustomPages", pageDisplayConfig.getClientCustomPages());

        RewriteURLsDTO rewriteURLsDTO = null;
        // A null field map skips the service call. A failure inside the call is only logged, with
        // its message alone and no session error, so the page still renders.
        if (urlRewritingFields!= null) {
            try {
                rewriteURLsDTO = rewriteURLsService.getRewriteURLsDTO(urlRewritingFields);
            } catch (Exception e) {
                log.error(e.getMessage());
            }
        }

        // The DTO stays null when no rewriting fields are configured or loading them failed
        if (rewriteURLsDTO != null) {
            rewriteURLsDTO.setUrlRewritingActive(urlRewrittingConfig.isActive());
            rewriteURLsDTO.setProxyPrefix(urlRewrittingConfig.getProxyPrefix());
        }
        // The attribute is added even when it is null, so the view has to handle a missing DTO.
        model.addAttribute("rewriteURLs",rewriteURLsDTO);

        // Reading and then removing the session messages makes them one-shot, so the next load of
        // the page no longer shows them.
        if(session.getAttribute("messageSuccess") != null)
        {
            model.addAttribute("messageSuccess", session.getAttribute("messageSuccess"));
            session.removeAttribute("messageSuccess");
        }

        if(session.getAttribute("messageError") != null)
        {
            model.addAttribute("messageError",session.getAttribute("messageError"));
            session.removeAttribute("messageError");
        }

        // rootPath is passed so the template can build links under the controller's configurable
        // prefix.
        model.addAttribute("rootPath",rootPath);

        return "admin/rewriteUrls";
    }
}
