/*
 * Reads A-to-Z display fields from the ATOZMappingConfiguration bean and writes changes to
 * atoz-mapping.properties. save and delete load that file through the context class loader into a
 * PropertiesConfiguration. They change the keys atoz.display.<field>.mongo-json-path and
 * .i18n-label and let the layout rewrite the file returned by ExternalProviderFileLoader. The
 * bean's display map, not the loaded file, decides whether save updates or adds.
 */
package com.soldetix.muse.openurl.centralindex.administrator.services.atoz;

import com.soldetix.muse.openurl.centralindex.administrator.model.DisplayFieldsDTO;
import com.soldetix.muse.openurl.centralindex.config.ATOZMappingConfiguration;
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
public class AtozDisplayFieldsServiceImpl implements AtozDisplayFieldsService {

    /**
     * Used for both the class-loader read and the loadResource lookup of the file that is written.
     */
    public static final String ATOZ_MAPPING = "atoz-mapping.properties";

    @Autowired
    ResourceLoader resourceLoader;

    @Autowired
    ATOZMappingConfiguration atozMappingConfiguration;

    @Override
    public DisplayFieldsDTO getField(String field) {
        // Left empty when the field is not in the display map, so an unknown name gives a blank
        // DTO rather than null.
        DisplayFieldsDTO displayFieldsDTO = new DisplayFieldsDTO();
        Map<String, MappingConfiguration.DisplayMapping> displayFields = atozMappingConfiguration.getDisplay();
        if (displayFields.get(field) != null) {
            displayFieldsDTO.setFieldName(field);
            displayFieldsDTO.setMongoJsonPath(displayFields.get(field).getMongoJsonPath());
            displayFieldsDTO.setI18nLabel(displayFields.get(field).getI18nLabel());
        }
        return displayFieldsDTO;
    }

    @Override
    public void save(DisplayFieldsDTO displayFieldsDTO) throws Exception {
        ExternalProviderFileLoader externalServiceMappings = new ExternalProviderFileLoader();
        ClassLoader classloader = Thread.currentThread().getContextClassLoader();
        InputStream in = classloader.getResourceAsStream(ATOZ_MAPPING);
        PropertiesConfiguration config = new PropertiesConfiguration();
        PropertiesConfigurationLayout layout = new PropertiesConfigurationLayout();
        // Parsing through the layout keeps the file's comments and key order available for the
        // save.
        layout.load(config, new InputStreamReader(in));
        in.close();

        Map<String, MappingConfiguration.DisplayMapping> displayFields = atozMappingConfiguration.getDisplay();

        // Resolved separately from the stream above; only this Resource's file is written.
        Resource resource = externalServiceMappings.loadResource("", ATOZ_MAPPING, this.resourceLoader);

        // An existing field is overwritten with setProperty; e.g. field "title" replaces
        // atoz.display.title.mongo-json-path and atoz.display.title.i18n-label.
        if (displayFields.get(displayFieldsDTO.getFieldName()) != null) {
            config.setProperty("atoz.display." + displayFieldsDTO.getFieldName() + ".mongo-json-path", displayFieldsDTO.getMongoJsonPath());
            config.setProperty("atoz.display." + displayFieldsDTO.getFieldName() + ".i18n-label", displayFieldsDTO.getI18nLabel());
            // append=false truncates the file before the full configuration is written.
            layout.save(config, new FileWriter(resource.getFile(), false));
        } else {
            // A new field uses addProperty, which adds values under the keys instead of replacing
            // them.
            config.addProperty("atoz.display." + displayFieldsDTO.getFieldName() + ".mongo-json-path", displayFieldsDTO.getMongoJsonPath());
            config.addProperty("atoz.display." + displayFieldsDTO.getFieldName() + ".i18n-label", displayFieldsDTO.getI18nLabel());
            // The section comment is set through config's own layout, the same object that then
            // saves.
            layout = config.getLayout();
            layout.setComment("atoz.display." + displayFieldsDTO.getFieldName() + ".mongo-json-path", "=======Display fields=====");
            // Opening in append mode and writing a line break first makes the output begin on a
            // fresh line after the existing content.
            layout.save(config, new FileWriter(resource.getFile(), true).append("\n"));
        }
    }

    @Override
    public void delete(String fieldName) throws Exception {
        ExternalProviderFileLoader externalServiceMappings = new ExternalProviderFileLoader();
        ClassLoader classloader = Thread.currentThread().getContextClassLoader();
        InputStream in = classloader.getResourceAsStream(ATOZ_MAPPING);
        PropertiesConfiguration config = new PropertiesConfiguration();
        PropertiesConfigurationLayout layout = new PropertiesConfigurationLayout();
        layout.load(config, new InputStreamReader(in));
        in.close();

        Resource resource = externalServiceMappings.loadResource("", ATOZ_MAPPING, this.resourceLoader);

        // Only the two keys are cleared, and an absent key is ignored; the display map in
        // ATOZMappingConfiguration is left as it is.
        config.clearProperty("atoz.display." + fieldName +".mongo-json-path");
        config.clearProperty("atoz.display." + fieldName + ".i18n-label");

        layout.save(config, new FileWriter(resource.getFile(), false));
    }
}
