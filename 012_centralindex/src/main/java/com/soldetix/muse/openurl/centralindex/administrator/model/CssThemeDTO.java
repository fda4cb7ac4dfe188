/*
 * Plain mutable holder for a theme's application name, body class, base CSS prefix and integration
 * CSS, all kept as unchecked strings.
 */
package com.soldetix.muse.openurl.centralindex.administrator.model;

public class CssThemeDTO {

    private String applicationName;

    private String bodyClass;

    private String baseCssPrefix;

    /**
     * May hold any text; nothing here checks or escapes it.
     */
    private String integrationCss;

    public void setApplicationName(final String applicationName) {
        this.applicationName = applicationName;
    }

    public void setBodyClass(final String bodyClass) {
        this.bodyClass = bodyClass;
    }

    public void setBaseCssPrefix(final String baseCssPrefix) {
        this.baseCssPrefix = baseCssPrefix;
    }

    public void setIntegrationCss(final String integrationCss) {
        this.integrationCss = integrationCss;
    }

    public String getApplicationName() {
        return this.applicationName;
    }

    public String getBodyClass() {
        return this.bodyClass;
    }

    public String getBaseCssPrefix() {
        return this.baseCssPrefix;
    }

    public String getIntegrationCss() {
        return this.integrationCss;
    }

}
