/*
 * Turns a DATA_MODULES_HANDLER element into a loaded data modules handler. load() first copies
 * CLASS and PARAMETERS into the element data. It then creates the named class by reflection,
 * passes it the parent web context and the parameters, and runs its load(). Only after that does
 * it record the handler on the DataModulesData. setSourceElement and setParentWebContext must be
 * called before load().
 */
package com.soldetix.muse.proxy.handler.web.context.application.conf.impl;

import com.soldetix.ice.util.ICEXmlUtil;
import com.soldetix.muse.proxy.handler.web.context.WebContext;
import com.soldetix.muse.proxy.handler.web.context.application.conf.DataModulesHandler;
import com.soldetix.muse.proxy.handler.web.context.application.conf.model.DataModulesData;
import com.soldetix.muse.proxy.handler.web.context.application.conf.model.DataModulesHandlerElementData;

import java.lang.reflect.Constructor;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Reads the DATA_MODULES_HANDLER element of an application web module (CLASS and PARAMETERS),
 * creates the named data modules handler and loads the data modules with it.
 */
public class DataModulesHandlerElementHandlerXml {

	private DataModulesHandlerElementData dataModulesHandlerElementData = null;

	private WebContext parentWebContext = null;

	private Element sourceElement = null;

	public DataModulesHandlerElementHandlerXml(DataModulesHandlerElementData dataModulesHandlerElementData) {
		this.dataModulesHandlerElementData = dataModulesHandlerElementData;
	}

	public DataModulesHandlerElementData getDataModulesHandlerElementData() {
		return dataModulesHandlerElementData;
	}

	public void setParentWebContext(WebContext parentWebContext) {
		this.parentWebContext = parentWebContext;
	}

	public void setSourceElement(Element sourceElement) {
		this.sourceElement = sourceElement;
	}

	public void load() throws Exception {
		// Only direct child elements are read and other names are ignored. A repeated CLASS
		// overwrites the earlier one, and a repeated parameter name keeps the last value.
		for (Node node = sourceElement.getFirstChild(); node != null; node = node.getNextSibling()) {
			if (node.getNodeType() != Node.ELEMENT_NODE) continue;
			if ("CLASS".equals(node.getNodeName())) {
				dataModulesHandlerElementData.setClassName(ICEXmlUtil.getNodeValue(node).trim());
			} else if ("PARAMETERS".equals(node.getNodeName())) {
				for (Node parameter = node.getFirstChild(); parameter != null; parameter = parameter.getNextSibling()) {
					if (parameter.getNodeType() == Node.ELEMENT_NODE) {
						dataModulesHandlerElementData.getConfigurationParameters().put(parameter.getNodeName(), ICEXmlUtil.getNodeValue(parameter).trim());
					}
				}
			}
		}

		String className = dataModulesHandlerElementData.getClassName();
		// The check runs after the loop, so an absent CLASS and one that trims to empty both fail
		// here.
		if (className == null || className.isEmpty()) {
			throw new Exception("The 'ICE-CONFIG/WEB_MODULES/WEB_MODULE/PARAMETERS/DATA_MODULES_HANDLER/CLASS' node is missing or empty.");
		}

		DataModulesData dataModulesData = dataModulesHandlerElementData.getDataModulesData();
		DataModulesHandler dataModulesHandler = null;
		try {
			Constructor<?> constructor = Class.forName(className).getConstructor(new Class[] { DataModulesData.class });
			dataModulesHandler = (DataModulesHandler) constructor.newInstance(new Object[] { dataModulesData });
		} catch (Exception e) {
			// Any failure is reported with the same message, keeping only the cause's text. This
			// includes a class that is not a DataModulesHandler failing the cast.
			throw new Exception("Data Modules Handler class '" + className + "' cannot be instantiated: " + e.getMessage());
		}
		// Context and parameters are set before load(), which reads them; the handler gets the
		// element data's own parameter map.
		dataModulesHandler.setParentWebContext(parentWebContext);
		dataModulesHandler.setConfigurationParameters(dataModulesHandlerElementData.getConfigurationParameters());
		dataModulesHandler.load();
		// Set only after load() returns, so a failed load never attaches the handler to the data.
		dataModulesData.setDataModulesHandler(dataModulesHandler);
	}
}
