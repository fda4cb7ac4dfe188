/*
 * Shows the export form and streams an exported user file back as a download, or redirects to the
 * form with the service's messages when nothing was produced. The POST handler writes the response
 * itself, so it carries out the redirect and the flash messages by hand.
 */
package com.soldetix.muse.idm.controller;

import com.soldetix.muse.idm.dto.ExportUsersDto;
import com.soldetix.muse.idm.dto.ResponseDto;
import com.soldetix.muse.idm.service.UserExporterService;
import com.soldetix.muse.idm.utils.RequestUtils;

import java.io.IOException;
import java.io.InputStream;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.stereotype.Controller;
import org.springframework.ui.Model;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.ModelAttribute;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.servlet.FlashMap;
import org.springframework.web.servlet.mvc.support.RedirectAttributes;
import org.springframework.web.servlet.support.RequestContextUtils;

/**
 * Controller that represents user export page.
 */
@Controller
@RequestMapping("/users")
public class UserExportController {

    private final UserExporterService userExporterService;

    @ModelAttribute("exportFormat")
    public ExportUsersDto.ExportFormat[] exportFormat() {
        // Lists every ExportFormat so the form can offer the format choices.
        return ExportUsersDto.ExportFormat.values();
    }

    @GetMapping("/export")
    public String exportUsersGET(Model model) {
        model.addAttribute("exportUsersDto", new ExportUsersDto());
        return "export-users";
    }

    /**
     * Returns void and writes to the response directly, so Spring resolves no view and does not
     * move redirect attributes into the flash map by itself.
     */
    @PostMapping("/export")
    public void exportUsersPOST(@ModelAttribute("importUsersDto") ExportUsersDto exportUsersDto,
                                HttpServletRequest request, HttpServletResponse response, RedirectAttributes redirectAttributes) throws IOException {

        ResponseDto<InputStream> responseDto = userExporterService.exportUsers(exportUsersDto);
        // With content, the stream is sent as a file named by getExportFileName; without content,
        // the messages go back to the form.
        if (responseDto.hasContent()) {
            InputStream content = responseDto.getContent();

            RequestUtils.download(content, exportUsersDto.getExportFileName(), request.getServletContext(), response);
        } else {
            responseDto.addAsFlashAttribute(redirectAttributes);
            // Copies the flash attributes into this request's output flash map and saves it before
            // redirecting, so the following GET to /users/export can show them.
            FlashMap flashMap = RequestContextUtils.getOutputFlashMap(request);
            flashMap.putAll(redirectAttributes.getFlashAttributes());
            RequestContextUtils.getFlashMapManager(request).saveOutputFlashMap(flashMap, request, response);
            // The context path is prefixed because sendRedirect treats a leading slash as relative
            // to the server root; encodeRedirectURL may add the session id when cookies are off.
            response.sendRedirect(response.encodeRedirectURL(request.getContextPath() + "/users/export"));
        }
    }

    public UserExportController(UserExporterService userExporterService) {
        this.userExporterService = userExporterService;
    }
}
