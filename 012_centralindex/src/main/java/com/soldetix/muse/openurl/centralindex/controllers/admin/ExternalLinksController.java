/*
 * Drives the admin page for external links, listed from the provider map of
 * ExternalServiceProviderConfig keyed by link name. Two POSTs return the externalLinks popup
 * fragment, with either an empty ExternalLinksDTO or one loaded by name from ExternalLinksService.
 * Two others update the provider display setting or delete a link through the service. Both
 * changing POSTs report through a session message and redirect to the list page, whose GET shows
 * the message once and removes it. Only delete also changes the in-memory provider map.
 */
package com.soldetix.muse.openurl.centralindex.controllers.admin;

import com.soldetix.muse.openurl.centralindex.administrator.model.ExternalLinksDTO;
import com.soldetix.muse.openurl.centralindex.administrator.services.linkresolver.ExternalLinksService;
import com.soldetix.muse.openurl.centralindex.config.ExternalServiceProviderConfig;
import com.soldetix.muse.openurl.centralindex.config.PageDisplayConfiguration;

import java.util.Map;

import javax.servlet.http.HttpSession;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Controller;
import org.springframework.ui.Model;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;

@Controller
@RequestMapping("${root.path}")
@Scope
public class ExternalLinksController {

    private static final Logger log = LogManager.getLogger(ExternalLinksController.class);

    @Autowired
    ExternalServiceProviderConfig externalServiceProviderConfig;

    @Autowired
    private PageDisplayConfiguration pageDisplayConfig;

    @Autowired
    ExternalLinksService externalLinksService;

    @Value("${root.path}")
    private String rootPath;

    @GetMapping("/admin/externalLinks")
    public String externalLinks(HttpSession session, Model model) {
        log.info("Loading External Links page");
        model.addAttribute("clientCustomPages", pageDisplayConfig.getClientCustomPages());
        // The whole provider map is passed to the view as providers.
        model.addAttribute("providers", externalServiceProviderConfig.getProvider());

        if (session.getAttribute("messageSuccess") != null) {
            model.addAttribute("messageSuccess", session.getAttribute("messageSuccess"));
            session.removeAttribute("messageSuccess");
        }
        if (session.getAttribute("messageError") != null) {
            model.addAttribute("messageError", session.getAttribute("messageError"));
            session.removeAttribute("messageError");
        }
        model.addAttribute("rootPath", rootPath);
        return "admin/externalLinks";
    }

    @PostMapping("/admin/addExternalLinks")
    public String createNewExternalLink(Model model) {
        log.info("Adding new External Link");
        model.addAttribute("popuptitle", "Add External Link");
        model.addAttribute("link", new ExternalLinksDTO());
        return "fragments/pagesection :: externalLinks";
    }

    @PostMapping("/admin/updateProviderDisplay")
    public String updateProviderDisplay(HttpSession session, Model model, @RequestParam("providerDispay") String providerDispay) {
        log.info("Updating Provider Display");
        // The parameter is required, so Spring rejects a missing one before this check; any
        // string, empty included, is passed on to the service.
        if (providerDispay != null) {
            try {
                // The service receives the raw string. Success or failure is recorded in the
                // session for the redirected list page.
                externalLinksService.updateProviderDisplay(providerDispay);

                session.setAttribute("messageSuccess", "Success saving Provider Display!");
                log.info("Success Updating Provider Display");
            } catch (Exception e) {
                session.setAttribute("messageError", "Error saving fields! " + e.getMessage());
                log.error("Error Updating Provider Display", e.getMessage());
            }
        }
        return "redirect:externalLinks";
    }

    @PostMapping("/admin/updateExternalLinks")
    public String updateExternalLink(Model model, @RequestParam("externalLinkName") String externalLinkName) {
        log.info("Updating External Link name '" + externalLinkName + "'");
        ExternalLinksDTO externalLinksDTO = null;
        // Only a non-null, non-empty name is looked up; otherwise no link attribute is set and the
        // fragment renders with just the title.
        if (StringUtils.isNoneEmpty(externalLinkName)) {
            externalLinksDTO = externalLinksService.getExternalLink(externalLinkName);
            model.addAttribute("link", externalLinksDTO);
        }
        model.addAttribute("popuptitle", "Update External Link");
        return "fragments/pagesection :: externalLinks";
    }

    @PostMapping("/admin/deleteExternalLink")
    public String deleteExternalLink(HttpSession session, Model model, @RequestParam("linkName") String linkName) {
        log.info("Deleting External Link name '" + linkName + "'");

        // Null, empty or whitespace-only names are ignored without any message.
        if (StringUtils.isNoneBlank(linkName)) {
            try {
                // The provider entry leaves the map only after the service delete returns. If the
                // service throws, the map stays as it is and the error text goes into the session.
                externalLinksService.delete(linkName);

                // update mapping
                Map<String, ExternalServiceProviderConfig.ServiceProviderCfg> externalLinks = externalServiceProviderConfig.getProvider();
                // A name missing from the map is not an error; the delete is still reported as a
                // success.
                if (externalLinks.get(linkName) != null) {
                    externalLinks.remove(linkName);
                }
                session.setAttribute("messageSuccess", "Success delete External Links with name: '" + linkName + "'");
                log.info("Success delete External Link with name: '" + linkName + "'");
            } catch (Exception e) {
                session.setAttribute("messageError", "Error delete External Links with name: '" + linkName + "'" + e.getMessage());
                log.error("Error deleteing External Link with name: '" + linkName + "'", e.getMessage());
            }
        }
        // Resolves relative to /admin/deleteExternalLink, landing on /admin/externalLinks under
        // the same root path.
        return "redirect:externalLinks";
    }

}
