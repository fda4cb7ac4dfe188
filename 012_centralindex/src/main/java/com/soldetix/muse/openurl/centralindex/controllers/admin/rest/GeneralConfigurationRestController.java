/*
 * Accepts the admin form that updates general settings, limited by the class-level @PreAuthorize
 * expression to callers with ROLE_ADMIN. The bound GeneralConfigurationDTO is passed to
 * GeneralConfigurationService.save. The result is reported as a session message and as the plain
 * response body "success" or "error". The class also injects Solr and MongoDB connection settings,
 * the root path and the refresh endpoint mapping from properties.
 */
package com.soldetix.muse.openurl.centralindex.controllers.admin.rest;

import com.soldetix.muse.openurl.centralindex.administrator.model.GeneralConfigurationDTO;
import com.soldetix.muse.openurl.centralindex.administrator.services.linkresolver.GeneralConfigurationService;
import com.soldetix.muse.openurl.centralindex.config.PageDisplayConfiguration;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Scope;
import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.ui.Model;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("${root.path}")
@Scope
@PreAuthorize("hasRole('ROLE_ADMIN')")
public class GeneralConfigurationRestController
{
    private static final Logger log = LogManager.getLogger(GeneralConfigurationRestController .class);

    @Autowired
    private PageDisplayConfiguration pageDisplayConfig;


    @Autowired
    GeneralConfigurationService generalConfigurationService;

    @Value("${spring.data.solr.host}")
    private String springDataSolrHost;

    @Value("${solr.document.collection}")
    private String solrDocumentCollection;

    @Value("${solr.document.title.collection}")
    private String solrDocumentTitleCollection;

    @Value("${spring.data.mongodb.uri}")
    private String springDataMongodbUri;

    @Value("${spring.data.mongodb.collection}")
    private String springDataMongodbCollection;

    @Value("${spring.data.mongodb.title.collection}")
    private String springDataMongodbTitleCollection;

    @Value("${spring.data.mongodb.product.collection}")
    private String springDataMongodbProductcollection;

    @Value ("${root.path}")
    private String rootPath;

    @Value("${management.endpoints.web.path-mapping.refresh}")
    private String actuatorUrl;

    @RequestMapping(value = "/admin/updateGeneralConfiguration", method = {RequestMethod.POST})
    public String updateGeneralConfiguration( HttpServletRequest request, HttpSession session, Model model, GeneralConfigurationDTO generalConfigurationDTO)
    {
        log.info("Updating GeneralConfiguration");
        try
        {
            generalConfigurationService.save( generalConfigurationDTO);

            session.setAttribute("messageSuccess", "Success saving fields!");
            log.info("Success saving GeneralConfiguration fields!");

        }
        catch(Exception e)
        {
            session.setAttribute("messageError", "Error saving fields! " + e.getMessage() );
            // Unlike the message stored for the user, the log entry gets the exception itself, so
            // its stack trace is kept.
            log.error( e.getMessage(), e);
            return "error";

        }
        return "success";
    }
}
