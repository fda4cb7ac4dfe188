/*
 * Base for login modules. The constructor keeps the request, shared data, subject and
 * authentication data, and takes the connection ID and parent web context and module from the
 * configuration map. loadLoginModuleDataHandler has to run before getProxyLoginModuleDataHandler
 * returns anything, because it builds the handler class named in the authentication data by
 * reflection. Subclasses implement login, note request parameters to strip with addParamToRemove,
 * write the logUserID request attribute with setLogUserID, and use getLocalizedMessage to turn a
 * script-supplied key and parameters into text.
 */
package com.soldetix.muse.proxy.authentication;

import com.soldetix.ice.core.loader.ICEClassLoader;
import com.soldetix.muse.proxy.authentication.groups.model.AuthenticationData;
import com.soldetix.muse.proxy.authentication.groups.model.AuthenticationModuleHandlerParametersData;
import com.soldetix.muse.proxy.authentication.session.AuthenticationSubject;
import com.soldetix.muse.proxy.core.MuseProxy;
import com.soldetix.muse.proxy.core.Request;
import com.soldetix.muse.proxy.handler.web.context.WebContext;
import com.soldetix.muse.proxy.handler.web.context.WebModule;
import com.soldetix.muse.proxy.handler.web.parameters.RequestParameters;
import com.soldetix.muse.proxy.util.resources.ResourceBundleUtil;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.script.Invocable;
import javax.script.ScriptEngine;

/**
 * Proxy login abstract class
 *
 */
public abstract class ProxyLoginModule {
	
	// attributes //
	protected RequestParameters requestParameters = null;
	protected Request request = null;
	protected SharedData sharedData = null;
	
	/** Authentication Subject object that holds user's attributes **/
	protected AuthenticationSubject authenticationSubject = null;
	/** Main Authentication Data object that holds configuration data: parameters, handlers, etc. **/
	protected AuthenticationData authenticationData = null;
	
	/** Login Module Data Handler, loaded from the configured handler class **/
	protected ProxyLoginModuleDataHandler proxyLoginModuleDataHandler = null;

	/** map with various configuration parameters such as: CONNECTION_ID, parent WEB_MODULE/WEB_CONTEXT objects, etc. **/
	protected Map<String, Object> configurationParameters = null;
	
	/** connection identifier **/ 
	protected String connectionID = null;
	
	protected WebContext parentWebContext = null;
	protected WebModule parentWebModule = null;
	
	/**
	 * Filled by addParamToRemove; getParams2Remove returns this same list, not a copy.
	 */
	protected List<String> params2Remove = new ArrayList<String>();
	
	public ProxyLoginModule(RequestParameters requestParameters, Request request, SharedData sharedData,
			AuthenticationSubject authenticationSubject, AuthenticationData authenticationData,
			Map<String, Object> configurationParameters)
	{
		this.requestParameters = requestParameters;
		this.request = request;
		this.sharedData = sharedData;
		this.authenticationSubject = authenticationSubject;
		this.authenticationData = authenticationData;
		this.configurationParameters = configurationParameters;
		
		//extract parameters
		if (configurationParameters != null)
		{
			// With a null map, or a missing key, these fields stay null. A value of the wrong type
			// in the map throws ClassCastException here.
			this.connectionID = (String) configurationParameters.get("CONNECTION_ID");
			this.parentWebContext = (WebContext) configurationParameters.get("WEB_CONTEXT");
			this.parentWebModule = (WebModule) configurationParameters.get("WEB_MODULE");
		}
	}
	
	public void loadLoginModuleDataHandler() throws Exception
	{
		Class<ProxyLoginModuleDataHandler> proxyLoginModuleDataHandlerClass = null;
		// The handler class is resolved through the login modules manager's class loader, so it
		// has to be visible to that loader.
		ICEClassLoader classLoader = MuseProxy.getProxyLoginModulesManager().getClassLoader();
		
		try
		{
			proxyLoginModuleDataHandlerClass = (Class<ProxyLoginModuleDataHandler>) classLoader.loadClass(authenticationData.getHandler().getClassName());
		}
		catch (ClassNotFoundException e)
		{
			// Rethrown as a plain Exception that names the class; the original exception is not
			// chained, and only its message is kept.
			throw new Exception("Proxy Login Module Data Handler class '" + authenticationData.getHandler().getClassName() + "' cannot be loaded: " + e.getMessage());
		}

		try
		{
			// The handler needs a public constructor that takes the authentication identifier and
			// the handler parameters, in that order, because getConstructor finds only public
			// constructors.
			Class<?> intArgsClass[] = new Class[] { String.class, AuthenticationModuleHandlerParametersData.class };
			Object initHandlerParameters[] = new Object[] { authenticationData.getIdentifier(), authenticationData.getHandler().getParameters() };
			
			Constructor<?> intArgsConstructor = proxyLoginModuleDataHandlerClass.getConstructor(intArgsClass);
			proxyLoginModuleDataHandler = (ProxyLoginModuleDataHandler) intArgsConstructor.newInstance(initHandlerParameters);
		}
		catch (Exception e)
		{
			// Any failure, such as a missing constructor, a cast failure or a constructor that
			// throws, is reported as one Exception that keeps only the cause's message.
			throw new Exception("Proxy Login Module Data Handler class '" + proxyLoginModuleDataHandlerClass + "' cannot be instantiated: " + e.getMessage());
		}
	}

	public abstract boolean login() throws Exception;
	
	public void addParamToRemove(String param2Remove){
		params2Remove.add(param2Remove);
	}
	
	public List<String> getParams2Remove(){
		return this.params2Remove;
	}

	public ProxyLoginModuleDataHandler getProxyLoginModuleDataHandler() {
		return proxyLoginModuleDataHandler;
	}

	/**
	 * Defaults to APPEND, so repeated calls build a comma-separated list.
	 */
	protected void setLogUserID(String logUserID) {
		setLogUserID(logUserID, LogUserIDMode.APPEND);
	}

	/**
	 * Null or empty IDs are ignored. Example with existing "u1" and new "u2": APPEND stores
	 * "u1,u2", PUT_IF_ABSENT keeps "u1", and OVERWRITE stores "u2". A null mode throws
	 * NullPointerException in the switch.
	 */
	protected void setLogUserID(String logUserID, LogUserIDMode mode) {

		var attribute = "logUserID";

		if ( logUserID != null && !logUserID.isEmpty() ) {

			switch (mode) {
				case APPEND:
					var existent = (String) request.getAttribute(attribute);

					if ( existent != null && !existent.isEmpty() ) {
						request.setAttribute(attribute, existent + "," + logUserID);
					}
					else
						request.setAttribute(attribute, logUserID);
					
					break;

				case OVERWRITE:
					request.setAttribute(attribute, logUserID);
					break;

				case PUT_IF_ABSENT:
					existent = (String) request.getAttribute(attribute);

					if ( existent == null || existent.isEmpty() )
						request.setAttribute(attribute, logUserID);

					break;
			}
		}
	}

	/**
	 * Returns error unchanged when key is null or blank. Otherwise the engine's Java object
	 * converts messageParameters into a String array through its to method, and that array fills
	 * the localized message for key. If the conversion or the lookup throws, the message is
	 * fetched for the key without parameters.
	 */
	protected String getLocalizedMessage(ScriptEngine jsEngine, String error, String key, Object messageParameters) {
		
		var returnedError = error;
		
		if ( key != null && !key.trim().isEmpty() ) {

			try {
				Invocable invocable = (Invocable) jsEngine;
			    Object javaApiObject = jsEngine.get("Java");
				
			    var parameters = (String[]) ( 
			    		(String[]) invocable.invokeMethod(
		    				javaApiObject,
		    				"to",
		    				messageParameters,
		    				"java.lang.String[]")
	    			);
			    
	            returnedError = ResourceBundleUtil.getLocalizedMessage(parentWebModule, key, parameters);

			} catch (Throwable t) {
				// fall back to the message without parameters
				returnedError = ResourceBundleUtil.getLocalizedMessage(parentWebModule, key);
			}
		}
		
		return returnedError;
	}
	
	/**
	 * Gives an empty string when no parent web context was supplied in the configuration map.
	 */
	protected String getApplicationId() {
		if ( parentWebContext != null )
			return parentWebContext.getIdentifier();
		return "";
	}
}
