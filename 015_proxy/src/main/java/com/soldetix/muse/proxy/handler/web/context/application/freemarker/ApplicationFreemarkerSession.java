package com.soldetix.muse.proxy.handler.web.context.application.freemarker;

import com.soldetix.muse.proxy.handler.web.freemarker.FreemarkerSession;

/**
 * All application specific objects should be placed in this class. 
 * Any information stored in this class can be rendered via Freemarker.
 */
public class ApplicationFreemarkerSession extends FreemarkerSession {

    /**
     * Every field starts as null, so a template sees no value until the matching setter has been
     * called.
     */
    private String authenticationTimeoutAlertWindowDuration = null;
    private String authenticationTimeoutAlertWindowType = null;
    private String sourcesGroupIdentifier = null;
    private String sourcesGroupName = null;
    private String groupID = null;

    public ApplicationFreemarkerSession() {
        super();
    }

    /**
     * Returns the sources group identifier.
     * @return the sources group identifier.
     */
    public String getSourcesGroupIdentifier() {
        return sourcesGroupIdentifier;
    }

    /**
     * Sets or unsets (as null) the sources group identifier.
     * @param sourcesGroupIdentifier sources group identifier or null.
     */
    public void setSourcesGroupIdentifier(String sourcesGroupIdentifier) {
        this.sourcesGroupIdentifier= sourcesGroupIdentifier;
    }

    /**
     * Return the sources group name. 
     * @return the sources group name.
     */
    public String getSourcesGroupName() {
        return sourcesGroupName;
    }


    /**
     * Sets or unsets (as null) the sources group name.
     * @param sourcesGroupName sources group name or null.
     */
    public void setSourcesGroupName(String sourcesGroupName) {
        this.sourcesGroupName= sourcesGroupName;
    }
    
    /**
     * Return the groupID. 
     * @return the groupID.
     */
    public String getGroupID() {
        return groupID;
    }
    
    /**
     * Sets or unsets (as null) the groupID.
     * @param groupID groupID or null.
     */
    public void setGroupID(String groupID) {
        this.groupID = groupID;
    }

     /**
     * Return the AuthenticationTimeoutAlertWindow Duration. 
     * @return the AuthenticationTimeoutAlertWindowDuration.
     */
    public String getAuthenticationTimeoutAlertWindowDuration() {
    	
        return authenticationTimeoutAlertWindowDuration;
    }
    
    
    /**
     * Sets the AuthenticationTimeoutAlertWindowDuration, stored as a string.
     * @param authenticationTimeoutAlertWindowDuration AuthenticationTimeoutAlertWindowDuration.
     */
    public void setAuthenticationTimeoutAlertWindowDuration(long authenticationTimeoutAlertWindowDuration) {
    	
    	// Concatenating with "" turns the long into its decimal text, e.g. 30000 becomes "30000".
    	// Once set, this value can never go back to null because the setter takes a primitive.
    	this.authenticationTimeoutAlertWindowDuration  = "" + authenticationTimeoutAlertWindowDuration;
    }
    
	
    /**
     * Return the AuthenticationTimeoutAlertWindow Type. 
     * @return the AuthenticationTimeoutAlertWindowType.
     */
    public String getAuthenticationTimeoutAlertWindowType() {
    	
        return authenticationTimeoutAlertWindowType;
    }

	
    /**
     * Sets or unsets (as null) the AuthenticationTimeoutAlertWindowType.
     * @param authenticationTimeoutAlertWindowType AuthenticationTimeoutAlertWindowType or null.
     */
    public void setAuthenticationTimeoutAlertWindowType(String authenticationTimeoutAlertWindowType) {
    	
    	this.authenticationTimeoutAlertWindowType = authenticationTimeoutAlertWindowType;
    }
    

    //the user identifier used for logging
    private String logUserID = null;
    
    
    /**
     * Returns the logUserID.
     * @return the logUserID.
     */
    public String getLogUserID() {
        return logUserID;
    }

    /**
     * Sets or unsets (as null) the log user id
     * @param logUserID log user id or null
     */
    public void setLogUserID(String logUserID) {
        // Null is accepted and clears any previous value.
        this.logUserID= logUserID;
    }
    
}
