/*
 * Builds an ICE-CONFIG element from the DataModulesData of a DataModulesHandlerXml, as the reverse
 * of that handler's load. save() writes the optional default type, then always writes the three
 * index elements in the order SOURCES, SOURCES_GROUPS, AUTHENTICATION_GROUPS, each with its
 * selected type and its maps. The caller reads the result with getSavedElement and appends it
 * where needed.
 */
package com.soldetix.muse.proxy.handler.web.context.application.conf.impl;

import com.soldetix.ice.util.ICEXmlUtil;
import com.soldetix.muse.proxy.handler.web.context.application.conf.model.AuthenticationGroupsDataModuleMapIndex;
import com.soldetix.muse.proxy.handler.web.context.application.conf.model.DataModuleMap;
import com.soldetix.muse.proxy.handler.web.context.application.conf.model.DataModuleMapIndex;
import com.soldetix.muse.proxy.handler.web.context.application.conf.model.DataModulesData;
import com.soldetix.muse.proxy.handler.web.context.application.conf.model.SourcesDataModuleMapIndex;
import com.soldetix.muse.proxy.handler.web.context.application.conf.model.SourcesGroupsDataModuleMapIndex;

import java.util.Map;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Writes the data modules of a DataModulesHandlerXml as an ICE-CONFIG element, in the format the
 * handler reads. The element is created in the document set with setDocument but is not appended
 * to it.
 */
public class DataModulesSaverXml {

	private DataModulesHandlerXml parent = null;

	private Document document = null;

	private Element savedElement = null;

	public DataModulesSaverXml(DataModulesHandlerXml parent) {
		this.parent = parent;
	}

	public void setDocument(Document document) {
		this.document = document;
	}

	public Element getSavedElement() {
		return savedElement;
	}

	public void save() throws Exception {
		// Without a document set, a new one is created and kept, so later saves reuse it.
		if (document == null) {
			document = ICEXmlUtil.createXmlDocument();
		}
		DataModulesData data = parent.getDataModulesData();
		Element root = document.createElement("ICE-CONFIG");
		// A null default type writes no element at all.
		if (data.getDefaultDataModuleType() != null) {
			root.appendChild(ICEXmlUtil.createElement(document, "DEFAULT_DATA_MODULE_TYPE", data.getDefaultDataModuleType()));
		}
		root.appendChild(saveIndex(SourcesDataModuleMapIndex.ELEMENT_NAME, data.getSources()));
		root.appendChild(saveIndex(SourcesGroupsDataModuleMapIndex.ELEMENT_NAME, data.getSourcesGroups()));
		root.appendChild(saveIndex(AuthenticationGroupsDataModuleMapIndex.ELEMENT_NAME, data.getAuthenticationGroups()));
		// Set only after all three indexes are built, so a failed save leaves the previous
		// element.
		savedElement = root;
	}

	private Element saveIndex(String name, DataModuleMapIndex index) {
		Element indexElement = document.createElement(name);
		// A null index still yields an empty element, so every index name is always present in the
		// output.
		if (index == null) return indexElement;
		if (index.getDataModuleType() != null) {
			indexElement.appendChild(ICEXmlUtil.createElement(document, "DATA_MODULE_TYPE", index.getDataModuleType()));
		}
		for (DataModuleMap map : index.getDataModuleMapList()) {
			Element mapElement = document.createElement("DATA_MODULE_MAP");
			mapElement.appendChild(ICEXmlUtil.createElement(document, "TYPE", map.getType()));
			mapElement.appendChild(ICEXmlUtil.createElement(document, "CLASS", map.getClassName()));
			// PARAMETERS is written even when the map has no parameters.
			Element parameters = document.createElement("PARAMETERS");
			// Each parameter name becomes an element name, in the map's own iteration order.
			for (Map.Entry<String, String> parameter : map.getConfigurationParameters().entrySet()) {
				parameters.appendChild(ICEXmlUtil.createElement(document, parameter.getKey(), parameter.getValue()));
			}
			mapElement.appendChild(parameters);
			indexElement.appendChild(mapElement);
		}
		return indexElement;
	}
}
