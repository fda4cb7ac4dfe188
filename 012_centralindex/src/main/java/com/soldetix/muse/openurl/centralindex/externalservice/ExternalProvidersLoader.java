/*
 * Builds the ExternalProviders bean from configuration. When the page configuration turns external
 * links off, it returns an empty holder with display false. Otherwise, each configured provider
 * becomes an ExternalProvider whose mapping text is read from the "providers" classpath folder. A
 * provider is dropped when its config entry is null, its file name resolves outside that folder,
 * or reading the file fails.
 */
package com.soldetix.muse.openurl.centralindex.externalservice;

import com.soldetix.muse.openurl.centralindex.config.ExternalServiceProviderConfig;
import com.soldetix.muse.openurl.centralindex.config.ExternalServiceProviderConfig.ServiceProviderCfg;
import com.soldetix.muse.openurl.centralindex.config.PageDisplayConfiguration;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Bean;
import org.springframework.core.io.Resource;
import org.springframework.core.io.ResourceLoader;
import org.springframework.stereotype.Service;
import org.springframework.util.FileCopyUtils;

@Service
public class ExternalProvidersLoader {

    private static final Logger log = LogManager.getLogger(ExternalProvidersLoader.class);

    @Autowired
    public ExternalServiceProviderConfig externalServiceProviderConfig;
    @Autowired
    public PageDisplayConfiguration pageDisplayConfig;
    @Autowired
    ResourceLoader resourceLoader;

    /**
     * Classpath folder that every transformation map name is resolved against.
     */
    public static final String PROVIDERS_MAPPING_DIRECORY = "providers";

    @Bean
    public ExternalProviders getExternalProviders() throws IOException {
        ExternalProviderFileLoader externalServiceMappings = new ExternalProviderFileLoader();
        ExternalProviders externalProviders = new ExternalProviders();

        if(!pageDisplayConfig.getExternalLinks()) {
            externalProviders.setDisplay(false);
            return externalProviders;
        }

        for(String serviceProviderId : externalServiceProviderConfig.getProvider().keySet()) {

            ServiceProviderCfg serviceProviderCfg = externalServiceProviderConfig.getProvider().get(serviceProviderId);
            // A key mapped to null is skipped here, before the ExternalProvider constructor would
            // read from that config.
            if(serviceProviderCfg == null) {
                continue;
            }

            ExternalProvider externalServiceProvider = new ExternalProvider(serviceProviderId, serviceProviderCfg);

            Resource resource = externalServiceMappings.loadResource(PROVIDERS_MAPPING_DIRECORY, serviceProviderCfg.getTransformationMap(), resourceLoader);
            // A null resource means the file name resolved outside the providers folder, and that
            // provider is left out without a log entry.
            if(resource == null) {
                continue;
            }

            String content = null;
            try {
                content = getContentAsString(resource);
            } catch (IOException e) {
                log.error("Fail to read the content of " + resource.getFilename(), e);
                // An unreadable or missing file skips only this provider; the rest are still
                // loaded.
                continue;
            }
            externalServiceProvider.setTransformationMapStr(content);
            externalProviders.getExternalProviders().add(externalServiceProvider);
        }
        return externalProviders;
    }

    private String getContentAsString(Resource resource) throws IOException {
        // Decodes with the platform default charset; FileCopyUtils.copyToString closes the reader
        // when it finishes.
        Reader reader = new InputStreamReader(resource.getInputStream());

        return FileCopyUtils.copyToString(reader);
    }

    public void setExternalServiceProviderConfig(final ExternalServiceProviderConfig externalServiceProviderConfig) {
        this.externalServiceProviderConfig = externalServiceProviderConfig;
    }

    public void setPageDisplayConfig(final PageDisplayConfiguration pageDisplayConfig) {
        this.pageDisplayConfig = pageDisplayConfig;
    }

    public void setResourceLoader(final ResourceLoader resourceLoader) {
        this.resourceLoader = resourceLoader;
    }

    public ExternalServiceProviderConfig getExternalServiceProviderConfig() {
        return externalServiceProviderConfig;
    }

    public PageDisplayConfiguration getPageDisplayConfig() {
        return pageDisplayConfig;
    }

    public ResourceLoader getResourceLoader() {
        return resourceLoader;
    }
}
