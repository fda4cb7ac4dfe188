/*
 * Loads the sources, sources groups and authentication groups data modules from an XML file into
 * the shared DataModulesData. load() resolves the CONFIGURATION_FILE parameter through the parent
 * web context, parses the file and reads the default type. It then hands each known index element
 * to parseIndex, which builds one DataModuleMap per DATA_MODULE_MAP through parseMap. The file
 * metadata is recorded last, so it reflects only a load that parsed fully.
 */
package com.soldetix.muse.proxy.handler.web.context.application.conf.impl;

import com.soldetix.ice.util.ICEXmlUtil;
import com.soldetix.muse.proxy.handler.web.ConfigurationFileMetadata;
import com.soldetix.muse.proxy.handler.web.context.application.conf.DataModulesHandler;
import com.soldetix.muse.proxy.handler.web.context.application.conf.model.AuthenticationGroupsDataModuleMapIndex;
import com.soldetix.muse.proxy.handler.web.context.application.conf.model.DataModuleMap;
import com.soldetix.muse.proxy.handler.web.context.application.conf.model.DataModuleMapIndex;
import com.soldetix.muse.proxy.handler.web.context.application.conf.model.DataModulesData;
import com.soldetix.muse.proxy.handler.web.context.application.conf.model.SourcesDataModuleMapIndex;
import com.soldetix.muse.proxy.handler.web.context.application.conf.model.SourcesGroupsDataModuleMapIndex;

import java.io.File;
import java.io.IOException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Data modules handler over the XML file named by the CONFIGURATION_FILE parameter:
 * <pre>
 * &lt;ICE-CONFIG&gt;
 *   &lt;DEFAULT_DATA_MODULE_TYPE&gt;XML&lt;/DEFAULT_DATA_MODULE_TYPE&gt;
 *   &lt;SOURCES&gt;                       (also SOURCES_GROUPS and AUTHENTICATION_GROUPS)
 *     &lt;DATA_MODULE_TYPE/&gt;           (optional, the selected type)
 *     &lt;DATA_MODULE_MAP&gt;
 *       &lt;TYPE&gt;XML&lt;/TYPE&gt;
 *       &lt;CLASS&gt;handler class&lt;/CLASS&gt;
 *       &lt;PARAMETERS&gt;&lt;CONFIGURATION_FILE&gt;...&lt;/CONFIGURATION_FILE&gt;&lt;/PARAMETERS&gt;
 *     &lt;/DATA_MODULE_MAP&gt;
 *   &lt;/SOURCES&gt;
 * &lt;/ICE-CONFIG&gt;
 * </pre>
 * Parameter values are kept unresolved; their users resolve the variables.
 */
public class DataModulesHandlerXml extends DataModulesHandler {

	private ConfigurationFileMetadata configurationFileMetadata = null;

	public DataModulesHandlerXml(DataModulesData dataModulesData) {
		super(dataModulesData);
	}

	@Override
	public void load() throws Exception {
		// Checked before resolving, so a missing parameter fails with a message quoting "null" and
		// never reaches resolveVariables.
		String configurationFilePath = configurationParameters.get("CONFIGURATION_FILE");
		if (configurationFilePath == null) {
			throw new IOException("Invalid Data Modules configuration file: \"null\".");
		}
		// Needs setParentWebContext to have been called. Variables are resolved only for this
		// path; the per-map parameters stay unresolved.
		configurationFilePath = parentWebContext.resolveVariables(configurationFilePath);
		File configurationFile = new File(configurationFilePath);
		// isFile() also rejects a path that names a directory, which gets the same cannot-be-found
		// message.
		if (!configurationFile.isFile()) {
			throw new IOException("The Data Modules configuration file: \"" + configurationFilePath + "\" cannot be found.");
		}

		Document document = null;
		try {
			document = ICEXmlUtil.createXmlDocument(configurationFile, false);
		} catch (Exception e) {
			// Parser errors are rethrown as IOException carrying the path and the parser's message
			// only.
			throw new IOException("Invalid \"" + configurationFilePath + "\" XML Data Modules configuration file: " + e.getMessage());
		}

		String defaultType = ICEXmlUtil.getTagValue(document, "DEFAULT_DATA_MODULE_TYPE");
		// A present value is trimmed; a null from getTagValue leaves the default type null.
		dataModulesData.setDefaultDataModuleType(defaultType == null ? null : defaultType.trim());

		// Only the root's direct children are matched. An index element that appears twice is
		// parsed into the same index, so its maps are appended.
		for (Node node = document.getDocumentElement().getFirstChild(); node != null; node = node.getNextSibling()) {
			if (node.getNodeType() != Node.ELEMENT_NODE) continue;
			String name = node.getNodeName();
			if (SourcesDataModuleMapIndex.ELEMENT_NAME.equals(name)) {
				parseIndex((Element) node, dataModulesData.getSources(), configurationFilePath);
			} else if (SourcesGroupsDataModuleMapIndex.ELEMENT_NAME.equals(name)) {
				parseIndex((Element) node, dataModulesData.getSourcesGroups(), configurationFilePath);
			} else if (AuthenticationGroupsDataModuleMapIndex.ELEMENT_NAME.equals(name)) {
				parseIndex((Element) node, dataModulesData.getAuthenticationGroups(), configurationFilePath);
			}
		}

		// Reached only when every index parsed, so any earlier exception leaves the metadata of
		// the previous load in place.
		configurationFileMetadata = ConfigurationFileMetadata.getConfigurationFileMetadata(configurationFile);
	}

	/**
	 * Appends to the index rather than replacing it. A DATA_MODULE_TYPE element sets the selected
	 * type, and with several the last one wins.
	 */
	private void parseIndex(Element indexElement, DataModuleMapIndex index, String configurationFilePath) throws IOException {
		for (Node node = indexElement.getFirstChild(); node != null; node = node.getNextSibling()) {
			if (node.getNodeType() != Node.ELEMENT_NODE) continue;
			if ("DATA_MODULE_TYPE".equals(node.getNodeName())) {
				index.setDataModuleType(ICEXmlUtil.getNodeValue(node).trim());
			} else if ("DATA_MODULE_MAP".equals(node.getNodeName())) {
				// The index element's name, for example SOURCES, is passed down only to build
				// parseMap's error message.
				index.getDataModuleMapList().add(parseMap((Element) node, indexElement.getNodeName(), configurationFilePath));
			}
		}
	}

	/**
	 * Builds one map from its TYPE, CLASS and PARAMETERS children. Parameter names keep their XML
	 * order, and a repeated name keeps its last value.
	 */
	private DataModuleMap parseMap(Element mapElement, String indexName, String configurationFilePath) throws IOException {
		DataModuleMap map = new DataModuleMap();
		for (Node node = mapElement.getFirstChild(); node != null; node = node.getNextSibling()) {
			if (node.getNodeType() != Node.ELEMENT_NODE) continue;
			String name = node.getNodeName();
			if ("TYPE".equals(name)) {
				map.setType(ICEXmlUtil.getNodeValue(node).trim());
			} else if ("CLASS".equals(name)) {
				map.setClassName(ICEXmlUtil.getNodeValue(node).trim());
			} else if ("PARAMETERS".equals(name)) {
				for (Node parameter = node.getFirstChild(); parameter != null; parameter = parameter.getNextSibling()) {
					if (parameter.getNodeType() == Node.ELEMENT_NODE) {
						map.getConfigurationParameters().put(parameter.getNodeName(), ICEXmlUtil.getNodeValue(parameter).trim());
					}
				}
			}
		}
		// Values are trimmed before this check, so a TYPE holding only spaces counts as empty. A
		// missing PARAMETERS element is allowed and leaves the map without parameters.
		if (map.getType() == null || map.getType().isEmpty() || map.getClassName() == null || map.getClassName().isEmpty()) {
			throw new IOException("The 'ICE-CONFIG/" + indexName + "/DATA_MODULE_MAP' needs a TYPE and a CLASS in the \"" + configurationFilePath + "\" configuration file.");
		}
		return map;
	}

	/**
	 * @return the metadata of the configuration file at its last load, or null before the first
	 * load
	 */
	public ConfigurationFileMetadata getConfigurationFileMetadata() {
		return configurationFileMetadata;
	}
}
