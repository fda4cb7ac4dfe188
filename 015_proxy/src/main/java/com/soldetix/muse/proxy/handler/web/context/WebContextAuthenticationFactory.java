/*
 * Builds WebContextAuthentication objects of the two creation types, so callers never pass the
 * creation type themselves. Each static method creates a new object per call.
 */
package com.soldetix.muse.proxy.handler.web.context;

import com.soldetix.ice.security.ICESubject;

/**
 * Creates the authentications of web modules.
 */
public class WebContextAuthenticationFactory
{
	/**
	 * An authentication obtained by a login of the web module itself.
	 */
	public static WebContextAuthentication createWebContextAuthentication(String webContextIdentifier, ICESubject subject)
	{
		return new WebContextAuthentication(webContextIdentifier, WebContextAuthentication.AuthenticationCreationType.DIRECT, subject);
	}

	/**
	 * An authentication obtained because the web modules of the relation are authenticated; the
	 * caller records the modules in its relations when it stores it.
	 */
	public static WebContextAuthentication createWebContextAuthentication(String webContextIdentifier, WebModuleAuthenticationRelation relation)
	{
		// A relation authentication carries no subject of its own.
		return new WebContextAuthentication(webContextIdentifier, WebContextAuthentication.AuthenticationCreationType.RELATION, null);
	}
}
