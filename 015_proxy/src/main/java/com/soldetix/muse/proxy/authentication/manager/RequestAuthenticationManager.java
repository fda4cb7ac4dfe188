/*
 * Holds the context of one request authentication for a concrete manager: the request, its
 * parameters, the shared data, the subject being authenticated, the web context and module, and
 * the map of authentication groups data modules. The constructor also fills a map of login module
 * parameters from that context. A subclass's authenticate() does the work and records the chosen
 * groups in authenticationGroupsData, which getAuthenticationGroupsData() then returns.
 */
package com.soldetix.muse.proxy.authentication.manager;

import com.soldetix.muse.proxy.authentication.SharedData;
import com.soldetix.muse.proxy.authentication.groups.model.AuthenticationGroupsData;
import com.soldetix.muse.proxy.authentication.session.AuthenticationSubject;
import com.soldetix.muse.proxy.core.Request;
import com.soldetix.muse.proxy.handler.web.context.WebContext;
import com.soldetix.muse.proxy.handler.web.context.WebModule;
import com.soldetix.muse.proxy.handler.web.context.application.conf.model.DataModuleMap;
import com.soldetix.muse.proxy.handler.web.parameters.RequestParameters;

import java.util.HashMap;
import java.util.Map;

/**
 * Base of the request authentication managers of the application web modules. The manager class
 * is named by REQUEST_AUTHENTICATION_MANAGER/CLASS in the module configuration and is created for
 * each authentication through its public (RequestParameters, Request, SharedData,
 * AuthenticationSubject, WebContext, WebModule, DataModuleMap) constructor.
 */
public abstract class RequestAuthenticationManager {

	protected RequestParameters requestParameters = null;
	protected Request request = null;
	protected SharedData sharedData = null;
	protected AuthenticationSubject authenticationSubject = null;
	protected WebContext parentContext = null;
	protected WebModule parentWebModule = null;

	/** the authentication groups data module map selected for the application **/
	protected DataModuleMap authenticationGroupsDataModuleMap = null;

	/** the authentication groups chosen by authenticate() **/
	protected AuthenticationGroupsData authenticationGroupsData = null;

	/** the CONNECTION_ID, WEB_CONTEXT and WEB_MODULE handed to every login module **/
	protected Map<String, Object> loginModulesConfigurationParameters = new HashMap<String, Object>();

	/**
	 * Stores the arguments as given, null included, and then adds to
	 * loginModulesConfigurationParameters only the entries whose source is present. A login module
	 * may therefore find any of the three keys missing. The map is created per instance, so
	 * managers never share it.
	 */
	public RequestAuthenticationManager(RequestParameters requestParameters, Request request, SharedData sharedData,
			AuthenticationSubject authenticationSubject, WebContext parentContext, WebModule parentWebModule,
			DataModuleMap authenticationGroupsDataModuleMap) {
		this.requestParameters = requestParameters;
		this.request = request;
		this.sharedData = sharedData;
		this.authenticationSubject = authenticationSubject;
		this.parentContext = parentContext;
		this.parentWebModule = parentWebModule;
		this.authenticationGroupsDataModuleMap = authenticationGroupsDataModuleMap;

		// CONNECTION_ID needs the whole chain from the web context to its request handler to that
		// handler's parent; if any link is null the key is left out rather than failing.
		if (parentContext != null && parentContext.getParentRequestHandler() != null && parentContext.getParentRequestHandler().getParentHandler() != null) {
			loginModulesConfigurationParameters.put("CONNECTION_ID", parentContext.getParentRequestHandler().getParentHandler().getId());
		}
		if (parentContext != null) {
			loginModulesConfigurationParameters.put("WEB_CONTEXT", parentContext);
		}
		if (parentWebModule != null) {
			loginModulesConfigurationParameters.put("WEB_MODULE", parentWebModule);
		}
	}

	/**
	 * Authenticates the request.
	 * @return true when the request is authenticated
	 */
	public abstract boolean authenticate() throws Exception;

	/**
	 * Null until a subclass's authenticate() has set the field.
	 */
	public AuthenticationGroupsData getAuthenticationGroupsData() {
		return authenticationGroupsData;
	}
}
