/*
 * Publishes, through a JMX model MBean, a read-only text listing of the sources configured for an
 * application's data modules. The static descriptor maps the SOURCES attribute to the getSources
 * operation, so each read of the attribute calls getSources on an instance built around one
 * DataModulesData. Each call creates a fresh sources handler from the selected sources map and
 * loads it, so the listing reflects the configuration at read time rather than a kept copy. The
 * static helper takes the variable context as a parameter and falls back to the one of the data
 * modules handler.
 */
package com.soldetix.muse.proxy.jmx.application;

import com.soldetix.muse.proxy.application.sources.configuration.SourcesHandler;
import com.soldetix.muse.proxy.application.sources.model.SourceData;
import com.soldetix.muse.proxy.handler.web.context.WebContext;
import com.soldetix.muse.proxy.handler.web.context.application.conf.model.DataModulesData;

import javax.management.MBeanOperationInfo;
import javax.management.modelmbean.DescriptorSupport;
import javax.management.modelmbean.ModelMBeanAttributeInfo;
import javax.management.modelmbean.ModelMBeanConstructorInfo;
import javax.management.modelmbean.ModelMBeanInfo;
import javax.management.modelmbean.ModelMBeanInfoSupport;
import javax.management.modelmbean.ModelMBeanNotificationInfo;
import javax.management.modelmbean.ModelMBeanOperationInfo;

/**
 * The JMX view of the sources of an application web module.
 */
public class Sources {

	/**
	 * The getMethod entry of the attribute descriptor names getSources, so the operation of that
	 * name is listed as well.
	 */
	public static final ModelMBeanInfo mBeanInfo = new ModelMBeanInfoSupport(
		"Sources",
		"The sources of the application",
		new ModelMBeanAttributeInfo[] {
			new ModelMBeanAttributeInfo("SOURCES", "java.lang.String",
				"The sources, one \"identifier: name\" a line.",
				true, false, false,
				new DescriptorSupport("name=SOURCES", "descriptorType=attribute", "getMethod=getSources"))
		},
		new ModelMBeanConstructorInfo[] {},
		new ModelMBeanOperationInfo[] {
			new ModelMBeanOperationInfo("getSources", "Retrieves the sources.", null, "java.lang.String", MBeanOperationInfo.INFO)
		},
		new ModelMBeanNotificationInfo[] {});

	private DataModulesData dataModulesData = null;

	public Sources(DataModulesData dataModulesData) {
		this.dataModulesData = dataModulesData;
	}

	public String getSources() throws Exception {
		StringBuilder result = new StringBuilder();
		// A new handler is created and loaded on every call, so each read costs a full load and
		// shows configuration changes made since the previous read.
		for (SourceData source : getSourceHandlerAndLoadSources(dataModulesData, null).getSourcesData().getSourcesList()) {
			// Each source gives one line ending in '\n', for example "src1: Library\n"; with no
			// sources the result is an empty string.
			result.append(source.getIdentifier()).append(": ").append(source.getName()).append('\n');
		}
		return result.toString();
	}

	/**
	 * Creates the handler of the selected sources data module map and loads all sources with it.
	 * @param parentWebContext the context that resolves the variables of the configuration; null
	 * for the context of the data modules handler
	 */
	public static SourcesHandler getSourceHandlerAndLoadSources(DataModulesData dataModulesData, WebContext parentWebContext) throws Exception {
		// A non-null parentWebContext wins; otherwise the data modules handler's own parent
		// context resolves the variables.
		return SourcesHandler.createAndLoad(dataModulesData.getSelectedSourcesMap(),
				parentWebContext != null ? parentWebContext : dataModulesData.getDataModulesHandler().getParentWebContext());
	}
}
