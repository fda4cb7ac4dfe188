/*
 * Keeps a record as a DOM tree. The RECORD root holds a DATA section for the fields, followed by
 * an empty IDR element. When a field is added, its XPath-style name becomes an element plus
 * attributes. Set and remove find existing fields through ICEXmlUtil under DATA. getXmlDocument
 * returns the live tree, so changes made through it show up in the record.
 */
package com.soldetix.ice.util.data.xml;

import com.soldetix.ice.util.ICEXmlUtil;
import com.soldetix.ice.util.data.ICERecord;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * A record held as an XML document: &lt;RECORD&gt;&lt;DATA&gt;fields&lt;/DATA&gt;&lt;IDR/&gt;&lt;/RECORD&gt;.
 * Fields are elements of the DATA section; a field's attributes come from its name.
 */
public class ICEXmlRecord extends ICERecord {

	private static final Pattern ATTRIBUTE = Pattern.compile("\\[@([^=\\]]+)=\"([^\"]*)\"\\]");

	private final Document document;
	private final Element data;

	ICEXmlRecord() {
		document = ICEXmlUtil.createXmlDocument();
		Element root = document.createElement("RECORD");
		document.appendChild(root);
		data = document.createElement("DATA");
		root.appendChild(data);
		root.appendChild(document.createElement("IDR"));
	}

	public Document getXmlDocument() {
		return document;
	}

	private Element newField(String field, String value) {
		int bracket = field.indexOf('[');
		// The element takes the text before the first '[', so URL[@scheme="URL"] makes a URL
		// element with attribute scheme="URL". A name with no bracket is used whole.
		Element element = ICEXmlUtil.createNode(document, bracket < 0 ? field : field.substring(0, bracket), value);
		Matcher matcher = ATTRIBUTE.matcher(field);
		while (matcher.find()) {
			element.setAttribute(matcher.group(1), matcher.group(2));
		}
		return element;
	}

	public void addField(String field, String value) {
		data.appendChild(newField(field, value));
	}

	public void setField(String field, String value) {
		// A null result is taken to mean there is no such field, so a new one is appended.
		Element existing = ICEXmlUtil.goToSection(field, data);
		if (existing == null) {
			addField(field, value);
		} else {
			ICEXmlUtil.setNodeValue(existing, value);
		}
	}

	public void removeField(String field) {
		for (Element element : ICEXmlUtil.getXPathNodes(field, data)) {
			data.removeChild(element);
		}
	}

	/** An XML record may nest fields in every section. */
	public boolean isMultiLevel(Object section) {
		return true;
	}

	public String toString() {
		return ICEXmlUtil.documentToString(document, true);
	}
}
