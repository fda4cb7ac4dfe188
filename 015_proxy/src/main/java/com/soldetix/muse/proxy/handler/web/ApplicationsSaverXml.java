/*
 * Builds a fresh document from the parent handler's current state on every call. Nothing is merged
 * with the previous contents of the file: the file is replaced in full. Optional settings are left
 * out rather than written empty. The applications are written in the order the parent's list
 * returns them.
 */
package com.soldetix.muse.proxy.handler.web;

import com.soldetix.ice.util.ICEXmlUtil;

import java.io.FileOutputStream;
import java.io.OutputStream;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Writes the application definitions of an ApplicationsHandlerXml to the Applications XML
 * configuration file, in the format ApplicationsLoaderXml reads.
 */
public class ApplicationsSaverXml {

	private ApplicationsHandlerXml parent = null;

	public ApplicationsSaverXml(ApplicationsHandlerXml parent) {
		this.parent = parent;
	}

	public void save(String configurationFilePath) throws Exception {
		Document document = ICEXmlUtil.createXmlDocument();
		Element root = document.createElement("ICE-CONFIG");
		document.appendChild(root);
		String defaultConfigurationFile = parent.getApplications().getDefaultContextConfigurationFile();
		// A null default file leaves the element out, so the file holds no
		// APPLICATION_DEFAULT_CONFIGURATION_FILE element at all.
		if (defaultConfigurationFile != null) {
			root.appendChild(ICEXmlUtil.createElement(document, "APPLICATION_DEFAULT_CONFIGURATION_FILE", defaultConfigurationFile));
		}
		// Written only when the expiry error is enabled. The text is always "true" and the status
		// goes into an attribute, so a status of 403 gives status="403".
		if (parent.isExpiryError()) {
			Element expiryError = ICEXmlUtil.createElement(document, "EXPIRY_ERROR", "true");
			expiryError.setAttribute("status", String.valueOf(parent.getExpiryErrorStatus()));
			root.appendChild(expiryError);
		}
		Element applications = document.createElement("APPLICATIONS");
		for (ApplicationDefinition definition : parent.getApplicationDefinitionsList()) {
			Element application = document.createElement("APPLICATION");
			Element identifier = ICEXmlUtil.createElement(document, "IDENTIFIER", definition.getIdentifier());
			// The numeric code is stored as an attribute on IDENTIFIER rather than in a child
			// element.
			identifier.setAttribute("code", String.valueOf(definition.getCode()));
			application.appendChild(identifier);
			application.appendChild(ICEXmlUtil.createElement(document, "CLASS", definition.getClassName()));
			application.appendChild(ICEXmlUtil.createElement(document, "DIRECTORY", definition.getDirectory()));
			application.appendChild(ICEXmlUtil.createElement(document, "CONFIGURATION_FILE", definition.getConfigurationFile()));
			applications.appendChild(application);
		}
		// APPLICATIONS is appended even when the list is empty.
		root.appendChild(applications);
		// Opening the stream truncates an existing file before anything is written.
		// try-with-resources closes the stream even when serialization throws.
		try (OutputStream out = new FileOutputStream(configurationFilePath)) {
			ICEXmlUtil.serialize(document, out);
		}
	}
}
