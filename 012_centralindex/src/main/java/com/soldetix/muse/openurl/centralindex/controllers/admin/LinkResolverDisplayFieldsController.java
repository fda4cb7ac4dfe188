/*
 * Lets administrators manage the fields displayed by the link resolver. Each field is keyed by
 * name and holds a Mongo JSON path and an i18n label. The GET page renders MappingConfiguration's
 * live display map, while the new and update POSTs return the displayFieldsLinkrecolver fragment
 * of the pagesection template for a popup form. Save and delete go through
 * LinkResolverDisplayFieldsService first and then mirror the change in the in-memory map, so the
 * running mapping follows the stored one. Each then leaves a success or error message in the
 * session and redirects to the GET page, which moves the message into the model and removes it so
 * it appears once.
 */
package com.soldetix.muse.openurl.centralindex.controllers.admin;

import com.soldetix.muse.openurl.centralindex.administrator.model.DisplayFieldsDTO;
import com.soldetix.muse.openurl.centralindex.administrator.services.linkresolver.LinkResolverDisplayFieldsService;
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
public class LinkResolverDisplayFieldsController {
    private static final Logger log = LogManager.getLogger(LinkResolverDisplayFieldsController.class);

    @Autowired
    MappingConfiguration mappingConfiguration;

    @Autowired
    private PageDisplayConfiguration pageDisplayConfig;

    @Autowired
    LinkResolverDisplayFieldsService displayFieldsService;

    @Value("${root.path}")
    private String rootPath;

    @GetMapping({"/admin/linkresolverDisplayFields"})
    public String linkResolverDisplayFields(HttpSession session, Model model)
    {
        log.info("Loading Linkresolver Display Fields..");
        // The model gets the live map itself, so the page reflects every save or delete made since
        // startup.
        model.addAttribute("displayFieldsDTO", mappingConfiguration.getDisplay());
        model.addAttribute("clientCustomPages",pageDisplayConfig.getClientCustomPages());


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
        return "admin/linkresolverDisplayFields";
    }

    /**
     * An empty DisplayFieldsDTO gives the add popup blank inputs to bind to.
     */
    @PostMapping("/admin/linkresolverNewField")
    public String newField(Model model) {
        model.addAttribute("popuptitle","Add Field");
        model.addAttribute("fields",new DisplayFieldsDTO());
        return "fragments/pagesection :: displayFieldsLinkrecolver";
    }

    @PostMapping("/admin/linkresolverUpdateField")
    public String updateField(Model model, @RequestParam("field") String field) {
        log.info("Updating display field: '"+field+"'");
        DisplayFieldsDTO displayFieldsDTO = null;
        // The parameter is required, so Spring rejects a request without it before this method
        // runs. An empty value still passes this check and is looked up with getField.
        if (field != null){
            displayFieldsDTO = displayFieldsService.getField(field);
        model.addAttribute("fields",displayFieldsDTO);
        }
        model.addAttribute("popuptitle", "Update Field");

        return "fragments/pagesection :: displayFieldsLinkrecolver";
    }

    @PostMapping("/admin/linkresolverSaveField")
    public String saveField(HttpSession session, Model model, DisplayFieldsDTO displayFieldsDTO)
    {
        log.info("Saving display field: '"+displayFieldsDTO.getFieldName()+"'");
        try{
            displayFieldsService.save(displayFieldsDTO);
            // The map is changed only after the service save returns, so a failed save leaves the
            // running fields untouched.
            Map<String, MappingConfiguration.DisplayMapping> displayFields = mappingConfiguration.getDisplay();
        // An existing field has its JSON path and label overwritten in place. A new name such as
        // "issn" with no entry gets a fresh DisplayMapping stored under that key.
        if (displayFields.get(displayFieldsDTO.getFieldName()) != null){
            displayFields.get(displayFieldsDTO.getFieldName()).setMongoJsonPath(displayFieldsDTO.getMongoJsonPath());
            displayFields.get(displayFieldsDTO.getFieldName()).setI18nLabel(displayFieldsDTO.getI18nLabel());
        }else{
            MappingConfiguration.DisplayMapping newField =new MappingConfiguration.DisplayMapping();
            newField.setMongoJsonPath(displayFieldsDTO.getMongoJsonPath());
            newField.setI18nLabel(displayFieldsDTO.getI18nLabel());
            displayFields.put(displayFieldsDTO.getFieldName(),newField);
        }
        session.setAttribute("messageSuccess","Success saving fields with name: '"+displayFieldsDTO.getFieldName()+"'");
        log.info("Success saving fields with name: '"+displayFieldsDTO.getFieldName()+"'");
        }catch (Exception e){
            session.setAttribute("messageError","Error saving fields with name: '"+displayFieldsDTO.getFieldName()+"' "+e.getMessage());
            log.error("Error saving fields with name: '"+displayFieldsDTO.getFieldName()+"'", e);
        }
        // The relative redirect goes to the GET page, so refreshing after a save repeats only the
        // GET.
        return "redirect:linkresolverDisplayFields";

    }

    @PostMapping("/admin/linkresolverDeleteField")
    public String deleteField(HttpSession session, Model model, @RequestParam("field") String field)
    {
        log.info("Deleting display field: '"+field+"'");
        // A null, empty or whitespace-only name skips the delete and leaves no message.
        if(StringUtils.isNoneBlank(field))
        {
            try{
                displayFieldsService.delete(field);
                Map<String, MappingConfiguration.DisplayMapping> displayFields = mappingConfiguration.getDisplay();
                // The map entry is removed only after the service delete succeeds. A name missing
                // from the map is left alone.
                if(displayFields.get(field)!=null){
                    displayFields.remove(field);
                }
                session.setAttribute("messageSuccess","Success delete fields with name: '"+field+"'");
                log.info("Success delete fields with name: '"+field+"'");
            }catch (Exception e){
                log.error("Error deleting fields with name: '"+field+"'", e);
                session.setAttribute("messageError","Error delete fields with name: '"+field+"'"+e.getMessage());
            }

        }
        return "redirect:linkresolverDisplayFields";

    }
}
