/*
 * Manages external link providers kept in linkresolver-service-providers.properties and mirrored
 * in ExternalProvidersService. Reads come from the ExternalServiceProviderConfig bean. Writes load
 * the properties through the context class loader, edit the seven service.provider.<name>.* keys,
 * and have the layout rewrite the file found by ExternalProviderFileLoader. Saving a new provider
 * also stores its uploaded transformation map through StorageService and registers the provider.
 * Deleting removes the keys, the registered provider and its stored map file. The config bean's
 * provider map decides whether a save updates an existing provider or adds a new one.
 */
package com.soldetix.muse.openurl.centralindex.administrator.services.linkresolver;

import com.soldetix.muse.openurl.centralindex.administrator.model.ExternalLinksDTO;
import com.soldetix.muse.openurl.centralindex.administrator.services.storage.StorageService;
import com.soldetix.muse.openurl.centralindex.config.ExternalServiceProviderConfig;
import com.soldetix.muse.openurl.centralindex.externalservice.ExternalProvider;
import com.soldetix.muse.openurl.centralindex.externalservice.ExternalProviderFileLoader;
import com.soldetix.muse.openurl.centralindex.externalservice.ExternalProvidersService;

import java.io.FileWriter;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Map;

import org.apache.commons.configuration2.PropertiesConfiguration;
import org.apache.commons.configuration2.PropertiesConfigurationLayout;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.io.Resource;
import org.springframework.core.io.ResourceLoader;
import org.springframework.stereotype.Service;

@Service
public class ExternalLinksServiceImpl implements ExternalLinksService {

    private static final Logger log = LogManager.getLogger(ExternalLinksServiceImpl.class);

    /**
     * Name shared by the class-loader read and by the loadResource lookup of the written file.
     */
    public static final String LINKRESOLVER_SERVICE_PROVIDERS = "linkresolver-service-providers.properties";

    @Autowired
    ResourceLoader resourceLoader;

    @Autowired
    ExternalServiceProviderConfig externalServiceProviderConfig;

    /**
     * Holds uploaded transformation map files; save stores one for a new provider and delete
     * removes it by name.
     */
    @Autowired
    StorageService fileStorageService;

    /**
     * Keeps the provider entries in step with the properties file, updating, adding or deleting
     * alongside each write.
     */
    @Autowired
    private ExternalProvidersService externalProvidersService;

    @Override
    public void updateProviderDisplay(String providerDisplay) throws Exception {
        ExternalProviderFileLoader externalServiceMappings = new ExternalProviderFileLoader();
        ClassLoader classloader = Thread.currentThread().getContextClassLoader();

        InputStream in = classloader.getResourceAsStream(LINKRESOLVER_SERVICE_PROVIDERS);
        PropertiesConfiguration config = new PropertiesConfiguration();
        // Unlike the other methods, the layout here is the one owned by config from the start, so
        // load and save go through the same object.
        PropertiesConfigurationLayout layout = config.getLayout();
        layout.load(config, new InputStreamReader(in));
        in.close();
        Resource resource = externalServiceMappings.loadResource("", LINKRESOLVER_SERVICE_PROVIDERS, this.resourceLoader);

        // Only service.provider-display is changed, and setProperty replaces its previous value;
        // providerDisplay must be non-null because toString is called on it.
        config.setProperty("service.provider-display", providerDisplay.toString());

        layout.save(config, new FileWriter(resource.getFile(), false));

        log.info("Save 'linkresolver-service-providers.properties' file.");
    }

    @Override
    public ExternalLinksDTO getExternalLink(String externalLinkName) {
        // An unknown name returns this DTO with no fields set.
        ExternalLinksDTO externalLinksDTO = new ExternalLinksDTO();
        Map<String, ExternalServiceProviderConfig.ServiceProviderCfg> externalServiceProviders = externalServiceProviderConfig.getProvider();
        // Copies eight settings from the provider entry; the name is taken from the argument, not
        // from the entry.
        if (externalServiceProviders.get(externalLinkName) != null) {
            externalLinksDTO.setSearchUrl(externalServiceProviders.get(externalLinkName).getSearchUrl());
            externalLinksDTO.setName(externalLinkName);
            externalLinksDTO.setDescription(externalServiceProviders.get(externalLinkName).getDescription());
            externalLinksDTO.setHttpMethod(externalServiceProviders.get(externalLinkName).getHttpMethod());
            externalLinksDTO.setTransformationMap(externalServiceProviders.get(externalLinkName).getTransformationMap());
            externalLinksDTO.setRewrittingActive(externalServiceProviders.get(externalLinkName).getRewrittingActive());
            externalLinksDTO.setRewrittingProxyPrefix(externalServiceProviders.get(externalLinkName).getRewrittingProxyPrefix());
            externalLinksDTO.setSearchUrlRewrittingPattern(externalServiceProviders.get(externalLinkName).getSearchUrlRewrittingPattern());
        }
        return externalLinksDTO;
    }

    @Override
    public void save(ExternalLinksDTO externalLinksDTO) throws Exception {
        ExternalProviderFileLoader externalServiceMappings = new ExternalProviderFileLoader();
        ClassLoader classloader = Thread.currentThread().getContextClassLoader();

        InputStream in = classloader.getResourceAsStream(LINKRESOLVER_SERVICE_PROVIDERS);
        PropertiesConfiguration config = new PropertiesConfiguration();
        PropertiesConfigurationLayout layout = new PropertiesConfigurationLayout();
        layout.load(config, new InputStreamReader(in));
        in.close();

        Resource resource = externalServiceMappings.loadResource("", LINKRESOLVER_SERVICE_PROVIDERS, this.resourceLoader);

        // Existence is decided by this bean's provider map, not by the properties just read.
        Map<String, ExternalServiceProviderConfig.ServiceProviderCfg> externalLinks = externalServiceProviderConfig.getProvider();

        // Update path: e.g. name "catalog" sets service.provider.catalog.search-url and six
        // sibling keys, replacing their values.
        if (externalLinks.get(externalLinksDTO.getName()) != null) {
            // getRewrittingActive must be non-null, since it is converted with toString before
            // storing.
            config.setProperty("service.provider." + externalLinksDTO.getName() + ".rewritting-active", externalLinksDTO.getRewrittingActive().toString());
            config.setProperty("service.provider." + externalLinksDTO.getName() + ".rewritting-proxy-prefix", externalLinksDTO.getRewrittingProxyPrefix());
            config.setProperty("service.provider." + externalLinksDTO.getName() + ".search-url-rewritting-pattern", externalLinksDTO.getSearchUrlRewrittingPattern());
            config.setProperty("service.provider." + externalLinksDTO.getName() + ".search-url", externalLinksDTO.getSearchUrl());
            config.setProperty("service.provider." + externalLinksDTO.getName() + ".description", externalLinksDTO.getDescription());
            config.setProperty("service.provider." + externalLinksDTO.getName() + ".http-method", externalLinksDTO.getHttpMethod());
            // Here transformation-map takes the DTO's text value, whereas the add branch stores
            // the uploaded file's original name.
            config.setProperty("service.provider." + externalLinksDTO.getName() + ".transformation-map", externalLinksDTO.getTransformationMap());
            // append=false truncates the file so the layout writes the full configuration in its
            // place; the provider service is updated only after this write returns.
            layout.save(config, new FileWriter(resource.getFile(), false));
            externalProvidersService.updateExternalProvider(externalLinksDTO);
        } else {
            // The map file is stored and the provider registered before any key is added, so if
            // writing the properties later throws, both remain in place.
            fileStorageService.save(externalLinksDTO.getTransformationMapFile());
            externalProvidersService.addExternalProvider(externalLinksDTO);

            config.addProperty("service.provider." + externalLinksDTO.getName() + ".rewritting-active", externalLinksDTO.getRewrittingActive().toString());
            config.addProperty("service.provider." + externalLinksDTO.getName() + ".rewritting-proxy-prefix", externalLinksDTO.getRewrittingProxyPrefix());
            config.addProperty("service.provider." + externalLinksDTO.getName() + ".search-url-rewritting-pattern", externalLinksDTO.getSearchUrlRewrittingPattern());
            config.addProperty("service.provider." + externalLinksDTO.getName() + ".search-url", externalLinksDTO.getSearchUrl());
            config.addProperty("service.provider." + externalLinksDTO.getName() + ".description", externalLinksDTO.getDescription());
            config.addProperty("service.provider." + externalLinksDTO.getName() + ".http-method", externalLinksDTO.getHttpMethod());
            // Stores the uploaded file's original filename as the map reference, not the DTO's
            // transformation-map text.
            config.addProperty("service.provider." + externalLinksDTO.getName() + ".transformation-map", externalLinksDTO.getTransformationMapFile().getOriginalFilename());

            // Switches to the layout owned by config, which then carries the header comment and
            // performs the save.
            layout = config.getLayout();
            // The provider's description becomes the comment line written above its first key.
            layout.setComment("service.provider." + externalLinksDTO.getName() + ".rewritting-active", externalLinksDTO.getDescription());
            // Append mode plus a leading line break places the layout's output after the file's
            // current content, on a new line.
            layout.save(config, new FileWriter(resource.getFile(), true).append("\n"));
        }
    }

    @Override
    public void delete(String linkName) throws Exception {
        ExternalProviderFileLoader externalServiceMappings = new ExternalProviderFileLoader();
        ClassLoader classloader = Thread.currentThread().getContextClassLoader();
        InputStream in = classloader.getResourceAsStream(LINKRESOLVER_SERVICE_PROVIDERS);
        PropertiesConfiguration config = new PropertiesConfiguration();
        PropertiesConfigurationLayout layout = new PropertiesConfigurationLayout();
        layout.load(config, new InputStreamReader(in));
        in.close();

        Resource resource = externalServiceMappings.loadResource("", LINKRESOLVER_SERVICE_PROVIDERS, this.resourceLoader);

        // Removes all seven keys; clearing a key that is absent does nothing.
        config.clearProperty("service.provider." + linkName + ".rewritting-active");
        config.clearProperty("service.provider." + linkName + ".rewritting-proxy-prefix");
        config.clearProperty("service.provider." + linkName + ".search-url-rewritting-pattern");
        config.clearProperty("service.provider." + linkName + ".search-url");
        config.clearProperty("service.provider." + linkName + ".description");
        config.clearProperty("service.provider." + linkName + ".http-method");
        config.clearProperty("service.provider." + linkName + ".transformation-map");

        // Truncating rewrite, as in the update path of save.
        layout.save(config, new FileWriter(resource.getFile(), false));
        // The provider is fetched before deletion so that its transformation map file name is
        // still available for deleteFile below.
        ExternalProvider externalProvider = externalProvidersService.getExternalProvider(linkName);
        externalProvidersService.deleteExternalProvider(linkName);
        fileStorageService.deleteFile(externalProvider.getTransformationMapFile());
    }
}
