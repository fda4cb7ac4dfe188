/*
 * Loads an administrator web module's configuration from XML. The base loader reads the common
 * settings first, then each PARAMETERS element directly under the configuration element is scanned
 * for the settings that only administrators have. The module must be a WebModuleAdministrator,
 * because the constructor casts it. Unknown element names are ignored. Integer, long and enum
 * values that fail to parse abort the load with an exception that names the setting and the bad
 * value.
 */
package com.soldetix.muse.proxy.handler.web.context.administrator;

import com.soldetix.ice.util.ICEXmlUtil;
import com.soldetix.muse.proxy.handler.web.context.AuthenticationTimeoutAlertWindowType;
import com.soldetix.muse.proxy.handler.web.context.WebModule;
import com.soldetix.muse.proxy.handler.web.context.WebModuleLoaderXml;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class WebModuleAdministratorLoaderXml extends WebModuleLoaderXml {
	
	/**
	 * The same object as the inherited webModule, cast once so the administrator-only setters can
	 * be called.
	 */
	private WebModuleAdministrator administrator = null;
	
	public WebModuleAdministratorLoaderXml( WebModule webModule) {
		super( webModule);
		
		// A module of any other type fails here with ClassCastException.
		administrator = (WebModuleAdministrator) webModule;
	}


	public void load() throws Exception {
        // The base load runs first, so for any property that both loaders set, the value read here
        // is the one that remains.
        super.load();

		String currentNodeName = null;
		Node currentNode = null;

		// Only direct children are examined. Several PARAMETERS elements are each processed in
		// document order, and later values overwrite earlier ones.
		for( currentNode = configurationElement.getFirstChild(); currentNode != null; currentNode = currentNode.getNextSibling()) {
			if( currentNode.getNodeType() == Node.ELEMENT_NODE) {

				currentNodeName = currentNode.getNodeName();

				if( "PARAMETERS".equals( currentNodeName)) {
					loadCustomAdministratorParameters( (Element) currentNode);
					
				}

			}
		}

	}

    /**
     * Loads the administrator specific parameters of this web module.
     */
    private void loadCustomAdministratorParameters( Element parametersElement) throws Exception {

		String currentNodeName = null;
		Node currentNode = null;

		for( currentNode = parametersElement.getFirstChild(); currentNode != null; currentNode = currentNode.getNextSibling()) {
			if( currentNode.getNodeType() == Node.ELEMENT_NODE) {

				currentNodeName = currentNode.getNodeName();

				// Each match ends with continue, so a node is handled by the first name it
				// matches. A repeated element simply overwrites the earlier value.
				if( "ROOT_PATH".equals( currentNodeName)) {
                    webModule.setRootPath( ICEXmlUtil.getNodeValue( currentNode));
                    continue;
                }

                if( "JAAS_CONTEXT_PRE_AUTHORIZE".equals( currentNodeName)) {
                    administrator.setJaasContextPreAuthorize( ICEXmlUtil.getNodeValue( currentNode));
                    continue;
                }

                if( "JAAS_CONTEXT".equals( currentNodeName)) {
                    administrator.setJaasContext( ICEXmlUtil.getNodeValue( currentNode));
                    continue;
                }

                if( "JAAS_USER_GROUP".equals( currentNodeName)) {
                    administrator.setJaasUserGroup( ICEXmlUtil.getNodeValue( currentNode));
                    continue;
                }

                if( "DEFAULT_JAAS_USER_NAME".equals( currentNodeName)) {
                    administrator.setDefaultJaasUserName( ICEXmlUtil.getNodeValue( currentNode));
                    continue;
                }

                if( "DEFAULT_JAAS_USER_PASSWORD".equals( currentNodeName)) {
                    administrator.setDefaultJaasUserPassword( ICEXmlUtil.getNodeValue( currentNode));
                    continue;
                }


                if( "USE_TOTP".equals( currentNodeName)) {
                    // Boolean.parseBoolean never throws; anything other than "true" in any letter
                    // case, including null, gives false.
                    administrator.setUseTotp(Boolean.parseBoolean( ICEXmlUtil.getNodeValue( currentNode)));
                    continue;
                }


                if( "STATISTICS_MENU".equals( currentNodeName)) {
                    administrator.setStatisticsMenu(Boolean.parseBoolean( ICEXmlUtil.getNodeValue( currentNode)));
                    continue;
                }

                // A non-numeric value such as "ten" makes Integer.parseInt throw. A null value
                // throws NumberFormatException too and is reported through the same message.
                if( "MAX_LOG_FILES".equals( currentNodeName)) {
                    String maxLogFilesString = ICEXmlUtil.getNodeValue( currentNode);

                    try {
                        administrator.setMaxLogFiles( Integer.parseInt( maxLogFilesString));
                    } catch( Exception e) {
                        throw new Exception("'ICE-CONFIG/WEB_MODULES/WEB_MODULE/PARAMETER/MAX_LOG_FILES' contains an invalid int value '" + maxLogFilesString + "'.");
                    }

                    continue;
                }

                if ( "AUTHENTICATION_TIMEOUT_ALERT_WINDOW_DURATION".equals( currentNodeName)) {
                    String authenticationTimeoutAlertWindowDurationString = ICEXmlUtil.getNodeValue( currentNode);

                    try {
                        // Parsed as a long with no unit conversion here; any parse failure,
                        // including a null value, becomes the exception below.
                        administrator.setAuthenticationTimeoutAlertWindowDuration( Long.parseLong( authenticationTimeoutAlertWindowDurationString));
                    } catch( Exception e) {
                        throw new Exception("'ICE-CONFIG/WEB_MODULES/WEB_MODULE/PARAMETER/AUTHENTICATION_TIMEOUT_ALERT_WINDOW_DURATION' contains an invalid long value '" + authenticationTimeoutAlertWindowDurationString + "'.");
                    }

                    continue;
                }

                if ( "AUTHENTICATION_TIMEOUT_ALERT_WINDOW_TYPE".equals( currentNodeName)) {
                    String authenticationTimeoutAlertWindowTypeString = ICEXmlUtil.getNodeValue( currentNode);
                    try {
                        // valueOf needs the exact, case-sensitive name of an enum constant; a
                        // wrong name throws IllegalArgumentException and null throws
                        // NullPointerException, and both are caught below.
                        AuthenticationTimeoutAlertWindowType authenticationTimeoutAlertWindowType = AuthenticationTimeoutAlertWindowType.valueOf( authenticationTimeoutAlertWindowTypeString);

                        administrator.setAuthenticationTimeoutAlertWindowTypeEnum( authenticationTimeoutAlertWindowType);
                    } catch( Exception e) {
                        throw new Exception("'ICE-CONFIG/WEB_MODULES/WEB_MODULE/PARAMETER/AUTHENTICATION_TIMEOUT_ALERT_WINDOW_TYPE' contains a value which is not allowed: '" + authenticationTimeoutAlertWindowTypeString + "'.");
                    }

                    continue;
                }


                if( "ENFORCE_HTTPS".equals( currentNodeName)) {
                    String enforceHttpsString = ICEXmlUtil.getNodeValue( currentNode);

                    // Because parseBoolean does not throw, a value such as "yes" becomes false;
                    // the catch fires only if setEnforceHTTPS itself throws.
                    try {
                        webModule.setEnforceHTTPS( Boolean.parseBoolean( enforceHttpsString));
                    } catch( Exception e) {
                        throw new Exception("'ICE-CONFIG/WEB_MODULES/WEB_MODULE/PARAMETERS/ENFORCE_HTTPS' contains an invalid boolean value '" + enforceHttpsString + "'.");
                    }

                    continue;
                }

                if ("DELETE_CLIENT_SESSION_ON_LOGOUT".equals( currentNodeName)) {
                    // As with ENFORCE_HTTPS, an unrecognized string becomes false instead of
                    // reaching the catch.
                    String deleteClientSessionOnLogoutString = ICEXmlUtil.getNodeValue( currentNode);

                    try {
                        administrator.setDeleteClientSessionOnLogout(Boolean.parseBoolean(deleteClientSessionOnLogoutString));
                    } catch( Exception e) {
                        throw new Exception("'ICE-CONFIG/WEB_MODULES/WEB_MODULE/PARAMETER/DELETE_CLIENT_SESSION_ON_LOGOUT' contains an invalid boolean value '" + deleteClientSessionOnLogoutString + "'.");
                    }

                    continue;
                }

			}
		}

    }


}
