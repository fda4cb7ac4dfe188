/*
 * Serves the admin pages for A to Z CSS themes. A GET renders the theme mappings, and two POSTs
 * return a popup fragment for adding or editing one theme. Save and delete POSTs persist through
 * AtozCssThemeService, then mirror the change in the cssTheme map from ATOZMappingConfiguration.
 * Neither renders directly: each stores a success or error text in the HTTP session and redirects
 * to the list page, whose GET moves that text into the model and removes it so it shows only once.
 * Every route sits under the root.path property.
 */
package com.soldetix.muse.openurl.centralindex.controllers.admin;

import com.soldetix.muse.openurl.centralindex.administrator.model.CssThemeDTO;
import com.soldetix.muse.openurl.centralindex.administrator.services.atoz.AtozCssThemeService;
import com.soldetix.muse.openurl.centralindex.config.ATOZMappingConfiguration;
import com.soldetix.muse.openurl.centralindex.config.MappingConfiguration;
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
public class AtozCssThemeController {

    private static final Logger log = LogManager.getLogger(AtozCssThemeController.class);

    @Autowired
    ATOZMappingConfiguration atozMappingConfiguration;

    @Autowired
    private PageDisplayConfiguration pageDisplayConfig;

    @Autowired
    AtozCssThemeService atozCssThemeService;

    /**
     * Same property as the class-level mapping; it is handed to the list view as rootPath.
     */
    @Value("${root.path}")
    private String rootPath;

    @GetMapping("/admin/atozCssTheme")
    public String atozCssTheme(HttpSession session, Model model) {
        log.info("Loading A to Z css theme");
        model.addAttribute("atozCssTheme", atozMappingConfiguration.getCssTheme());
        model.addAttribute("clientCustomPages", pageDisplayConfig.getClientCustomPages());
        if (session.getAttribute("messageSuccess") != null) {
            model.addAttribute("messageSuccess", session.getAttribute("messageSuccess"));
            session.removeAttribute("messageSuccess");
        }
        if (session.getAttribute("messageError") != null) {
            model.addAttribute("messageError", session.getAttribute("messageError"));
            session.removeAttribute("messageError");
        }
        model.addAttribute("rootPath", rootPath);
        return "admin/atozCssTheme";
    }

    @PostMapping("/admin/atozNewCssTheme")
    public String newCssTheme(Model model) {
        log.info("Creating new A to Z css theme");
        model.addAttribute("popuptitle", "Add Css Theme");
        // An empty DTO makes the cssThemeAtoz fragment render blank inputs; the same fragment
        // serves the update popup.
        model.addAttribute("theme", new CssThemeDTO());
        return "fragments/pagesection :: cssThemeAtoz";
    }

    @PostMapping("/admin/atozUpdateCssTheme")
    public String updateCssTheme(Model model, @RequestParam("themeName") String themeName) {
        log.info("Updating A to Z css theme '" + themeName + "'");
        CssThemeDTO cssThemeDTO = null;
        // isNoneEmpty with one argument is true only for a non-null, non-empty name; for an empty
        // name the service is not called and cssThemeDTO stays null.
        if (StringUtils.isNoneEmpty(themeName)) {
            cssThemeDTO = atozCssThemeService.getTheme(themeName);
            model.addAttribute("theme", cssThemeDTO);
        }
        model.addAttribute("popuptitle", "Update Css Theme");
        // Sets theme again with the value already added above; when the name was empty this puts a
        // null theme into the model.
        model.addAttribute("theme", cssThemeDTO);
        return "fragments/pagesection :: cssThemeAtoz";
    }

    @PostMapping("/admin/atozSaveCssTheme")
    public String saveCssTheme(HttpSession session, Model model, CssThemeDTO cssThemeDTO) {
        log.info("Saving A to Z css theme '" + cssThemeDTO.getApplicationName() + "'");
        try {
            // The service call comes first, so if it throws, the catch runs and the in-memory map
            // is left unchanged.
            atozCssThemeService.save(cssThemeDTO);

            // update mapping
            Map<String, MappingConfiguration.CSSThemeMapping> csstheme = atozMappingConfiguration.getCssTheme();
            // The application name is the map key. An existing entry is changed in place field by
            // field; otherwise a new CSSThemeMapping is built and put. Example: saving 'portal'
            // when the map holds only 'default' adds a second key 'portal'.
            if (csstheme.get(cssThemeDTO.getApplicationName()) != null) {
                csstheme.get(cssThemeDTO.getApplicationName()).setBaseCssPrefix(cssThemeDTO.getBaseCssPrefix());
                csstheme.get(cssThemeDTO.getApplicationName()).setBodyClass(cssThemeDTO.getBodyClass());
                csstheme.get(cssThemeDTO.getApplicationName()).setIntegrationCss(cssThemeDTO.getIntegrationCss());
            } else {
                MappingConfiguration.CSSThemeMapping cssThemeMapping = new MappingConfiguration.CSSThemeMapping();
                cssThemeMapping.setBaseCssPrefix(cssThemeDTO.getBaseCssPrefix());
                cssThemeMapping.setBodyClass(cssThemeDTO.getBodyClass());
                cssThemeMapping.setIntegrationCss(cssThemeDTO.getIntegrationCss());
                csstheme.put(cssThemeDTO.getApplicationName(), cssThemeMapping);
            }
            session.setAttribute("messageSuccess", "Success saving theme with name: '" + cssThemeDTO.getApplicationName() + "'");
            log.info("Success saving theme with name: '" + cssThemeDTO.getApplicationName() + "'");
        } catch (Exception e) {
            // e.getMessage() is appended after the name; an exception without a message adds the
            // text null.
            session.setAttribute("messageError", "Error saving theme with name: '" + cssThemeDTO.getApplicationName() + "' " + e.getMessage());
            log.error("Error saving theme with name: '" + cssThemeDTO.getApplicationName() + "'");
        }
        // Relative redirect: from /admin/atozSaveCssTheme it resolves to /admin/atozCssTheme under
        // the same root path, which shows the message set above.
        return "redirect:atozCssTheme";
    }

    @PostMapping("/admin/atozDeleteCssTheme")
    public String deleteCssTheme(HttpSession session, Model model, @RequestParam("themeName") String themeName) {
        log.info("Deleting A to Z css theme '" + themeName + "'");

        // isNoneBlank rejects null, empty and whitespace-only names; in that case nothing is
        // deleted, no message is stored, and the request just redirects.
        if (StringUtils.isNoneBlank(themeName)) {
            try {
                atozCssThemeService.delete(themeName);

                // update mapping
                Map<String, MappingConfiguration.CSSThemeMapping> cssTheme = atozMappingConfiguration.getCssTheme();
                // Removal happens only after the service delete returns normally. A name absent
                // from the map leaves the map untouched but is still reported as a success.
                if (cssTheme.get(themeName) != null) {
                    cssTheme.remove(themeName);
                }
                session.setAttribute("messageSuccess", "Success delete theme with name: '" + themeName + "'");
                log.info("Success delete theme with name: '" + themeName + "'");
            } catch (Exception e) {
                session.setAttribute("messageError", "Error delete theme with name: '" + themeName + "' " + e.getMessage());
                log.error("Error delete theme with name: '" + themeName + "'");
            }
        }

        return "redirect:atozCssTheme";
    }
}
