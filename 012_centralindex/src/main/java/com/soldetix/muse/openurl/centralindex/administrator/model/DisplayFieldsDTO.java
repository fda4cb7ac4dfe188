/*
 * Maps one display field name to a path into a Mongo JSON document and an i18n label key, kept as
 * plain strings.
 */
package com.soldetix.muse.openurl.centralindex.administrator.model;

public class DisplayFieldsDTO {

    private String fieldName;

    /**
     * Stored unparsed, so a bad path passes through here without error.
     */
    private String mongoJsonPath;

    private String i18nLabel;

    public void setFieldName(final String fieldName) {
        this.fieldName = fieldName;
    }

    public void setMongoJsonPath(final String mongoJsonPath) {
        this.mongoJsonPath = mongoJsonPath;
    }

    public void setI18nLabel(final String i18nLabel) {
        this.i18nLabel = i18nLabel;
    }

    public String getFieldName() {
        return this.fieldName;
    }

    public String getMongoJsonPath() {
        return this.mongoJsonPath;
    }

    public String getI18nLabel() {
        return this.i18nLabel;
    }

}
