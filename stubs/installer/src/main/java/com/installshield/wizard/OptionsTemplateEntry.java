/*
 * Stand-in for the installer engine (com.installshield.*), which cannot be had. Only the members
 * that the installer beans call, and the plumbing that a host (an example or a test) needs.
 */
package com.installshield.wizard;

/** One entry of an options file: a title, its documentation and the option line. */
public class OptionsTemplateEntry {
    private final String title;
    private final String documentation;
    private final String value;

    public OptionsTemplateEntry(String title, String documentation, String value) {
        this.title = title;
        this.documentation = documentation;
        this.value = value;
    }

    public String getTitle() {
        return title;
    }

    public String getDocumentation() {
        return documentation;
    }

    public String getValue() {
        return value;
    }
}
