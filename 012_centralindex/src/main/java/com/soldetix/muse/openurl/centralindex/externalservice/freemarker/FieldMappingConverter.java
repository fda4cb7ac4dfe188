/*
 * Reads and writes a FieldMapping as one XML element, taking the name from the name attribute and
 * the mapping from the element's text. Reading goes through the FieldMapping constructor rather
 * than XStream's reflective field handling.
 */
package com.soldetix.muse.openurl.centralindex.externalservice.freemarker;

import com.thoughtworks.xstream.converters.Converter;
import com.thoughtworks.xstream.converters.MarshallingContext;
import com.thoughtworks.xstream.converters.UnmarshallingContext;
import com.thoughtworks.xstream.io.HierarchicalStreamReader;
import com.thoughtworks.xstream.io.HierarchicalStreamWriter;

/**
 * Field mapping XStream converter.
 */
public class FieldMappingConverter implements Converter {
    @SuppressWarnings("rawtypes")
    @Override
    public boolean canConvert(Class clazz) {
        // The class comparison is exact, so a subclass of FieldMapping is not handled by this
        // converter.
        return FieldMapping.class == clazz;
    }

    @Override
    public void marshal(Object value, HierarchicalStreamWriter writer, MarshallingContext context) {
        FieldMapping fieldMapping = (FieldMapping) value;
        // The name is written as an attribute and the mapping value as the element text.
        writer.addAttribute("name", fieldMapping.getName());
        writer.setValue(fieldMapping.getFieldValueMapping());
    }

    @Override
    public Object unmarshal(HierarchicalStreamReader reader, UnmarshallingContext context) {
        // An absent name attribute gives a null name rather than an error; for example, <FIELD
        // name="title">Nature</FIELD> becomes the name title with the mapping Nature.
        final String name = reader.getAttribute("name");
        final String fieldValueMapping = reader.getValue();
        return new FieldMapping(name, fieldValueMapping);
    }
}
