package com.soldetix.muse.proxy.handler.web.context.application.conf.model;

import com.soldetix.ice.util.ICEXmlUtil;
import com.soldetix.muse.proxy.Constants;
import com.soldetix.muse.proxy.core.ProxyUtil;
import com.soldetix.muse.proxy.handler.web.context.application.conf.DataModulesHandler;
import com.soldetix.muse.proxy.handler.web.context.application.conf.impl.DataModulesHandlerXml;
import com.soldetix.muse.proxy.handler.web.context.application.conf.impl.DataModulesSaverXml;
import com.soldetix.muse.proxy.jmx.ProxyMBeanUtil;
import com.soldetix.muse.proxy.jmx.application.AuthenticationGroups;
import com.soldetix.muse.proxy.jmx.application.Sources;
import com.soldetix.muse.proxy.jmx.application.SourcesGroups;

import java.io.IOException;

import javax.management.MBeanServer;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * This class contains methods for every kind of object (Sources, SourcesGroups, AuthenticationGroups)
 */
public class DataModulesData implements DataModulesDataMBean {
    private DataModulesHandler dataModulesHandler = null;
    /**
     * The data module type that will be selected by default to be used if
     * a data module type was not selected for any
     * Authentication Groups Data Module Index / SourcesGroups Data Module Index / sources Data Module Index
     */
    private String defaultDataModuleType = null;
    /**
     * The constructor creates all three indexes, but the setters accept any value, including null.
     */
    private AuthenticationGroupsDataModuleMapIndex authenticationGroups = null;
    private SourcesGroupsDataModuleMapIndex sourcesGroups = null;
    private SourcesDataModuleMapIndex sources = null;

    /**
     * The name of the DataModulesData MBean registration
     */
    private String mBeanRegistrationName = null;

    /**
     * Initializes an object of DataModulesData class
     */
    public DataModulesData() {
        authenticationGroups = new AuthenticationGroupsDataModuleMapIndex();
        sourcesGroups = new SourcesGroupsDataModuleMapIndex();
        sources = new SourcesDataModuleMapIndex();
    }

    public DataModulesHandler getDataModulesHandler() {
        return dataModulesHandler;
    }

    public void setDataModulesHandler(DataModulesHandler dataModulesHandler) {
        this.dataModulesHandler = dataModulesHandler;
    }

    @Override
    public String getDefaultDataModuleType() {
        return defaultDataModuleType;
    }

    public void setDefaultDataModuleType(String defaultDataModuleType) {
        this.defaultDataModuleType = defaultDataModuleType;
    }

    public AuthenticationGroupsDataModuleMapIndex getAuthenticationGroups() {
        return authenticationGroups;
    }

    public void setAuthenticationGroups(AuthenticationGroupsDataModuleMapIndex authenticationGroups) {
        this.authenticationGroups = authenticationGroups;
    }

    public SourcesGroupsDataModuleMapIndex getSourcesGroups() {
        return sourcesGroups;
    }

    public void setSourcesGroups(SourcesGroupsDataModuleMapIndex sourcesGroups) {
        this.sourcesGroups = sourcesGroups;
    }

    public SourcesDataModuleMapIndex getSources() {
        return sources;
    }

    public void setSources(SourcesDataModuleMapIndex sources) {
        this.sources = sources;
    }

    /**
     * Resolves the map for the authentication groups index; it throws if that index is null,
     * empty, or has no map of the selected type.
     */
    public DataModuleMap getSelectedAuthenticationGroupsMap() throws Exception {
        return getSelectedDataModuleMap(authenticationGroups);

    }

    public DataModuleMap getSelectedSourcesGroupsMap() throws Exception {
        return getSelectedDataModuleMap(sourcesGroups);

    }

    public DataModuleMap getSelectedSourcesMap() throws Exception {
        return getSelectedDataModuleMap(sources);

    }

    /**
     * Search for the selected data module map from the requested data modules map index as long as it's valid
     * @param current the data modules map index to search in
     * @return The map with the type selected
     * @throws Exception if the index is invalid or contains no map of the selected type
     */
    private DataModuleMap getSelectedDataModuleMap(DataModuleMapIndex current) throws Exception {
        // A null index, a null map list and an empty list are all rejected here with the same
        // message.
        if ((current == null) || (current.getDataModuleMapList() == null) || (current.getDataModuleMapList().size() == 0)) {
            throw new IOException("The provided Data Modules Mapping Index is null!");
        }

//      verify that the index contains at least one map
        if ((current.getDataModuleMapList() == null) || (current.getDataModuleMapList().size() == 0)) {
            throw new IOException("The provided Data Modules Mapping Index: \"" + current.getDataModuleType() + "\" do not contain any map!");
        }

//		the selected type
        String selectedType = defaultDataModuleType;
//		if the data module type is not empty for the current data module index, then it becomes selected type
        if ((current.getDataModuleType() != null) && (current.getDataModuleType().length() > 0)) {
            selectedType = current.getDataModuleType();
        }

//		verify if we have a selected type
        if ((selectedType == null) || (selectedType.length() == 0)) {
            throw new IOException("The provided Data Modules Mapping Index: \"" + current.getDataModuleType() + "\" do not contains a selected type and also we do not have a default type either!");
        }

//      find the map with the type selected to be used
        DataModuleMap currentAuthenticationGroupsMap = null;
        // Linear scan with case-sensitive equals. The first matching map wins, so a later map of
        // the same type is never returned. Maps with a null type are skipped.
        for (int i = 0; i < current.getDataModuleMapList().size(); i++) {
            currentAuthenticationGroupsMap = (DataModuleMap)current.getDataModuleMapList().get(i);
            if ((currentAuthenticationGroupsMap.getType() != null) && (currentAuthenticationGroupsMap.getType().equals(selectedType))) {
                return currentAuthenticationGroupsMap;
            }
        }

        throw new IOException("The provided Data Modules Mapping Index: \"" + current.getDataModuleType() + "\" does not contain the map with the type selected!");

    }

    /**
     * The name is stored before anything is registered, so unregisterMBean can rebuild the three
     * child names from it. If a later registration throws, the earlier ones stay registered.
     */
    public void registerMBean(MBeanServer mbeanServer, String rootObjectName) throws Exception {
        mBeanRegistrationName = rootObjectName + ",  name=DataModulesData";

        ProxyMBeanUtil.registerModelMBean(mbeanServer, DataModulesDataMBean.mBeanInfo, this, mBeanRegistrationName);

        ProxyMBeanUtil.registerModelMBean(mbeanServer, Sources.mBeanInfo, new Sources(this), mBeanRegistrationName + ",   name=Sources");
        ProxyMBeanUtil.registerModelMBean(mbeanServer, SourcesGroups.mBeanInfo, new SourcesGroups(this), mBeanRegistrationName + ",   name=SourcesGroups");
        ProxyMBeanUtil.registerModelMBean(mbeanServer, AuthenticationGroups.mBeanInfo, new AuthenticationGroups(this), mBeanRegistrationName + ",   name=AuthenticationGroups");

    }

    public void unregisterMBean(MBeanServer mbeanServer) throws Exception {
        // Calling this before registerMBean does nothing. The suffixes must match the ones built
        // in registerMBean exactly, including their spacing.
        if (mBeanRegistrationName == null) { return; }

        ProxyMBeanUtil.unregisterModelMBean(mbeanServer, mBeanRegistrationName);

        ProxyMBeanUtil.unregisterModelMBean(mbeanServer, mBeanRegistrationName + ",   name=Sources");
        ProxyMBeanUtil.unregisterModelMBean(mbeanServer, mBeanRegistrationName + ",   name=SourcesGroups");
        ProxyMBeanUtil.unregisterModelMBean(mbeanServer, mBeanRegistrationName + ",   name=AuthenticationGroups");

    }

    /**
     * Returns the HTML representation of the sources implemented by this
     * context.
     *
     * @return the HTML representation of the implemented sources
     */
    @Override
    public String getSourcesIndex() {
        // Each call rebuilds the XML from the current state and runs the transform again; nothing
        // is cached.
        return applyStylesheetOnDataModulesDataAsXmlDocument("DataModulesDataSources.xsl");
    }

    /**
     * Returns the HTML representation of the SourcesGroups implemented by this
     * context.
     *
     * @return the HTML representation of the implemented SourcesGroups
     */
    @Override
    public String getSourcesGroupsIndex() {
        return applyStylesheetOnDataModulesDataAsXmlDocument("DataModulesDataSourcesGroups.xsl");
    }

    /**
     * Returns the HTML representation of the AuthenticationGroups implemented by this
     * context.
     *
     * @return the HTML representation of the implemented AuthenticationGroups
     */
    @Override
    public String getAuthenticationGroupsIndex() {
        return applyStylesheetOnDataModulesDataAsXmlDocument("DataModulesDataAuthenticationGroups.xsl");
    }

    /**
     * Generates a XML document with the all DataModulesData structure
     */
    private Document getDataModulesDataAsXmlDocument() {

//      create a DataModulesHandlerXml used to save all the data
        DataModulesHandlerXml dataModulesHandler = new DataModulesHandlerXml(this);

//      create the saver for the data modules structure
        DataModulesSaverXml dataModulesSaverXml = new DataModulesSaverXml(dataModulesHandler);

//		create the temporary document where all the structure will be stored
        Document tmpDocument = ICEXmlUtil.createXmlDocument();

//      save only the DataModulesData structure
        dataModulesSaverXml.setDocument(tmpDocument);

        // Any save failure becomes a null document, and the caller turns that into "Error applying
        // stylesheet."; the exception detail is lost.
        try {
//          save    the structure
            dataModulesSaverXml.save();
        } catch (Exception e) {
            return null;
        }

//		get the saved element
        Element savedElement = dataModulesSaverXml.getSavedElement();

//		append the child to the document
        tmpDocument.appendChild(savedElement);

        return tmpDocument;

    }

    /**
     * Applies a stylesheet onto the structure obtained with the
     * getDataModulesDataAsXmlDocument() method.
     *
     * @param stylesheetName the full name of the stylesheet file to apply
     * @return the resulted structure after the transformation process
     */
    private String applyStylesheetOnDataModulesDataAsXmlDocument(String stylesheetName) {
        Document dataModulesDataAsXmlDocument = getDataModulesDataAsXmlDocument();
        if (dataModulesDataAsXmlDocument == null) {
            return "Error applying stylesheet.";
        } else {
//          find the stylesheet location
            String stylesheetLocation = dataModulesHandler.getParentWebContext().getJmxStylesheetLocation(stylesheetName);

            String result = ProxyUtil.applyXSLtoString(ICEXmlUtil.documentToString(dataModulesDataAsXmlDocument), stylesheetLocation, Constants.DEFAULT_STYLESHEETS_PARAMETERS_HASHTABLE);

            // A null transform result gives the same fixed text as a failed save, so the caller
            // cannot tell the two apart.
            return (result == null) ? "Error applying stylesheet." : result;
        }

    }

}
