package com.soldetix.muse.proxy.authentication;

import com.soldetix.muse.proxy.authentication.groups.model.AuthenticationModuleHandlerParametersData;

/**
 * Base class for proxy login module data handlers that read their
 * data from a configuration file.<br>
 */
public abstract class ProxyLoginModuleDataHandlerXml extends ProxyLoginModuleDataHandler
{
    public static final String USER_GROUP_NODE = "USER_GROUP";
    public static final String IDENTIFIER_NODE = "AUTHENTICATION_IDENTIFIER";

    /** configuration file path */
    private String configurationFilePath = null;

    /**
     * Creates a new login module data handler.<br>
     * @param authenticationIdentifier authentication module identifier.<br>
     * @param authenticationModuleHandlerParametersData module parameters.<br>
     */
    public ProxyLoginModuleDataHandlerXml(String authenticationIdentifier, AuthenticationModuleHandlerParametersData authenticationModuleHandlerParametersData)
    {
        super(authenticationIdentifier, authenticationModuleHandlerParametersData);

        // The super constructor runs first. The parameters object is dereferenced here, so a null
        // one fails construction. A non-String CONFIGURATION_FILE value throws ClassCastException.
        setConfigurationFilePath((String)authenticationModuleHandlerParametersData.getParameter("CONFIGURATION_FILE"));
    } //end ProxyLoginModuleDataHandlerXml()

    /**
     * Returns the configuration file path.
     * @return configuration file path
     */
    public String getConfigurationFilePath()
    {
        return configurationFilePath;
    } //end getConfigurationFilePath()

    /**
     * Sets the configuration file path.
     * @param configurationFilePath configuration file path
     */
    public void setConfigurationFilePath(String configurationFilePath)
    {
        // Public, so the path can be changed after construction.
        this.configurationFilePath = configurationFilePath;
    } //end setConfigurationFilePath()
}
