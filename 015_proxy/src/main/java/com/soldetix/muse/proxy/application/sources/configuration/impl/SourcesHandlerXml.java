/*
 * Loads the sources configuration into sourcesData. load() checks the CONFIGURATION_FILE
 * parameter, expands its variables through the parent web context and parses the file. It then
 * walks the direct children of the root in document order and dispatches each by element name;
 * unknown elements are skipped, and sections may appear in any order. Each SOURCE is built by
 * parseSource, which also resolves its module configuration path.
 */
package com.soldetix.muse.proxy.application.sources.configuration.impl;

import com.soldetix.ice.util.ICEXmlUtil;
import com.soldetix.muse.proxy.application.sources.configuration.SourcesHandler;
import com.soldetix.muse.proxy.application.sources.model.SourceData;
import com.soldetix.muse.proxy.application.sources.model.SourceModuleData;
import com.soldetix.muse.proxy.application.sources.model.SourcesData;
import com.soldetix.muse.proxy.handler.web.Pair;
import com.soldetix.muse.proxy.handler.web.context.IPRule;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Sources handler over the XML file named by the CONFIGURATION_FILE parameter:
 * <pre>
 * &lt;ICE-CONFIG&gt;
 *   &lt;AREAS default="..."&gt;&lt;AREA&gt;...&lt;/AREA&gt;&lt;/AREAS&gt;   (optional)
 *   &lt;CATEGORY_FORM/&gt; &lt;MAIN_FORM/&gt;                     (optional)
 *   &lt;SOURCES&gt;
 *     &lt;SOURCE&gt;
 *       &lt;IDENTIFIER/&gt; &lt;CODE/&gt; &lt;NAME/&gt; &lt;DESCRIPTION/&gt; &lt;HIDE/&gt;
 *       &lt;MODULE&gt;&lt;CLASS/&gt;&lt;CONFIGURATION_FILE/&gt;&lt;/MODULE&gt;
 *     &lt;/SOURCE&gt;
 *   &lt;/SOURCES&gt;
 *   &lt;IP_REDIRECTS&gt;                                     (read only with REDIRECTS=true)
 *     &lt;IP_REDIRECT pattern="sources URL pattern"&gt;&lt;ALLOW/&gt;&lt;DENY/&gt;&lt;/IP_REDIRECT&gt;
 *   &lt;/IP_REDIRECTS&gt;
 * &lt;/ICE-CONFIG&gt;
 * </pre>
 */
public class SourcesHandlerXml extends SourcesHandler {

	public SourcesHandlerXml(SourcesData sourcesData) {
		super(sourcesData);
	}

	@Override
	public void load() throws Exception {
		String configurationFilePath = configurationParameters.get("CONFIGURATION_FILE");
		if (configurationFilePath == null) {
			throw new IOException("Invalid Sources configuration file: \"null\".");
		}
		configurationFilePath = parentWebContext.resolveVariables(configurationFilePath);
		File configurationFile = new File(configurationFilePath);
		if (!configurationFile.isFile()) {
			throw new IOException("The Sources configuration file: \"" + configurationFilePath + "\" cannot be found.");
		}
		Document document = null;
		try {
			document = ICEXmlUtil.createXmlDocument(configurationFile, false);
		} catch (Exception e) {
			throw new IOException("Invalid \"" + configurationFilePath + "\" XML Sources configuration file: " + e.getMessage());
		}

		// Only the String "true" turns this on; a Boolean TRUE or "TRUE" leaves the redirects
		// unread, as does createAndLoad, which sets no action parameters.
		boolean readRedirects = "true".equals(actionParameters.get("REDIRECTS"));
		for (Node node = document.getDocumentElement().getFirstChild(); node != null; node = node.getNextSibling()) {
			if (node.getNodeType() != Node.ELEMENT_NODE) continue;
			String name = node.getNodeName();
			if ("SOURCES".equals(name)) {
				for (Node source = node.getFirstChild(); source != null; source = source.getNextSibling()) {
					if (source.getNodeType() == Node.ELEMENT_NODE && "SOURCE".equals(source.getNodeName())) {
						// Sources are appended in document order, and repeated SOURCES sections
						// add to the same list.
						sourcesData.addSource(parseSource((Element) source, configurationFilePath));
					}
				}
			} else if ("AREAS".equals(name)) {
				String defaultArea = ((Element) node).getAttribute("default");
				// DOM getAttribute returns an empty string for a missing attribute, so both a
				// missing and an empty attribute leave no default area.
				sourcesData.setDefaultArea(defaultArea.isEmpty() ? null : defaultArea);
				for (Node area = node.getFirstChild(); area != null; area = area.getNextSibling()) {
					if (area.getNodeType() == Node.ELEMENT_NODE && "AREA".equals(area.getNodeName())) {
						// Area names are trimmed and kept in order; duplicates are not removed.
						sourcesData.getAreas().add(ICEXmlUtil.getNodeValue(area).trim());
					}
				}
			} else if ("CATEGORY_FORM".equals(name)) {
				// Form values are stored untrimmed, unlike areas and source fields, and a later
				// element of the same name overwrites an earlier one.
				sourcesData.setCategoryForm(ICEXmlUtil.getNodeValue(node));
			} else if ("MAIN_FORM".equals(name)) {
				sourcesData.setMainForm(ICEXmlUtil.getNodeValue(node));
			} else if ("IP_REDIRECTS".equals(name) && readRedirects) {
				for (Node redirect = node.getFirstChild(); redirect != null; redirect = redirect.getNextSibling()) {
					if (redirect.getNodeType() == Node.ELEMENT_NODE && "IP_REDIRECT".equals(redirect.getNodeName())) {
						List<IPRule> rules = new ArrayList<IPRule>();
						for (Node rule = redirect.getFirstChild(); rule != null; rule = rule.getNextSibling()) {
							if (rule.getNodeType() == Node.ELEMENT_NODE) {
								// Any child element becomes a rule named by its tag, so the rules
								// keep the order they are written in: ALLOW then DENY yields two
								// rules in that order.
								rules.add(new IPRule(rule.getNodeName(), ICEXmlUtil.getNodeValue(rule).trim()));
							}
						}
						// A missing pattern attribute is stored as an empty string.
						sourcesData.getIpRedirects().add(new Pair<String, List<IPRule>>(((Element) redirect).getAttribute("pattern"), rules));
					}
				}
			}
		}
	}

	private SourceData parseSource(Element sourceElement, String configurationFilePath) throws IOException {
		SourceData source = new SourceData();
		for (Node node = sourceElement.getFirstChild(); node != null; node = node.getNextSibling()) {
			if (node.getNodeType() != Node.ELEMENT_NODE) continue;
			String name = node.getNodeName();
			// All child values are trimmed before use, so " 12 " parses as code 12.
			String value = ICEXmlUtil.getNodeValue(node).trim();
			if ("IDENTIFIER".equals(name)) {
				source.setIdentifier(value);
			} else if ("CODE".equals(name)) {
				try {
					// A SOURCE without CODE keeps the default code 0.
					source.setCode(Integer.parseInt(value));
				} catch (NumberFormatException e) {
					throw new IOException("The 'ICE-CONFIG/SOURCES/SOURCE/CODE' value \"" + value + "\" is not a number in the \"" + configurationFilePath + "\" configuration file.");
				}
			} else if ("NAME".equals(name)) {
				source.setName(value);
			} else if ("DESCRIPTION".equals(name)) {
				source.setDescription(value);
			} else if ("HIDE".equals(name)) {
				// Only "true", in any letter case, gives true; anything else, including "yes" or
				// "1", gives false.
				source.setHide(Boolean.parseBoolean(value));
			} else if ("MODULE".equals(name)) {
				SourceModuleData module = new SourceModuleData();
				String moduleClassName = ICEXmlUtil.getChildValue((Element) node, "CLASS");
				// A MODULE without CLASS leaves the class name null, and a later MODULE element
				// replaces an earlier one.
				module.setModuleClassName(moduleClassName == null ? null : moduleClassName.trim());
				String moduleConfigurationFile = ICEXmlUtil.getChildValue((Element) node, "CONFIGURATION_FILE");
				if (moduleConfigurationFile != null) {
					// The path is expanded here, so the stored path is already resolved; without
					// CONFIGURATION_FILE it stays null.
					module.setConfigurationFilePath(parentWebContext.resolveVariables(moduleConfigurationFile.trim()));
				}
				source.setModule(module);
			}
		}
		// The check runs after all children are read, so element order inside SOURCE does not
		// matter; an empty NAME passes, but a missing one fails.
		if (source.getIdentifier() == null || source.getIdentifier().isEmpty() || source.getName() == null) {
			throw new IOException("The 'ICE-CONFIG/SOURCES/SOURCE' needs an IDENTIFIER and a NAME in the \"" + configurationFilePath + "\" configuration file.");
		}
		return source;
	}
}
