/*
 * Builds the read-only general settings page for administrators. Each GET copies display settings
 * from PageDisplayConfiguration, plus connection and collection properties injected at startup,
 * into a fresh GeneralConfigurationDTO and hands it to the admin/generalConfiguration view.
 * Success and error messages left in the session are moved into the model and removed, so each one
 * is shown on a single page load. Every handler requires the ROLE_ADMIN role through the
 * class-level PreAuthorize check, and all mappings sit under the root.path property.
 */
package com.soldetix.muse.openurl.centralindex.controllers.admin;

import com.soldetix.muse.openurl.centralindex.administrator.model.GeneralConfigurationDTO;
import com.soldetix.muse.openurl.centralindex.administrator.services.linkresolver.GeneralConfigurationService;
import com.soldetix.muse.openurl.centralindex.config.PageDisplayConfiguration;

import javax.servlet.http.HttpSession;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Scope;
import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.stereotype.Controller;
import org.springframework.ui.Model;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;

@Controller
@RequestMapping("${root.path}")
@Scope
@PreAuthorize("hasRole('ROLE_ADMIN')")
public class GeneralConfigurationController {

    private static final Logger log = LogManager.getLogger(GeneralConfigurationController.class);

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

    @Value("${root.path}")
    private String rootPath;

    @Value("${management.endpoints.web.path-mapping.refresh}")
    private String actuatorUrl;

    /**
     * A new DTO is built on every request, so the page always reflects the current configuration
     * objects. Nothing here writes settings back.
     */
    @GetMapping({"/admin/generalConfiguration"})
    public String generalConfiguration(HttpSession session, Model model)
    {
        log.info("Loading GeneralConfiguration page..");
        GeneralConfigurationDTO generalConfiguration=new GeneralConfigurationDTO();

        generalConfiguration.setClientCustomPages(pageDisplayConfig.getClientCustomPages());
        generalConfiguration.setDefaultLanguage(pageDisplayConfig.getDefaultLanguage());
        generalConfiguration.setMaxResults(pageDisplayConfig.getMaxResults());
        generalConfiguration.setPerPage(pageDisplayConfig.getPerPage());
        generalConfiguration.setSuggestions(pageDisplayConfig.getSuggestions());
        generalConfiguration.setShowAtoZLink(pageDisplayConfig.getShowAtozLink());
        generalConfiguration.setMongoDateFormats(pageDisplayConfig.getMongoDateFormats());

        generalConfiguration.setSpringDataSolrHost(springDataSolrHost);
        generalConfiguration.setSolrDocumentCollection(solrDocumentCollection);
        generalConfiguration.setSolrDocumentTitleCollection(solrDocumentTitleCollection);
        generalConfiguration.setSpringDataMongodbUri(springDataMongodbUri);
        generalConfiguration.setSpringDataMongodbCollection(springDataMongodbCollection);
        generalConfiguration.setSpringDataMongodbTitleCollection(springDataMongodbTitleCollection);
        generalConfiguration.setSpringDataMongodbProductcollection(springDataMongodbProductcollection);

        generalConfiguration.setExternalLinks(pageDisplayConfig.getExternalLinks());
        generalConfiguration.setRootPath(rootPath);

        // clientCustomPages goes into the model as its own attribute, as in the other admin
        // controllers, in addition to its copy inside the DTO.
        model.addAttribute("clientCustomPages", pageDisplayConfig.getClientCustomPages());
        model.addAttribute("generalConfiguration",generalConfiguration);

        // Reading and then removing the attribute makes the message one-shot, so reloading the
        // page after it has been shown finds nothing.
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

        // rootPath lets the template build links under the same configurable prefix the controller
        // is mapped to.
        model.addAttribute("rootPath",rootPath);
        return "admin/generalConfiguration";
    }

}
