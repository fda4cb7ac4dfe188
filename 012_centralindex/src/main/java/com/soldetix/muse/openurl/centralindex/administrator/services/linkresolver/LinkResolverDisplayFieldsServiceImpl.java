/*
 * Reads and edits the display-field mappings of the link resolver. getField answers from the
 * display map held by MappingConfiguration. save and delete each load
 * linkresolver-mapping.properties from the classpath with a PropertiesConfigurationLayout, change
 * the openurl.display.<field>.mongo-json-path and .i18n-label keys, and write the result to the
 * file behind the Resource from ExternalProviderFileLoader. As with themes, save chooses between
 * replacing and adding keys by looking the field up in the in-memory map.
 */
package com.soldetix.muse.openurl.centralindex.administrator.services.linkresolver;

import com.soldetix.muse.openurl.centralindex.administrator.model.DisplayFieldsDTO;
import com.soldetix.muse.openurl.centralindex.config.MappingConfiguration;
import com.soldetix.muse.openurl.centralindex.externalservice.ExternalProviderFileLoader;

import java.io.FileWriter;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Map;

import org.apache.commons.configuration2.PropertiesConfiguration;
import org.apache.commons.configuration2.PropertiesConfigurationLayout;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.io.Resource;
import org.springframework.core.io.ResourceLoader;
import org.springframework.stereotype.Service;

@Service
public class LinkResolverDisplayFieldsServiceImpl implements LinkResolverDisplayFieldsService {

    public static final String LINKRESOLVER_MAPPING = "linkresolver-mapping.properties";

    @Autowired
    ResourceLoader resourceLoader;

    @Autowired
    MappingConfiguration mappingConfiguration;

    /**
     * This method fetches the displays field configuration from configuration file.
     *
     * @param field - Name of the field
     */

    @Override
    public DisplayFieldsDTO getField(String field) {


        // Builds the DTO from MappingConfiguration's display map. An unknown field yields an empty
        // DTO, not null.
        DisplayFieldsDTO displayFieldsDTO = new DisplayFieldsDTO();

        Map<String, MappingConfiguration.DisplayMapping> displayFields = mappingConfiguration.getDisplay();

        if (displayFields.get(field) != null) {

            displayFieldsDTO.setFieldName(field);
            displayFieldsDTO.setMongoJsonPath(displayFields.get(field).getMongoJsonPath());
            displayFieldsDTO.setI18nLabel(displayFields.get(field).getI18nLabel());
        }

        return displayFieldsDTO;
    }

    /**
     * This method saves display fields configuration into the configuration file.
     *
     * @param displayFieldsDTO
     * @throws Exception
     */

    @Override
    public void save(DisplayFieldsDTO displayFieldsDTO) throws Exception {

        ExternalProviderFileLoader externalServiceMappings = new ExternalProviderFileLoader();
        ClassLoader classloader = Thread.currentThread().getContextClassLoader();

        InputStream in = classloader.getResourceAsStream(LINKRESOLVER_MAPPING);

        PropertiesConfiguration config = new PropertiesConfiguration();
        PropertiesConfigurationLayout layout = new PropertiesConfigurationLayout();

        // If the mapping file is not on the classpath, in is null and this step fails with
        // NullPointerException.
        layout.load(config, new InputStreamReader(in));

        in.close();

        Map<String, MappingConfiguration.DisplayMapping> displayFields = mappingConfiguration.getDisplay();

        Resource resource = externalServiceMappings.loadResource("", LINKRESOLVER_MAPPING, resourceLoader);


        // A field known to the display map has its two keys replaced. For example, the field title
        // sets openurl.display.title.mongo-json-path and openurl.display.title.i18n-label, and the
        // file is then overwritten.
        if (displayFields.get(displayFieldsDTO.getFieldName()) != null) {

            config.setProperty("openurl.display." + displayFieldsDTO.getFieldName() + ".mongo-json-path", displayFieldsDTO.getMongoJsonPath());
            config.setProperty("openurl.display." + displayFieldsDTO.getFieldName() + ".i18n-label", displayFieldsDTO.getI18nLabel());

            layout.save(config, new FileWriter(resource.getFile(), false));
        } else {
            // Otherwise both keys are added to the loaded configuration as new entries.
            config.addProperty("openurl.display." + displayFieldsDTO.getFieldName() + ".mongo-json-path", displayFieldsDTO.getMongoJsonPath());
            config.addProperty("openurl.display." + displayFieldsDTO.getFieldName() + ".i18n-label", displayFieldsDTO.getI18nLabel());

            layout = config.getLayout();
            // The marker comment goes on the mongo-json-path key, so it comes before the new
            // field's block in the written output.
            layout.setComment("openurl.display." + displayFieldsDTO.getFieldName() + ".mongo-json-path", "=======Display fields=====");
            // Append mode plus the leading newline places the layout output on a new line after
            // the file's existing content.
            layout.save(config, new FileWriter(resource.getFile(), true).append("\n"));
        }
    }

    /**
     * This method deletes the display field from configuration file.
     *
     * @param fieldName
     * @throws Exception
     */

    @Override
    public void delete(String fieldName) throws Exception {

        ExternalProviderFileLoader externalServiceMappings = new ExternalProviderFileLoader();
        ClassLoader classloader = Thread.currentThread().getContextClassLoader();

        InputStream in = classloader.getResourceAsStream(LINKRESOLVER_MAPPING);

        PropertiesConfiguration config = new PropertiesConfiguration();
        PropertiesConfigurationLayout layout = new PropertiesConfigurationLayout();

        layout.load(config, new InputStreamReader(in));

        in.close();

        Resource resource = externalServiceMappings.loadResource("", LINKRESOLVER_MAPPING, resourceLoader);

        // Removes both keys without checking the display map. For an unknown field nothing is
        // cleared, but the file is still rewritten with overwrite.
        config.clearProperty("openurl.display." + fieldName + ".mongo-json-path");
        config.clearProperty("openurl.display." + fieldName + ".i18n-label");


        layout.save(config, new FileWriter(resource.getFile(), false));

    }
}
