/*
 * Holds one parsed XML tree and answers each query by evaluating an XPath against its root
 * element; load replaces that root, and before any successful load every getter returns its
 * default. The static helpers need no instance: resolveVariables expands marks from a map, system
 * properties and the environment, and revertVariables turns one leading known value back into its
 * ${NAME} form.
 */
package com.soldetix.ice.util.configuration;

import com.soldetix.ice.util.ICEProperties;
import com.soldetix.ice.util.ICEXmlUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Map;
import java.util.Vector;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.SAXException;

/**
 * One XML configuration file (root element ICE-CONFIG). The raw getters return the text as
 * written; getValue also resolves ${NAME} variables. Names are XPaths relative to the root
 * element, or absolute.
 */
public class ICEConfiguration {

	/**
	 * Stays null until a load succeeds; a failed parse keeps the previous root.
	 */
	private Element root = null;

	ICEConfiguration() {
	}

	public void load(String fileName) throws IOException {
		File file = new File(fileName);
		// A missing path or a folder fails here before anything is read.
		if (!file.isFile()) {
			throw new FileNotFoundException(fileName);
		}
		try (InputStream in = new FileInputStream(file)) {
			load(in);
		}
	}

	public void load(InputStream in) throws IOException {
		try {
			Document document = ICEXmlUtil.createXmlDocument(in, false);
			root = document.getDocumentElement();
		} catch (SAXException e) {
			// Parse errors become IOException, so both load methods fail with one exception type.
			throw new IOException("Invalid configuration: " + e.getMessage(), e);
		}
	}

	private Node select(String xpath) {
		return ICEXmlUtil.getNodeByXPath(root, xpath);
	}

	public String getRawValue(String name) {
		return getRawValue(name, null);
	}

	public String getRawValue(String name, String defaultValue) {
		return getRawValueBySelector(name, defaultValue);
	}

	public String getAttributeRawValue(String name, String attribute) {
		return getAttributeRawValue(name, attribute, null);
	}

	public String getAttributeRawValue(String name, String attribute, String defaultValue) {
		Node node = select(name);
		// hasAttribute is checked because getAttribute returns an empty string for a missing
		// attribute, which would hide the default.
		if (node instanceof Element && ((Element) node).hasAttribute(attribute)) {
			return ((Element) node).getAttribute(attribute);
		}
		return defaultValue;
	}

	/** The text of the first node that the XPath selects, or the default when none. */
	public String getRawValueBySelector(String selector, String defaultValue) {
		Node node = select(selector);
		// A node that exists but is empty gives an empty string, not the default.
		return node == null ? defaultValue : ICEXmlUtil.getNodeValue(node);
	}

	public String getValue(String name) {
		return getValue(name, null);
	}

	/** As getRawValue, with the variables resolved. */
	public String getValue(String name, String defaultValue) {
		// The default is resolved too, so a default such as "${ICE_HOME}/conf" is expanded.
		return resolveVariables(getRawValue(name, defaultValue));
	}

	/** Replaces each ${NAME} with the system property NAME, else the environment variable. */
	public static String resolveVariables(String text) {
		return resolveVariables(text, null);
	}

	/** As resolveVariables(String), looking in the given properties first. */
	public static String resolveVariables(String text, Map<String, String> properties) {
		return resolveVariables(text, properties, true, "${", "}");
	}

	/**
	 * Replaces each variable written between the open and close marks. Its value comes from the
	 * given properties; when resolveSystem is <tt>true</tt> it then comes from the system
	 * properties and the environment, and any ${NAME} left over is resolved the same way too.
	 * Unknown variables are kept as they are.
	 */
	public static String resolveVariables(String text, Map<String, String> properties, boolean resolveSystem, String open, String close) {
		if (text == null) {
			return null;
		}
		StringBuilder result = new StringBuilder();
		int position = 0;
		while (true) {
			int start = text.indexOf(open, position);
			// The close mark is searched after the open mark; with no close mark left, the scan
			// stops and the rest is copied literally.
			int end = start < 0 ? -1 : text.indexOf(close, start + open.length());
			if (end < 0) {
				break;
			}
			String name = text.substring(start + open.length(), end);
			String value = properties == null ? null : properties.get(name);
			if (value == null && resolveSystem) {
				// The system property wins over the environment variable; both missing gives null.
				value = System.getProperty(name, System.getenv(name));
			}
			// Example: with A=x and B unknown everywhere, "p${A}q${B}" becomes "pxq${B}".
			result.append(text, position, start).append(value == null ? text.substring(start, end + close.length()) : value);
			// Scanning resumes past the close mark, so ${...} inside a substituted value is not
			// expanded in this pass.
			position = end + close.length();
		}
		result.append(text.substring(position));
		if (resolveSystem && !"${".equals(open)) {
			// Example: with open and close both "%", "%A%" whose value is "${HOME}/x" gets a
			// second pass that expands ${HOME}; with the default marks one pass is final.
			return resolveVariables(result.toString(), properties, true, "${", "}");
		}
		return result.toString();
	}

	/**
	 * The reverse of resolveVariables: a leading value of one of the properties is turned back
	 * into ${NAME}, the longest value first. The names replaced are added to the vector.
	 */
	public static String revertVariables(String text, ICEProperties properties, boolean ignoreCase, Vector<Object> replaced) {
		if (text == null || properties == null) {
			return text;
		}
		String bestName = null;
		// Starting from an empty value means any matching non-empty value wins and empty values
		// never do.
		String bestValue = "";
		for (Map.Entry<String, String> entry : properties.entrySet()) {
			String value = entry.getValue();
			// Only a prefix of text is compared, and a value longer than text never matches.
			// Example: with HOME=/u and ICE=/u/ice, "/u/ice/x" becomes "${ICE}/x".
			if (value.length() > bestValue.length() && text.regionMatches(ignoreCase, 0, value, 0, value.length())) {
				bestName = entry.getKey();
				bestValue = value;
			}
		}
		if (bestName == null) {
			return text;
		}
		if (replaced != null) {
			replaced.add(bestName);
		}
		// Only one leading value is replaced, and with ignoreCase the case of the matched text is
		// lost.
		return "${" + bestName + "}" + text.substring(bestValue.length());
	}
}
