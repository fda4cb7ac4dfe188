package com.soldetix.muse.proxy.authentication.groups.impl;

import com.soldetix.ice.util.ICEXmlUtil;
import com.soldetix.muse.proxy.authentication.AuthenticationLevel;
import com.soldetix.muse.proxy.authentication.groups.model.AuthenticationData;
import com.soldetix.muse.proxy.authentication.groups.model.AuthenticationGroupData;

import java.io.File;
import java.io.IOException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Builds the Authentication Groups model from an XML file and stores it in the parent handler's
 * AuthenticationGroupsData. Every load problem reaches the caller as an IOException.
 */
public class AuthenticationGroupsLoaderXml {

	private AuthenticationGroupsHandlerXml parent = null;

	public AuthenticationGroupsLoaderXml( AuthenticationGroupsHandlerXml parent ) {
		this.parent = parent;
	}

	/**
	 * Loads one configuration file. The model is appended to and never cleared here, so calling
	 * this twice on the same parent adds the groups a second time.
	 */
	public void load ( String configurationFilePath) throws Exception {

		// Rejected before resolveVariables, so variable resolution never receives a null path.
		if ( configurationFilePath == null ) throw new IOException ("Invalid Authentication Groups configuration file: \"null\".");

		// Resolve possible variables in the configuration file path

		configurationFilePath = this.parent.getParentWebContext().resolveVariables( configurationFilePath);

		// Verify existence of Authentication Groups XML configuration file

		File configurationFile = new File( configurationFilePath);
		if( configurationFile == null || configurationFile.exists() == false) {
			throw new IOException( "The Authentication Groups configuration file: \"" + configurationFilePath + "\" cannot be found.");
		}

		Document configurationDocument = null;
		try {
			// Create XML document

			configurationDocument = ICEXmlUtil.createXmlDocument( configurationFile, false /* setValidation */);
		} catch ( Exception e) {
			// Only the parser's message is carried into the IOException.
			throw new IOException( "Invalid \"" + configurationFilePath + "\" XML Authentication Groups configuration file: " + e.getMessage());
		}

		// Both top-level settings are stored before any group is parsed, so they stay set even if
		// group parsing fails below. The default identifier is stored as read, without trimming
		// and without checking it against the loaded group identifiers.
		String defaultAuthenticationGroupIdentifier = ICEXmlUtil.getTagValue( configurationDocument, "DEFAULT_AUTHENTICATION_GROUP");
		this.parent.getAuthenticationGroupsData().setDefaultAuthenticationGroupIdentifier( defaultAuthenticationGroupIdentifier);

		String useFirstAuthenticatedGroup = ICEXmlUtil.getTagValue( configurationDocument, "USE_FIRST_AUTHENTICATED_GROUP");
		// Boolean.valueOf gives true only for "true" in any letter case. Anything else, including
		// null, gives false.
		this.parent.getAuthenticationGroupsData().setUseFirstAuthenticatedGroup( Boolean.valueOf( useFirstAuthenticatedGroup));

		// Process XML document

		Element documentRootElement = configurationDocument.getDocumentElement(); // ICE-CONFIG

		try {
			// Groups are appended to the parent's list one by one. If a later group fails, the
			// groups parsed before it remain in the list.
			this.parseRootElement( documentRootElement);
		} catch ( Exception e) {
			throw new IOException( "Cannot load Authentication Groups configuration file: \"" + configurationFilePath + "\": " + e.getMessage());
		}
	}

	/**
	 * Process the DOM root element of the XML document which are defined the configuration of the Authentication Groups Handler.
	 * 
	 * @param rootElement the DOM root element which are defined the Authentication Groups configuration.
	 *
	 * @throws Exception when the Authentication Groups Handler configuration file is invalid
	 */
	private void parseRootElement( Element rootElement) throws Exception {

		// Check all the XML document nodes

		for ( Node currentNode = rootElement.getFirstChild(); currentNode != null; currentNode = currentNode.getNextSibling()) {

			// Verify if the node is element node

			if ( currentNode.getNodeType() == Node.ELEMENT_NODE) {

				// The current node name

				String currentNodeName = currentNode.getNodeName();

				// For Authentication Groups

				if ( "AUTHENTICATION_GROUPS".equals( currentNodeName)) {
					// Only direct children of the root named AUTHENTICATION_GROUPS are read, in
					// document order, and all of them are processed. Other elements are ignored.
					this.parseAuthenticationGroups( (Element) currentNode);
				}
			}
		}
	}

	/**
	 * Process the DOM element which contains the description of all Authentication Groups which will be configured in Muse.
	 *
	 * @param authenticationGroupsElement the DOM element which contains the configuration of Authentication Groups
	 *
	 * @throws Exception when the Authentication Groups Handler configuration file is invalid
	 */
	private void parseAuthenticationGroups( Element authenticationGroupsElement) throws Exception {

		// Check all the XML Authentication Groups nodes

		for ( Node currentNode = authenticationGroupsElement.getFirstChild(); currentNode != null; currentNode = currentNode.getNextSibling()) {

			// Verify if the node is element node

			if ( currentNode.getNodeType() == Node.ELEMENT_NODE) {

				// The current node name

				String currentNodeName = currentNode.getNodeName();

				// For each Authentication Group node

				if ( "AUTHENTICATION_GROUP".equals( currentNodeName)) {
					// The group is appended only after its children parse without error, so a
					// group that throws is never added. No child element is required, and missing
					// ones leave their fields null.
					AuthenticationGroupData authenticationGroupData = new AuthenticationGroupData();
					this.parseAuthenticationGroup( authenticationGroupData, (Element) currentNode);
					this.parent.getAuthenticationGroupsData().addAuthenticationGroup( authenticationGroupData);
				}
			}
		}
	}

	/**
	 * Process the DOM element which contains the configuration of one Authentication Group.
	 *
	 * @param authenticationGroupElement the DOM element which contains the configuration of one Authentication Group
	 *
	 * @throws Exception when the Authentication Groups Handler configuration file is invalid
	 */
	private void parseAuthenticationGroup( AuthenticationGroupData authenticationGroupData, Element authenticationGroupElement) throws Exception {

		// Check all the XML Authentication Group nodes

		for ( Node currentNode = authenticationGroupElement.getFirstChild(); currentNode != null; currentNode = currentNode.getNextSibling()) {

			// Verify if the node is element node

			if ( currentNode.getNodeType() == Node.ELEMENT_NODE) {

				// The current node name

				String currentNodeName = currentNode.getNodeName();

				// For the identifier node of Authentication Group

				if ( "IDENTIFIER".equals( currentNodeName)) {
					// Values are trimmed before the empty check, so whitespace-only text is
					// rejected. If an element is repeated, the last occurrence wins, because each
					// one calls the setter again.
					String identifier = ICEXmlUtil.getNodeValue( currentNode).trim();
					if ( identifier.length() == 0) throw new IOException ("The \"/ICE-CONFIG/AUTHENTICATION_GROUPS/AUTHENTICATION_GROUP/IDENTIFIER\" field value is empty.");
					authenticationGroupData.setIdentifier( identifier);
				}
				// For the name node of Authentication Group

				else if ( "NAME".equals( currentNodeName)) {
					String name = ICEXmlUtil.getNodeValue( currentNode).trim();
					if ( name.length() == 0) throw new IOException ("The \"/ICE-CONFIG/AUTHENTICATION_GROUPS/AUTHENTICATION_GROUP/NAME\" field value is empty.");
					authenticationGroupData.setName( name);
				}
				// For the sources group identifier node of Authentication Group

				else if ( "SOURCES_GROUP_IDENTIFIER".equals( currentNodeName)) {
					String sourcesGroupIdentifier = ICEXmlUtil.getNodeValue( currentNode).trim();
					if ( sourcesGroupIdentifier.length() == 0) throw new IOException ("The \"/ICE-CONFIG/AUTHENTICATION_GROUPS/AUTHENTICATION_GROUP/SOURCES_GROUP_IDENTIFIER\" field value is empty.");
					authenticationGroupData.setSourcesGroupIdentifier( sourcesGroupIdentifier);
				}
				// For the login relative path node of Authentication Group

				else if ( "LOGIN_RELATIVE_PATH".equals( currentNodeName)) {
					String loginPath = ICEXmlUtil.getNodeValue( currentNode).trim();
					if ( loginPath.length() == 0) throw new IOException ("The \"/ICE-CONFIG/AUTHENTICATION_GROUPS/AUTHENTICATION_GROUP/LOGIN_RELATIVE_PATH\" field value is empty.");
					authenticationGroupData.setLoginRelativePath( loginPath);
				}
				// For the interface options node of Authentication Group

				else if ( "INTERFACE_OPTIONS".equals( currentNodeName)) {
					// Fills the options object that the AuthenticationGroupData constructor
					// already created, so no null check is needed.
					this.parseInterfaceOptions( authenticationGroupData, ( Element) currentNode);
				}
				// For the authentications node of Authentication Group

				else if ( "AUTHENTICATIONS".equals( currentNodeName)) {
					// Several AUTHENTICATIONS elements all add to the same list of the group.
					this.parseAuthentications( authenticationGroupData, ( Element) currentNode);
				}
			}
		}
	}

	/**
	 * Process the DOM element which contains the authentications configured for one Authentication Group.
	 *
	 * @param authenticationNode the DOM Element which contains the authentications
	 *
	 * @throws Exception when the Authentication Groups Handler configuration file is invalid
	 */
	private void parseAuthentications( AuthenticationGroupData authenticationGroupData, Element authenticationNode) throws Exception {

		// Check all the XML Authentications nodes

		for ( Node currentNode = authenticationNode.getFirstChild(); currentNode != null; currentNode = currentNode.getNextSibling()) {

			// Verify if the node is element node

			if ( currentNode.getNodeType() == Node.ELEMENT_NODE) {

				// The current node name

				String currentNodeName = currentNode.getNodeName();

				// For the Authentication node of Authentications

				if ( "AUTHENTICATION".equals( currentNodeName)) {
					this.parseAuthentication( authenticationGroupData, ( Element) currentNode);
				}
			}
		}
	}

	/**
	 * Process the DOM element which contains the description of one authentication configuration of the Authentication Handler.
	 *
	 * @param authenticationNode the DOM Element which contains the description of one authentication
	 *
	 * @throws Exception when the Authentication Groups Handler configuration file is invalid
	 */
	private void parseAuthentication( AuthenticationGroupData authenticationGroupData, Element authenticationNode) throws Exception {

		// The constructor also creates the handler data, which parseHandler writes into directly.
		AuthenticationData authenticationData = new AuthenticationData();

		// Check all the XML Authentication node nodes

		for ( Node currentNode = authenticationNode.getFirstChild(); currentNode != null; currentNode = currentNode.getNextSibling()) {

			// Verify if the node is element node

			if ( currentNode.getNodeType() == Node.ELEMENT_NODE) {

				// The current node name

				String currentNodeName = currentNode.getNodeName();

				// For the identifier node of Authentication

				if ( "IDENTIFIER".equals( currentNodeName)) {
					String identifier = ICEXmlUtil.getNodeValue( currentNode).trim();
					if ( identifier.length() == 0) throw new IOException ("The \"/ICE-CONFIG/AUTHENTICATION_GROUPS/AUTHENTICATION_GROUP/AUTHENTICATIONS/AUTHENTICATION/IDENTIFIER\" field value is empty.");
					authenticationData.setIdentifier( identifier);
				}
				// For the level node of Authentication

				else if ( "LEVEL".equals( currentNodeName)) {
					String level = ICEXmlUtil.getNodeValue( currentNode).trim();
					if ( level.length() == 0) throw new IOException ("The \"/ICE-CONFIG/AUTHENTICATION_GROUPS/AUTHENTICATION_GROUP/AUTHENTICATIONS/AUTHENTICATION/LEVEL\" field value is empty.");

					AuthenticationLevel authenticationLevel = null;
					try {
						// Enum valueOf needs the exact constant name, with the same letter case.
						// Only surrounding whitespace has been removed.
						authenticationLevel = AuthenticationLevel.valueOf( level);
					} catch (IllegalArgumentException e) {
						throw new IOException ("The \"/ICE-CONFIG/AUTHENTICATION_GROUPS/AUTHENTICATION_GROUP/AUTHENTICATIONS/AUTHENTICATION/LEVEL\" field value is empty.");
					}

					authenticationData.setLevel( authenticationLevel);
				}
				// For the class node of Authentication

				else if ( "CLASS".equals( currentNodeName)) {
					String className = ICEXmlUtil.getNodeValue( currentNode).trim();
					if ( className.length() == 0) throw new IOException ("The \"/ICE-CONFIG/AUTHENTICATION_GROUPS/AUTHENTICATION_GROUP/AUTHENTICATIONS/AUTHENTICATION/CLASS\" field value is empty.");
					authenticationData.setClassName( className);
				}
				// For the handler node of Authentication

				else if ( "HANDLER".equals( currentNodeName)) {
					// Several HANDLER elements all write into the same handler object.
					this.parseHandler( authenticationData, ( Element) currentNode);
				}
			}
		}

		// Added only after all its children have parsed, in document order. If a child fails, this
		// authentication is not added and the exception aborts the whole group.
		authenticationGroupData.getAuthenticationDataList().add( authenticationData);
	}

	/**
	 * Process the DOM element which contains the description of the loader module by which the Authentication files are loaded.
	 *
	 * @param moduleNode the DOM Element which contains the description of the Authentication module
	 *
	 * @throws Exception when the Authentication Groups Handler configuration file is invalid
	 */
	private void parseHandler( AuthenticationData authenticationData, Element moduleNode) throws Exception {

		// Check all the XML handler nodes of Authentication

		for ( Node currentNode = moduleNode.getFirstChild(); currentNode != null; currentNode = currentNode.getNextSibling()) {

			// Verify if the node is element node

			if ( currentNode.getNodeType() == Node.ELEMENT_NODE) {

				// The current node name

				String currentNodeName = currentNode.getNodeName();

				// For the class node

				if ( "CLASS".equals( currentNodeName)) {
					String className = ICEXmlUtil.getNodeValue( currentNode).trim();
					if ( className.length() == 0) throw new IOException ("The \"/ICE-CONFIG/AUTHENTICATION_GROUPS/AUTHENTICATION_GROUP/AUTHENTICATIONS/AUTHENTICATION/LOADER/CLASS\" field value is empty.");
					// getHandler() is non-null here because the AuthenticationData constructor
					// sets it.
					authenticationData.getHandler().setClassName( className);
				}
				// For the parameters node

				else if ( "PARAMETERS".equals( currentNodeName)) {
					this.parseParameters( authenticationData, ( Element) currentNode);
				}
			}
		}
	}

	/**
	 * Process the DOM element which contains the description of the parameters of one handler used for authenticate a user.
	 *
	 * @param parametersNode the DOM Element which contains the description of the handler parameters
	 */
	private void parseParameters( AuthenticationData authenticationData, Element parametersNode) {

		// Check all the XML parameters nodes of the handler

		for ( Node currentNode = parametersNode.getFirstChild(); currentNode != null; currentNode = currentNode.getNextSibling()) {

			// Verify if the node is element node

			if ( currentNode.getNodeType() == Node.ELEMENT_NODE) {

				// The parameter node name

				String parameterName = currentNode.getNodeName();

				// The parameter node value

				String parameterValue = ICEXmlUtil.getNodeValue( currentNode);

				// Unlike the other fields, parameter values are not trimmed and may be empty. The
				// element's tag name itself becomes the parameter name.
				if ( parameterName != null && parameterValue != null) {

					// Resolve the possible variables which may exist in the parameter value

					parameterValue = this.parent.getParentWebContext().resolveVariables( parameterValue);

					// Store the parameter of the handler

					authenticationData.getHandler().setParameter( parameterName, parameterValue);
				}
			}
		}
	}

	/**
	 * Process the DOM element which contains the description of the Authentication Group Interface Options
	 *
	 * @param interfaceOptionNode the DOM Element which contains the description of the Authentication Group Interface Options
	 *
	 * @throws Exception when the Authentication Groups Handler configuration file is invalid
	 */
	private void parseInterfaceOptions( AuthenticationGroupData authenticationGroupData, Element interfaceOptionNode) throws Exception {

		// Check all the XML interface options nodes

		for ( Node currentNode = interfaceOptionNode.getFirstChild(); currentNode != null; currentNode = currentNode.getNextSibling()) {

			// Verify if the node is element node

			if ( currentNode.getNodeType() == Node.ELEMENT_NODE) {

				// The current node name

				String currentNodeName = currentNode.getNodeName();

				// For the label node

				if ( "LABEL".equals( currentNodeName)) {
					// A whitespace-only LABEL or DESCRIPTION is rejected. A missing one leaves the
					// option unset.
					String label = ICEXmlUtil.getNodeValue( currentNode).trim();
					if ( label.length() == 0) throw new IOException ("The \"/ICE-CONFIG/AUTHENTICATION_GROUPS/AUTHENTICATION_GROUP/INTERFACE_OPTIONS/LABEL\" field value is empty.");
					authenticationGroupData.getInterfaceOption().setLabel( label);
				}
				// For the description node

				else if ( "DESCRIPTION".equals( currentNodeName)) {
					String description = ICEXmlUtil.getNodeValue( currentNode).trim();
					if ( description.length() == 0) throw new IOException ("The \"/ICE-CONFIG/AUTHENTICATION_GROUPS/AUTHENTICATION_GROUP/INTERFACE_OPTIONS/DESCRIPTION\" field value is empty.");
					authenticationGroupData.getInterfaceOption().setDescription( description);
				}
			}
		}
	}
}
