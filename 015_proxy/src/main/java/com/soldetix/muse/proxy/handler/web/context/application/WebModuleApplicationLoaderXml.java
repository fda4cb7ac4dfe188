/*
 * Reads the application-specific PARAMETERS element of a web module configuration into a
 * WebModuleApplication, after the base loader has read the settings common to all modules. load
 * finds the PARAMETERS child of configurationElement and passes it to
 * loadCustomApplicationParameters. That method dispatches on each child element's name and calls
 * the matching setter on the module. Mandatory entries (authentication manager class, source
 * manager class, data modules handler, interface options file) are checked after the walk. The
 * module's shortcut sources are refreshed last, so the refresh sees every parsed value.
 * Configuration errors are thrown as plain Exception, with the XML path in the message.
 */
package com.soldetix.muse.proxy.handler.web.context.application;

import com.soldetix.ice.util.ICEXmlUtil;
import com.soldetix.muse.proxy.core.MuseProxy;
import com.soldetix.muse.proxy.handler.web.context.AuthenticationTimeoutAlertWindowType;
import com.soldetix.muse.proxy.handler.web.context.WebModule;
import com.soldetix.muse.proxy.handler.web.context.WebModuleLoaderXml;
import com.soldetix.muse.proxy.handler.web.context.application.conf.impl.DataModulesHandlerElementHandlerXml;
import com.soldetix.muse.proxy.handler.web.context.application.conf.model.DataModulesHandlerElementData;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Loads the configuration values which are specific to the Web Context Application.
 */
public class WebModuleApplicationLoaderXml extends WebModuleLoaderXml {


	/**
	 * The same object as the module passed to the constructor, held with its application type so
	 * the setters below need no cast.
	 */
	private WebModuleApplication webModuleApplication = null;

	
	/**
	 * Public constructor.
	 *
	 * @param webModule - the WebModuleApplication object.
	 */
	public WebModuleApplicationLoaderXml( WebModule webModule ) {
		super( webModule );
        // This cast throws ClassCastException when the module is not a WebModuleApplication, so
        // the loader accepts no other module type.
        this.webModuleApplication = (WebModuleApplication) webModule;	
	}

    
    /**
	 * It loads the configuration values from the "PARAMETERS" XML Element.
	 *
	 * @throws Exception
	 */
	@Override
  public void load() throws Exception {
		// It first loads the Web Module's configuration data, which is common to all Web Modules.
		super.load();

		// It loads the configuration data which is specific to this Web Context Application type.
		boolean parametersNodeFound = false;
        // Only direct children of the configuration element are searched. Text and comment nodes
        // are skipped, and the break means only the first PARAMETERS element is read.
        Node currentNode = configurationElement.getFirstChild();
        while( currentNode != null )
        {
            if( currentNode.getNodeType() == Node.ELEMENT_NODE ) {
                String currentNodeName = currentNode.getNodeName();
                if( "PARAMETERS".equals( currentNodeName ) ) {
					loadCustomApplicationParameters( (Element) currentNode );
					parametersNodeFound = true;
					break;
				}
			}
            currentNode = currentNode.getNextSibling();
        }

		// A missing PARAMETERS element is fatal, even though many entries inside it are optional.
		if( parametersNodeFound == false ) {
			throw new Exception( "The 'ICE-CONFIG/WEB_MODULES/WEB_MODULE/PARAMETERS' is missing from the Application Context Configuration file." );
		}
	}
	
	
    /**
     * It loads the configuration values from the "ICE-CONFIG/WEB_MODULES/WEB_MODULE/PARAMETERS" XML Element.  
     *
     * @param parametersElement   - the "WEB_MODULE/PARAMETERS" XML Element.
     * @throws  Exception  on configuration loading errors.
     */
	private void loadCustomApplicationParameters( Element parametersElement ) throws Exception
    {
        // Walks the direct children once and picks a branch by exact, case-sensitive element name.
        // Unknown names are skipped. A repeated element calls its setter again, except where a
        // branch skips blank text.
        Node currentNode = parametersElement.getFirstChild();
        while( currentNode != null )
        {
            if( currentNode.getNodeType() == Node.ELEMENT_NODE ) {
                String currentNodeName = currentNode.getNodeName();
                if( "REQUEST_AUTHENTICATION_MANAGER".equals( currentNodeName ) ) {
                    // Every CLASS child calls the setter, so with several CLASS children the last
                    // one is what the setter receives last. A blank or whitespace-only CLASS fails
                    // at once.
                    Node currentNodeChild = currentNode.getFirstChild();
                    while( currentNodeChild != null )
                    {
                        if( currentNodeChild.getNodeType() == Node.ELEMENT_NODE ) {
                            String currentNodeChildName = currentNodeChild.getNodeName();
                            if( "CLASS".equals( currentNodeChildName ) ) {
                                String nodeValue = ICEXmlUtil.getNodeValue( currentNodeChild );
                                if( nodeValue.trim().length() == 0 ) {
                                    throw new Exception( "The 'ICE-CONFIG/WEB_MODULES/WEB_MODULE/PARAMETERS/REQUEST_AUTHENTICATION_MANAGER/CLASS' contains an empty value." );
                                }
								webModuleApplication.setRequestAuthenticationManagerClassName( nodeValue );
                            }
                        }
                        currentNodeChild = currentNodeChild.getNextSibling();
                    }

					// A REQUEST_AUTHENTICATION_MANAGER element with no CLASS child fails here. The
					// check after the loop covers the case where the element is absent altogether.
					if( webModuleApplication.getRequestAuthenticationManagerClassName() == null ) {
						throw new Exception( "The 'ICE-CONFIG/WEB_MODULES/WEB_MODULE/PARAMETERS/REQUEST_AUTHENTICATION_MANAGER/CLASS' node is missing from the Application Context Configuration file." );
					}
                } else if( "REQUEST_SOURCE_MANAGER".equals( currentNodeName ) ) {
                    // Same CLASS handling and empty-value rule as the authentication manager
                    // branch, applied to the source manager.
                    Node currentNodeChild = currentNode.getFirstChild();
                    while( currentNodeChild != null )
                    {
                        if( currentNodeChild.getNodeType() == Node.ELEMENT_NODE ) {
                            String currentNodeChildName = currentNodeChild.getNodeName();
                            if( "CLASS".equals( currentNodeChildName ) ) {
                                String nodeValue = ICEXmlUtil.getNodeValue( currentNodeChild );
                                if( nodeValue.trim().length() == 0 ) {
                                    throw new Exception( "The 'ICE-CONFIG/WEB_MODULES/WEB_MODULE/PARAMETERS/REQUEST_SOURCE_MANAGER/CLASS' contains an empty value." );
                                }
								webModuleApplication.setRequestSourceManagerClassName( nodeValue );
                            }
                        }
                        currentNodeChild = currentNodeChild.getNextSibling();
                    }

					if( webModuleApplication.getRequestSourceManagerClassName() == null ) {
						throw new Exception( "The 'ICE-CONFIG/WEB_MODULES/WEB_MODULE/PARAMETERS/REQUEST_SOURCE_MANAGER/CLASS' node is missing from the Application Context Configuration file." );
					}
                } else if( "DATA_MODULES_HANDLER".equals( currentNodeName ) ) {
                    // A new data holder is built for each DATA_MODULES_HANDLER element. Its
                    // handler is given the parent web context and this element before load is
                    // called. The data is attached to the module only after load returns, so a
                    // load that throws propagates out and attaches nothing.
                    DataModulesHandlerElementData dataModulesHandlerElementData = new DataModulesHandlerElementData();
					DataModulesHandlerElementHandlerXml dataModulesHandlerElementHandler = dataModulesHandlerElementData.getDataModulesHandlerElementHandler();
					dataModulesHandlerElementHandler.setParentWebContext( webModuleApplication.getParentWebContext() );
					dataModulesHandlerElementHandler.setSourceElement( (Element) currentNode );
                    dataModulesHandlerElementHandler.load();
					webModuleApplication.setDataModulesHandlerElementData( dataModulesHandlerElementData );
                } else if( "ROOT_PATH".equals( currentNodeName ) ) {
                    // ROOT_PATH is stored exactly as read: not trimmed, not checked for blank, and
                    // without the variable resolution that PROXY_PAC gets.
                    webModuleApplication.setRootPath( ICEXmlUtil.getNodeValue( currentNode ) );
                } else if ( "AUTHENTICATION_TIMEOUT_ALERT_WINDOW_DURATION".equals( currentNodeName ) ) {
					String authenticationTimeoutAlertWindowDurationString = ICEXmlUtil.getNodeValue( currentNode );
					// Long.parseLong rejects surrounding whitespace and null, so " 30" fails just
					// like "abc". Any parse or setter failure becomes one configuration error that
					// quotes the rejected text.
					try {
						webModuleApplication.setAuthenticationTimeoutAlertWindowDurationLong( Long.parseLong( authenticationTimeoutAlertWindowDurationString ) );
					} catch( Exception ex ) {
						throw new Exception( "'ICE-CONFIG/WEB_MODULES/WEB_MODULE/PARAMETERS/AUTHENTICATION_TIMEOUT_ALERT_WINDOW_DURATION' contains an invalid long value '" + authenticationTimeoutAlertWindowDurationString + "'." );
                    }
                } else if ( "AUTHENTICATION_TIMEOUT_ALERT_WINDOW_TYPE".equals( currentNodeName ) ) {
					String authenticationTimeoutAlertWindowTypeString = ICEXmlUtil.getNodeValue( currentNode );
					try {
						// valueOf needs the exact constant name, case and whitespace included. An
						// unknown name throws IllegalArgumentException, which is rewrapped with
						// the rejected text.
						AuthenticationTimeoutAlertWindowType authenticationTimeoutAlertWindowType = AuthenticationTimeoutAlertWindowType.valueOf( authenticationTimeoutAlertWindowTypeString );
						webModuleApplication.setAuthenticationTimeoutAlertWindowTypeEnum( authenticationTimeoutAlertWindowType );
					} catch( Exception ex ) {
						throw new Exception( "'ICE-CONFIG/WEB_MODULES/WEB_MODULE/PARAMETERS/AUTHENTICATION_TIMEOUT_ALERT_WINDOW_TYPE' contains a value which is not allowed: '" + authenticationTimeoutAlertWindowTypeString + "'." );
					}	
                } else if( "INDEX_PAGE_RELATIVE_PATH".equals( currentNodeName ) ) {
					String indexPageRelativePath = ICEXmlUtil.getNodeValue( currentNode );
					// A blank index page path is skipped rather than rejected, so the module keeps
					// whatever value it already held.
					if( indexPageRelativePath.trim().length() != 0 ) {
						webModuleApplication.setIndexPageRelativePath( ICEXmlUtil.getNodeValue( currentNode ) );
					}
                } else if( "LOGOUT_PAGE_RELATIVE_PATH".equals( currentNodeName ) ) {
					String logoutPageRelativePath = ICEXmlUtil.getNodeValue( currentNode );
					if( logoutPageRelativePath.trim().length() != 0 ) {
						webModuleApplication.setLogoutPageRelativePath( ICEXmlUtil.getNodeValue( currentNode ) );
					}
                } else if( "INTERFACE_OPTIONS_CONFIGURATION_FILE".equals( currentNodeName ) ) {
					String interfaceOptionConfigurationFile = ICEXmlUtil.getNodeValue( currentNode );
					// Unlike the optional index and logout pages, a blank interface options file
					// is an error.
					if( interfaceOptionConfigurationFile.trim().length() == 0 ) {
						throw new Exception( "The 'ICE-CONFIG/WEB_MODULES/WEB_MODULE/PARAMETERS/INTERFACE_OPTIONS_CONFIGURATION_FILE' contains an empty value." );
					}
                    webModuleApplication.setInterfaceOptionsConfigurationFile( ICEXmlUtil.getNodeValue( currentNode ) );
				} else if( "PROXY_HOST".equals( currentNodeName ) ) {
					// The Application Web Context proxy server's host name.
                    String proxyHost = ICEXmlUtil.getNodeValue( currentNode );
                    // Blank host, user name, password and scheme values are all skipped rather
                    // than rejected, and the text is passed on untrimmed.
                    if( proxyHost != null && proxyHost.trim().length() > 0 ) {
						webModuleApplication.setProxyHost( proxyHost );
					}
				} else if( "PROXY_PORT".equals( currentNodeName ) ) {
					// The Application Web Context proxy server's port.
                    String proxyPortString = ICEXmlUtil.getNodeValue( currentNode );
                    // A blank port is skipped. Text that Integer.parseInt cannot read, such as
                    // "80a" or " 80", throws a configuration error.
                    if( proxyPortString != null && proxyPortString.trim().length() > 0 ) {
						int proxyPort = -1;
						try {
							proxyPort = Integer.parseInt( proxyPortString );
						} catch( Exception ex ) {
							throw new Exception( "The 'ICE-CONFIG/WEB_MODULES/WEB_MODULE/PARAMETERS/PROXY_PORT' contains an invalid port value." );
						}
						webModuleApplication.setProxyPort( proxyPort );
					}
				} else if( "PROXY_PAC".equals( currentNodeName ) ) {
					// The Application Web Context proxy server's .pac file path.
                    String proxyPac = ICEXmlUtil.getNodeValue( currentNode );
					if( proxyPac != null ) {
						// The PAC path is trimmed before the blank check. Variables in it, such as
						// ${WEB_CONTEXT_HOME}, are resolved through the parent web context before
						// it is stored.
						proxyPac = proxyPac.trim();
						if( proxyPac.length() > 0 ) {
							proxyPac = webModule.getParentWebContext().resolveVariables( proxyPac );
							webModuleApplication.setProxyPac( proxyPac );
						}
					}
                } else if( "PROXY_AUTHORIZATION_USER_NAME".equals( currentNodeName ) ) {
                    // The Proxy server user's name.
                    String userName = ICEXmlUtil.getNodeValue( currentNode );
                    if( userName != null && userName.trim().length() > 0 ) {
                        webModuleApplication.setProxyAuthorizationUserName( userName );
                    }
                } else if( "PROXY_AUTHORIZATION_USER_PASSWORD".equals( currentNodeName ) ) {
                    // The Proxy server user's password.
                    String userPassword = ICEXmlUtil.getNodeValue( currentNode );
                    if( userPassword != null && userPassword.trim().length() > 0 ) {
                        webModuleApplication.setProxyAuthorizationUserPassword( userPassword );
                    }
                } else if( "PROXY_AUTHORIZATION_SCHEME".equals( currentNodeName ) ) {
                    // The Proxy server's authorization scheme.
                    String scheme = ICEXmlUtil.getNodeValue( currentNode );
                    if( scheme != null && scheme.trim().length() > 0 ) {
						// Any exception from the setter is reported as an invalid scheme. The
						// message names Basic and Digest as the accepted values.
						try {
							webModuleApplication.setProxyAuthorizationScheme( scheme );
						} catch( Exception ex ) {
							throw new Exception( "The 'ICE-CONFIG/WEB_MODULES/WEB_MODULE/PARAMETERS/PROXY_AUTHORIZATION_SCHEME' contains an invalid value. " +
												 "It must have one of the following values: \"Basic\" or \"Digest\" without quotes." );
						}
                    }
                } else if( "ENFORCE_HTTPS".equals( currentNodeName ) ) {
                    String enforceHTTPSString = ICEXmlUtil.getNodeValue( currentNode );

                    boolean enforceHTTPS;
                    try {
                        // Boolean.parseBoolean never throws. Only "true", in any letter case,
                        // gives true; blank text, "yes" or "1" all give false. So this catch only
                        // ever sees failures from the setter.
                        enforceHTTPS = Boolean.parseBoolean( enforceHTTPSString );
                        webModuleApplication.setEnforceHTTPS( enforceHTTPS );
                    } catch( Exception ex ) {
                        throw new Exception( "'ICE-CONFIG/WEB_MODULES/WEB_MODULE/PARAMETERS/ENFORCE_HTTPS' contains an invalid boolean value '" + enforceHTTPSString + "'." );
                    }

                    String httpSchemefulString;
                    try {
                        // getAttribute returns an empty string for a missing attribute, so an
                        // absent httpSchemeful reads as false.
                        httpSchemefulString = ((Element) currentNode).getAttribute( "httpSchemeful" );

                        boolean httpSchemeful;
                        httpSchemeful = Boolean.parseBoolean( httpSchemefulString );
                        webModuleApplication.setHttpSchemeful( httpSchemeful );
                    } catch( Exception ex ) {
                        throw new Exception( "'ICE-CONFIG/WEB_MODULES/WEB_MODULE/PARAMETERS/ENFORCE_HTTPS/@httpSchemeful' cannot be read" );
                    }
                } else if( "DELETE_CLIENT_SESSION_ON_LOGOUT".equals( currentNodeName ) ) {
                    String deleteClientSessionOnLogoutString = ICEXmlUtil.getNodeValue( currentNode );

                    boolean deleteClientSessionOnLogout;
                    try {
                        // Same parsing as ENFORCE_HTTPS: only "true", in any letter case, enables
                        // it.
                        deleteClientSessionOnLogout = Boolean.parseBoolean( deleteClientSessionOnLogoutString );
                        webModuleApplication.setDeleteClientSessionOnLogout( deleteClientSessionOnLogout );
                    } catch( Exception ex ) {
                        throw new Exception( "'ICE-CONFIG/WEB_MODULES/WEB_MODULE/PARAMETERS/DELETE_CLIENT_SESSION_ON_LOGOUT' contains an invalid boolean value '" + deleteClientSessionOnLogoutString + "'." );
                    }
                } else if( "EXPIRED_LINK_STOP".equals( currentNodeName ) ) {
                    String expiredLinkStopString = ICEXmlUtil.getNodeValue( currentNode );

                    boolean expiredLinkStop;
                    try {
                        expiredLinkStop = Boolean.parseBoolean( expiredLinkStopString );
                        webModuleApplication.setExpiredLinkStop( expiredLinkStop );
                    } catch( Exception ex ) {
                        throw new Exception( "'ICE-CONFIG/WEB_MODULES/WEB_MODULE/PARAMETERS/EXPIRY_STOP' contains an invalid boolean value '" + expiredLinkStopString + "'." );
                    }

                    try {
                        String statusStr = ((Element) currentNode).getAttribute( "status" );

                        // An absent or empty status attribute leaves the stored status untouched.
                        // A non-integer such as "4o4" makes Integer.valueOf throw, and loading
                        // fails.
                        if( !statusStr.isEmpty() ) {
                            webModuleApplication.setExpiredLinkStopStatus( Integer.valueOf( statusStr ) );
                        }
                    } catch( Exception ex ) {
                        throw new Exception( "'ICE-CONFIG/WEB_MODULES/WEB_MODULE/PARAMETERS/EXPIRY_STOP/@status' cannot be read" );
                    }
                } else if( "SESSION_MAX_AGE".equals( currentNodeName ) ) {
                    String sessionMaxAgeStr = ICEXmlUtil.getNodeValue( currentNode );

                    // Bad input here never becomes a configuration error. Non-numeric, zero or
                    // negative text leaves the setting untouched; for example, "abc" keeps
                    // sessionMaxAge at -1 and skips the rest.
                    if( sessionMaxAgeStr !=null && !sessionMaxAgeStr.isEmpty() ) {
                        long sessionMaxAge = -1;
                        try {
                            sessionMaxAge = Long.parseLong( sessionMaxAgeStr );
                        } catch( Exception ex ) {
                            // ignore
                        }

                        if( sessionMaxAge > 0 ) {
                            // The value is applied only when the SESSION_MAX_AGE_MIN_VALUE option
                            // is positive, and values below it are raised to it. For example, with
                            // a minimum of 300, an input of 120 is logged and stored as 300, while
                            // 600 is stored as 600. If the option is zero or below, this element
                            // has no effect.
                            long minSessionMaxAge = MuseProxy.getOptions().getLong( "SESSION_MAX_AGE_MIN_VALUE" );
                            if( minSessionMaxAge > 0 ) {
                                if( sessionMaxAge >= minSessionMaxAge ) {
                                    webModuleApplication.setSessionMaxAge( sessionMaxAge );
                                } else {
                                    MuseProxy.log( 2, this, "SESSION_MAX_AGE must be at least " + minSessionMaxAge + ". Ignoring SESSION_MAX_AGE=" + sessionMaxAge + " for the application " + webModuleApplication.getParentWebContext().getIdentifier() + " and setting it to " + minSessionMaxAge + "." );

                                    webModuleApplication.setSessionMaxAge( minSessionMaxAge );
                                }
                            }
                        }
                    }
                }
            }
            currentNode = currentNode.getNextSibling();
        }

		// After all the PARAMETERS XML elements were read, it will check for the nodes that are mandatory but missing. 
		if( webModuleApplication.getRequestAuthenticationManagerClassName() == null ) {
			throw new Exception( "The 'ICE-CONFIG/WEB_MODULES/WEB_MODULE/PARAMETERS/REQUEST_AUTHENTICATION_MANAGER' node is not present in the Application Context Configuration file." );
		}

		if( webModuleApplication.getRequestSourceManagerClassName() == null ) {
			throw new Exception( "The 'ICE-CONFIG/WEB_MODULES/WEB_MODULE/PARAMETERS/REQUEST_SOURCE_MANAGER' node is not present in the Application Context Configuration file." );
		}

		// This null check is the only way a missing DATA_MODULES_HANDLER is detected, since its
		// branch has no check of its own.
		if( webModuleApplication.getDataModulesHandlerElementData() == null ) {
			throw new Exception( "The 'ICE-CONFIG/WEB_MODULES/WEB_MODULE/PARAMETERS/DATA_MODULES_HANDLER' node is not present in the Application Context Configuration file." );
		}

		if( webModuleApplication.getInterfaceOptionsConfigurationFile() == null ) {
			throw new Exception( "The 'ICE-CONFIG/WEB_MODULES/WEB_MODULE/PARAMETERS/INTERFACE_OPTIONS_CONFIGURATION_FILE' node is not present in the Application Context Configuration file." );
		}

		// It updates the Web Context Application's shortcut sources.
		webModuleApplication.updateShortcutSources();
    }
}
