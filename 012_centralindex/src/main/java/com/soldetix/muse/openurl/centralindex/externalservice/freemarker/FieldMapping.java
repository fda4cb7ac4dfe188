/*
 * Holds one named field and the text mapped to it, written to XML as a FIELD element whose name is
 * an attribute and whose mapping is the element text.
 */
package com.soldetix.muse.openurl.centralindex.externalservice.freemarker;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamAsAttribute;

/**
 * Field mapping bean class.
 */
@XStreamAlias("FIELD")
public class FieldMapping {

    @XStreamAsAttribute
    private String name;

    private String fieldValueMapping;

    /**
     * There is no no-argument constructor, and FieldMappingConverter builds instances through this
     * one when reading XML.
     */
    public FieldMapping(final String name, final String fieldValueMapping) {
        this.name = name;
        this.fieldValueMapping = fieldValueMapping;
    }

    public void setName(final String name) {
        this.name = name;
    }

    public void setFieldValueMapping(final String fieldValueMapping) {
        this.fieldValueMapping = fieldValueMapping;
    }

    public String getName() {
        return name;
    }

    public String getFieldValueMapping() {
        return fieldValueMapping;
    }
}
