/*
 * Reads CSS themes from the in-memory ATOZMappingConfiguration map and writes changes to
 * atoz-css-theme.properties. Each write method loads the properties through the thread's context
 * class loader into a PropertiesConfiguration. It then edits the three keys
 * atoz.css-theme.<name>.body-class, .base-css-prefix and .integration-css. Finally the layout
 * writes the whole configuration to the file resolved by ExternalProviderFileLoader. The mapping
 * bean's map, not the file just read, decides whether save updates or adds.
 */
package com.soldetix.muse.openurl.centralindex.administrator.services.atoz;

import com.soldetix.muse.openurl.centralindex.administrator.model.CssThemeDTO;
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
public class AtozCssThemeServiceImpl implements AtozCssThemeService {

    /**
     * Resource name used both for the class-loader read and for the loadResource lookup of the
     * write target.
     */
    public static final String ATOZ_CSS_THEME = "atoz-css-theme.properties";

    @Autowired
    ResourceLoader resourceLoader;

    @Autowired
    ATOZMappingConfiguration atozMappingConfiguration;

    @Override
    public CssThemeDTO getTheme(String themeName) {
        // An unknown theme name returns this DTO with nothing set, so callers get an empty object
        // rather than null.
        CssThemeDTO cssThemeDTO = new CssThemeDTO();
        Map<String, MappingConfiguration.CSSThemeMapping> cssTheme = atozMappingConfiguration.getCssTheme();
        if (cssTheme.get(themeName) != null) {
            cssThemeDTO.setApplicationName(themeName);
            cssThemeDTO.setBaseCssPrefix(cssTheme.get(themeName).getBaseCssPrefix());
            cssThemeDTO.setBodyClass(cssTheme.get(themeName).getBodyClass());
            cssThemeDTO.setIntegrationCss(cssTheme.get(themeName).getIntegrationCss());
        }
        return cssThemeDTO;
    }

    @Override
    public void save(CssThemeDTO cssThemeDTO) throws Exception {
        ExternalProviderFileLoader externalServiceMappings = new ExternalProviderFileLoader();
        ClassLoader classloader = Thread.currentThread().getContextClassLoader();

        InputStream in = classloader.getResourceAsStream(ATOZ_CSS_THEME);
        PropertiesConfiguration config = new PropertiesConfiguration();
        PropertiesConfigurationLayout layout = new PropertiesConfigurationLayout();
        // The layout both parses the stream into config and records comments and key order, so the
        // save below can reproduce them.
        layout.load(config, new InputStreamReader(in));
        in.close();
        // The write target is looked up separately from the read above, and the edited content is
        // saved to this Resource's file.
        Resource resource = externalServiceMappings.loadResource("", ATOZ_CSS_THEME, this.resourceLoader);

        Map<String, MappingConfiguration.CSSThemeMapping> csstheme = atozMappingConfiguration.getCssTheme();

        // A theme already in the mapping bean is updated in place with setProperty, which replaces
        // existing values; e.g. applicationName "demo" writes atoz.css-theme.demo.body-class.
        if (csstheme.get(cssThemeDTO.getApplicationName()) != null) {
            config.setProperty("atoz.css-theme." + cssThemeDTO.getApplicationName() + ".body-class", cssThemeDTO.getBodyClass());
            config.setProperty("atoz.css-theme." + cssThemeDTO.getApplicationName() + ".base-css-prefix", cssThemeDTO.getBaseCssPrefix());
            config.setProperty("atoz.css-theme." + cssThemeDTO.getApplicationName() + ".integration-css", cssThemeDTO.getIntegrationCss());

            // FileWriter with append=false truncates the file before the layout writes the full
            // configuration.
            layout.save(config, new FileWriter(resource.getFile(), false));
        } else {
            // A new theme uses addProperty, which appends values under the three keys rather than
            // replacing them.
            config.addProperty("atoz.css-theme." + cssThemeDTO.getApplicationName() + ".body-class", cssThemeDTO.getBodyClass());
            config.addProperty("atoz.css-theme." + cssThemeDTO.getApplicationName() + ".base-css-prefix", cssThemeDTO.getBaseCssPrefix());
            config.addProperty("atoz.css-theme." + cssThemeDTO.getApplicationName() + ".integration-css", cssThemeDTO.getIntegrationCss());
            // The header comment is attached through the layout owned by config, and that same
            // layout object performs the save below.
            layout = config.getLayout();
            layout.setComment("atoz.css-theme." +cssThemeDTO.getApplicationName() + ".body-class", "=======Theme Name=====");
            // The file is opened in append mode and a line break is written first, so the layout's
            // output starts on a fresh line after the current content.
            layout.save(config, new FileWriter(resource.getFile(), true).append("\n"));
        }
    }

    @Override
    public void delete(String themeName) throws Exception {
        ExternalProviderFileLoader externalServiceMappings = new ExternalProviderFileLoader();
        ClassLoader classloader = Thread.currentThread().getContextClassLoader();

        InputStream in = classloader.getResourceAsStream(ATOZ_CSS_THEME);
        PropertiesConfiguration config = new PropertiesConfiguration();
        PropertiesConfigurationLayout layout = new PropertiesConfigurationLayout();
        layout.load(config, new InputStreamReader(in));
        in.close();
        Resource resource = externalServiceMappings.loadResource("", ATOZ_CSS_THEME, this.resourceLoader);

        // Clearing a key that is absent does nothing, and the file is rewritten below either way;
        // the ATOZMappingConfiguration map is not modified here.
        config.clearProperty("atoz.css-theme." + themeName + ".body-class");
        config.clearProperty("atoz.css-theme." + themeName + ".base-css-prefix");
        config.clearProperty("atoz.css-theme." + themeName + ".integration-css");

        layout.save(config, new FileWriter(resource.getFile(), false));
    }
}
