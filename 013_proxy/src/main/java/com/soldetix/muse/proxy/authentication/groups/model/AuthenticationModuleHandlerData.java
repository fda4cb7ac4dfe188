package com.soldetix.muse.proxy.authentication.groups.model;

/**
 * Object that encapsulates authentication module data.
 */
public class AuthenticationModuleHandlerData
{
    /** class name */
    private String className = null;
    /** parameters */
    private AuthenticationModuleHandlerParametersData parameters = null;

    /**
     * Creates a new authentication module data.
     */
    public AuthenticationModuleHandlerData()
    {
        // Created eagerly and never reassigned. The parameter methods never dereference null, and
        // getParameters() never returns null.
        parameters = new AuthenticationModuleHandlerParametersData();
    }

    /**
     * Returns the class name.
     * @return class name
     */
    public String getClassName()
    {
        return className;
    }

    /**
     * Sets the class name.
     * @param className class name
     */
    public void setClassName(String className)
    {
        this.className = className;
    }

    /**
     * Gets the parameter with the specified key from the authentication module data parameters.
     * @param moduleParameterKey authentication module parameter key
     * @return parameter with the specified key
     */
    public Object getParameter(String moduleParameterKey)
    {
        // Null keys stop here, so the underlying parameters never see them. A lookup returns null,
        // and a store is silently ignored.
        if(moduleParameterKey == null)
        {
            return null;
        }

        return parameters.getParameter(moduleParameterKey);
    }

    /**
     * Sets a parameter with a specified key and value.
     * @param moduleParameterKey parameter key
     * @param moduleParameterValue parameter value
     */
    public void setParameter(String moduleParameterKey, Object moduleParameterValue)
    {
        if(moduleParameterKey == null)
        {
            return;
        }
        parameters.setParameter(moduleParameterKey, moduleParameterValue);
    }

    /**
     * Returns authentication module data parameters.
     * @return authentication module data parameters
     */
    public AuthenticationModuleHandlerParametersData getParameters()
    {
        // Returns the held instance itself, so changes through it affect this data.
        return parameters;
    }
}
