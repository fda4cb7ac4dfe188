/*
 * Publishes, through a JMX model MBean, a read-only listing of the sources groups of an
 * application's data modules with the number of sources in each. Reading the SOURCES_GROUPS
 * attribute calls getSourcesGroups, which builds and loads a fresh groups handler each time. The
 * handler class is not fixed: the selected sources groups map names it, reflection creates it, and
 * it is then given its parameters and context before load runs.
 */
package com.soldetix.muse.proxy.jmx.application;

import com.soldetix.muse.proxy.application.sources.configuration.SourcesGroupsHandler;
import com.soldetix.muse.proxy.application.sources.model.SourcesGroupData;
import com.soldetix.muse.proxy.application.sources.model.SourcesGroupsData;
import com.soldetix.muse.proxy.handler.web.context.WebContext;
import com.soldetix.muse.proxy.handler.web.context.application.conf.model.DataModuleMap;
import com.soldetix.muse.proxy.handler.web.context.application.conf.model.DataModulesData;

import java.lang.reflect.Constructor;

import javax.management.MBeanOperationInfo;
import javax.management.modelmbean.DescriptorSupport;
import javax.management.modelmbean.ModelMBeanAttributeInfo;
import javax.management.modelmbean.ModelMBeanConstructorInfo;
import javax.management.modelmbean.ModelMBeanInfo;
import javax.management.modelmbean.ModelMBeanInfoSupport;
import javax.management.modelmbean.ModelMBeanNotificationInfo;
import javax.management.modelmbean.ModelMBeanOperationInfo;

/**
 * The JMX view of the sources groups of an application web module.
 */
public class SourcesGroups {

	/**
	 * The getMethod entry of the attribute descriptor names getSourcesGroups, so the operation of
	 * that name is listed as well.
	 */
	public static final ModelMBeanInfo mBeanInfo = new ModelMBeanInfoSupport(
		"SourcesGroups",
		"The sources groups of the application",
		new ModelMBeanAttributeInfo[] {
			new ModelMBeanAttributeInfo("SOURCES_GROUPS", "java.lang.String",
				"The sources groups, one \"identifier: name (number of sources)\" a line.",
				true, false, false,
				new DescriptorSupport("name=SOURCES_GROUPS", "descriptorType=attribute", "getMethod=getSourcesGroups"))
		},
		new ModelMBeanConstructorInfo[] {},
		new ModelMBeanOperationInfo[] {
			new ModelMBeanOperationInfo("getSourcesGroups", "Retrieves the sources groups.", null, "java.lang.String", MBeanOperationInfo.INFO)
		},
		new ModelMBeanNotificationInfo[] {});

	private DataModulesData dataModulesData = null;

	public SourcesGroups(DataModulesData dataModulesData) {
		this.dataModulesData = dataModulesData;
	}

	public String getSourcesGroups() throws Exception {
		StringBuilder result = new StringBuilder();
		// The handler is created and loaded anew on every read, so the listing follows the current
		// configuration.
		for (SourcesGroupData group : getSourcesGroupsHandlerAndLoadSourcesGroups(dataModulesData, null).getSourcesGroupsData().getGroups()) {
			// Each group yields one line, for example a group "g1" named "Main" with three sources
			// gives "g1: Main (3)"; no groups give an empty string.
			result.append(group.getIdentifier()).append(": ").append(group.getName())
				.append(" (").append(group.getSources().getSourcesList().size()).append(")\n");
		}
		return result.toString();
	}

	/**
	 * Creates the handler of the selected sources groups data module map and loads all groups
	 * with it.
	 * @param parentWebContext the context that resolves the variables of the configuration; null
	 * for the context of the data modules handler
	 */
	public static SourcesGroupsHandler getSourcesGroupsHandlerAndLoadSourcesGroups(DataModulesData dataModulesData, WebContext parentWebContext) throws Exception {
		// This map supplies both the handler class name and its configuration parameters.
		DataModuleMap map = dataModulesData.getSelectedSourcesGroupsMap();
		// The class must be loadable, have a public constructor taking exactly (SourcesGroupsData,
		// DataModuleMap) and be a SourcesGroupsHandler; otherwise reflection or the cast throws
		// and the exception reaches the caller.
		Constructor<?> constructor = Class.forName(map.getClassName()).getConstructor(new Class[] { SourcesGroupsData.class, DataModuleMap.class });
		// The handler gets an empty groups container to fill, and the selected sources map, not
		// the groups map, as its second argument.
		SourcesGroupsHandler handler = (SourcesGroupsHandler) constructor.newInstance(new Object[] { new SourcesGroupsData(), dataModulesData.getSelectedSourcesMap() });
		// Parameters and the parent context are set before load is called, so both are in place
		// when loading runs.
		handler.setConfigurationParameters(map.getConfigurationParameters());
		// A non-null parentWebContext wins; otherwise the data modules handler's parent context
		// resolves the variables.
		handler.setParentWebContext(parentWebContext != null ? parentWebContext : dataModulesData.getDataModulesHandler().getParentWebContext());
		handler.load();
		return handler;
	}
}
