/*
 * Builds, copies, parses and serializes W3C DOM documents, and reads or writes element text
 * through child walks, tag-name look-ups and XPath queries. Every parse goes through newBuilder,
 * which makes a fresh namespace-aware builder on each call with external general and parameter
 * entities switched off. Every output goes through newTransformer, a fresh identity transformer
 * that writes UTF-8. No state is kept between calls, so the methods need no call order. The
 * look-ups give null or an empty array for a null document or element, an index past the end or a
 * bad XPath expression instead of throwing, while the parse methods pass IOException and
 * SAXException on.
 */
package com.soldetix.ice.util;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.xml.XMLConstants;
import javax.xml.namespace.NamespaceContext;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Static DOM helpers: parsing, serializing, reading and building elements, and XPath look-ups.
 */
public class ICEXmlUtil {

	/** Can't instantiate */
	private ICEXmlUtil() { }

	/**
	 * A new factory and builder are made for each call, so no builder is shared between callers.
	 * Namespace awareness is what lets the prefixed queries of getXPathNodesNS match parsed
	 * elements. Loading of an external DTD is switched off only when not validating, so a
	 * validating parse can still read the DTD it checks against. A factory that rejects one of
	 * these features throws ParserConfigurationException, which is rethrown unchecked as
	 * IllegalStateException.
	 */
	private static DocumentBuilder newBuilder(boolean validate) {
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			factory.setValidating(validate);
			factory.setNamespaceAware(true);
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			if (!validate) {
				factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			}
			return factory.newDocumentBuilder();
		} catch (ParserConfigurationException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * The result is empty, with no root element, and comes from a non-validating builder.
	 */
	public static Document createXmlDocument() {
		return newBuilder(false).newDocument();
	}

	/** A deep copy of the given document. */
	public static Document createXmlDocument(Document document) {
		Document copy = createXmlDocument();
		// A null source or one with no root gives an empty copy. Only the root element is
		// imported, so nodes beside it at document level, such as comments, are not carried over.
		if (document != null && document.getDocumentElement() != null) {
			copy.appendChild(copy.importNode(document.getDocumentElement(), true));
		}
		return copy;
	}

	public static Document createXmlDocument(File file, boolean validate) throws IOException, SAXException {
		// With validate true, the builder validates against the DTD that the document declares.
		return newBuilder(validate).parse(file);
	}

	public static Document createXmlDocument(InputStream in, boolean validate) throws IOException, SAXException {
		return newBuilder(validate).parse(in);
	}

	/** Parses the XML text itself (not a file name). */
	public static Document createXmlDocument(String xml, boolean validate) throws IOException, SAXException {
		// The text is read as characters through a StringReader, so any encoding named in its XML
		// declaration plays no part in decoding.
		return newBuilder(validate).parse(new InputSource(new StringReader(xml)));
	}

	/** A UTF-8 transformer that copies its source, with or without the XML declaration. */
	private static Transformer newTransformer(boolean omitDeclaration) throws TransformerException {
		// A transformer made with no stylesheet copies the DOM unchanged.
		Transformer transformer = TransformerFactory.newInstance().newTransformer();
		transformer.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
		if (omitDeclaration) {
			transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
		}
		return transformer;
	}

	/**
	 * The whole document is written with its XML declaration. The stream is not closed here, and
	 * failures reach the caller as TransformerException.
	 */
	public static void serialize(Document document, OutputStream out) throws TransformerException {
		newTransformer(false).transform(new DOMSource(document), new StreamResult(out));
	}

	public static String documentToString(Document document) {
		return documentToString(document, false);
	}

	/**
	 * @param omitDeclaration   if <tt>true</tt>, the XML declaration is left out
	 */
	public static String documentToString(Document document, boolean omitDeclaration) {
		// A null document and a failed transform both give null, so a caller cannot tell the two
		// cases apart.
		if (document == null) {
			return null;
		}
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			newTransformer(omitDeclaration).transform(new DOMSource(document), new StreamResult(out));
			// The bytes are decoded as UTF-8 to match the encoding set in newTransformer.
			return out.toString(StandardCharsets.UTF_8);
		} catch (TransformerException e) {
			return null;
		}
	}

	/** A node (an element, for example) as XML text, without the XML declaration. */
	public static String nodeToString(Node node) {
		if (node == null) {
			return null;
		}
		try {
			// A StringWriter takes characters directly, so no charset step is needed as in
			// documentToString.
			java.io.StringWriter out = new java.io.StringWriter();
			newTransformer(true).transform(new DOMSource(node), new StreamResult(out));
			return out.toString();
		} catch (TransformerException e) {
			return null;
		}
	}

	/** The text of a node: null for no node, "" for an element with no text. */
	public static String getNodeValue(Node node) {
		if (node == null) {
			return null;
		}
		// For an element, getTextContent joins the text of all descendants, so <a>x<b>y</b></a>
		// gives "xy". Attributes, text and other node types give their own node value.
		if (node.getNodeType() == Node.ELEMENT_NODE || node.getNodeType() == Node.DOCUMENT_NODE) {
			return node.getTextContent();
		}
		return node.getNodeValue();
	}

	/** Replaces the text children of the element with the value. */
	public static void setNodeValue(Element element, String value) {
		if (element == null) {
			return;
		}
		// The next sibling is taken before removal, because a removed child is detached and its
		// getNextSibling would end the walk early. Only text and CDATA children go. Other children
		// stay and the new text is added after them, so setting "new" on <a>old<b/></a> gives
		// <a><b/>new</a>.
		for (Node child = element.getFirstChild(); child != null; ) {
			Node next = child.getNextSibling();
			if (child.getNodeType() == Node.TEXT_NODE || child.getNodeType() == Node.CDATA_SECTION_NODE) {
				element.removeChild(child);
			}
			child = next;
		}
		// A null value leaves the element with its text cleared.
		if (value != null) {
			element.appendChild(element.getOwnerDocument().createTextNode(value));
		}
	}

	/** The text of the first element with this tag name in the document, or null. */
	public static String getTagValue(Document document, String tagName) {
		// The search covers the whole document in document order, so the first match may sit at
		// any depth.
		return getNodeValue(getElementByTagName(document, tagName, 0));
	}

	private static XPath newXPath() {
		return XPathFactory.newInstance().newXPath();
	}

	/** The first element that the XPath selects relative to the context, or null. */
	public static Element goToSection(String xpath, Element context) {
		// An expression that selects an attribute or a text node gives null here, because only an
		// Element result is passed on.
		Node node = getNodeByXPath(context, xpath);
		return (node instanceof Element) ? (Element) node : null;
	}

	/**
	 * The first node of the result in document order is returned. No match and an invalid
	 * expression both give null.
	 */
	public static Node getNodeByXPath(Element context, String xpath) {
		if (context == null || xpath == null) {
			return null;
		}
		try {
			return (Node) newXPath().evaluate(xpath, context, XPathConstants.NODE);
		} catch (XPathExpressionException e) {
			return null;
		}
	}

	public static Element[] getXPathNodes(String xpath, Element context) {
		// This is the same query with no prefix map.
		return getXPathNodesNS(xpath, context, null);
	}

	/**
	 * @param namespaces    prefix to namespace URI map, or null
	 */
	public static Element[] getXPathNodesNS(String xpath, Element context, final Map<String, String> namespaces) {
		List<Element> result = new ArrayList<Element>();
		if (context != null && xpath != null) {
			try {
				XPath xp = newXPath();
				if (namespaces != null) {
					// Each prefix is looked up in the given map. An unknown prefix gives the empty
					// namespace URI rather than null, because NamespaceContext must not return
					// null for it.
					xp.setNamespaceContext(new NamespaceContext() {
						public String getNamespaceURI(String prefix) {
							String uri = namespaces.get(prefix);
							return uri == null ? XMLConstants.NULL_NS_URI : uri;
						}
						public String getPrefix(String uri) { return null; }
						public java.util.Iterator<String> getPrefixes(String uri) { return null; }
					});
				}
				// Non-element results such as attributes or text are dropped, in document order.
				// An invalid expression is caught, which leaves an empty array.
				NodeList nodes = (NodeList) xp.evaluate(xpath, context, XPathConstants.NODESET);
				for (int i = 0; i < nodes.getLength(); i++) {
					if (nodes.item(i) instanceof Element) {
						result.add((Element) nodes.item(i));
					}
				}
			} catch (XPathExpressionException e) {
			}
		}
		return result.toArray(new Element[result.size()]);
	}

	public static Element getElementByTagName(Document document, String tagName, int index) {
		// The index counts matches in document order at any depth below the document. An index
		// past the end gives null, because NodeList.item returns null there.
		return document == null ? null : (Element) document.getElementsByTagName(tagName).item(index);
	}

	public static Element getElementByTagName(Element element, String tagName, int index) {
		// Only descendants are searched, never the element itself.
		return element == null ? null : (Element) element.getElementsByTagName(tagName).item(index);
	}

	/** The first child element with this name, or null. */
	public static Element getChild(Element element, String name) {
		if (element == null) {
			return null;
		}
		// Only direct children are checked, and the name is compared with getNodeName, so a
		// prefixed element p:b matches "p:b" but not "b".
		for (Node child = element.getFirstChild(); child != null; child = child.getNextSibling()) {
			if (child.getNodeType() == Node.ELEMENT_NODE && child.getNodeName().equals(name)) {
				return (Element) child;
			}
		}
		return null;
	}

	public static String getChildValue(Element element, String name) {
		return getNodeValue(getChild(element, name));
	}

	/** The values of all the child elements with this name. */
	public static String[] getChildrenValues(Element element, String name) {
		List<String> values = new ArrayList<String>();
		if (element != null) {
			// Values come in document order. A null element or no matching child gives an empty
			// array.
			for (Node child = element.getFirstChild(); child != null; child = child.getNextSibling()) {
				if (child.getNodeType() == Node.ELEMENT_NODE && child.getNodeName().equals(name)) {
					values.add(getNodeValue(child));
				}
			}
		}
		return values.toArray(new String[values.size()]);
	}

	/** The index-th child element, or null. */
	public static Node getChildNode(Element element, int index) {
		int i = 0;
		for (Node child = element == null ? null : element.getFirstChild(); child != null; child = child.getNextSibling()) {
			// The counter grows only on element children and is compared before it is incremented.
			// For children [text, <x>, text, <y>] and index 1, <x> has count 0 and <y> has count
			// 1, so <y> is returned. A negative index never matches, which gives null.
			if (child.getNodeType() == Node.ELEMENT_NODE && i++ == index) {
				return child;
			}
		}
		return null;
	}

	/** A new element with the given text, not yet attached. */
	public static Element createNode(Document document, String name, String value) {
		// The element has no namespace. A null document throws NullPointerException here.
		Element element = document.createElement(name);
		if (value != null) {
			element.appendChild(document.createTextNode(value));
		}
		return element;
	}

	public static Element createElement(Document document, String name, String value) {
		// This has the same result as createNode.
		return createNode(document, name, value);
	}

	/** A new element carrying one attribute, not yet attached. */
	public static Element createElement(Document document, String name, String attribute, String value) {
		Element element = document.createElement(name);
		// The attribute is set only when both its name and its value are non-null. The element
		// gets no text.
		if (attribute != null && value != null) {
			element.setAttribute(attribute, value);
		}
		return element;
	}
}
