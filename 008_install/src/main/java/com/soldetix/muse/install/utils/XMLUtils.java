/*
 * Reads, queries and writes DOM documents with the JDK's JAXP parser and identity transformer.
 * parseXML loads files, while getChildValue and getXMLElementValue read text. writeXML,
 * writeUTF8Document and nodeToString all go through the private transform, which fixes UTF-8
 * encoding and sets indentation and the declaration.
 */
package com.soldetix.muse.install.utils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.StringWriter;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Result;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.SAXException;

/**
 * DOM helpers of the installer, on the JDK alone.
 */
public class XMLUtils {

    /**
     * Parses a file without namespaces and without loading external DTDs.
     */
    public static Document parseXML(String file) throws SAXException, IOException {
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setValidating(false);
            // A parser that does not know this feature name throws ParserConfigurationException
            // here, which is rethrown below as IOException.
            factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
            return factory.newDocumentBuilder().parse(new File(file));
        } catch (ParserConfigurationException e) {
            // Callers then handle a parser configuration problem through the same IOException as a
            // missing file.
            throw new IOException(e);
        }
    }

    /**
     * The trimmed text of the first direct child element with that name, or null.
     */
    public static String getChildValue(Element element, String childName) {
        for (Node n = element.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n.getNodeType() == Node.ELEMENT_NODE && n.getNodeName().equals(childName)) {
                // getTextContent joins the text of all descendants, so "<a> x<b>y</b> </a>" gives
                // "xy".
                return getXMLElementValue(n);
            }
        }
        return null;
    }

    public static String getXMLElementValue(Node node) {
        return node.getTextContent().trim();
    }

    /**
     * The node as well-formed XML, without an XML declaration.
     */
    public static String nodeToString(Node node, boolean indent) {
        StringWriter sw = new StringWriter();
        try {
            // Indentation is up to the caller, but the declaration is always omitted, so the
            // string can be embedded in other XML.
            transform(node, new StreamResult(sw), indent, true);
        } catch (TransformerException e) {
            // A transform failure here surfaces as an unchecked exception, unlike the IOException
            // of writeXML.
            throw new IllegalStateException(e);
        }
        return sw.toString();
    }

    /**
     * Opens the file only once the document has been transformed, so a failed transform leaves
     * the file as it was.
     */
    public static void writeXML(Document document, String file) throws IOException {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        // The whole document is held in memory before the file is opened.
        writeUTF8Document(document, buffer);
        try (OutputStream out = new FileOutputStream(file)) {
            buffer.writeTo(out);
        }
    }

    public static void writeUTF8Document(Document document, OutputStream out) throws IOException {
        try {
            // Never indented, and always written with an XML declaration in UTF-8.
            transform(document, new StreamResult(out), false, false);
        } catch (TransformerException e) {
            throw new IOException(e);
        }
    }

    private static void transform(Node node, Result result, boolean indent, boolean omitDeclaration) throws TransformerException {
        // A new factory and identity transformer on every call, so no transformer is shared
        // between threads.
        Transformer t = TransformerFactory.newInstance().newTransformer();
        t.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
        t.setOutputProperty(OutputKeys.INDENT, indent ? "yes" : "no");
        t.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, omitDeclaration ? "yes" : "no");
        t.transform(new DOMSource(node), result);
    }
}
