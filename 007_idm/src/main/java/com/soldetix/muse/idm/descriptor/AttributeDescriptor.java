/*
 * Jackson binds each JSON entry to these mutable fields and ignores unknown keys; isSelectBox
 * derives a flag from the data type.
 */
package com.soldetix.muse.idm.descriptor;

import java.util.Map;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import lombok.Data;

/**
 * Description of one custom user attribute, read from {@code user_attributes_descriptor.json}.
 */
@Data
@JsonIgnoreProperties(ignoreUnknown = true)
public class AttributeDescriptor {

    private String name;
    private String label;
    /**
     * An entry without a dataType is treated as plain text.
     */
    private DataType dataType = DataType.TEXT;
    private String pattern;
    private String errorCode;
    private String defaultValue;
    private Map<String, String> values;
    private boolean required;
    private boolean adminOnly;

    @JsonIgnore
    public boolean isSelectBox() {
        return DataType.SELECT.equals(dataType);
    }

    public enum DataType {
        TEXT, TEXT_AREA, NUMBER, EMAIL, DATE, DATE_TIME, URL, SELECT, JSON
    }
}
