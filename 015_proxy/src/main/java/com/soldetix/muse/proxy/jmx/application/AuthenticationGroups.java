/*
 * Exposes an application's authentication groups over JMX as one read-only text attribute. Each
 * read goes through a static helper that reflectively creates the configured
 * AuthenticationGroupsHandler, passes it the configuration parameters and a parent web context,
 * and loads the groups. The same helper is public so that other code can obtain a loaded handler
 * in the same way.
 */
package com.soldetix.muse.proxy.jmx.application;

import com.soldetix.muse.proxy.authentication.groups.AuthenticationGroupsHandler;
import com.soldetix.muse.proxy.authentication.groups.model.AuthenticationGroupData;
import com.soldetix.muse.proxy.authentication.groups.model.AuthenticationGroupsData;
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
 * The JMX view of the authentication groups of an application web module.
 */
public class AuthenticationGroups {

	/**
	 * One read-only String attribute routed to getAuthenticationGroups, which is marked INFO; no
	 * constructors or notifications are described.
	 */
	public static final ModelMBeanInfo mBeanInfo = new ModelMBeanInfoSupport(
		"AuthenticationGroups",
		"The authentication groups of the application",
		new ModelMBeanAttributeInfo[] {
			new ModelMBeanAttributeInfo("AUTHENTICATION_GROUPS", "java.lang.String",
				"The authentication groups, one \"identifier: name -> sources group\" a line.",
				true, false, false,
				new DescriptorSupport("name=AUTHENTICATION_GROUPS", "descriptorType=attribute", "getMethod=getAuthenticationGroups"))
		},
		new ModelMBeanConstructorInfo[] {},
		new ModelMBeanOperationInfo[] {
			new ModelMBeanOperationInfo("getAuthenticationGroups", "Retrieves the authentication groups.", null, "java.lang.String", MBeanOperationInfo.INFO)
		},
		new ModelMBeanNotificationInfo[] {});

	/**
	 * Holds the data-module selection that each read uses to find the handler class and its
	 * parameters.
	 */
	private DataModulesData dataModulesData = null;

	public AuthenticationGroups(DataModulesData dataModulesData) {
		this.dataModulesData = dataModulesData;
	}

	/**
	 * Builds and loads a fresh handler on every call, so each read reflects the current data. Each
	 * group becomes one line of the form "identifier: name -> sources group", and an empty group
	 * list gives the empty string. Any failure while creating or loading the handler is thrown to
	 * the caller.
	 */
	public String getAuthenticationGroups() throws Exception {
		StringBuilder result = new StringBuilder();
		for (AuthenticationGroupData group : getAuthenticationGroupsHandlerAndLoadAuthenticationGroups(dataModulesData, null).getAuthenticationGroupsData().getAuthenticationGroupDataList()) {
			result.append(group.getIdentifier()).append(": ").append(group.getName())
				.append(" -> ").append(group.getSourcesGroupIdentifier()).append('\n');
		}
		return result.toString();
	}

	/**
	 * Creates the handler of the selected authentication groups data module map and loads all
	 * groups with it.
	 * @param parentWebContext the context that resolves the variables of the configuration; null
	 * for the context of the data modules handler
	 */
	public static AuthenticationGroupsHandler getAuthenticationGroupsHandlerAndLoadAuthenticationGroups(DataModulesData dataModulesData, WebContext parentWebContext) throws Exception {
		DataModuleMap map = dataModulesData.getSelectedAuthenticationGroupsMap();
		// The selected class must have a public constructor taking AuthenticationGroupsData; a
		// missing class or constructor throws, and a class that is not an
		// AuthenticationGroupsHandler fails with ClassCastException in the cast below.
		Constructor<?> constructor = Class.forName(map.getClassName()).getConstructor(new Class[] { AuthenticationGroupsData.class });
		AuthenticationGroupsHandler handler = (AuthenticationGroupsHandler) constructor.newInstance(new Object[] { new AuthenticationGroupsData() });
		// The parameters and the parent context are set before load(), which runs last, so loading
		// sees both.
		handler.setConfigurationParameters(map.getConfigurationParameters());
		// With a null argument, the context comes from the data modules handler.
		handler.setParentWebContext(parentWebContext != null ? parentWebContext : dataModulesData.getDataModulesHandler().getParentWebContext());
		handler.load();
		return handler;
	}
}
