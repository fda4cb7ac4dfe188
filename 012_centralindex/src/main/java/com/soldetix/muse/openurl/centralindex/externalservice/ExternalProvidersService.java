/*
 * Edits the shared ExternalProviders list at run time from ExternalLinksDTO input, using the DTO
 * name as the provider id. Ids are matched case-sensitively here, unlike
 * ExternalProviders.getById. Adding builds a ServiceProviderCfg from the DTO, loads its mapping
 * file from the "providers" classpath folder and appends the provider, throwing
 * IllegalArgumentException when the file cannot be resolved or read. Updating changes the fields
 * of an existing provider in place and does nothing when no id matches.
 */
package com.soldetix.muse.openurl.centralindex.externalservice;

import com.soldetix.muse.openurl.centralindex.administrator.model.ExternalLinksDTO;
import com.soldetix.muse.openurl.centralindex.config.ExternalServiceProviderConfig.ServiceProviderCfg;
import com.soldetix.muse.openurl.centralindex.config.PageDisplayConfiguration;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.io.Resource;
import org.springframework.core.io.ResourceLoader;
import org.springframework.stereotype.Service;
import org.springframework.util.FileCopyUtils;

@Service
public class ExternalProvidersService {

    private static final Logger log = LogManager.getLogger(ExternalProvidersService.class);

    @Autowired
    private ExternalProviders externalProviders;
    public static final String PROVIDERS_MAPPING_DIRECORY = "providers";
    @Autowired
    ResourceLoader resourceLoader;
    @Autowired
    public PageDisplayConfiguration pageDisplayConfig;

    public void deleteExternalProvider(String externalProviderId) {
        // Removes every provider with this exact id, not only the first one.
        externalProviders.getExternalProviders().removeIf(externalServiceProvider -> externalServiceProvider.getId().equals(externalProviderId));
    }

    public ExternalProvider getExternalProvider(String externalProviderId) {
        // Returns null when no id matches exactly.
        return externalProviders.getExternalProviders().stream().filter(externalSp -> externalSp.getId().equals(externalProviderId)).findAny().orElse(null);
    }

    public void addExternalProvider(ExternalLinksDTO externalLinksDTO) {
        ExternalProvider externalProvider = createExternalProvider(externalLinksDTO);
        if(externalProvider == null) {
            throw new IllegalArgumentException("Fail to read the transformation map of external provider " + externalLinksDTO.getName());
        }
        // The new provider's display follows the global external-links flag until its next
        // transform call resets it.
        externalProvider.setDisplay(pageDisplayConfig.getExternalLinks());
        // There is no duplicate check, so adding an existing id gives two entries, and
        // deleteExternalProvider removes both.
        externalProviders.getExternalProviders().add(externalProvider);
    }

    public void updateExternalProvider(ExternalLinksDTO externalLinksDTO) {
        ExternalProvider externalProvider = externalProviders.getExternalProviders().stream().filter(externalSp -> externalSp.getId().equals(externalLinksDTO.getName())).findAny().orElse(null);
        ServiceProviderCfg serviceProviderCfg = createServiceProviderCfg(externalLinksDTO);
        if(externalProvider != null) {
            externalProvider.setDescription(externalLinksDTO.getDescription());
            externalProvider.setHttpMethod(externalLinksDTO.getHttpMethod());
            externalProvider.setSearchUrl(externalLinksDTO.getSearchUrl());
            // The rebuilt config also replaces the rewriting flag, pattern and search URL that
            // processURL reads.
            externalProvider.setServiceProviderCfg(serviceProviderCfg);
            // Only the file name is stored; the mapping text that transform uses is not reloaded
            // here.
            externalProvider.setTransformationMapFile(externalLinksDTO.getTransformationMap());
            externalProvider.setDisplay(pageDisplayConfig.getExternalLinks());
        }
    }

    private ServiceProviderCfg createServiceProviderCfg(ExternalLinksDTO externalLinksDTO) {
        ServiceProviderCfg spCfg = new ServiceProviderCfg();
        spCfg.setDescription(externalLinksDTO.getDescription());
        spCfg.setHttpMethod(externalLinksDTO.getHttpMethod());
        spCfg.setRewrittingActive(externalLinksDTO.getRewrittingActive());
        spCfg.setRewrittingProxyPrefix(externalLinksDTO.getRewrittingProxyPrefix());
        spCfg.setSearchUrl(externalLinksDTO.getSearchUrl());
        spCfg.setSearchUrlRewrittingPattern(externalLinksDTO.getSearchUrlRewrittingPattern());
        // An uploaded file's original name takes precedence over the typed map name. Only the name
        // is kept, because the upload's content is not read in this method.
        if(externalLinksDTO.getTransformationMapFile() != null) {
            spCfg.setTransformationMap(externalLinksDTO.getTransformationMapFile().getOriginalFilename());
        } else {
            spCfg.setTransformationMap(externalLinksDTO.getTransformationMap());
        }

        return spCfg;
    }

    private ExternalProvider createExternalProvider(ExternalLinksDTO externalLinksDTO) {
        ServiceProviderCfg serviceProviderCfg = createServiceProviderCfg(externalLinksDTO);
        // Constructed before the file check so that it can copy fields from the new config; it is
        // discarded if loading fails.
        ExternalProvider externalServiceProvider = new ExternalProvider(externalLinksDTO.getName(), serviceProviderCfg);

        ExternalProviderFileLoader externalServiceMappings = new ExternalProviderFileLoader();
        // A name such as "../x.xml" resolves outside the folder and yields null, which
        // addExternalProvider turns into an exception.
        Resource resource = externalServiceMappings.loadResource(PROVIDERS_MAPPING_DIRECORY, serviceProviderCfg.getTransformationMap(), resourceLoader);
        if(resource == null) {
            return null;
        }

        String content = null;
        try {
            content = getContentAsString(resource);
        } catch (IOException e) {
            log.error("Fail to read the content of " + resource.getFilename(), e);
            return null;
        }
        externalServiceProvider.setTransformationMapStr(content);
        return externalServiceProvider;
    }

    private String getContentAsString(Resource resource) throws IOException {
        // Uses the platform default charset; copyToString closes the reader.
        Reader reader = new InputStreamReader(resource.getInputStream());

        return FileCopyUtils.copyToString(reader);
    }

}
