/*
 * Converts a list of field mappings plus an optional condition to and from XML of the form <FIELDS
 * condition="..."><FIELD name="...">...</FIELD>...</FIELDS>. Both directions build a fresh XStream
 * with the class aliases, the FieldMapping converter and a type whitelist, so no XStream instance
 * is shared between calls.
 */
package com.soldetix.muse.openurl.centralindex.externalservice.freemarker;

import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamAsAttribute;
import com.thoughtworks.xstream.annotations.XStreamImplicit;
import com.thoughtworks.xstream.security.NoTypePermission;
import com.thoughtworks.xstream.security.NullPermission;
import com.thoughtworks.xstream.security.PrimitiveTypePermission;

import java.util.ArrayList;
import java.util.List;

/**
 * Fields format bean class.
 */
@XStreamAlias("FIELDS")
public class FieldsFormat {
    /**
     * The collection is implicit, so FIELD elements sit directly under FIELDS with no wrapping
     * list element.
     */
    @XStreamImplicit
    private List<FieldMapping> fieldMappings = new ArrayList<>();
    @XStreamAsAttribute
    private String condition;

    public String toXML() {
        XStream xstream = createXStream();
        return xstream.toXML(this);
    }

    public static FieldsFormat fromXML(final String xml) {
        XStream x = createXStream();
        return (FieldsFormat) x.fromXML(xml);
    }

    private static XStream createXStream() {
        XStream xstream = new XStream();
        xstream.processAnnotations(FieldsFormat.class);
        xstream.processAnnotations(FieldMapping.class);
        xstream.registerConverter(new FieldMappingConverter());
        // This line must come first, because adding NONE clears any permissions registered before
        // it. The lines after it then allow only nulls, primitives and the two bean hierarchies
        // when reading.
        xstream.addPermission(NoTypePermission.NONE);
        xstream.addPermission(NullPermission.NULL);
        xstream.addPermission(PrimitiveTypePermission.PRIMITIVES);
        xstream.allowTypeHierarchy(FieldsFormat.class);
        xstream.allowTypeHierarchy(FieldMapping.class);
        return xstream;
    }

    public void setFieldMappings(final List<FieldMapping> fieldMappings) {
        this.fieldMappings = fieldMappings;
    }

    public void setCondition(final String condition) {
        this.condition = condition;
    }

    public List<FieldMapping> getFieldMappings() {
        return fieldMappings;
    }

    public String getCondition() {
        return condition;
    }
}
