/*
 * Saves an external link provider posted from the admin form and mirrors it into the provider map
 * returned by ExternalServiceProviderConfig.getProvider(). The DTO is first persisted through
 * ExternalLinksService.save. Only if that returns normally is the map entry, keyed by the link
 * name, updated in place or created. Success or failure is left in the session as messageSuccess
 * or messageError, and the response body is the string "success" or "error".
 */
package com.soldetix.muse.openurl.centralindex.controllers.admin.rest;

import com.soldetix.muse.openurl.centralindex.administrator.model.ExternalLinksDTO;
import com.soldetix.muse.openurl.centralindex.administrator.services.linkresolver.ExternalLinksService;
import com.soldetix.muse.openurl.centralindex.config.ExternalServiceProviderConfig;
import com.soldetix.muse.openurl.centralindex.config.ExternalServiceProviderConfig.ServiceProviderCfg;

import java.util.Map;

import javax.servlet.http.HttpSession;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Scope;
import org.springframework.ui.Model;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("${root.path}")
@Scope
public class ExternalLinksRestController
{
        private static final Logger log = LogManager.getLogger( ExternalLinksRestController .class);

        @Autowired
        ExternalServiceProviderConfig externalServiceProviderConfig;

        @Autowired
        ExternalLinksService externalLinksService;

    @Value ("${root.path}")
    private String rootPath;


        @PostMapping("/admin/saveExternalLink")
        public String saveExternalLink ( HttpSession session, Model model, ExternalLinksDTO externalLinkDTO)
        {
            // This runs before the try block, so a null name is logged as the text null and does
            // not fail.
            log.info("Saving External Link name '" + externalLinkDTO.getName() + "'");

            try
            {
                // Persisting comes first, so if it throws, the provider map is left as it was.
                externalLinksService.save( externalLinkDTO);

                Map<String, ServiceProviderCfg> externalLinks = externalServiceProviderConfig.getProvider();

                // The link name is the map key, so saving under an existing name overwrites that
                // entry's fields instead of adding a second entry. For example, saving "X" twice
                // leaves one entry for "X" that holds the second form's values. The existing
                // object is changed rather than replaced, so any holder of a reference to it sees
                // the new values.
                if ( externalLinks.get( externalLinkDTO.getName()) != null)
                {
                    externalLinks.get( externalLinkDTO.getName()).setSearchUrl( externalLinkDTO.getSearchUrl());
                    externalLinks.get( externalLinkDTO.getName()).setHttpMethod( externalLinkDTO.getHttpMethod());
                    externalLinks.get( externalLinkDTO.getName()).setDescription( externalLinkDTO.getDescription());
                    externalLinks.get( externalLinkDTO.getName()).setTransformationMap( externalLinkDTO.getTransformationMap());
                    externalLinks.get( externalLinkDTO.getName()).setRewrittingActive( externalLinkDTO.getRewrittingActive());
                    externalLinks.get( externalLinkDTO.getName()).setRewrittingProxyPrefix( externalLinkDTO.getRewrittingProxyPrefix());
                    externalLinks.get( externalLinkDTO.getName()).setSearchUrlRewrittingPattern( externalLinkDTO.getSearchUrlRewrittingPattern());
                }
                else
                {
                    // A new entry takes its transformation map from the original filename of the
                    // uploaded transformationMapFile. The update branch above copies the DTO's
                    // transformationMap value instead, so the two branches read different DTO
                    // fields.
                    ServiceProviderCfg provider = new ServiceProviderCfg();

                    provider.setSearchUrl( externalLinkDTO.getSearchUrl());
                    provider.setDescription( externalLinkDTO.getDescription());
                    provider.setHttpMethod( externalLinkDTO.getHttpMethod());
                    provider.setTransformationMap(externalLinkDTO.getTransformationMapFile().getOriginalFilename());
                    provider.setRewrittingActive( externalLinkDTO.getRewrittingActive());
                    provider.setRewrittingProxyPrefix( externalLinkDTO.getRewrittingProxyPrefix());
                    provider.setSearchUrlRewrittingPattern( externalLinkDTO.getSearchUrlRewrittingPattern());

                    // The entry is added only after all its fields are set, so a reader of the map
                    // never gets a half-filled provider under this name.
                    externalLinks.put( externalLinkDTO.getName(), provider);
                }

                session.setAttribute("messageSuccess", "Success saving External Links: '" + externalLinkDTO.getName() + "'");
                log.info("Success saving External Links with name: '" + externalLinkDTO.getName() + "'");
            }
            catch(Exception e)
            {
                // The exception message is appended right after the closing quote with no
                // separator. The log call passes the exception itself, so the full stack trace is
                // recorded.
                session.setAttribute("messageError", "Error saving External Links with name: '" + externalLinkDTO.getName() + "'" + e.getMessage() );
                log.error( "Error saving External Links with name: '" + externalLinkDTO.getName() + "'", e);
                return "error";
            }
            return "success";
        }
}
