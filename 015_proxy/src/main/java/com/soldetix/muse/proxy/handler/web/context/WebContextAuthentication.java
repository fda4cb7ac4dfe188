/*
 * Records one web module's authentication inside a client session; the class and its nested
 * relations type are Serializable. The identifier, creation type and subject are fixed at
 * construction. The result, the two relation sets and the session properties are mutable objects
 * reached through getters. lastAccessedTime starts at construction and moves forward with each
 * updateLastAccessedTime call, giving the time of last use.
 */
package com.soldetix.muse.proxy.handler.web.context;

import com.soldetix.ice.security.ICESubject;
import com.soldetix.muse.proxy.authentication.AuthenticationResult;

import java.io.Serializable;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * The authentication of a web module in a client session: how it was obtained, when it was last
 * used, the result of the login and, for an authentication obtained through a relation, the web
 * modules it depends on.
 */
public class WebContextAuthentication implements Serializable
{
	private static final long serialVersionUID = 1L;

	/**
	 * How the authentication was created: by a login of the module itself, or through a relation
	 * with other authenticated modules.
	 */
	public static enum AuthenticationCreationType
	{
		DIRECT, RELATION
	}

	/**
	 * Why an authentication was removed.
	 */
	public static enum AuthenticationRemovalReason
	{
		/**
		 * Each reason carries readable text for messages, for example "on demand" for ON_DEMAND.
		 */
		EXPIRY("expiry"), ON_DEMAND("on demand"), RELATION("relation");

		private final String label;

		private AuthenticationRemovalReason(String label)
		{
			this.label = label;
		}

		public String getLabel()
		{
			return label;
		}
	}

	/**
	 * How a request was found to be authenticated.
	 */
	public static enum AuthenticationValidationType
	{
		/**
		 * As with the removal reasons, each constant carries a lower-case label, such as "cache"
		 * for CACHE.
		 */
		CACHE("cache"), DIRECT("direct"), RELATION("relation");

		private final String label;

		private AuthenticationValidationType(String label)
		{
			this.label = label;
		}

		public String getLabel()
		{
			return label;
		}
	}

	/**
	 * The web modules this authentication was obtained through, and those obtained through it.
	 */
	public static class AuthenticationRelations implements Serializable
	{
		private static final long serialVersionUID = 1L;

		/**
		 * Insertion-ordered sets: a module added twice is kept once, and iteration follows the
		 * order of adding.
		 */
		private Set<String> authenticatedByWebModules = new LinkedHashSet<String>();
		private Set<String> hasAuthenticatedWebModules = new LinkedHashSet<String>();

		public Set<String> getAuthenticatedByWebModules()
		{
			return authenticatedByWebModules;
		}

		public Set<String> getHasAuthenticatedWebModules()
		{
			return hasAuthenticatedWebModules;
		}

		/**
		 * The identifiers of authenticatedByWebModules joined with "; ".
		 */
		public String getAuthenticatedByWebModulesString()
		{
			// With authenticatedByWebModules holding "a" then "b" the result is "a; b"; an empty
			// set gives an empty string.
			return String.join("; ", authenticatedByWebModules);
		}
	}

	private String webContextIdentifier = null;
	private AuthenticationCreationType authenticationCreationType = null;

	private ICESubject subject = null;
	/**
	 * Starts with a default result, which setAuthenticationResult replaces once a login has
	 * produced its own.
	 */
	private AuthenticationResult authenticationResult = new AuthenticationResult(true);
	private AuthenticationRelations authenticationRelations = new AuthenticationRelations();
	private WebContextSesssionProperties webContextSessionProperties = new WebContextSesssionProperties();
	/**
	 * volatile, so a time written by one thread is seen by threads reading it without a lock; it
	 * starts at the creation time.
	 */
	private volatile long lastAccessedTime = System.currentTimeMillis();

	public WebContextAuthentication(String webContextIdentifier, AuthenticationCreationType authenticationCreationType, ICESubject subject)
	{
		this.webContextIdentifier = webContextIdentifier;
		this.authenticationCreationType = authenticationCreationType;
		// The subject may be null, as it is for authentications that
		// WebContextAuthenticationFactory creates through a relation.
		this.subject = subject;
	}

	public String getWebContextIdentifier()
	{
		return webContextIdentifier;
	}

	public AuthenticationCreationType getAuthenticationCreationType()
	{
		return authenticationCreationType;
	}

	public ICESubject getSubject()
	{
		return subject;
	}

	public AuthenticationResult getAuthenticationResult()
	{
		return authenticationResult;
	}

	public void setAuthenticationResult(AuthenticationResult authenticationResult)
	{
		this.authenticationResult = authenticationResult;
	}

	public AuthenticationRelations getAuthenticationRelations()
	{
		return authenticationRelations;
	}

	public WebContextSesssionProperties getWebContextSessionProperties()
	{
		return webContextSessionProperties;
	}

	public long getLastAccessedTime()
	{
		return lastAccessedTime;
	}

	public void updateLastAccessedTime()
	{
		// Called on each use; only the newest time is kept.
		lastAccessedTime = System.currentTimeMillis();
	}
}
