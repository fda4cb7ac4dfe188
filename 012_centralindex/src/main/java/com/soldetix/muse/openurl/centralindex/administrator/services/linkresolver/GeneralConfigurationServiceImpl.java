/*
 * Updates the link resolver's general display settings. The save method reads
 * linkresolver-application.properties from the classpath through the thread's context class loader
 * and loads it with a commons-configuration2 PropertiesConfigurationLayout, which keeps the file's
 * comments and key order. It then replaces eight display.* keys with values from the DTO and
 * writes the whole configuration over the file behind the Resource that ExternalProviderFileLoader
 * returns. The copy that is read and the file that is written are found by two separate lookups.
 */
package com.soldetix.muse.openurl.centralindex.administrator.services.linkresolver;

import com.soldetix.muse.openurl.centralindex.administrator.model.GeneralConfigurationDTO;
import com.soldetix.muse.openurl.centralindex.externalservice.ExternalProviderFileLoader;

import java.io.FileWriter;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.apache.commons.configuration2.PropertiesConfiguration;
import org.apache.commons.configuration2.PropertiesConfigurationLayout;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.io.Resource;
import org.springframework.core.io.ResourceLoader;
import org.springframework.stereotype.Service;

@Service
public class GeneralConfigurationServiceImpl implements GeneralConfigurationService {

    /**
     * Resource name used both for the classpath read and for the loadResource lookup of the file
     * that is written.
     */
    public static final String LINKRESOLVER_APPLICATION = "linkresolver-application.properties";

     @Autowired
    ResourceLoader resourceLoader;

    /**
     * This method saves general configurations into the configuration file.
     * @param generalConfigurationDTO
     * @throws Exception
     */

    @Override
    public void save(GeneralConfigurationDTO generalConfigurationDTO) throws Exception {

        ExternalProviderFileLoader externalServiceMappings = new ExternalProviderFileLoader();
        ClassLoader classloader = Thread.currentThread().getContextClassLoader();

        InputStream in = classloader.getResourceAsStream(LINKRESOLVER_APPLICATION);

        PropertiesConfiguration config = new PropertiesConfiguration();
        PropertiesConfigurationLayout layout = new PropertiesConfigurationLayout();

        // If the file is not on the classpath, in is null, and building the reader throws
        // NullPointerException before anything is read.
        layout.load(config, new InputStreamReader(in));

        in.close();

        Resource resource = externalServiceMappings.loadResource("", LINKRESOLVER_APPLICATION, resourceLoader);


                config.setProperty("display.clientCustomPages",generalConfigurationDTO.getClientCustomPages());
                config.setProperty("display.defaultLanguage",generalConfigurationDTO.getDefaultLanguage());
                // Boxed values are converted with toString. A null maxResults, suggestions,
                // showAtoZLink or mongoDateFormats therefore throws NullPointerException here,
                // before the file is opened for writing.
                config.setProperty("display.maxResults",generalConfigurationDTO.getMaxResults().toString());
                config.setProperty("display.perPage",generalConfigurationDTO.getPerPage());
                config.setProperty("display.suggestions",generalConfigurationDTO.getSuggestions().toString());
                config.setProperty("display.showAtozLink",generalConfigurationDTO.getShowAtoZLink().toString());
                config.setProperty("display.mongoDateFormats",generalConfigurationDTO.getMongoDateFormats().toString());
                config.setProperty("display.externalLinks",generalConfigurationDTO.getExternalLinks());
               



        // With false the file is opened for overwrite, so the saved layout replaces all of the
        // previous content.
        layout.save(config, new FileWriter(resource.getFile(),false));
    }


}
