/*
 * Parses one XML file on construction, then collects records by id across repeated load calls. The
 * records are kept as serialized strings in call order, and toArray returns them. Loading the same
 * id twice adds its records twice.
 */
package com.soldetix.muse.install.configurations.documents;

import com.soldetix.muse.install.utils.XMLUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Reads records of an XML file by the text of their id element, e.g. USER_RECORD by ID.
 */
public class CustomXmlParser {

    private Document document;
    private String recordElemName;
    private String idElemName;
    private List<String> loadedRecords = new ArrayList<String>();

    public CustomXmlParser(String file, String recordElemName, String idElemName) throws SAXException, IOException {
        this.document = XMLUtils.parseXML(file);
        this.recordElemName = recordElemName;
        this.idElemName = idElemName;
    }

    /**
     * Keeps every record whose id element holds exactly the id, trimmed.
     */
    public void load(String id) throws SAXException, IOException {
        NodeList records = document.getElementsByTagName(recordElemName);
        for (int i = 0; i < records.getLength(); i++) {
            Element record = (Element) records.item(i);
            // Compared with equals on the id, so the child's value must match exactly as
            // getChildValue returns it; a null id throws NullPointerException.
            if (id.equals(XMLUtils.getChildValue(record, idElemName))) {
                // Every record whose id matches is added, not just the first.
                loadedRecords.add(XMLUtils.nodeToString(record, false));
            }
        }
    }

    /**
     * The XML of the loaded records, in the order they were loaded.
     */
    public String[] toArray() throws SAXException, IOException {
        // Returns a new array, so later loads do not change an array already returned.
        return loadedRecords.toArray(new String[0]);
    }
}
