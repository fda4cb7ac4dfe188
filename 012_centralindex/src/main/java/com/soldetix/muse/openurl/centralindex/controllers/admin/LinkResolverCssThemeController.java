/*
 * Lets administrators list, add, edit and delete link resolver CSS themes. Each theme is keyed by
 * application name and holds a base CSS prefix, a body class and an integration CSS value. The GET
 * page renders the themes from MappingConfiguration's live map, while the new and update POSTs
 * return only the cssTheme fragment of the pagesection template for a popup form. Save and delete
 * first call LinkResolverCssThemeService and then apply the same change to the in-memory map, so
 * the running configuration follows the stored one without a restart. Both then record a message
 * in the session and redirect to the GET page, which shows the message once and clears it.
 */
package com.soldetix.muse.openurl.centralindex.controllers.admin;

import com.soldetix.muse.openurl.centralindex.administrator.model.CssThemeDTO;
import com.soldetix.muse.openurl.centralindex.administrator.services.linkresolver.LinkResolverCssThemeService;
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
public class LinkResolverCssThemeController {

    private static final Logger log = LogManager.getLogger(LinkResolverCssThemeController.class);

    @Autowired
    MappingConfiguration mappingConfiguration;

    @Autowired
    private PageDisplayConfiguration pageDisplayConfig;

    @Autowired
    LinkResolverCssThemeService linkResolverCssThemeService;

    @Value("${root.path}")
    private String rootPath;


    @GetMapping("/admin/linkresolverCssTheme")
    public String linkResolverCssTheme(HttpSession session, Model model)
    {
        log.info("Loading Linkresolver CSS Theme page");
        // The view receives the live map itself, so it lists whatever save and delete have put
        // into it since startup.
        model.addAttribute("linkresolerCssTheme",mappingConfiguration.getCSSTheme());
        model.addAttribute("clientCustomPages", pageDisplayConfig.getClientCustomPages());


        if(session.getAttribute("messageSuccess")!=null)
        {
            model.addAttribute("messageSuccess",session.getAttribute("messageSuccess"));
            session.removeAttribute("messageSuccess");
        }

        if(session.getAttribute("messageError")!=null)
        {
            model.addAttribute("messageError",session.getAttribute("messageError"));
            session.removeAttribute("messageError");
        }

        model.addAttribute("rootPath",rootPath);
        return "admin/linkresolverCssTheme";
    }

    /**
     * An empty CssThemeDTO gives the add popup blank fields to bind to. The POST mapping means the
     * page fetches this fragment with a POST request.
     */
    @PostMapping("/admin/linkresolverNewCssTheme")
    public String newCssTheme(Model model) {
        log.info("Creating new CSS Theme");
        model.addAttribute("popuptitle","Add Css Theme");
        model.addAttribute("theme",new CssThemeDTO());
        return "fragments/pagesection :: cssTheme";
    }

    @PostMapping("/admin/linkresolverUpdateCssTheme")
    public String updateCssTheme(Model model, @RequestParam("themeName") String themeName) {
        log.info("Updating CSS Theme '"+themeName+"'");
        CssThemeDTO cssThemeDTO = null;
        // A null or empty name skips the lookup and adds no theme attribute, so the fragment is
        // rendered with only the popup title.
        if (StringUtils.isNoneEmpty(themeName)) {
            cssThemeDTO = linkResolverCssThemeService.getTheme(themeName);
        model.addAttribute("theme",cssThemeDTO);
        }
        model.addAttribute("popuptitle", "Update Css Theme");
        return "fragments/pagesection :: cssTheme";
    }

    @PostMapping("/admin/linkresolverSaveCssTheme")
    public String saveCssTheme(HttpSession session, Model model, CssThemeDTO cssThemeDTO)
    {

        log.info("Saving CSS Theme '"+cssThemeDTO.getApplicationName()+"'");
        // The map is fetched before saving but changed only after the service call returns, so a
        // failed save leaves the running themes as they were.
        Map<String, MappingConfiguration.CSSThemeMapping>  csstheme = mappingConfiguration.getCSSTheme();
        try {
            linkResolverCssThemeService.save(cssThemeDTO);

            // An existing entry is changed in place; otherwise a new mapping is added. For
            // example, saving "blue" when no "blue" key exists puts a fresh mapping holding the
            // three submitted values under "blue".
            if ( csstheme.get(cssThemeDTO.getApplicationName()) != null){
                csstheme.get(cssThemeDTO.getApplicationName()).setBaseCssPrefix(cssThemeDTO.getBaseCssPrefix());
                csstheme.get(cssThemeDTO.getApplicationName()).setBodyClass(cssThemeDTO.getBodyClass());
                csstheme.get(cssThemeDTO.getApplicationName()).setIntegrationCss(cssThemeDTO.getIntegrationCss());
            }else{
                MappingConfiguration.CSSThemeMapping cssThemeMapping =new MappingConfiguration.CSSThemeMapping();
                cssThemeMapping.setBaseCssPrefix(cssThemeDTO.getBaseCssPrefix());
                cssThemeMapping.setBodyClass(cssThemeDTO.getBodyClass());
                cssThemeMapping.setIntegrationCss(cssThemeDTO.getIntegrationCss());
                csstheme.put(cssThemeDTO.getApplicationName(),cssThemeMapping);
            }
            session.setAttribute("messageSuccess","Success saving theme with name: '"+cssThemeDTO.getApplicationName()+"'");
            log.info("Success saving theme with name: '"+cssThemeDTO.getApplicationName()+"'");
        }catch(Exception e){
            session.setAttribute("messageError","Error saving theme with name: '"+cssThemeDTO.getApplicationName()+"' "+e.getMessage());
            log.error("Error saving theme with name: '"+cssThemeDTO.getApplicationName()+"'",e);
        }

        // The relative redirect resolves against the current /admin/ path and lands on the GET
        // page, so a browser refresh does not resubmit the form.
        return "redirect:linkresolverCssTheme";
    }

    @PostMapping("/admin/linkresolverDeleteCssTheme")
    public String deleteCssTheme(HttpSession session, Model model, @RequestParam("themeName") String themeName)
    {
        log.info("Deleting CSS Theme '"+themeName+"'");
        // A null, empty or whitespace-only name skips the delete and sets no message, so the
        // redirect shows the page unchanged.
        if(StringUtils.isNoneBlank(themeName))
        {
            try{
                // The in-memory entry is removed only after the service delete succeeds. A name
                // absent from the map simply skips the removal.
                linkResolverCssThemeService.delete(themeName);
                Map<String, MappingConfiguration.CSSThemeMapping>  cssTheme = mappingConfiguration.getCSSTheme();
                if(cssTheme.get(themeName)!=null){
                    cssTheme.remove(themeName);
                }
                session.setAttribute("messageSuccess","Success delete theme with name: '"+themeName+"'");
                log.info("Success delete theme with name: '"+themeName+"'");
            }catch(Exception e){
                session.setAttribute("messageError","Error delete theme with name: '"+themeName+"' "+e.getMessage());
                log.error("Error delete theme with name: '"+themeName+"'");
            }
        }
        return "redirect:linkresolverCssTheme";
    }



}
