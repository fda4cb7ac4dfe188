/*
 * Binds properties under the "atoz" prefix into three maps keyed by entry name. The maps reuse
 * MappingConfiguration's nested DisplayMapping, CSSThemeMapping and CoverageProcessing classes, so
 * both prefixes share one shape. The setters let the binder fill the fields. Refresh scope lets a
 * context refresh rebuild the bean with new values. A map stays null when no properties exist
 * under its key.
 */
package com.soldetix.muse.openurl.centralindex.config;

import java.util.Map;

import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.cloud.context.config.annotation.RefreshScope;
import org.springframework.context.annotation.Configuration;

@Configuration
@ConfigurationProperties(prefix = "atoz")
@RefreshScope
public class ATOZMappingConfiguration {

    private Map<String, MappingConfiguration.DisplayMapping> display;
    /**
     * With relaxed binding, a property such as atoz.css-theme.<name>.body-class fills the
     * bodyClass of the entry stored under <name>.
     */
    private Map<String, MappingConfiguration.CSSThemeMapping> cssTheme;
    private Map<String, MappingConfiguration.CoverageProcessing> coverageProcessing;

    public void setDisplay(final Map<String, MappingConfiguration.DisplayMapping> display) {
        this.display = display;
    }

    public void setCssTheme(final Map<String, MappingConfiguration.CSSThemeMapping> cssTheme) {
        this.cssTheme = cssTheme;
    }

    public void setCoverageProcessing(final Map<String, MappingConfiguration.CoverageProcessing> coverageProcessing) {
        this.coverageProcessing = coverageProcessing;
    }

    public Map<String, MappingConfiguration.DisplayMapping> getDisplay() {
        return display;
    }

    public Map<String, MappingConfiguration.CSSThemeMapping> getCssTheme() {
        return cssTheme;
    }

    public Map<String, MappingConfiguration.CoverageProcessing> getCoverageProcessing() {
        return coverageProcessing;
    }
}
