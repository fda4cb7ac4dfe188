/*
 * Reads and edits CSS theme entries for the link resolver. getTheme answers from the in-memory
 * theme map held by MappingConfiguration. save and delete each load
 * linkresolver-css-theme.properties from the classpath with a PropertiesConfigurationLayout,
 * change the openurl.css-theme.<name>.body-class, .base-css-prefix and .integration-css keys, and
 * write the result to the file behind the Resource from ExternalProviderFileLoader. Whether save
 * updates or adds a theme is decided by the MappingConfiguration map, not by the keys in the
 * loaded file.
 */
package com.soldetix.muse.openurl.centralindex.administrator.services.linkresolver;

import com.soldetix.muse.openurl.centralindex.administrator.model.CssThemeDTO;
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
public class LinkResolverCssThemeServiceImpl implements LinkResolverCssThemeService {

    public static final String LINKRESOLVER_CSS_THEME = "linkresolver-css-theme.properties";

    @Autowired
    ResourceLoader resourceLoader;

    @Autowired
    MappingConfiguration mappingConfiguration;

    /**
     * Builds the DTO from the theme map. For an unknown name it returns an empty DTO rather than
     * null, so callers must check its fields.
     */
    @Override
    public CssThemeDTO getTheme(String themeName) {

        CssThemeDTO cssThemeDTO = new CssThemeDTO();

        Map<String, MappingConfiguration.CSSThemeMapping> cssTheme = mappingConfiguration.getCSSTheme();

        if (cssTheme.get(themeName) != null) {
            cssThemeDTO.setApplicationName(themeName);
            cssThemeDTO.setBaseCssPrefix(cssTheme.get(themeName).getBaseCssPrefix());
            cssThemeDTO.setBodyClass(cssTheme.get(themeName).getBodyClass());
            cssThemeDTO.setIntegrationCss(cssTheme.get(themeName).getIntegrationCss());
        }
        return cssThemeDTO;
    }

    /**
     * This method saves the css theme configuration into the configuration file.
     *
     * @param cssThemeDTO
     * @throws Exception
     */

    @Override
    public void save(CssThemeDTO cssThemeDTO) throws Exception {
        ExternalProviderFileLoader externalServiceMappings = new ExternalProviderFileLoader();
        ClassLoader classloader = Thread.currentThread().getContextClassLoader();

        InputStream in = classloader.getResourceAsStream(LINKRESOLVER_CSS_THEME);

        PropertiesConfiguration config = new PropertiesConfiguration();
        PropertiesConfigurationLayout layout = new PropertiesConfigurationLayout();

        // A missing classpath file leaves in null, and the reader construction then fails with
        // NullPointerException.
        layout.load(config, new InputStreamReader(in));

        in.close();

        Resource resource = externalServiceMappings.loadResource("", LINKRESOLVER_CSS_THEME, resourceLoader);


        Map<String, MappingConfiguration.CSSThemeMapping> csstheme = mappingConfiguration.getCSSTheme();

        // A name known to MappingConfiguration is treated as existing and its three keys are
        // replaced in place. For example, the name portal sets
        // openurl.css-theme.portal.body-class, and the file is then overwritten.
        if (csstheme.get(cssThemeDTO.getApplicationName()) != null) {

            config.setProperty("openurl.css-theme." + cssThemeDTO.getApplicationName() + ".body-class", cssThemeDTO.getBodyClass());
            config.setProperty("openurl.css-theme." + cssThemeDTO.getApplicationName() + ".base-css-prefix", cssThemeDTO.getBaseCssPrefix());
            config.setProperty("openurl.css-theme." + cssThemeDTO.getApplicationName() + ".integration-css", cssThemeDTO.getIntegrationCss());

            layout.save(config, new FileWriter(resource.getFile(), false));
        } else {
            // For a name the map does not know, the three keys are added to the loaded
            // configuration rather than replaced.
            config.addProperty("openurl.css-theme." + cssThemeDTO.getApplicationName() + ".body-class", cssThemeDTO.getBodyClass());
            config.addProperty("openurl.css-theme." + cssThemeDTO.getApplicationName() + ".base-css-prefix", cssThemeDTO.getBaseCssPrefix());
            config.addProperty("openurl.css-theme." + cssThemeDTO.getApplicationName() + ".integration-css", cssThemeDTO.getIntegrationCss());

            layout = config.getLayout();
            // The marker comment is attached to the body-class key, so it comes before the new
            // theme's block when the layout is written.
            layout.setComment("openurl.css-theme." + cssThemeDTO.getApplicationName() + ".body-class", "=======Theme Name=====");
            // The writer is opened in append mode and a newline is written first, so the layout
            // output starts on a fresh line after the file's existing content.
            layout.save(config, new FileWriter(resource.getFile(), true).append("\n"));
        }
    }

    /**
     * This method deletes Css theme configuration from configuration file.
     *
     * @param themeName
     * @throws Exception
     */

    @Override
    public void delete(String themeName) throws Exception {

        ExternalProviderFileLoader externalServiceMappings = new ExternalProviderFileLoader();
        ClassLoader classloader = Thread.currentThread().getContextClassLoader();

        InputStream in = classloader.getResourceAsStream(LINKRESOLVER_CSS_THEME);

        PropertiesConfiguration config = new PropertiesConfiguration();
        PropertiesConfigurationLayout layout = new PropertiesConfigurationLayout();

        layout.load(config, new InputStreamReader(in));

        in.close();

        Resource resource = externalServiceMappings.loadResource("", LINKRESOLVER_CSS_THEME, resourceLoader);

        // Deletion does not consult the theme map. Clearing an absent key has no effect, so an
        // unknown name removes nothing, but the file is still rewritten.
        config.clearProperty("openurl.css-theme." + themeName + ".body-class");
        config.clearProperty("openurl.css-theme." + themeName + ".base-css-prefix");
        config.clearProperty("openurl.css-theme." + themeName + ".integration-css");

        layout.save(config, new FileWriter(resource.getFile(), false));


    }


}
