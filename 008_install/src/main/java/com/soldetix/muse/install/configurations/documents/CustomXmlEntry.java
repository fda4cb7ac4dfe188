/*
 * Parses one record from XML text and merges it into another DOM document. It replaces the record
 * with the same element name whose id child matches, or appends it under the root. Strings such as
 * those CustomXmlParser.toArray returns can be parsed back here and inserted into a different
 * file.
 */
package com.soldetix.muse.install.configurations.documents;

import com.soldetix.muse.install.utils.XMLUtils;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * One record of an XML file, e.g. a USER_RECORD, that can be put into another document.
 */
public class CustomXmlEntry {

    private Element record;
    private String recordElemName;
    private String idElemName;

    private CustomXmlEntry(Element record, String recordElemName, String idElemName) {
        this.record = record;
        this.recordElemName = recordElemName;
        this.idElemName = idElemName;
    }

    public static CustomXmlEntry parseEntry(String xml, String recordElemName, String idElemName) throws SAXException, IOException {
        try {
            // The text is turned into UTF-8 bytes before parsing, and the root element of the
            // parsed text becomes the record.
            Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                    .parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
            return new CustomXmlEntry(doc.getDocumentElement(), recordElemName, idElemName);
        } catch (ParserConfigurationException e) {
            // Rethrown as IOException so callers handle only IOException and SAXException.
            throw new IOException(e);
        }
    }

    /**
     * Replaces the record with the same id under the document element, or appends it there.
     */
    public void addEntry(Document document) throws SAXException, IOException {
        String id = XMLUtils.getChildValue(record, idElemName);
        // importNode copies the record into the target document, which must happen before it can
        // be inserted there; the deep flag also copies its children.
        Node imported = document.importNode(record, true);
        // Searches descendants at every depth by tag name, while a record with no match goes only
        // under the root element.
        NodeList records = document.getElementsByTagName(recordElemName);
        for (int i = 0; i < records.getLength(); i++) {
            Element old = (Element) records.item(i);
            // A record without an id never replaces anything and is appended; only the first
            // matching record is replaced.
            if (id != null && id.equals(XMLUtils.getChildValue(old, idElemName))) {
                old.getParentNode().replaceChild(imported, old);
                return;
            }
        }
        document.getDocumentElement().appendChild(imported);
    }
}
