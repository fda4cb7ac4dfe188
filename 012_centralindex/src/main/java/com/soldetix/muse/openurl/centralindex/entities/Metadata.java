/*
 * Value holder for one labelled field of a record, filled through setters and addValue.
 */
package com.soldetix.muse.openurl.centralindex.entities;

import java.util.ArrayList;
import java.util.List;

/**
 * One displayed field of a record: its configured label, the i18n key of that label and its
 * values.
 */
public class Metadata {

    private String label;
    private String i18nLabel;
    /**
     * Stays null until setValues or addValue. getValues returns this list itself, so changes made
     * through it show here.
     */
    private List<String> values;

    public String getLabel() {
        return label;
    }

    public void setLabel(final String label) {
        this.label = label;
    }

    public String getI18nLabel() {
        return i18nLabel;
    }

    public void setI18nLabel(final String i18nLabel) {
        this.i18nLabel = i18nLabel;
    }

    public List<String> getValues() {
        return values;
    }

    public void setValues(final List<String> values) {
        this.values = values;
    }

    public void addValue(final String value) {
        if (values == null) {
            // Created on the first added value; duplicates and null values are kept, in order.
            values = new ArrayList<String>();
        }
        values.add(value);
    }
}
