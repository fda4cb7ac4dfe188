/*
 * Binds "openurl.*" settings that the search and display code look up. v01 maps each OpenURL field
 * name to a FieldMapping holding a Solr field, a MongoDB field, a type and a request label. The
 * lookup helpers read that map and return null for names it lacks. The other maps hold per-genre
 * string lists, display mappings, CSS themes and coverage-processing entries, stored as bound. The
 * nested value classes are also used by ATOZMappingConfiguration. Refresh scope rebuilds
 * everything on a context refresh.
 */
package com.soldetix.muse.openurl.centralindex.config;

import java.util.List;
import java.util.Map;

import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.cloud.context.config.annotation.RefreshScope;
import org.springframework.context.annotation.Configuration;

@Configuration
@ConfigurationProperties(prefix = "openurl")
@RefreshScope
public class MappingConfiguration {

    /**
     * Keyed by OpenURL field name; the three lookup methods below read only this map.
     */
    private Map<String, FieldMapping> v01;
    /**
     * Lists keyed by genre; this class stores them without reading their contents.
     */
    private Map<String, List<String>> validategenre;
    private Map<String, List<String>> mapgenre;
    private Map<String, DisplayMapping> display;
    private Map<String, CSSThemeMapping> cssTheme;
    private Map<String, CoverageProcessing> coverageProcessing;

    public Map<String, FieldMapping> getV01() {
        return v01;
    }

    public void setV01(Map<String, FieldMapping> v01) {
        this.v01 = v01;
    }

    /**
     * Gives null both when the name has no mapping and when the mapping leaves fieldMongoDb unset,
     * so callers cannot tell these apart. If mapping "title" has fieldMongoDb "t", then
     * getMongoField("title") returns "t" and getMongoField("nope") returns null. The method throws
     * NullPointerException when v01 itself was never bound.
     */
    public String getMongoField(String fieldName) {

        FieldMapping fieldMapping = v01.get(fieldName);

        if (fieldMapping == null) {
            return null;
        }

        return v01.get(fieldName).getFieldMongoDb();
    }

    /**
     * Same lookup as getMongoField but returns the Solr field name; it also returns null for
     * unknown names and throws when v01 is null.
     */
    public String getSolrField(String fieldName) {
        FieldMapping fieldMapping = v01.get(fieldName);

        if (fieldMapping == null) {
            return null;
        }

        return v01.get(fieldName).getFieldSolr();
    }

    /**
     * Same lookup pattern, returning the label for the request field, with the same null results.
     */
    public String getRequestFieldLabel(String openUrlField) {

        FieldMapping fieldMapping = v01.get(openUrlField);

        if (fieldMapping == null) {
            return null;
        }

        return v01.get(openUrlField).getRequestFieldLabel();
    }

    public Map<String, List<String>> getValidategenre() {
        return validategenre;
    }

    public void setValidategenre(Map<String, List<String>> validategenre) {
        this.validategenre = validategenre;
    }

    @Override
    public String toString() {
        // Prints only v01; the genre, display, theme and coverage maps are left out.
        return "OpenUrlMappingConfiguration [v01=" + v01 + "]";
    }

    public Map<String, List<String>> getMapgenre() {
        return mapgenre;
    }

    public void setMapgenre(Map<String, List<String>> mapgenre) {
        this.mapgenre = mapgenre;
    }

    public Map<String, DisplayMapping> getDisplay() {
        return display;
    }

    public void setDisplay(Map<String, DisplayMapping> display) {
        this.display = display;
    }

    public Map<String, CSSThemeMapping> getCSSTheme() {
        return cssTheme;
    }

    public void setCSSTheme(Map<String, CSSThemeMapping> cssTheme) {
        this.cssTheme = cssTheme;
    }

    public Map<String, CoverageProcessing> getCoverageProcessing() {
        return coverageProcessing;
    }

    public void setCoverageProcessing(Map<String, CoverageProcessing> coverageProcessing) {
        this.coverageProcessing = coverageProcessing;
    }

    /**
     * One OpenURL field's target names in Solr and MongoDB, its FieldType and a request label,
     * bound from openurl.v01.<field>.*.
     */
    public static class FieldMapping {

        private String fieldSolr;
        private String fieldMongoDb;
        /**
         * Bound from an enum constant name, STRING or DATE.
         */
        private FieldType type;
        private String requestFieldLabel;

        public String getFieldSolr() {
            return fieldSolr;
        }

        public void setFieldSolr(String fieldSolr) {
            this.fieldSolr = fieldSolr;
        }

        public FieldType getType() {
            return type;
        }

        public void setType(FieldType type) {
            this.type = type;
        }

        @Override
        public String toString() {
            return "FieldMapping [fieldSolr=" + fieldSolr + ", fieldMongo=" + fieldMongoDb + ", type=" + type + "]";
        }

        public String getFieldMongoDb() {
            return fieldMongoDb;
        }

        public void setFieldMongoDb(String fieldMongoDb) {
            this.fieldMongoDb = fieldMongoDb;
        }

        public String getRequestFieldLabel() {
            return requestFieldLabel;
        }

        public void setRequestFieldLabel(String requestFieldLabel) {
            this.requestFieldLabel = requestFieldLabel;
        }
    }

    /**
     * Display entry pairing a JSON path into a MongoDB document with an i18n label key.
     */
    public static class DisplayMapping {

        private String mongoJsonPath;
        private String i18nLabel;

        public String getMongoJsonPath() {
            return mongoJsonPath;
        }

        public void setMongoJsonPath(String mongoJsonPath) {
            this.mongoJsonPath = mongoJsonPath;
        }

        public String getI18nLabel() {
            return i18nLabel;
        }

        public void setI18nLabel(String i18nLabel) {
            this.i18nLabel = i18nLabel;
        }

    }

    /**
     * Theme entry with a body class, a base CSS prefix and an integration CSS value, all plain
     * strings.
     */
    public static class CSSThemeMapping {

        private String bodyClass;
        private String baseCssPrefix;
        private String integrationCss;

        public String getBodyClass() {
            return bodyClass;
        }

        public void setBodyClass(String bodyClass) {
            this.bodyClass = bodyClass;
        }

        public String getBaseCssPrefix() {
            return baseCssPrefix;
        }

        public void setBaseCssPrefix(String baseCssPrefix) {
            this.baseCssPrefix = baseCssPrefix;
        }

        public String getIntegrationCss() {
            return integrationCss;
        }

        public void setIntegrationCss(String integrationCss) {
            this.integrationCss = integrationCss;
        }

        @Override
        public String toString() {
            return "CSSThemeMapping [bodyClass="+bodyClass+", baseCssPrefix="+baseCssPrefix+", integrationCss="+integrationCss+"]";
        }
    }

    /**
     * Coverage entry pairing a pattern string with an i18n label key; this class does not compile
     * or check the pattern.
     */
    public static class CoverageProcessing {

        private String pattern;
        private String i18nLabel;

        public String getPattern() {
            return pattern;
        }

        public void setPattern(String pattern) {
            this.pattern = pattern;
        }

        public String getI18nLabel() {
            return i18nLabel;
        }

        public void setI18nLabel(String i18nLabel) {
            this.i18nLabel = i18nLabel;
        }
    }

    public enum FieldType {
        STRING,
        DATE
    }

    /**
     * The constants are lowercase, so name() gives values such as "book".
     * GenreType.valueOf("book") succeeds, but valueOf("Book") throws IllegalArgumentException.
     */
    public enum GenreType {
        article, journal, book, preprint, proceeding, bookitem, conference
    }
}
