package com.soldetix.muse.proxy.authentication.groups.impl;

import com.soldetix.ice.util.ICEXmlUtil;
import com.soldetix.muse.proxy.authentication.AuthenticationLevel;
import com.soldetix.muse.proxy.authentication.groups.model.AuthenticationData;
import com.soldetix.muse.proxy.authentication.groups.model.AuthenticationGroupData;
import com.soldetix.muse.proxy.authentication.groups.model.AuthenticationModuleHandlerData;
import com.soldetix.muse.proxy.authentication.rules.impl.AuthenticationRulesFilterXml;
import com.soldetix.muse.proxy.authentication.rules.model.AuthenticationRulesData;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.Objects;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * It is used to extract the Authentication Groups configuration data from an 
 * xml file. 
 */
public class AuthenticationGroupsFilterXml {

    /**
     * The constant that defines the name of the action parameter used to provide the desired authentication group identifier.
     */
	public static final String AUTHENTICATION_GROUP_IDENTIFIER_ACTION_PARAMETER = "AUTHENTICATION_GROUP_IDENTIFIER";
	
    /**
    * Holds a {@link AuthenticationGroupsHandlerXml} class instance to which is linked this class.
    * This instance is initialized in the class constructor.
    * Could not be <code>null</code>.
    */
	private AuthenticationGroupsHandlerXml parent = null;

	/**
	* An internal variable used to keep temporary the identifier of the current authentication group.
	*/
    private String authenticationGroupIdentifier = null;

	/**
	* The class's constructor.
	*
	* @param parent the {@link AuthenticationGroupsHandlerXml} class instance to which is linked this class.
	*/
	public AuthenticationGroupsFilterXml(AuthenticationGroupsHandlerXml parent){
		// filter dereferences parent without a check, so it must not be null.
		this.parent = parent;
	}


	/**
	* This method is used to extract the Authentication Groups configuration data from an 
	* xml file. At the end of this method's execution, a {@link AuthenticationGroupData}
	* class instance, that contain the needed Authentication Groups configuration data, 
	* is stored into a parent's {@link AuthenticationGroupsData} class instance.
	*
	* @param configurationFilePath the file path to the Authentication Groups configuration file.
	* @exception Exception if the proxy don't succeed to load the authentication data from the 
	* Authentication Groups configuration file.
	*/
	public void filter(String configurationFilePath) throws Exception {

		// The field is assigned only when the map exists. With no action parameters, a second
		// filter call on the same instance keeps the identifier from the first call. A value under
		// this key that is not a String fails the cast.
		if( this.parent.getActionParameters() != null ) {
	        this.authenticationGroupIdentifier = (String) this.parent.getActionParameters().get( AuthenticationGroupsFilterXml.AUTHENTICATION_GROUP_IDENTIFIER_ACTION_PARAMETER );
		}

		if (configurationFilePath == null){
			throw new IOException("Invalid Authentication Groups configuration file: \"null\".");
		}
		// Variables are resolved only after the null check. The existence test and every later
		// error message use the resolved path.
		configurationFilePath = parent.getParentWebContext().resolveVariables(configurationFilePath);
		File configurationFile = new File(configurationFilePath);
		if (!configurationFile.exists()){
			throw new IOException("The Authentication Groups configuration file: \"" + configurationFilePath +"\" cannot be found.");
		}
		//creating the Document object
		Document configurationDocument = null;
		try {
			configurationDocument = ICEXmlUtil.createXmlDocument(configurationFile, false);
		} catch (Exception e){
			// Any parse failure becomes an IOException carrying only the message text. The
			// original exception is not kept as the cause.
			throw new IOException("Invalid \"" + configurationFilePath + "\" XML Authentication Groups configuration file: " + e.getMessage());
		}        

        // A single instance collects the chosen group. It is reset between non-matching groups and
        // is handed to the parent only at the end of filter.
        AuthenticationGroupData authenticationGroupData = new AuthenticationGroupData();

        String defaultAuthenticationGroupIdentifier = ICEXmlUtil.getTagValue(configurationDocument, "DEFAULT_AUTHENTICATION_GROUP");
        // The default identifier and the USE_FIRST_AUTHENTICATED_GROUP flag are stored on the
        // parent before any group is validated. They stay set even when parsing later throws.
        this.parent.getAuthenticationGroupsData().setDefaultAuthenticationGroupIdentifier(defaultAuthenticationGroupIdentifier);

        String useFirstAuthenticatedGroup = ICEXmlUtil.getTagValue(configurationDocument, "USE_FIRST_AUTHENTICATED_GROUP");
        // Boolean.valueOf gives true only for "true" in any letter case. A missing tag (null),
        // "yes" or "1" all give false.
        this.parent.getAuthenticationGroupsData().setUseFirstAuthenticatedGroup(Boolean.valueOf(useFirstAuthenticatedGroup));

		// A blank or missing request falls back to DEFAULT_AUTHENTICATION_GROUP, so this must run
		// after the default is read above. If both are blank, loading fails.
		if (this.authenticationGroupIdentifier == null || this.authenticationGroupIdentifier.trim().isEmpty()) {
	        this.authenticationGroupIdentifier = this.parent.getAuthenticationGroupsData().getDefaultAuthenticationGroupIdentifier();
			if (this.authenticationGroupIdentifier == null || this.authenticationGroupIdentifier.trim().isEmpty()) {
				throw new IOException("Invalid \"" + configurationFilePath + "\" XML Authentication Groups configuration file: The \"/ICE-CONFIG/DEFAULT_AUTHENTICATION_GROUP\" field is undefined.");
			}
		}

        //obtain the document's root element
		Element documentRootElement = configurationDocument.getDocumentElement();
        parseRootElement(authenticationGroupData, documentRootElement, configurationFilePath);

        // An identifier is set only when a group matched the requested one. If no group matches,
        // nothing is added and no error is raised.
        if (authenticationGroupData.getIdentifier() != null && !authenticationGroupData.getIdentifier().trim().isEmpty()) {
            this.parent.getAuthenticationGroupsData().addAuthenticationGroup(authenticationGroupData);
        }
	}



	/**
	* This is a private class method used to parse the provided document's root element ({@link Node} type).
	*
	* @param authenticationGroupData a {@link AuthenticationGroupData} class instance that expels 
	* an authentication source and that completely describe it.
	* @param rootElement a {@link Element} class instance that expels the provided configuration file 
	* document's root element ("ICE-CONFIG/".. tag).
	* @param configurationFilePath the file path of the Authentication Groups configuration file.
	*
	* @exception Exception if the proxy failed to parse the document's root element.
	*/
	private void parseRootElement(AuthenticationGroupData authenticationGroupData, Element rootElement, String configurationFilePath) throws Exception {

		//obtain root element's child
		Node currentNode = rootElement.getFirstChild();
		// Only element children are examined. Text, comments and unknown element names at the root
		// are skipped without error.
		String currentNodeName = null;
		//for every root element's child...
		while (currentNode != null) {
			//obtain the current node type
			short nodeType = currentNode.getNodeType();

			if (nodeType == Node.ELEMENT_NODE) {
				//obtain the current node name
				currentNodeName = currentNode.getNodeName();

				// Every AUTHENTICATION_GROUPS element is parsed into the same data object. A later
				// one is still walked after an earlier one found the match, and a non-matching
				// group inside it clears that result.
				if ("AUTHENTICATION_GROUPS".equals(currentNodeName)) {
					Element authenticationGroupsElement = (Element)currentNode;
					parseAuthenticationGroups(authenticationGroupData, authenticationGroupsElement, configurationFilePath);
				}
			}
			//step to the next root element's child
			currentNode = currentNode.getNextSibling();
		}
	}



	/**
	* This is a private class method used to parse the "AUTHENTICATION_GROUPS" element ({@link Node} type).
	*
	* @param authenticationGroupData a {@link AuthenticationGroupData} class instance that expels 
	* an authentication source and that completely describe it.
	* @param authenticationGroupsElement a {@link Element} class instance that expels the provided configuration
	* file document's "AUTHENTICATION_GROUPS" element ("AUTHENTICATION_GROUPS" tag).
	* @param configurationFilePath the file path of the Authentication Groups configuration file.
	*
	* @exception Exception if the proxy failed to parse the document's "AUTHENTICATION_GROUPS" element.
	*/
	private void parseAuthenticationGroups(AuthenticationGroupData authenticationGroupData, Element authenticationGroupsElement, String configurationFilePath) throws Exception {

		//obtain the "AUTHENTICATION_GROUPS" element's child
		Node currentNode = authenticationGroupsElement.getFirstChild();
		String currentNodeName = null;
		// Stays false when no group matches. Parsing then simply ends without adding anything.
		boolean foundAuthenticationGroup = false;

		//for every "AUTHENTICATION_GROUPS" element's child...
		while (currentNode != null) {
			//obtain the current node type
			short nodeType = currentNode.getNodeType();

			if (nodeType == Node.ELEMENT_NODE) {
				//obtain the current node name
				currentNodeName = currentNode.getNodeName();

				//if is the "AUTHENTICATION_GROUP" element
				if ("AUTHENTICATION_GROUP".equals(currentNodeName)) {
					Element authenticationGroupElement = (Element)currentNode;
					foundAuthenticationGroup = parseAuthenticationGroup(authenticationGroupData, authenticationGroupElement, configurationFilePath);

					// Only the first group whose IDENTIFIER matches is used. Later groups with the
					// same identifier are never read.
					if( foundAuthenticationGroup == true ) {
						break;
					}
				}//end if "AUTHENTICATION_GROUP"
			}//end if element
			//step to the next "AUTHENTICATION_GROUPS" element's child
			currentNode = currentNode.getNextSibling();
		}//end while
	}



	/**
	* This is a private class method used to parse the "AUTHENTICATION_GROUP" element ({@link Node} type).
	*
	* @param authenticationGroupData a {@link AuthenticationGroupData} class instance that expels 
	* an authentication source and that completely describe it.
	* @param authenticationGroupElement a {@link Element} class instance that expels the provided configuration 
	* file document's "AUTHENTICATION_GROUP" element ("AUTHENTICATION_GROUP" tag).
	* @param configurationFilePath the file path of the Authentication Groups configuration file.
	*
	* @exception Exception if the proxy failed to parse the document's "AUTHENTICATION_GROUP" element.
	*/
	private boolean parseAuthenticationGroup(AuthenticationGroupData authenticationGroupData, Element authenticationGroupElement, String configurationFilePath) throws Exception 
	{
        boolean foundAuthenticationGroup = false;

		//obtain the "AUTHENTICATION_GROUP" element's child
		Node currentNode = authenticationGroupElement.getFirstChild();
		String currentNodeName = null;

		//for every "AUTHENTICATION_GROUP" element's child...
		while (currentNode != null) {
			//obtain the current node type
			short nodeType = currentNode.getNodeType();

			if (nodeType == Node.ELEMENT_NODE) {
				//obtain the current node name
				currentNodeName = currentNode.getNodeName();

				//if is the "IDENTIFIER" element
				if ("IDENTIFIER".equals(currentNodeName)) {
					//obtain the authentication group identifier's value
					String identifier = ICEXmlUtil.getNodeValue(currentNode).trim();
					// The value is trimmed first, so a whitespace-only IDENTIFIER is rejected as
					// empty, not treated as missing.
					if (identifier.isEmpty()){
						throw new IOException("The \"/ICE-CONFIG/AUTHENTICATION_GROUPS/AUTHENTICATION_GROUP/IDENTIFIER\" field value is empty in the \"" + configurationFilePath + "\" configuration file.");
					}
                    // The requested identifier is never null here, because filter either falls
                    // back to the default or throws. The comparison is exact and case-sensitive,
                    // and only the XML side is trimmed. A requested value of " lib1 " therefore
                    // never matches an IDENTIFIER of "lib1". A second IDENTIFIER in the same group
                    // with a different value also lands here and discards the group.
                    if( !this.authenticationGroupIdentifier.equals(identifier) ) {
                        // The same data object is reused for the next group. Values taken from
                        // this group's children that came before IDENTIFIER, such as NAME or
                        // INTERFACE_OPTIONS, are cleared here. Returning early also skips the
                        // required-field checks below, so the rest of a non-matching group is
                        // never validated.
                        authenticationGroupData.clear();
                        return false;
                    }

                    foundAuthenticationGroup = true;
					//store the obtained parameter value
					authenticationGroupData.setIdentifier(identifier);

					//if is the "NAME" element
				}else if ("NAME".equals(currentNodeName)) {
					//obtain the authentication group name
					String name = ICEXmlUtil.getNodeValue(currentNode).trim();
					if (name.isEmpty()){
						throw new IOException("The \"/ICE-CONFIG/AUTHENTICATION_GROUPS/AUTHENTICATION_GROUP/NAME\" field value is empty in the \"" + configurationFilePath + "\" configuration file.");
					}
					//store the obtained parameter value
					authenticationGroupData.setName(name);

					//if is the "SOURCES_GROUP_IDENTIFIER" element
				}else if ("SOURCES_GROUP_IDENTIFIER".equals(currentNodeName)) {
					//obtain the authentication groups source identifier
					String sourcesGroupIdentifier = ICEXmlUtil.getNodeValue(currentNode).trim();
					if (sourcesGroupIdentifier.isEmpty()){
						throw new IOException("The \"/ICE-CONFIG/AUTHENTICATION_GROUPS/AUTHENTICATION_GROUP/SOURCES_GROUP_IDENTIFIER\" field value is empty in the \"" + configurationFilePath + "\" configuration file.");
					}
					//store the obtained parameter value
					authenticationGroupData.setSourcesGroupIdentifier(sourcesGroupIdentifier);

					//if is the "LOGIN_RELATIVE_PATH" element
				}else if ("LOGIN_RELATIVE_PATH".equals(currentNodeName)) {
					//obtain the authentication group login relative path
					String loginPath = ICEXmlUtil.getNodeValue(currentNode).trim();
					if (loginPath.isEmpty()){
						throw new IOException("The \"/ICE-CONFIG/AUTHENTICATION_GROUPS/AUTHENTICATION_GROUP/LOGIN_RELATIVE_PATH\" field value is empty in the \"" + configurationFilePath + "\" configuration file.");
					}
					//store the obtained parameter value
					authenticationGroupData.setLoginRelativePath(loginPath);

					//if is the "INTERFACE_OPTIONS" element
				}else if ("INTERFACE_OPTIONS".equals(currentNodeName)) {
					Element interfaceOptionNode = (Element)currentNode;
					parseInterfaceOptions(authenticationGroupData, interfaceOptionNode, configurationFilePath);

					//if is the "AUTHENTICATIONS" element
				}else if ("AUTHENTICATIONS".equals(currentNodeName)) {
					Element authenticationNode = (Element)currentNode;
					parseAuthentications(authenticationGroupData, authenticationNode, configurationFilePath);
				}//end if "AUTHENTICATIONS" element

			}//end if element
			//step to the next "AUTHENTICATION_GROUP" element's child
			currentNode = currentNode.getNextSibling();
		}//end while

		// These checks are reached for the matching group, and also for a group that has no
		// IDENTIFIER element. LOGIN_RELATIVE_PATH and INTERFACE_OPTIONS are optional and are not
		// checked here.
		if (authenticationGroupData.getIdentifier() == null){
			throw new IOException("The \"/ICE-CONFIG/AUTHENTICATION_GROUPS/AUTHENTICATION_GROUP/IDENTIFIER\" field is missing from the \"" + configurationFilePath + "\" configuration file.");
		}

		if (authenticationGroupData.getName() == null){
			throw new IOException("The \"/ICE-CONFIG/AUTHENTICATION_GROUPS/AUTHENTICATION_GROUP/NAME\" field is missing from the \"" + configurationFilePath + "\" configuration file.");
		}

		if (authenticationGroupData.getSourcesGroupIdentifier() == null){
			throw new IOException("The \"/ICE-CONFIG/AUTHENTICATION_GROUPS/AUTHENTICATION_GROUP/SOURCES_GROUP_IDENTIFIER\" field is missing from the \"" + configurationFilePath + "\" configuration file.");
		}

		// The caller stops scanning groups at the first true.
		return foundAuthenticationGroup;
	}




	/**
	* This is a private class method used to parse the "AUTHENTICATIONS" element ({@link Node} type).
	*
	* @param authenticationGroupData a {@link AuthenticationGroupData} class instance that expels 
	* an authentication source and that completely describe it.
	* @param authenticationNode a {@link Element} class instance that expels the provided configuration 
	* file document's "AUTHENTICATIONS" element ("AUTHENTICATIONS" tag).
	* @param configurationFilePath the file path of the Authentication Groups configuration file.
	*
	* @exception Exception if the proxy failed to parse the document's "AUTHENTICATIONS" element.
	*/
	private void parseAuthentications(AuthenticationGroupData authenticationGroupData, Element authenticationNode, String configurationFilePath) throws Exception {

		//obtain the "AUTHENTICATIONS" element's child
		Node currentNode = authenticationNode.getFirstChild();
		String currentNodeName = null;

		//for every "AUTHENTICATIONS" element's child...
		while (currentNode != null) {
			//obtain the current node type
			short nodeType = currentNode.getNodeType();

			if (nodeType == Node.ELEMENT_NODE) {
				//obtain the current node name
				currentNodeName = currentNode.getNodeName();

				//if is the "AUTHENTICATION" element
				if ("AUTHENTICATION".equals(currentNodeName)) {
					Element moduleNode = (Element)currentNode;
					parseAuthentication(authenticationGroupData, moduleNode, configurationFilePath);
				}
				else if ("PRE".equals(currentNodeName)) {
					AuthenticationRulesData rules = AuthenticationRulesFilterXml.parseAuthenticationRules((Element)currentNode, configurationFilePath);
					// A null result leaves any rules set by an earlier PRE element in place. With
					// several PRE elements, the last non-null result is kept.
					if( Objects.nonNull(rules) ) { authenticationGroupData.setPreAuthenticationRulesData(rules); }
				}

			}//end if element
			//step to the next "AUTHENTICATIONS" element's child
			currentNode = currentNode.getNextSibling();
		}//end while
	}



	/**
	* This is a private class method used to parse the "AUTHENTICATION" element ({@link Node} type).
	*
	* @param authenticationGroupData a {@link AuthenticationGroupData} class instance that expels 
	* an authentication source and that completely describe it.
	* @param authenticationNode a {@link Element} class instance that expels the provided configuration file  
	* document's "AUTHENTICATION" element ("AUTHENTICATION" tag).
	* @param configurationFilePath the file path of the Authentication Groups configuration file.
	*
	* @exception Exception if the proxy failed to parse the document's "AUTHENTICATION" element.
	*/
	private void parseAuthentication(AuthenticationGroupData authenticationGroupData, Element authenticationNode, String configurationFilePath) throws Exception {

		AuthenticationData authenticationData = new AuthenticationData();

		//obtain the "AUTHENTICATION" element's child
		Node currentNode = authenticationNode.getFirstChild();
		String currentNodeName = null;

		//for every "AUTHENTICATION" element's child...
		while (currentNode != null) {
			//obtain the current node type
			short nodeType = currentNode.getNodeType();

			if (nodeType == Node.ELEMENT_NODE ) {
				//obtain the current node name
				currentNodeName = currentNode.getNodeName();

				//if is the "IDENTIFIER" element
				if ("IDENTIFIER".equals(currentNodeName)) {
					//obtain the authentication module identifier's value
					String identifier = ICEXmlUtil.getNodeValue(currentNode).trim();
					if (identifier.isEmpty()){
						throw new IOException("The \"/ICE-CONFIG/AUTHENTICATION_GROUPS/AUTHENTICATION_GROUP/AUTHENTICATIONS/AUTHENTICATION/IDENTIFIER\" field value is empty in the \"" + configurationFilePath + "\" configuration file.");
					}
					//store the obtained value
					authenticationData.setIdentifier(identifier);

					//if is the "LEVEL" element
				}else if ("LEVEL".equals(currentNodeName)) {
					//obtain the authentication module level's value
					String level = ICEXmlUtil.getNodeValue(currentNode).trim();
					if (level.isEmpty()){
						throw new IOException("The \"/ICE-CONFIG/AUTHENTICATION_GROUPS/AUTHENTICATION_GROUP/AUTHENTICATIONS/AUTHENTICATION/LEVEL\" field value is empty in the \"" + configurationFilePath + "\" configuration file.");
					}
					AuthenticationLevel authenticationLevel = null;
					try{
						// valueOf needs the exact constant name, so letter case matters. The error
						// message lists the accepted names.
						authenticationLevel = AuthenticationLevel.valueOf(level);
					}catch (IllegalArgumentException e){
                        throw new IOException("The \"/ICE-CONFIG/AUTHENTICATION_GROUPS/AUTHENTICATION_GROUP/AUTHENTICATIONS/AUTHENTICATION/LEVEL\" field value is unknown in the \"" + configurationFilePath + "\" configuration file. Supported values are: " + Arrays.toString(AuthenticationLevel.values()) + ".");
					}
					//store the obtained value
					authenticationData.setLevel(authenticationLevel);

					//if is the "CLASS" element
				}else if ("CLASS".equals(currentNodeName)) {
					//obtain the authentication module class name's value
					String className = ICEXmlUtil.getNodeValue(currentNode).trim();
					if (className.isEmpty()){
						throw new IOException("The \"/ICE-CONFIG/AUTHENTICATION_GROUPS/AUTHENTICATION_GROUP/AUTHENTICATIONS/AUTHENTICATION/CLASS\" field value is empty in the \"" + configurationFilePath + "\" configuration file.");
					}
					//store the obtained value
					authenticationData.setClassName(className);

					//if is the "HANDLER" element
				}else if ("HANDLER".equals(currentNodeName)) {
					Element moduleNode = (Element)currentNode;
					parseHandler(authenticationData, moduleNode, configurationFilePath);

				}
				else if ("SOURCES_GROUP_IDENTIFIER".equals(currentNodeName) || "SOURCES_GROUP_ID".equals(currentNodeName)) {

                    // Both SOURCES_GROUP_IDENTIFIER and SOURCES_GROUP_ID are accepted. Unlike the
                    // group-level field, an empty value is silently ignored here instead of
                    // failing.
                    String sourcesGroupIdentifier = ICEXmlUtil.getNodeValue(currentNode).trim();
                    if (!sourcesGroupIdentifier.isEmpty()){
                        authenticationData.setSourcesGroupIdentifier(sourcesGroupIdentifier);
                    }

				}//end if "SOURCES_GROUP_IDENTIFIER" element
				else if ("PROXY_HOST".equals(currentNodeName)) {
                    String proxyHost = ICEXmlUtil.getNodeValue(currentNode).trim();
					// Empty values are skipped rather than rejected.
					if (!proxyHost.isEmpty()){
						authenticationData.addProxyHostCfgProp(proxyHost);
					}
				}
				else if ("PROXY_PORT".equals(currentNodeName)) {
                    String proxyPort = ICEXmlUtil.getNodeValue(currentNode).trim();
                    // The port is kept as text and is not checked to be a number here.
                    if (!proxyPort.isEmpty()){
						authenticationData.addProxyPortCfgProp(proxyPort);
                    }
				}
			}//end if element
			//step to the next "AUTHENTICATION" element's child
			currentNode = currentNode.getNextSibling();
		}//end while


		if (authenticationData.getIdentifier() == null){
			throw new IOException("The \"/ICE-CONFIG/AUTHENTICATION_GROUPS/AUTHENTICATION_GROUP/AUTHENTICATIONS/AUTHENTICATION/IDENTIFIER\" field is missing from the \"" + configurationFilePath + "\" configuration file.");
		}

		if (authenticationData.getLevel() == null){
			throw new IOException("The \"/ICE-CONFIG/AUTHENTICATION_GROUPS/AUTHENTICATION_GROUP/AUTHENTICATIONS/AUTHENTICATION/LEVEL\" field is missing from the \"" + configurationFilePath + "\" configuration file.");
		}
		if (authenticationData.getClassName() == null){
			throw new IOException("The \"/ICE-CONFIG/AUTHENTICATION_GROUPS/AUTHENTICATION_GROUP/AUTHENTICATIONS/AUTHENTICATION/CLASS\" field is missing from the \"" + configurationFilePath + "\" configuration file.");
		}

		// parseHandler already rejects a HANDLER without CLASS. This check mainly catches an
		// AUTHENTICATION that has no HANDLER element at all.
		if(authenticationData.getHandler() == null || authenticationData.getHandler().getClassName() == null){

			throw new IOException("The \"/ICE-CONFIG/AUTHENTICATION_GROUPS/AUTHENTICATION_GROUP/AUTHENTICATIONS/AUTHENTICATION/HANDLER\" node is missing in the \"" + configurationFilePath + "\" configuration file.");
		}
		// An entry is added only after all its required fields are present. A missing field aborts
		// the whole load rather than skipping just this entry.
		authenticationGroupData.getAuthenticationDataList().add(authenticationData);
	}


	/**
	* The method traverses the "HANDLER" document's sub-element ({@link Node} type),
	* and extracts the corresponding authentication module handler parameter's value that expel.
	*
	* @param authenticationData a {@link AuthenticationData} class instance in which is added
	* the authentication module identifier's description that expel.
	* @param moduleNode a {@link Element} class instance that expels the provided configuration file  
	* document's "HANDLER" element ("HANDLER" tag).
	* @param configurationFilePath the file path of the Authentication Groups configuration file.
	*
	*
	* @exception IOException if the proxy failed to parse the document's "HANDLER" element.
	*/
	private void parseHandler(AuthenticationData authenticationData, Element moduleNode, String configurationFilePath) throws Exception {

		Node currentNode = moduleNode.getFirstChild();
		String currentNodeName = null;

		//for every "HANDLER" element's child...
		while (currentNode != null) {

			//obtain the current node type
			short nodeType = currentNode.getNodeType();
			if (nodeType == Node.ELEMENT_NODE) {
				//obtain the current node name
				currentNodeName = currentNode.getNodeName();

				//if is the "CLASS" element
				if ("CLASS".equals(currentNodeName)) {
					//obtain the authentication module class name's value
					String className = ICEXmlUtil.getNodeValue(currentNode).trim();
					if (className.isEmpty()){
						throw new IOException("The \"/ICE-CONFIG/AUTHENTICATION_GROUPS/AUTHENTICATION_GROUP/AUTHENTICATIONS/AUTHENTICATION/HANDLER/CLASS\" field value is empty in the \"" + configurationFilePath + "\" configuration file.");
					}
					//store the obtained value
					authenticationData.getHandler().setClassName(className);

					//if is the "PARAMETERS" element
				}else if ("PARAMETERS".equals(currentNodeName)) {
					Element propertiesElement = (Element)currentNode;
					parseParameters(authenticationData.getHandler(), propertiesElement);
				}//end if "PARAMETERS" element

			}//end if element

			//step to the next "HANDLER" element's child
			currentNode = currentNode.getNextSibling();
		}//end while

		// Checked after the loop, so CLASS may come before or after PARAMETERS.
		if (authenticationData.getHandler().getClassName() == null){
			throw new IOException("The \"/ICE-CONFIG/AUTHENTICATION_GROUPS/AUTHENTICATION_GROUP/AUTHENTICATIONS/AUTHENTICATION/HANDLER/CLASS\" field is missing from the \"" + configurationFilePath + "\" configuration file.");
		}
	}



	/**
	* The method traverses the provided "PARAMETERS" document's sub-element ({@link Node} type),
	* and extracts the corresponding authentication module handler parameter's value that expel.
	*
	* @param authenticationModuleHandlerData a {@link AuthenticationModuleHandlerData} class instance in which is added
	* the authentication module handler identifier's description that expel.
	* @param parametersNode a {@link Element} class instance that expels the provided configuration file  
	* document's "PARAMETERS" element ("PARAMETERS" tag).
	*/
	private void parseParameters(AuthenticationModuleHandlerData authenticationModuleHandlerData, Element parametersNode){

		//obtain the "PARAMETERS" element's first child
		Node currentNode = parametersNode.getFirstChild();

		//for every "PARAMETERS" element's child...
		while (currentNode != null) {

			//obtain the current node type
			short nodeType = currentNode.getNodeType();

			if (nodeType == Node.ELEMENT_NODE ) {

				//obtain the current parameter name
				String parameterName = currentNode.getNodeName();
				//obtain the parameter's value
				String parameterValue = ICEXmlUtil.getNodeValue(currentNode);

				if ((parameterName != null) && (parameterValue != null)){
					// Variables are resolved in each value after reading. An empty value still
					// passes the null check and is stored, and a repeated name calls setParameter
					// again.
					parameterValue = parent.getParentWebContext().resolveVariables(parameterValue);
					authenticationModuleHandlerData.setParameter(parameterName, parameterValue);
				}
			}
			//step to the next parameter
			currentNode = currentNode.getNextSibling();
		}
	}



	/**
	* This is a private class method used to parse the "INTERFACE_OPTIONS" element ({@link Node} type).
	*
	* @param authenticationGroupData a {@link AuthenticationGroupData} class instance that expels 
	* an authentication source and that completely describe it.
	* @param interfaceOptionNode a {@link Element} class instance that expels the provided configuration 
	* file document's "INTERFACE_OPTIONS" element ("INTERFACE_OPTIONS" tag).
	* @param configurationFilePath the file path of the Authentication Groups configuration file.
	*
	* @exception Exception if the proxy failed to parse the document's "INTERFACE_OPTIONS" element.
	*/
	private void parseInterfaceOptions(AuthenticationGroupData authenticationGroupData, Element interfaceOptionNode, String configurationFilePath) throws Exception {

		//obtain the "INTERFACE_OPTIONS" element's child
		Node currentNode = interfaceOptionNode.getFirstChild();
		String currentNodeName = null;

		//for every "INTERFACE_OPTIONS" element's child...
		while (currentNode != null){
			//obtain the current node type
			short nodeType = currentNode.getNodeType();

			if (nodeType == Node.ELEMENT_NODE ) {
				//obtain the current node name
				currentNodeName = currentNode.getNodeName();

				//if is the "LABEL" element
				if ("LABEL".equals(currentNodeName)) {
					//obtain the authentication group interface label
					String label = ICEXmlUtil.getNodeValue(currentNode).trim();
					if (label.isEmpty()){
						throw new IOException("The \"/ICE-CONFIG/AUTHENTICATION_GROUPS/AUTHENTICATION_GROUP/INTERFACE_OPTIONS/LABEL\" field value is empty in the \"" + configurationFilePath + "\" configuration file.");
					}
					//store the obtained parameter value
					authenticationGroupData.getInterfaceOption().setLabel(label);

					//if is the "DESCRIPTION" element
				}else if ("DESCRIPTION".equals(currentNodeName)) {
					//obtain the authentication group interface description
					String description = ICEXmlUtil.getNodeValue(currentNode).trim();
					if (description.isEmpty()){
						throw new IOException("The \"/ICE-CONFIG/AUTHENTICATION_GROUPS/AUTHENTICATION_GROUP/INTERFACE_OPTIONS/DESCRIPTION\" field value is empty in the \"" + configurationFilePath + "\" configuration file.");
					}
					//store the obtained parameter value
					authenticationGroupData.getInterfaceOption().setDescription(description);
				}
			}//end if element
			//step to the next "INTERFACE_OPTIONS" element's child
			currentNode = currentNode.getNextSibling();
		}//end while

		// LABEL and DESCRIPTION are both required once INTERFACE_OPTIONS appears, but the
		// INTERFACE_OPTIONS element itself may be left out.
		if (authenticationGroupData.getInterfaceOption().getLabel() == null){
			throw new IOException("The \"/ICE-CONFIG/AUTHENTICATION_GROUPS/AUTHENTICATION_GROUP/INTERFACE_OPTIONS/LABEL\" field is missing from the \"" + configurationFilePath + "\" configuration file.");
		}

		if (authenticationGroupData.getInterfaceOption().getDescription() == null){
			throw new IOException("The \"/ICE-CONFIG/AUTHENTICATION_GROUPS/AUTHENTICATION_GROUP/INTERFACE_OPTIONS/DESCRIPTION\" field is missing from the \"" + configurationFilePath + "\" configuration file.");
		}
	}

}
