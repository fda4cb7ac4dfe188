/*
 * Parses a source configuration file into the HttpModuleConfigurationData passed to the
 * constructor. Set the file path (and optionally the parent web context) before calling load. load
 * walks the element children of the root once, writing each recognised element into the data
 * object and ignoring unknown ones. It only checks that a URL was found after the whole walk, so
 * elements may come in any order.
 */
package com.soldetix.muse.proxy.application.sources.modules.impl;

import com.soldetix.ice.util.ICEXmlUtil;
import com.soldetix.muse.proxy.handler.web.context.WebContext;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;

import org.apache.commons.collections4.bidimap.DualHashBidiMap;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Reads the configuration file of a source opened by the HTTP source module into an
 * HttpModuleConfigurationData:
 * <pre>
 * &lt;ICE-CONFIG&gt;
 *   &lt;URL&gt;start URL&lt;/URL&gt;
 *   &lt;REWRITING_PATTERNS/&gt; &lt;LINK_OUT/&gt; &lt;TRY_REUSE/&gt; &lt;DYN_HOST_MAPPING/&gt;   (optional)
 *   &lt;HOST_MAPPINGS&gt;&lt;HOST_MAPPING find="native host" replace="name"/&gt;&lt;/HOST_MAPPINGS&gt;   (optional)
 * &lt;/ICE-CONFIG&gt;
 * </pre>
 */
public class HttpModuleConfigurationHandlerXml {

	protected HttpModuleConfigurationData configurationData = null;

	protected WebContext parentWebContext = null;

	protected String configurationFilePath = null;

	public HttpModuleConfigurationHandlerXml(HttpModuleConfigurationData configurationData) {
		this.configurationData = configurationData;
	}

	public void setParentWebContext(WebContext parentWebContext) {
		this.parentWebContext = parentWebContext;
	}

	public void setConfigurationFilePath(String configurationFilePath) {
		this.configurationFilePath = configurationFilePath;
	}

	/**
	 * Loads the configuration file; a missing or unreadable file and a missing or malformed URL fail.
	 */
	public void load() throws IOException {
		if (configurationFilePath == null) {
			throw new IOException("Invalid source module configuration file: \"null\".");
		}
		// Without a parent web context the path is used exactly as given, with no variable
		// resolution.
		String path = (parentWebContext == null) ? configurationFilePath : parentWebContext.resolveVariables(configurationFilePath);
		Document document = null;
		try {
			document = ICEXmlUtil.createXmlDocument(new File(path), false);
		} catch (Exception e) {
			// Any parser or file error is rethrown as an IOException carrying only its message, so
			// the caller handles a single exception type.
			throw new IOException("The \"" + path + "\" source module configuration file cannot be read: " + e.getMessage());
		}

		// Only direct children of the root are read. When an element occurs twice, the later one
		// overwrites the earlier value.
		for (Node node = document.getDocumentElement().getFirstChild(); node != null; node = node.getNextSibling()) {
			if (node.getNodeType() != Node.ELEMENT_NODE) continue;
			String name = node.getNodeName();
			String value = ICEXmlUtil.getNodeValue(node).trim();
			if ("URL".equals(name)) {
				try {
					configurationData.url = new URL(value);
				} catch (MalformedURLException e) {
					throw new IOException("The 'ICE-CONFIG/URL' value \"" + value + "\" is not a URL in the \"" + path + "\" configuration file.");
				}
			} else if ("REWRITING_PATTERNS".equals(name)) {
				// An empty element becomes null, so HttpModule falls back to the default patterns.
				configurationData.rewritingPatterns = value.isEmpty() ? null : value;
			} else if ("LINK_OUT".equals(name)) {
				// Boolean.parseBoolean is true only for "true" in any letter case; any other text,
				// including "yes" or "1", gives false.
				configurationData.linkOut = Boolean.parseBoolean(value);
			} else if ("TRY_REUSE".equals(name)) {
				try {
					// The value must fit a byte, -128 to 127; "200" fails here.
					configurationData.tryReuse = Byte.parseByte(value);
				} catch (NumberFormatException e) {
					throw new IOException("The 'ICE-CONFIG/TRY_REUSE' value \"" + value + "\" is not a number in the \"" + path + "\" configuration file.");
				}
			} else if ("DYN_HOST_MAPPING".equals(name)) {
				configurationData.dynHostMapping = Boolean.parseBoolean(value);
			} else if ("HOST_MAPPINGS".equals(name)) {
				// Each HOST_MAPPINGS element starts a new map, so a second one replaces the first
				// rather than adding to it.
				configurationData.hostMappings = new DualHashBidiMap<String, String>();
				for (Node mapping = node.getFirstChild(); mapping != null; mapping = mapping.getNextSibling()) {
					if (mapping.getNodeType() == Node.ELEMENT_NODE && "HOST_MAPPING".equals(mapping.getNodeName())) {
						// A missing attribute yields an empty string. In a BidiMap a replace value
						// already used by another find key removes that earlier pair, so both
						// directions stay one-to-one.
						configurationData.hostMappings.put(((Element) mapping).getAttribute("find"), ((Element) mapping).getAttribute("replace"));
					}
				}
			}
		}
		if (configurationData.url == null) {
			throw new IOException("The 'ICE-CONFIG/URL' is missing in the \"" + path + "\" configuration file.");
		}
	}
}
