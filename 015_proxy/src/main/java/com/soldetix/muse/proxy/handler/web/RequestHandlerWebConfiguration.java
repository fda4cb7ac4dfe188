/*
 * Holds the web contexts and the ordered request mappings itself, but keeps no timeout fields. The
 * timeout accessors read and write the global options on every call, so a change made to those
 * options elsewhere is seen here at once. Each configuration owns one loader and one saver, both
 * pointing back to it, and hands them out for reading and writing its XML.
 */
package com.soldetix.muse.proxy.handler.web;

import com.soldetix.muse.proxy.core.MuseProxy;
import com.soldetix.muse.proxy.handler.web.mapping.RequestMappingWeb;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The settings of the Web request handler: the timeouts, the web contexts and the request
 * mappings that choose a web context for each request, in the order they are tried. The timeouts
 * live in the global options (WEB_CLIENT_SESSION_TIMEOUT and WEB_AUTHENTICATION_TIMEOUT), where
 * the session manager and the web contexts read them.
 */
public class RequestHandlerWebConfiguration
{
	private WebContexts webContexts = new WebContexts();
	/**
	 * Each single call is atomic through the synchronized wrapper. Any iteration must still run
	 * inside synchronized on this list, as the saver does before it copies the list.
	 */
	private List<RequestMappingWeb> requestMappingsList = Collections.synchronizedList(new ArrayList<RequestMappingWeb>());
	/**
	 * Both are given this configuration as their source, so they work on the fields above whenever
	 * they run.
	 */
	private RequestHandlerWebConfigurationLoaderXml requestHandlerWebConfigurationLoaderXml = new RequestHandlerWebConfigurationLoaderXml(this);
	private RequestHandlerWebConfigurationSaverXml requestHandlerWebConfigurationSaverXml = new RequestHandlerWebConfigurationSaverXml(this);

	public long getClientSessionTimeout()
	{
		// getLong parses the stored option text.
		return MuseProxy.getOptions().getLong("WEB_CLIENT_SESSION_TIMEOUT");
	}

	public void setClientSessionTimeout(long clientSessionTimeout)
	{
		// Stored as decimal text, so 600000 becomes "600000".
		MuseProxy.getOptions().put("WEB_CLIENT_SESSION_TIMEOUT", "" + clientSessionTimeout);
	}

	public long getAuthenticationTimeout()
	{
		return MuseProxy.getOptions().getLong("WEB_AUTHENTICATION_TIMEOUT");
	}

	public void setAuthenticationTimeout(long authenticationTimeout)
	{
		MuseProxy.getOptions().put("WEB_AUTHENTICATION_TIMEOUT", "" + authenticationTimeout);
	}

	public WebContexts getWebContexts()
	{
		return webContexts;
	}

	/**
	 * The live list, locked on itself when it is walked.
	 */
	public List<RequestMappingWeb> getRequestMappingsList()
	{
		return requestMappingsList;
	}

	public RequestHandlerWebConfigurationLoaderXml getRequestHandlerWebConfigurationLoaderXml()
	{
		return requestHandlerWebConfigurationLoaderXml;
	}

	public RequestHandlerWebConfigurationSaverXml getRequestHandlerWebConfigurationSaverXml()
	{
		return requestHandlerWebConfigurationSaverXml;
	}
}
