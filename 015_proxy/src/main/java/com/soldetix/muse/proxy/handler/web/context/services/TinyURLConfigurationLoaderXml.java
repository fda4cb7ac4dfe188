/*
 * Reads TinyURL settings from the XML file whose name is given by setConfigurationFileName, which
 * must be set before load is called. load checks that the file exists, parses it, and walks the
 * direct element children of the root element. It forwards TINY_URLS_DIRECTORY, TINY_URLS_TIMEOUT
 * and RWP_STATE_LINGER to the owning TinyURLConfiguration, whose setters store them in the shared
 * MuseProxy options. Each failure in load reaches the caller as an IOException.
 */
package com.soldetix.muse.proxy.handler.web.context.services;

import com.soldetix.ice.util.ICEXmlUtil;

import java.io.File;
import java.io.IOException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class TinyURLConfigurationLoaderXml {

	private TinyURLConfiguration tinyURLConfiguration = null;
	private String configurationFileName = null;

	public TinyURLConfigurationLoaderXml(TinyURLConfiguration tinyURLConfiguration) {
		this.tinyURLConfiguration = tinyURLConfiguration;
	}

	/**
	 * @throws Exception
	 */
	public void load() throws Exception
	{
		// A null name fails before the filesystem is touched.
		if (configurationFileName == null) throw new IOException("Invalid TinyURLs File name: 'null'.");

		File configurationFile = new File(configurationFileName);
		if (!configurationFile.exists()) throw new IOException("Invalid TinyURLs File: '" + configurationFileName + "'.");

		Document configurationDocument = null;
		try {
			configurationDocument = ICEXmlUtil.createXmlDocument(configurationFile, false);
		} catch (Exception e) {
			throw new IOException("Invalid '" + configurationFileName + "' XML TinyURLs File: " + e.getMessage());
		}
		Element documentRootElement = configurationDocument.getDocumentElement();

		// Parse errors, including bad numbers, are rethrown as IOException with "Invalid TinyURLs
		// File. " before the original message.
		try {
			parseConfigurationElement(documentRootElement);
		} catch (Exception e) {
			throw new IOException("Invalid TinyURLs File. " + e.getMessage());
		}
	}
	/**
	 * @throws Exception
	 */
	private void parseConfigurationElement(Element configurationElement) throws Exception {

		for(Node currentNode = configurationElement.getFirstChild(); currentNode != null; currentNode = currentNode.getNextSibling()) {

			// Elements are handled in document order, so a repeated name overrides the earlier
			// value, and unknown names are ignored.
			if (currentNode.getNodeType() != Node.ELEMENT_NODE) continue;

			String currentNodeName = currentNode.getNodeName();

			if ("TINY_URLS_DIRECTORY".equals(currentNodeName)) {
				// The setter resolves variables and does nothing when the new path equals the
				// stored one once backslashes are turned into slashes.
				tinyURLConfiguration.setTinyURLsDirectory(ICEXmlUtil.getNodeValue(currentNode));
			} else if ("TINY_URLS_TIMEOUT".equals(currentNodeName)) {
				String valueAsString = ICEXmlUtil.getNodeValue(currentNode);
				try {
					// parseLong rejects null, decimals and suffixes such as "30s"; the error names
					// the element and the bad text. The setter skips equal values and logs a
					// change unless the old value was -1.
					tinyURLConfiguration.setTinyURLsTimeout(Long.parseLong(valueAsString));
				} catch (Exception e) {
					throw new Exception("'/ICE-CONFIG/TINY_URLS_TIMEOUT' contains an invalid long value '" + valueAsString + "'.");
				}
			} else if ("RWP_STATE_LINGER".equals(currentNodeName)) {
				String valueAsString = ICEXmlUtil.getNodeValue(currentNode);
				try {
					// Parsed and checked the same way as the timeout, with the error naming
					// RWP_STATE_LINGER.
					tinyURLConfiguration.setRwpStateLinger(Long.parseLong(valueAsString));
				} catch (Exception e) {
					throw new Exception("'/ICE-CONFIG/RWP_STATE_LINGER' contains an invalid long value '" + valueAsString + "'.");
				}
			}
		}
	}

	/**
	 * Set the name of the file with TinyURLs configuration parameters.
	 * @param configurationFileName String
	 */
	public void setConfigurationFileName(String configurationFileName) {
		// Stored without checks; load reports a null or missing name when it is called.
		this.configurationFileName = configurationFileName;
	}

}
