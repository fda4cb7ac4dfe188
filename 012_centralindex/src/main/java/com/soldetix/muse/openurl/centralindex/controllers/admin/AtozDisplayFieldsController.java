/*
 * Manages A to Z display fields, each keyed by a field name and holding a Mongo JSON path and an
 * i18n label. The GET lists the display map of ATOZMappingConfiguration. Two POSTs return the
 * displayFieldsAtoz popup fragment: it is empty for a new field, or filled by
 * AtozDisplayFieldsService for an existing one. Save and delete first call the service, then apply
 * the same change to the display map. Each reports through a session message that the next GET of
 * the list page shows once and clears.
 */
package com.soldetix.muse.openurl.centralindex.controllers.admin;

import com.soldetix.muse.openurl.centralindex.administrator.model.DisplayFieldsDTO;
import com.soldetix.muse.openurl.centralindex.administrator.services.atoz.AtozDisplayFieldsService;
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
public class AtozDisplayFieldsController {

    private static final Logger log = LogManager.getLogger(AtozDisplayFieldsController.class);

    @Autowired
    ATOZMappingConfiguration aTOZMappingConfiguration;

    @Autowired
    private PageDisplayConfiguration pageDisplayConfig;

    @Autowired
    AtozDisplayFieldsService atozDisplayFieldsService;

    @Value("${root.path}")
    private String rootPath;

    @GetMapping("/admin/atozDisplayFields")
    public String atozDisplayFields(HttpSession session, Model model) {
        log.info("Loading A to Z page");
        // The attribute is named atozMappingConfiguration but holds only the display map, not the
        // whole configuration object.
        model.addAttribute("atozMappingConfiguration", aTOZMappingConfiguration.getDisplay());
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
        return "admin/atozDisplayFields";
    }

    @PostMapping("/admin/atozNewField")
    public String newField(Model model) {
        log.info("Add new A to Z display field");
        model.addAttribute("popuptitle", "Add Field");
        model.addAttribute("fields", new DisplayFieldsDTO());
        return "fragments/pagesection :: displayFieldsAtoz";
    }

    @PostMapping("/admin/atozUpdateField")
    public String updateField(Model model, @RequestParam("field") String field) {
        log.info("Updating A to Z display field '" + field + "'");
        DisplayFieldsDTO displayFieldsDTO = null;
        // Only null is checked, not empty. Because the parameter is required, Spring rejects a
        // missing one before this method runs, so an empty string still reaches getField. When
        // field is null, no fields attribute is added and the fragment gets only the title.
        if (field != null) {
            displayFieldsDTO = atozDisplayFieldsService.getField(field);
            model.addAttribute("fields", displayFieldsDTO);
        }
        model.addAttribute("popuptitle", "Update Field");
        return "fragments/pagesection :: displayFieldsAtoz";
    }

    @PostMapping("/admin/atozSaveField")
    public String saveField(HttpSession session, Model model, DisplayFieldsDTO displayFieldsDTO) {
        log.info("Saving A to Z display field '" + displayFieldsDTO.getFieldName() + "'");
        try {
            // Persisting first means a failing save skips the map update and goes to the catch
            // branch, which logs the exception with its stack.
            atozDisplayFieldsService.save(displayFieldsDTO);

            // update mapping
            Map<String, MappingConfiguration.DisplayMapping> displayFields = aTOZMappingConfiguration.getDisplay();
            // Keyed by field name: an existing mapping gets its path and label overwritten in
            // place, otherwise a new DisplayMapping is put. For example, saving title with a new
            // label over an existing title entry keeps one entry and changes only its values.
            if (displayFields.get(displayFieldsDTO.getFieldName()) != null) {
                displayFields.get(displayFieldsDTO.getFieldName()).setMongoJsonPath(displayFieldsDTO.getMongoJsonPath());
                displayFields.get(displayFieldsDTO.getFieldName()).setI18nLabel(displayFieldsDTO.getI18nLabel());
            } else {
                MappingConfiguration.DisplayMapping newField = new MappingConfiguration.DisplayMapping();
                newField.setMongoJsonPath(displayFieldsDTO.getMongoJsonPath());
                newField.setI18nLabel(displayFieldsDTO.getI18nLabel());
                displayFields.put(displayFieldsDTO.getFieldName(), newField);
            }
            session.setAttribute("messageSuccess", "Success saving fields with name: '" + displayFieldsDTO.getFieldName() + "'");
            log.info("Success saving fields with name: '" + displayFieldsDTO.getFieldName() + "'");
        } catch (Exception e) {
            session.setAttribute("messageError", "Error saving fields with name: '" + displayFieldsDTO.getFieldName() + "'" + e.getMessage());
            log.error("Error saving fields with name: '" + displayFieldsDTO.getFieldName() + "'", e);
        }
        return "redirect:atozDisplayFields";
    }

    @PostMapping("/admin/atozDeleteField")
    public String deleteField(HttpSession session, Model model, @RequestParam("field") String field) {
        log.info("Deleting A to Z display field '" + field + "'");

        // A null, empty or whitespace-only field name skips both the service and the map and
        // produces no message, only the redirect.
        if (StringUtils.isNoneBlank(field)) {
            try {
                atozDisplayFieldsService.delete(field);

                // update mapping
                Map<String, MappingConfiguration.DisplayMapping> displayFields = aTOZMappingConfiguration.getDisplay();
                // The map entry is removed only after the service delete returns normally; when
                // the key is not in the map, the delete still counts as a success.
                if (displayFields.get(field) != null) {
                    displayFields.remove(field);
                }
                session.setAttribute("messageSuccess", "Success delete fields with name: '" + field + "'");
                log.info("Success delete fields: '" + field + "'");
            } catch (Exception e) {
                session.setAttribute("messageError", "Error delete fields with name: '" + field + "'" + e.getMessage());
                log.error("Success delete fields: '" + field + "'", e);
            }
        }
        // Relative redirect back to the list page, where the stored message is shown and cleared.
        return "redirect:atozDisplayFields";
    }

}
