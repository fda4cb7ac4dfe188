/*
 * Serves the CSV user import page: it exposes the status values, CSV header constants and an empty
 * import form, runs the import through UserImporterServiceCSV, and offers a template file that
 * holds the CSV header. A valid submission follows post-redirect-get, carrying the service's
 * report as flash attributes back to the same page.
 */
package com.soldetix.muse.idm.controller;

import com.soldetix.muse.idm.dto.ImportUsersDto;
import com.soldetix.muse.idm.dto.ImportUsersReportDto;
import com.soldetix.muse.idm.dto.ResponseDto;
import com.soldetix.muse.idm.entity.Status;
import com.soldetix.muse.idm.service.UserImporterServiceCSV;
import com.soldetix.muse.idm.service.UsersCSVHeader;

import java.io.IOException;
import java.security.Principal;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.validation.Valid;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.stereotype.Controller;
import org.springframework.validation.BindingResult;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.ModelAttribute;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.servlet.mvc.support.RedirectAttributes;

/**
 * Controller that represents user import page for CSV.
 */
@Controller
@RequestMapping("/users/import")
public class UserImporterControllerCSV {
    private static final Logger log = LogManager.getLogger(UserImporterControllerCSV.class);

    private UserImporterServiceCSV userImporterServiceCSV;

    @ModelAttribute("statuses")
    public Status[] statuses() {
        return Status.values();
    }

    @ModelAttribute("usersCSVHeaders")
    public UsersCSVHeader[] usersCSVHeaders() {
        return UsersCSVHeader.values();
    }

    /**
     * Creates a new empty form object for each request, since this controller stores nothing in
     * the session.
     */
    @ModelAttribute("importUsersDto")
    public ImportUsersDto importUsersDto() {
        return new ImportUsersDto();
    }

    @GetMapping
    public String importUsers() {
        return "import-users";
    }

    @PostMapping
    public String importUsers(@Valid @ModelAttribute("importUsersDto") ImportUsersDto importUsersDto, BindingResult bindingResult, RedirectAttributes redirectAttributes,
                              HttpServletRequest request, Principal principal) {
        // Validation errors re-render the page directly so the BindingResult errors reach the
        // form; no import runs in that case.
        if (bindingResult.hasErrors()) {
            return "import-users";
        }

        log.info("The [{}] administrator started to import users from CSV file.", principal.getName());
        ResponseDto<ImportUsersReportDto> responseDto = userImporterServiceCSV.importUsersFromCSV(request, importUsersDto);
        responseDto.addAsFlashAttribute(redirectAttributes);

        // The whole ResponseDto is logged, so its toString decides what this line shows.
        log.info("The user import from CSV was successful and resulted the following status: [{}].", responseDto);
        return "redirect:/users/import";
    }

    /**
     * Serves the header bytes from the service as a downloadable attachment with a fixed file
     * name, giving a blank template to fill in.
     */
    @GetMapping("/download-csv-header")
    public void downloadCsvHeader(HttpServletResponse response) throws IOException {
        byte[] csvHeader = userImporterServiceCSV.getCsvHeader();

        // Set the appropriate headers
        response.setContentType("text/csv");
        // The file name is quoted because it contains spaces.
        response.setHeader("Content-Disposition", String.format("attachment; filename=\"%s\"", "Users CSV Template.csv"));

        // Write the CSV header content to the response
        response.getOutputStream().write(csvHeader);

        // Ensure all data is sent
        response.flushBuffer();
    }


    public UserImporterControllerCSV(UserImporterServiceCSV userImporterServiceCSV) {
        this.userImporterServiceCSV = userImporterServiceCSV;
    }

}
