/*
 * Serves proxy requests whose URL is a path starting with "/" by handing each one to a web context
 * picked by the configured request mappings. load reads the XML configuration into a configuration
 * object, and most other methods read from it, so load must run first. handleRequest finds or
 * creates a client session, gets a cloned web context from getWebContextForRequest, delegates the
 * request to it, and then drops the session if the request asked for that or if it was a new
 * temporary one. The other methods are management operations: saving and rendering the
 * configuration, changing timeouts, refreshing applications and web contexts, resolving
 * application and shortcut source IDs, and reloading runtime options from the main configuration
 * file.
 */
package com.soldetix.muse.proxy.handler.web;

import com.soldetix.ice.util.ICEXmlUtil;
import com.soldetix.ice.util.configuration.ICEConfiguration;
import com.soldetix.muse.proxy.Constants;
import com.soldetix.muse.proxy.application.sources.model.SourceData;
import com.soldetix.muse.proxy.application.sources.model.SourcesGroupData;
import com.soldetix.muse.proxy.cookie.PrimaryCookieConfigLoader;
import com.soldetix.muse.proxy.cookie.SecondaryCookieConfigLoader;
import com.soldetix.muse.proxy.core.Client;
import com.soldetix.muse.proxy.core.MuseProxy;
import com.soldetix.muse.proxy.core.Options;
import com.soldetix.muse.proxy.core.ProxyUtil;
import com.soldetix.muse.proxy.core.Request;
import com.soldetix.muse.proxy.core.ipmap.IPMapConfigurationLoader;
import com.soldetix.muse.proxy.handler.RequestHandler;
import com.soldetix.muse.proxy.handler.RequestHandlerType;
import com.soldetix.muse.proxy.handler.web.context.WebContext;
import com.soldetix.muse.proxy.handler.web.context.WebModule;
import com.soldetix.muse.proxy.handler.web.context.WebModules;
import com.soldetix.muse.proxy.handler.web.context.application.WebContextApplication;
import com.soldetix.muse.proxy.handler.web.context.application.WebModuleApplication;
import com.soldetix.muse.proxy.handler.web.mapping.RequestMappingApplication;
import com.soldetix.muse.proxy.handler.web.mapping.RequestMappingWeb;
import com.soldetix.muse.proxy.jmx.ProxyMBeanUtil;
import com.soldetix.muse.proxy.session.ClientSession;
import com.soldetix.muse.proxy.util.MuseProxyServerUtils;
import com.soldetix.muse.proxy.util.location.IPLocationServiceManager;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.Map;

import javax.management.MBeanServer;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * A RequestHandler that can handle requests whose URL starts with "/".
 *
 */
public class RequestHandlerWeb extends RequestHandler implements RequestHandlerWebMBean
{
	/**
	 * Configuration path used when the constructor gets a null or empty path; its variable is
	 * resolved through ICEConfiguration.resolveVariables before use.
	 */
	public static final String DEFAULT_CONFIGURATION_FILE = "${MUSE_HOME}/proxy/modules/handlers/RequestHandlerWeb.xml";

	/**
	 * Holds the loaded web handler configuration. It is null until load runs and is replaced by a
	 * fresh instance on each load call.
	 */
	private RequestHandlerWebConfiguration configuration;


	/**
	 * The superclass gets the path exactly as passed. The default path is applied afterwards, so
	 * only this object's field holds the resolved default.
	 */
	public RequestHandlerWeb(RequestHandlerType type, String description, String configurationFilePath)
	{
		super(type, description, configurationFilePath);

		// Both a null and an empty path count as missing, so a value of "" also falls back to the
		// default file.
		if ((configurationFilePath == null) || (configurationFilePath.length() == 0))
		{
			this.configurationFilePath = ICEConfiguration.resolveVariables(DEFAULT_CONFIGURATION_FILE);
			MuseProxy.log(2, this, "No configuration file was provided. The default '" +
						  this.configurationFilePath + "' will be used.");
		}
	}//end init


	@Override
	public void load() throws Exception
	{
		// A new configuration object is built on every call, so reloading throws away the previous
		// mappings and web contexts instead of merging into them.
		configuration = new RequestHandlerWebConfiguration();

		RequestHandlerWebConfigurationLoaderXml requestHandlerWebConfigurationLoaderXml = configuration.getRequestHandlerWebConfigurationLoaderXml();

		requestHandlerWebConfigurationLoaderXml.setConfigurationFilePath(configurationFilePath);

		try
		{
			// Any load failure is turned into an IOException. A HandledException keeps its own
			// message, and any other exception gets a message naming the handler identifier and
			// the file path.
			requestHandlerWebConfigurationLoaderXml.load();
		}
		catch (HandledException he)
		{
			throw new IOException(he.getMessage());
		}
		catch (Exception e)
		{
			throw new IOException("Cannot load " + type.getIdentifier() + " configuration file '" + configurationFilePath + "': " + e.getMessage());
		}

	}//end load


	/**
	 * Returns the first mapping whose identifier equals the given one exactly (case-sensitive), or
	 * null when the identifier is null, empty or not found. The scan holds the list's monitor, so
	 * it does not overlap other code that synchronizes on the same list.
	 */
	public RequestMappingWeb getRequestMapping(String requestMappingIdentifier)
	{
		if ((requestMappingIdentifier == null) || (requestMappingIdentifier.length() == 0))
		{
			return null;
		}//end if

		List<RequestMappingWeb> availableRequestMappings = configuration.getRequestMappingsList();

		synchronized (availableRequestMappings)
		{
			for (RequestMappingWeb requestMapping : availableRequestMappings)
			{
				if (requestMapping.getIdentifier().equals(requestMappingIdentifier))
				{
					return requestMapping;
				}//end if
			}//end for
		}

		return null;
	}//end getRequestMapping


	@Override
	public boolean canHandleRequest(Request request)
	{
		if (request.getURL().startsWith("/"))
		{
			return true;
		}

		return false;
	}


	@Override
	public void handleRequest() throws Exception
	{
		// remove the X-Forwarded-For header when configured to do so
		if(MuseProxy.getOptions().getBoolean("REMOVE_XFF"))
		{
			handledRequest.removeHeaderField("X-Forwarded-For");
		}//end if


		// The parent handler's id is used only to tag log and statistics lines. When there is no
		// parent, an empty string is used.
		String parentHandlerId = "";
		if (parentHandler != null)
		{
			parentHandlerId = parentHandler.getId();
		}//end if

		//get client session
		boolean newSessionCreated = false;

		// set flags that the client session was not created
		handledRequest.setAttribute("NewClientSessionCreated", "false");
		// Both flags are reset before the session lookup. This way, a "true" read back afterwards
		// can only come from something set while this request was being processed.
		handledRequest.setAttribute("RemoveClientSession", "false");

		// The session manager's lookup is tried first. Only when it finds nothing does the request
		// create a session through getSession(true).
		ClientSession session = MuseProxy.getSessionManager().getSession(handledRequest);
		if(null == session)
		{
		  session = handledRequest.getSession(true);
		}
		// newSessionCreated depends only on the request attribute, not on which branch supplied
		// the session. It becomes true only when the attribute reads exactly "true".
		if ( handledRequest.getAttribute("NewClientSessionCreated") != null && handledRequest.getAttribute("NewClientSessionCreated").equals("true") )
		{
			// the flag should be set when a session was created
			newSessionCreated = true;
		}
		// The request is tied to the chosen session before the web context runs, so code further
		// down can reach it through the request.
		handledRequest.setSession(session);
		session.updateLastAccessedTime();

		//set host address property
		Client client = handledRequest.getClient();
		// The client address is copied to the session only when the client, its socket and its
		// InetAddress are all present. Otherwise the session keeps whatever host address it
		// already had.
		if(client != null && client.getSocket() != null && client.getInetAddress() != null)
		{
			String remoteAddress = client.getInetAddress().getHostAddress();
			if( remoteAddress != null )
			{
				session.setHostAddress(remoteAddress);
			}
		}

		if ( newSessionCreated )
		{
			MuseProxy.log(4, this,
					"[" + "connection.id=" + parentHandlerId + "]" +
					"[" + "ClientSession.id=" + session.getSessionID() + "]" +
					" Created new temporary ClientSession to handle the request. " +
					"Currently managing: " + MuseProxy.getSessionManager().getSessions().size() + " sessions.");

			// remember the Host header of the request that created the session
			String host = handledRequest.getHeaderField("Host");
			// Only a new session records the Host header, under the property "MyHostAddress". A
			// missing or empty header leaves that property unset.
			if(host != null && host.length()>0)
			{
				session.setProperty("", "MyHostAddress", host);
			}
		}
		else
		{
			MuseProxy.log(4, this,
					"[" + "connection.id=" + parentHandlerId + "]" +
					"[" + "ClientSession.id=" + session.getSessionID() + "]" +
					" Assigned existing ClientSession to handle the Request.");
		}

		MuseProxy.getStatistics().log(200, this, "214", parentHandlerId, session.getSessionID());

		// The context comes back as a clone, so setting the parent handler below changes this
		// request's copy and not the instance held by the mapping. If no mapping matches, the
		// request fails with an exception.
		WebContext webContext = getWebContextForRequest();
		if(webContext == null)
		{
			throw new Exception("Cannot assign a Web Context to handle request: " + handledRequest);
		}//end if

		// The "WCI" attribute is set only when the context has an identifier. A context without
		// one leaves the attribute untouched.
		if(webContext.getIdentifier() != null)
		{
			handledRequest.setAttribute("WCI", webContext.getIdentifier());
		}//end if

		webContext.setParentRequestHandler(this);

		MuseProxy.getStatistics().log(200, this, "215",
									  parentHandlerId, webContext.getIdentifier());
		MuseProxy.log(4, this,
					  "[" + "connection.id=" + parentHandlerId + "]" +
					  "[" + "WebContext.id=" + webContext.getIdentifier() + "]" +
					  " Assigned WebContext to handle the request.");

		// The finally block runs whether the web context returns or throws, so session cleanup
		// always happens; any exception still propagates to the caller.
		try
		{
			webContext.handleRequest(handledRequest);
		}
		finally
		{
			boolean removedClientSession = false;
			Object removeClientSessionObject = handledRequest.getAttribute("RemoveClientSession");
			// Boolean.parseBoolean ignores case, so "TRUE" also destroys the session. Any other
			// value, or a missing attribute, leaves the session in place.
			if( (removeClientSessionObject != null) && Boolean.parseBoolean((String)removeClientSessionObject) )
			{
				removedClientSession = true;
				String sessionID = session.getSessionID();
				MuseProxy.getSessionManager().destroyClientSession(sessionID);
			}

			// When the session was not destroyed, it is removed only if it was created by this
			// request and the manager still marks it as temporary. Sessions that existed before
			// the request are never removed here.
			if( !removedClientSession )
			{
				String sessionID = session.getSessionID();
				if( newSessionCreated && MuseProxy.getSessionManager().isSessionTemporary( sessionID ) )
				{
					MuseProxy.getSessionManager().removeTemporarySession( sessionID );
				}
			}//end if
		}//end finally
	}//end handleRequest

	/**
	 * Application contexts are looked up by id first, then the global web contexts. Any exception
	 * during either lookup is swallowed and yields null, just like an unknown id. Unlike
	 * getWebContextForRequest, the stored instance is returned, not a clone.
	 */
	public WebContext getWebContextForID(String id){
		WebContext wc = null;
		try{
			// first check the applications spaces
			wc = (WebContext) this.configuration.getWebContexts().getApplications().getApplicationContexts().get( id );
			if(wc == null){
				// or check the others global spaces
				wc = this.configuration.getWebContexts().getWebContextByIdentifier(id);
			}
		}
		catch(Exception ex1){

		}
		return wc;
	}

	/**
	 * Mappings are tried in list order, and the first one that returns a non-null context wins. A
	 * mapping that throws is logged and skipped, so later mappings still get a chance.
	 */
	public WebContext getWebContextForRequest() throws IOException, CloneNotSupportedException
	{
		List<RequestMappingWeb> availableRequestMappings = configuration.getRequestMappingsList();

		WebContext webContext = null;
		for (RequestMappingWeb requestMapping : availableRequestMappings)
		{
			try
			{
				if( (webContext = requestMapping.getMappedObject(handledRequest) ) != null )
				{
					break;
				}//end if
			}
			catch(Exception e)
			{
				String parentHandlerId = "";
				if (parentHandler != null)
				{
					parentHandlerId = parentHandler.getId();
				}//end if

				MuseProxy.log(4, this, "[" + "connection.id=" + parentHandlerId + "]" +
							  " Problem encountered while trying to map a WebContext for the request: " + MuseProxyServerUtils.getStackTrace(e));
			}//end try

		}//end for


		// Returns null when no mapping matched. This is the value that makes handleRequest throw.
		if (webContext == null)
		{
			return null;
		}//end if

		try
		{
			// Each request gets its own clone of the matched context. If cloning fails, the error
			// is logged and null is returned, with the same effect as finding no match.
			return (WebContext) webContext.clone();
		}
		catch (Exception e)
		{
			String parentHandlerId = "";
			if (parentHandler != null)
			{
				parentHandlerId = parentHandler.getId();
			}//end if

			MuseProxy.log(4, this, "[" + "connection.id=" + parentHandlerId + "]" +
						  "[" + "WebContext.id=" + webContext.getIdentifier() + "]" +
						  " Cannot clone the WebContext: " + MuseProxyServerUtils.getStackTrace(e));
			return null;
		}//end try

	}//end getWebContext


	@Override
	public void registerMBean(MBeanServer mbeanServer, String rootObjectName) throws Exception
	{

		// The object name is the root name plus ",name=" and the handler type identifier. For
		// example, a root "domain:type=x" becomes "domain:type=x,name=" followed by that
		// identifier. Web contexts are registered after this handler, and configuration must
		// already be loaded.
		ProxyMBeanUtil.registerModelMBean(mbeanServer, RequestHandlerWebMBean.mBeanInfo, this, rootObjectName + ",name=" +
										  type.getIdentifier());

		configuration.getWebContexts().registerMBean(mbeanServer);

		MuseProxy.log(4, this, "Registered JMX monitoring for the \"" + type.getIdentifier() + "\" Request Handler MBean.");
	}//end registerMBean


	/**
	 * Writes changed top-level values back into the existing configuration file and leaves the
	 * file's layout and all other content as they are. With no path set, the method returns
	 * silently; a missing file or any failure raises a RuntimeException.
	 */
	@Override
	public void saveToDisk()
	{
			String configurationFilePath = this.configurationFilePath;
			if (configurationFilePath == null || configurationFilePath.length() == 0)
			{
				return;
			} //end if

			File configurationFile = new File(configurationFilePath);
			if (configurationFile.exists() == false)
			{
				throw new RuntimeException("Invalid RequestHandlerWeb Configuration File: '" + configurationFilePath + "'.");
			} //end if


			//save to document the new configuration
			Document savedConfigurationDocument = ICEXmlUtil.createXmlDocument();

			RequestHandlerWebConfigurationSaverXml configurationSaverXml =
			    configuration.getRequestHandlerWebConfigurationSaverXml();

			RequestHandlerWebConfigurationSaverXml cloneOfConfigurationSaverXml = null;
			try
			{
				// The saver held by the configuration is cloned, and the new document is set on
				// the clone, not on the original saver.
				cloneOfConfigurationSaverXml = (RequestHandlerWebConfigurationSaverXml) configurationSaverXml.clone();
			} //end try
			catch (CloneNotSupportedException cnse)
			{
				throw new RuntimeException("Cannot save XML RequestHandlerWeb Configuration: " +
										   " " + cnse.getMessage());
			} //end catch

			cloneOfConfigurationSaverXml.setDocument(savedConfigurationDocument);

			try
			{
				cloneOfConfigurationSaverXml.save();
			} //end try
			catch (Exception e)
			{
				throw new RuntimeException("Cannot save XML RequestHandlerWeb Configuration: " +
										   " " + e.getMessage());
			} //end catch

			// The clone's saved root element becomes the root of the new in-memory document.
			// Values are then looked up in that document by tag name.
			Element savedConfigurationRootElement = cloneOfConfigurationSaverXml.getSavedElement();

			savedConfigurationDocument.appendChild(savedConfigurationRootElement);


			//take the file content as a document
			Document document = null;
			try
			{
				document = ICEXmlUtil.createXmlDocument(configurationFile, false);
			} //end try
			catch (Exception e)
			{
				throw new RuntimeException("Invalid '" + configurationFilePath + "' XML RequestHandlerWeb Configuration File: " +
										   "" + e.getMessage());
			}//end catch

			//replace the values of the top level elements with the saved ones
			Element iceConfig = ICEXmlUtil.getElementByTagName(document, "ICE-CONFIG", 0);
			// Only element children of the first ICE-CONFIG element are visited. Text, comments
			// and nested levels are skipped.
			NodeList childs = iceConfig.getChildNodes();

			for (int i = 0; i < childs.getLength(); i++)
			{
				Node node1 = childs.item(i);
				if (node1.getNodeType() != Node.ELEMENT_NODE)
				{
					continue;
				}//end if

				String nodeName = node1.getNodeName();


				// For each file element, the first element with the same name in the saved
				// document gives the new value. For example, a file child <A>old</A> with a saved
				// <A>new</A> becomes <A>new</A>. When the value comes back null, the file element
				// is left alone.
				Element newValueElement = ICEXmlUtil.getElementByTagName(savedConfigurationDocument, nodeName, 0);

				String newValue = ICEXmlUtil.getNodeValue(newValueElement);

				if (newValue == null)
				{
					continue;
				}

				//remove all the children of the node
				while (node1.getFirstChild() != null)
				{
					node1.removeChild(node1.getFirstChild());
				}

				//set new value
				node1.appendChild(document.createTextNode(newValue));
			}//end for

			//save to disk
			boolean successfullySaved = false;

			try
			{
				// A write that throws or returns false is reported as a RuntimeException.
				successfullySaved = MuseProxyServerUtils.saveFileToDisk(configurationFile, document);
			}
			catch (Exception e)
			{
				throw new RuntimeException("Cannot save XML RequestHandlerWeb Configuration: " +
										   " " + e.getMessage());
			}

			// A false return from saveFileToDisk is treated as a failure just like an exception,
			// and both end in a RuntimeException.
			if (successfullySaved)
			{
				MuseProxy.log(4, this, "RequestHandlerWeb configuration file " +
							  configurationFile.getAbsolutePath() + " was successfully saved.");
			}//end if
			else
			{
				throw new RuntimeException("Cannot save XML RequestHandlerWeb Configuration File: '" + configurationFilePath + "'.");
			}//end else
	}


	@Override
	public long getClientSessionTimeout()
	{
		return configuration.getClientSessionTimeout();
	}//end getClientSessionTimeout


	@Override
	public void setClientSessionTimeout(long clientSessionTimeout)
	{
		// Setting the same value again does nothing and logs nothing.
		long oldValue = getClientSessionTimeout();

		if (oldValue == clientSessionTimeout)
		{
			return;
		}//end if

		configuration.setClientSessionTimeout(clientSessionTimeout);

		// A change is logged only when the old value was not -1. Replacing -1 therefore updates
		// the configuration without a log line.
		if (oldValue != -1)
		{
			MuseProxy.log(4, this, "The value for the RequestHandlerProxy CLIENT_SESSION_TIMEOUT " +
						  "property was changed from \"" + oldValue + "\" to \"" + clientSessionTimeout + "\".");
		}//end if

		return;
	}//end setClientSessionTimeout


	@Override
	public long getAuthenticationTimeout()
	{
		return configuration.getAuthenticationTimeout();
	}//end getAuthenticationTimeout


	@Override
	public void setAuthenticationTimeout(long authenticationTimeout)
	{
		// Follows the same rules as setClientSessionTimeout: an equal value is a no-op, and there
		// is no log line when the old value was -1.
		long oldValue = getAuthenticationTimeout();

		if (oldValue == authenticationTimeout)
		{
			return;
		}//end if

		configuration.setAuthenticationTimeout(authenticationTimeout);

		if (oldValue != -1)
		{
			MuseProxy.log(4, this, "The value for the RequestHandlerWeb AUTHENTICATION_TIMEOUT " +
						  "property was changed from \"" + oldValue + "\" to \"" + authenticationTimeout + "\".");
		}//end if

		return;
	}//end setAuthenticationTimeout


	/**
	 * Serializes the configuration including the request mappings and returns it as text rendered
	 * through the "RequestHandlerWebMappings.xsl" stylesheet. Unlike saveToDisk, a missing
	 * configuration path throws instead of returning quietly, and nothing is written to disk.
	 */
	@Override
	public String getRequestMappings() throws Exception
	{
			String configurationFilePath = this.configurationFilePath;
			if (configurationFilePath == null || configurationFilePath.length() == 0)
			{
				throw new RuntimeException("Cannot save XML RequestHandlerWeb Configuration.");
			}//end if

			File configurationFile = new File(configurationFilePath);
			if (configurationFile.exists() == false)
			{
				throw new RuntimeException("Invalid RequestHandlerWeb Configuration File: '" + configurationFilePath + "'.");
			}//end if


			//save to document the new configuration
			Document savedConfigurationDocument = ICEXmlUtil.createXmlDocument();

			RequestHandlerWebConfigurationSaverXml configurationSaverXml =
			    configuration.getRequestHandlerWebConfigurationSaverXml();

			RequestHandlerWebConfigurationSaverXml cloneOfConfigurationSaverXml = null;
			try
			{
				cloneOfConfigurationSaverXml = (RequestHandlerWebConfigurationSaverXml) configurationSaverXml.clone();
			}//end try
			catch (CloneNotSupportedException cnse)
			{
				throw new RuntimeException("Cannot save XML RequestHandlerWeb Configuration: " +
										   " " + cnse.getMessage());
			}//end catch

			cloneOfConfigurationSaverXml.setDocument(savedConfigurationDocument);
			// Request mappings are included in this output, which differs from saveToDisk, where
			// the flag is not set on the clone.
			cloneOfConfigurationSaverXml.setSaveRequestMappingsAlso(true);

			try
			{
				cloneOfConfigurationSaverXml.save();
			}// end try
			catch (Exception e)
			{
				throw new RuntimeException("Cannot save XML RequestHandlerWeb Configuration: " +
										   " " + e.getMessage());
			}//end catch

			//present the xml with stylesheet information
			String stylesheetLocation =
			    ProxyMBeanUtil.getJmxStylesheetLocation("RequestHandlerWebMappings.xsl");

			String result = ProxyUtil.applyXSLtoString(ICEXmlUtil.nodeToString(cloneOfConfigurationSaverXml.getSavedElement()), stylesheetLocation,
												Constants.DEFAULT_STYLESHEETS_PARAMETERS_HASHTABLE);
			// When the stylesheet transformation returns null, a fixed error message is returned
			// in place of XML.
			if (result == null)
			{
				result = "Error applying stylesheet.";
			}//end if

			return result;
	}//end getRequestMappings


	public boolean refreshApplicationsNow() throws Exception
	{
		// Refreshes while taking the applications index file's changes into account, which is the
		// same as passing false.
		return refreshApplicationsNow(false);
	}
	public boolean refreshApplicationsNow(boolean ignoreApplicationsIndexFileChanges) throws Exception
	{

		// Returns false when there is no refresher instance, or when any Throwable, errors
		// included, escapes the refresh. Returns true when the refresh ran, and also when
		// applications are not available and nothing was refreshed.
		ApplicationsRefresher applicationsRefresher = ApplicationsRefresher.getInstance();

		if (applicationsRefresher == null)
		{
			MuseProxy.log(1, this, "Applications are not available.");
			return false;
		}//end if

		try
		{
			if (MuseProxy.getMuseProxySerial().areProxyApplicationsAvailable())
			{
				// Applications, Freemarker templates and usage limits are refreshed in that order
				// while holding the refresher's monitor. Other refreshes that lock the same
				// instance, such as refreshShortcutsNow, cannot run in between.
				synchronized (applicationsRefresher)
				{
					applicationsRefresher.refreshApplications(ignoreApplicationsIndexFileChanges);
					applicationsRefresher.refreshFreemarker();
					applicationsRefresher.refreshUsageLimits();
				}//end synchronized
			}//end if
		}//end try
		catch (Throwable t)
		{
			MuseProxy.log(1, this, "Applications refresh action has failed:" + MuseProxyServerUtils.getStackTrace(t));
			return false;
		}//end catch

		return true;
	}//end refreshApplicationsNow


	/**
	 * Refresh the URL shortcuts for an application
	 * @param appID
	 * @throws Exception
	 */
	public boolean refreshShortcutsNow( String appID ) throws Exception
	{
		// Unlike refreshApplicationsNow, exceptions from the shortcut refresh are not caught here
		// and reach the caller. The method returns true even when applications are not available
		// and no refresh took place.
		ApplicationsRefresher applicationsRefresher = ApplicationsRefresher.getInstance();
		if (applicationsRefresher == null)
		{
			MuseProxy.log(1, this, "Applications are not available.");
			return false;
		}//end if

		if (MuseProxy.getMuseProxySerial().areProxyApplicationsAvailable())
		{
			synchronized (applicationsRefresher)
			{
				applicationsRefresher.refreshShortcutMappings( appID, true );
			}
		}
		return true;
	}

	/**
	 * Returns the identifier of the application mapped to the given request.
	 * @param req
	 * @throws Exception
	 */
	public String getAppID( com.soldetix.muse.proxy.core.Request req ) throws Exception{
		// The result is null when applications are not available, when no application mapping
		// matches, or when the matched context is not a WebContextApplication.
		String appID = null;
		if (MuseProxy.getMuseProxySerial().areProxyApplicationsAvailable())
		{
		  List<RequestMappingWeb> availableRequestMappings = configuration.getRequestMappingsList();

		  WebContext webContext = null;
		  for (RequestMappingWeb requestMapping : availableRequestMappings)
		  {
			  try
			  {
				  // Only application mappings are tried, in list order. A mapping that throws is
				  // logged and the next one is tried. The given request is used, not the handled
				  // request, and the matched context is not cloned.
				  if( requestMapping instanceof RequestMappingApplication )
				  {
					  if( (webContext = requestMapping.getMappedObject(req) ) != null )
					  {
						  break;
					  }//end if
				  }
			  }
			  catch(Exception e)
			  {
				  String parentHandlerId = "";
				  if (parentHandler != null)
				  {
					  parentHandlerId = parentHandler.getId();
				  }//end if

				  MuseProxy.log(4, this, "[" + "connection.id=" + parentHandlerId + "]" +
								" Problem encountered while trying to map a WebContext for the request: " + MuseProxyServerUtils.getStackTrace(e));
			  }//end try

		  }//end for

		  if( webContext != null && webContext instanceof WebContextApplication )
		  {
			  appID = webContext.getIdentifier();
		  }

		}//end if


		return appID;

	}

	/**
	 * Result holder for getShortcutSourceID: the resolved source ID (possibly null) and whether
	 * that source belongs to the requested sources group.
	 */
	public class SourceAndGroup{
		public String sourceID;
		public boolean available;
	}

	/**
	 * Searches the application's web modules for the source ID of the given URL
	 * @param appID
	 * @param url
	 * @return the source ID and whether it is available in the sources group
	 * @throws Exception
	 */
	public SourceAndGroup getShortcutSourceID( String appID, String url, String grpID, String srcGrpID, String sourceID ) throws Exception
	{
		// If the application id is unknown or applications are not available, the passed sourceID
		// comes back unchanged with available set to false.
		boolean available = false;

	    if (MuseProxy.getMuseProxySerial().areProxyApplicationsAvailable())
	    {
	          WebContextApplication wca = (WebContextApplication)configuration.getWebContexts().getApplications().getApplicationContexts().get( appID );
	          if( wca != null )
	          {
	              WebModules webModules = wca.getConfiguration().getWebModules();
	              Map<String, WebModule> webModulesMap = webModules.getWebModulesMap();

				  // Web modules are visited in the map's iteration order, and modules other than
				  // WebModuleApplication are skipped.
				  for ( String webModuleIdentifier : webModulesMap.keySet() )
				  {
					WebModule webModule = webModulesMap.get( webModuleIdentifier );
					if( !(webModule instanceof WebModuleApplication) )
					{
						continue;
					}

					// A caller-supplied sourceID is kept. Only a null one is resolved from the
					// URL, and the first module that resolves it stops the search.
					if( sourceID == null ){
						sourceID = ( ( WebModuleApplication ) webModule ).getShortcutSourceID(url);
					}

					if( sourceID != null )
					{
						try
						{
							// The sources group is chosen from the given group id and sources
							// group id. The source counts as available when an entry's identifier
							// equals sourceID exactly. Any exception here leaves available as
							// false.
							SourcesGroupData sourcesGroup = ( ( WebModuleApplication ) webModule ).getSrcGrp4AuthGrp( grpID, srcGrpID );
							if( sourcesGroup != null )
							{
								List <SourceData> availableSourcesList = sourcesGroup.getSources().getSourcesList();
								for( int i = 0; i < availableSourcesList.size(); i++ )
								{
									SourceData currentSource = availableSourcesList.get( i );
									if( sourceID.equals( currentSource.getIdentifier() ) )
									{
										available = true;
										break;
									}
								}
							}
						}
						catch(Exception e){

						}
						// The loop ends after the first module that produces a source ID, whether
						// or not the source was found in the group.
						break;
					}
				  }
	          }
	    }

	    SourceAndGroup response = new SourceAndGroup();
		response.sourceID = sourceID;
		response.available = available;

		return response;
	}

	public boolean refreshCHHNow() throws Exception
	{
		// Delegates to the web contexts. The method returns true whenever no exception is thrown.
		this.configuration.getWebContexts().refreshCustomHttpHeaders();
		return true;
	}

	public boolean refreshNonAppsNow() throws Exception
	{
		// Delegates to the web contexts, refreshing those that are not applications. The method
		// returns true whenever no exception is thrown.
		this.configuration.getWebContexts().refresh();
		return true;
	}


	/**
	 * Reloads the runtime options from the configuration file.
	 * @return
	 * @throws Exception
	 */
	public boolean refreshConfigNow() throws Exception{
	    // The main configuration file is parsed into a separate Options object. Selected keys are
	    // then copied into the live options while holding their monitor, so code that also locks
	    // on them sees either the old or the new set. Keys not named below keep their current
	    // values.
	    Options newOptions = new Options( MuseProxy.getConfigurationFileName() );
	    Options options = MuseProxy.getOptions();

	    synchronized(options){
	        options.putString("PORT", newOptions.getString("PORT"));
	        options.putString("PORT_ENABLED", newOptions.getString("PORT_ENABLED"));
	        options.putString("SSL_PORT", newOptions.getString("SSL_PORT"));
	        options.putString("SSL_PORT_ENABLED", newOptions.getString("SSL_PORT_ENABLED"));
	        options.putString("PORT_EXTERNAL", newOptions.getRawString("PORT_EXTERNAL"));
	        options.putString("SSL_PORT_EXTERNAL", newOptions.getRawString("SSL_PORT_EXTERNAL"));
	        // For optional settings, a null value in the new file removes the key together with
	        // its derived companion keys, such as the _SPLIT entries. Otherwise the raw string and
	        // the prepared companion objects are copied over.
	        if (newOptions.getString( "ALLOW_PROXY_PROTOCOL" ) == null)
	        {
	        	options.remove( "ALLOW_PROXY_PROTOCOL" );
	        	options.remove( "ALLOW_PROXY_PROTOCOL_SPLIT" );
	        	options.remove( "ALLOW_PROXY_PROTOCOL_PROTO" );
	        }
	        else
	        {
	            options.putString( "ALLOW_PROXY_PROTOCOL", newOptions.getRawString( "ALLOW_PROXY_PROTOCOL" ) );
              options.put( "ALLOW_PROXY_PROTOCOL_SPLIT", newOptions.get("ALLOW_PROXY_PROTOCOL_SPLIT") );
              options.putString( "ALLOW_PROXY_PROTOCOL_PROTO", newOptions.getRawString( "ALLOW_PROXY_PROTOCOL_PROTO" ) );
	        }
          if (newOptions.getString( "ALLOW_X_FORWARDED_FOR" ) == null)
          {
            options.remove( "ALLOW_X_FORWARDED_FOR" );
            options.remove( "ALLOW_X_FORWARDED_FOR_SPLIT" );
          }
          else
          {
            options.putString( "ALLOW_X_FORWARDED_FOR", newOptions.getRawString( "ALLOW_X_FORWARDED_FOR" ) );
            options.put( "ALLOW_X_FORWARDED_FOR_SPLIT", newOptions.get("ALLOW_X_FORWARDED_FOR_SPLIT") );
          }
	        options.putString("SSL_KEYSTORE_FILE", newOptions.getString("SSL_KEYSTORE_FILE"));
	        options.putString("SSL_KEYSTORE_PASSWORD", newOptions.getString("SSL_KEYSTORE_PASSWORD"));
	        // These entries are copied with put instead of putString, so the objects prepared by
	        // the new Options are moved across as they are.
	        options.put("SSL_KS_BY_IP", newOptions.get("SSL_KS_BY_IP"));
	        options.put("SSL_KS_PWD_BY_IP", newOptions.get("SSL_KS_PWD_BY_IP"));

          /*Bind without SNI Section*/
          options.putString( "SERVER_NAMES", newOptions.getString( "SERVER_NAMES" ) );
          options.put( "SERVER_NAMES_SPLIT",
              newOptions.get( "SERVER_NAMES_SPLIT" ) );
          options.put( "SERVER_NAMES_SET",
              newOptions.get( "SERVER_NAMES_SET" ) );
          /*Bind without SNI Section*/

	        options.putString("SSL_ENABLED_PROTOCOLS", newOptions.getString("SSL_ENABLED_PROTOCOLS"));

	        options.putString("SSL_PROTOCOL", newOptions.getString("SSL_PROTOCOL"));
            if (newOptions.getString("SSL_DISABLED_CIPHERS") == null)
                options.remove("SSL_DISABLED_CIPHERS");
            else
                options.putString("SSL_DISABLED_CIPHERS", newOptions.getString("SSL_DISABLED_CIPHERS"));
	        options.putString("SSL_CLIENT_ENABLED_PROTOCOLS", newOptions.getString("SSL_CLIENT_ENABLED_PROTOCOLS"));
	        options.putString("SSL_CLIENT_PROTOCOL", newOptions.getString("SSL_CLIENT_PROTOCOL"));
	        options.put("SSL_ENABLED_PROTOCOLS_SPLIT", newOptions.get("SSL_ENABLED_PROTOCOLS_SPLIT"));
                if (newOptions.get("SSL_DISABLED_CIPHERS_SPLIT") == null)
                    options.remove("SSL_DISABLED_CIPHERS_SPLIT");
                else
                    options.put("SSL_DISABLED_CIPHERS_SPLIT", newOptions.get("SSL_DISABLED_CIPHERS_SPLIT"));
	        options.put("SSL_CLIENT_ENABLED_PROTOCOLS_SPLIT", newOptions.get("SSL_CLIENT_ENABLED_PROTOCOLS_SPLIT"));


            options.putString("GLOBAL_IB_HOST", newOptions.getString("GLOBAL_IB_HOST"));
            options.putString("GLOBAL_IB_PORT", newOptions.getString("GLOBAL_IB_PORT"));
            options.putString("GLOBAL_IB_USER", newOptions.getString("GLOBAL_IB_USER"));
            options.putString("GLOBAL_IB_PASSWORD", newOptions.getString("GLOBAL_IB_PASSWORD"));
            options.putString("GLOBAL_IB_PASSWORD_ENCRYPTION", newOptions.getString("GLOBAL_IB_PASSWORD_ENCRYPTION"));

            options.putString("PROXY_PAC", newOptions.getString("PROXY_PAC"));
	        options.putString("PROXY_HOST", newOptions.getString("PROXY_HOST"));
	        options.putString("PROXY_PORT", newOptions.getString("PROXY_PORT"));
	        options.putString("PROXY_AUTHORIZATION_USER_NAME", newOptions.getString("PROXY_AUTHORIZATION_USER_NAME"));
	        options.putString("PROXY_AUTHORIZATION_USER_PASSWORD", newOptions.getString("PROXY_AUTHORIZATION_USER_PASSWORD"));

	        options.putString("KEEP_ALIVE", newOptions.getString("KEEP_ALIVE"));
	        options.putString("READ_TIMEOUT", newOptions.getString("READ_TIMEOUT"));
	        // REQUEST_TIMEOUT is updated only when validateClientTimeouts accepts the new values.
	        // Otherwise the previous value stays, and a warning goes to both the log and standard
	        // error.
	        if (MuseProxyServerUtils.validateClientTimeouts(newOptions))
	        {
	          options.putString("REQUEST_TIMEOUT", newOptions.getString("REQUEST_TIMEOUT"));
	        }
	        else
	        {
	            MuseProxy.log(1, "Options", Constants.getProperty("PRODUCT_NAME") + " REQUEST_TIMEOUT should be significantly greater than READ_TIMEOUT and KEEP_ALIVE_INTERVAL. Keeping the previous value (" + options.getString("REQUEST_TIMEOUT") + ").");
	            System.err.println(Constants.getProperty("PRODUCT_NAME") + " REQUEST_TIMEOUT should be significantly greater than READ_TIMEOUT and KEEP_ALIVE_INTERVAL. Keeping the previous value (" + options.getString("REQUEST_TIMEOUT") + ").");
	        }

	        options.putString("KEEP_ALIVE_INTERVAL", newOptions.getString("KEEP_ALIVE_INTERVAL"));
	        options.putString("TARGET_KEEP_ALIVE", newOptions.getString("TARGET_KEEP_ALIVE"));
          options.putString("TUNNEL_KEEP_ALIVE", newOptions.getString("TUNNEL_KEEP_ALIVE"));
	        options.putString("TARGET_CONNECT_TIMEOUT", newOptions.getString("TARGET_CONNECT_TIMEOUT"));
	        options.putString("TARGET_READ_TIMEOUT", newOptions.getString("TARGET_READ_TIMEOUT"));
	        options.putString("TARGET_KEEP_ALIVE_INTERVAL", newOptions.getString("TARGET_KEEP_ALIVE_INTERVAL"));
	        options.putString("TARGET_PROXY_CONNECTION", newOptions.getString("TARGET_PROXY_CONNECTION"));

	        options.putString("CACHE_MAX_OBJECT_SIZE", newOptions.getString("CACHE_MAX_OBJECT_SIZE"));
	        options.putString("CACHE_MIN_OBJECT_SIZE", newOptions.getString("CACHE_MIN_OBJECT_SIZE"));
	        options.putString("CACHE_MAX_SIZE", newOptions.getString("CACHE_MAX_SIZE"));
	        options.putString("CACHE_MIN_FREE_SPACE", newOptions.getString("CACHE_MIN_FREE_SPACE"));
	        options.putString("CACHE_MAX_OBJECTS", newOptions.getString("CACHE_MAX_OBJECTS"));
	        options.putString("CACHE_MIN_FREE_SLOTS", newOptions.getString("CACHE_MIN_FREE_SLOTS"));
            options.putString("CLEANUP_INTERVAL", newOptions.getString("CLEANUP_INTERVAL"));
            options.putString("REFRESH_INTERVAL", newOptions.getString("REFRESH_INTERVAL"));

	        options.putString("MAX_IDLE_THREADS", newOptions.getString("MAX_IDLE_THREADS"));
	        options.putString("MIN_IDLE_THREADS", newOptions.getString("MIN_IDLE_THREADS"));
	        options.putString("MAX_THREADS", newOptions.getString("MAX_THREADS"));

	        options.putString("ID", newOptions.getString("ID"));
            options.putString("COOKIE_SUFFIX", newOptions.getString("COOKIE_SUFFIX"));
            if (newOptions.getString("ID_COOKIE") == null)
                options.remove("ID_COOKIE");
            else
                options.putString("ID_COOKIE", newOptions.getString("ID_COOKIE"));
            options.putString("SOCKET_BACKLOG", newOptions.getString("SOCKET_BACKLOG"));
            options.putString("X_FORWARDED_FOR", newOptions.getString("X_FORWARDED_FOR"));
            options.putString("IF_HTTP", newOptions.getString("IF_HTTP"));
            options.putString("IF_HTTPS", newOptions.getString("IF_HTTPS"));
            if (newOptions.getString("PERSISTENCE") == null)
                options.remove("PERSISTENCE");
            else
                options.putString("PERSISTENCE", newOptions.getString("PERSISTENCE"));
            if (newOptions.getString("COOKIE_JS") == null)
                options.remove("COOKIE_JS");
            else
                options.putString("COOKIE_JS", newOptions.getString("COOKIE_JS"));
            if (newOptions.getString("EXPIRE_COOKIE_JS") == null)
                options.remove("EXPIRE_COOKIE_JS");
            else
                options.putString("EXPIRE_COOKIE_JS", newOptions.getString("EXPIRE_COOKIE_JS"));
            if (newOptions.getString("COOKIE_JS_PERSIST") == null)
                options.remove("COOKIE_JS_PERSIST");
            else
                options.putString("COOKIE_JS_PERSIST", newOptions.getString("COOKIE_JS_PERSIST"));
            if (newOptions.getString("USE_CONTENT_ENCODING") == null)
                options.remove("USE_CONTENT_ENCODING");
            else
                options.putString("USE_CONTENT_ENCODING", newOptions.getString("USE_CONTENT_ENCODING"));
            options.putString("ANONYMOUS_CONFIG", newOptions.getRawString("ANONYMOUS_CONFIG"));
            if (newOptions.getString("REMOVE_COOKIES") == null)
            {
                options.remove("REMOVE_COOKIES");
                options.remove("REMOVE_COOKIES_SPLIT");
            }
            else
            {
                options.putString("REMOVE_COOKIES", newOptions.getRawString("REMOVE_COOKIES"));
                options.put("REMOVE_COOKIES_SPLIT", newOptions.get("REMOVE_COOKIES_SPLIT"));
            }
            if (newOptions.getString("REMOVE_HEADERS") == null)
            {
                options.remove("REMOVE_HEADERS");
                options.remove("REMOVE_HEADERS_SPLIT");
            }
            else
            {
                options.putString("REMOVE_HEADERS", newOptions.getRawString("REMOVE_HEADERS"));
                options.put("REMOVE_HEADERS_SPLIT", newOptions.get("REMOVE_HEADERS_SPLIT"));
            }
            // Unlike most optional keys, "T3.http" and "T3.https" are never removed. When they are
            // missing from the file, the current values stay in place.
            if (newOptions.getRawString("T3.http") != null)
            {
                options.putString( "T3.http", newOptions.getRawString("T3.http") );
            }
            if (newOptions.getRawString("T3.https") != null)
            {
                options.putString( "T3.https", newOptions.getRawString("T3.https") );
            }
            options.put( "SERVER_TOKENS_ENABLED",
                newOptions.get( "SERVER_TOKENS_ENABLED" ) );
            options.putString( "SERVER_TOKENS",
                newOptions.getString( "SERVER_TOKENS" ) );


            options.putString("TRUST_X_FORWARDED_PROTO", newOptions.getString("TRUST_X_FORWARDED_PROTO"));
            options.putString("REMOVE_XFF", newOptions.getString("REMOVE_XFF"));
            options.putString("REMOVE_XFP", newOptions.getString("REMOVE_XFP"));

            // object stream timeout options
            options.putString( "OBJECTS_STREAM_CYCLE_READ_TIMEOUT",
        			newOptions.getRawString( "OBJECTS_STREAM_CYCLE_READ_TIMEOUT" ) );
            options.putString("OBJECTS_STREAM_CYCLE_WRITE_TIMEOUT",
        			newOptions.getRawString( "OBJECTS_STREAM_CYCLE_WRITE_TIMEOUT") );
        	options.putString( "OBJECTS_STREAM_READ_TIMEOUT",
        			newOptions.getRawString( "OBJECTS_STREAM_READ_TIMEOUT" ) );
        	options.putString( "OBJECTS_STREAM_READ_RETRY",
        			newOptions.getRawString( "OBJECTS_STREAM_READ_RETRY" ) );
        	options.putString( "LOCALE_LANGUAGE",
                    newOptions.getRawString( "LOCALE_LANGUAGE" ) );
        	options.putString( "LOCALE_COUNTRY",
                    newOptions.getRawString( "LOCALE_COUNTRY" ) );
        	options.put("LOCALE", newOptions.get("LOCALE"));
        	options.putString( "SESSION_MAX_AGE_MIN_VALUE",
        			newOptions.getRawString( "SESSION_MAX_AGE_MIN_VALUE" ) );
        	// Cookie and IP map loaders receive both the live and the new options and refresh
        	// their own settings while the lock is still held.
        	PrimaryCookieConfigLoader.refreshConfig(options, newOptions);


        	SecondaryCookieConfigLoader.refreshConfig(options, newOptions);

			IPMapConfigurationLoader.refreshIpMapConfiguration(options, newOptions);


			options.put("LAX_HEADER_PARSE", newOptions.get("LAX_HEADER_PARSE"));
			// Each setter below runs right after its key is copied, so any state it builds from
			// the options follows the newly loaded value.
			Options.setRequestLaxHeaderParse(options);

			options.put( "EXTENDED_NAVIGATION_SESSION_ID", newOptions.get("EXTENDED_NAVIGATION_SESSION_ID"));

			options.put( "JDK_REGEX", newOptions.get("JDK_REGEX"));
			Options.setJDKRegex(options);
			options.put("XFF_MODE", newOptions.get("XFF_MODE"));
			Options.setXFFProcessor( options );
			options.put( "KEEP_HEADER_ORDER", newOptions.get( "KEEP_HEADER_ORDER" ) );
			Options.setKeepHeaderOrder( options );
			options.put( "COOKIE_LEGACY", newOptions.get("COOKIE_LEGACY"));

	    }

		// The IP location service is refreshed after the options lock is released, using the same
		// new options.
		IPLocationServiceManager.refreshConfig(options, newOptions);


	    return true;
	}


	@Override
    public String refreshApplications() throws Exception
	{
		// Management-facing wrapper that turns the boolean result of refreshApplicationsNow into a
		// message. The failure details are written to the log, not returned.
		if (refreshApplicationsNow() == false)
		{
			return "Applications refresh action has failed. See the log for more details.";
		}//end if

		return "Applications refresh action was successful.";
	}//end refreshApplications

}//end class RequestHandlerWeb
