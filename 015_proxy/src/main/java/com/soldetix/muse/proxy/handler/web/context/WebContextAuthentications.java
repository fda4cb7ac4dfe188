package com.soldetix.muse.proxy.handler.web.context;

import com.soldetix.muse.proxy.core.MuseProxy;
import com.soldetix.muse.proxy.session.ClientSession;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;
import java.util.Set;

/**
 * 
 * This class offers the starting point to working with authentications which are currently defined for a web server context session.
 * 
 */
public class WebContextAuthentications implements Serializable
{
	private static final long serialVersionUID = 1L;
	
	private WebContextMetadata parentWebContextMetadata = null;
	
	/**
	 * Keyed by web module identifier. Hashtable synchronizes single calls but not iteration, which
	 * is why clean() copies the entries while holding the table's own lock. Hashtable rejects null
	 * keys and values with a NullPointerException.
	 */
	private Hashtable<String, WebContextAuthentication> webModulesAuthentications = null; // key = webModuleIdentifier, value = WebContextAuthentication
	
	/**
	 * 
	 * Creates a WebContextAuthentications for the parent appropriate WebContextMetadata.
	 * 
	 * @param parentWebContextMetadata - the WebContextMetadata of this WebContextAuthentications
	 */
	public WebContextAuthentications(WebContextMetadata parentWebContextMetadata)
	{
		this.parentWebContextMetadata = parentWebContextMetadata;
		 
		webModulesAuthentications = new Hashtable<String, WebContextAuthentication>();
	}
	
	/**
	 * 
	 * Returns the WebContextAuthentication appropriate for the <strong>webModule</strong> received as parameter, or null if this does not exist.
	 *
	 *@param webModule - the WebModule for which we search the WebContextAuthentication
	 *
	 * @return the WebContextAuthentication appropriate for the <strong>webModule</strong> received as parameter, or null if this does not exist
	 */
	public WebContextAuthentication getAuthenticationForWebModule(WebModule webModule)
	{
		String webModuleIdentifier = null;
		// A null module, or a module without an identifier, yields null rather than an exception.
		if (webModule != null && (webModuleIdentifier = webModule.getIdentifier()) != null)
			return getAuthenticationForWebModule(webModuleIdentifier);
		return null;	
	}
	
	/**
	 * 
	 * Returns the WebContextAuthentication appropriate for the <strong>webModuleIdentifier</strong> received as parameter, or 
	 * null if this does not exist.
	 *
	 *@param webModuleIdentifier - the WebModule identifier for which we search the WebContextAuthentication
	 *
	 * @return the WebContextAuthentication appropriate for the <strong>webModuleIdentifier</strong> received as parameter, or null if this does not exist
	 */
	public WebContextAuthentication getAuthenticationForWebModule(String webModuleIdentifier)
	{
		WebContextAuthentication webContextAuthentication = null;
		webContextAuthentication = webModulesAuthentications.get(webModuleIdentifier);
		
		if (webContextAuthentication == null)
			return null;
		
		// Expiry is checked lazily on lookup. An expired entry is removed, logged with the EXPIRY
		// reason and reported as absent. Entries created through a relation from it are removed
		// too.
		boolean hasExpired = webContextAuthenticationHasExpired(webContextAuthentication);
		if (hasExpired)
		{
			removeAuthenticationForWebModule(webModuleIdentifier, WebContextAuthentication.AuthenticationRemovalReason.EXPIRY);
			return null;
		}
	
		return webContextAuthentication;
	}
	
	/**
	 * 
	 * Checks if a WebContextAuthentication object has expired in accordance with the configuration for the appropriate WebContext.
	 * 
	 * @param webContextAuthentication - the WebContextAuthentication object which will be analyzed if it has expired or not
	 * @return <strong>true</strong> if the WebContextAuthentication object has expired in accordance with the configuration for the appropriate WebContext;
	 * in the opposite case the return value will be <strong>false</strong>
	 */
	private boolean webContextAuthenticationHasExpired(WebContextAuthentication webContextAuthentication)
	{
		boolean isAlive = true;
		
		// When the metadata chain has no client session, the session check is skipped and only the
		// timeouts decide.
		WebContextsMetadata parentWebContextsMetadata = parentWebContextMetadata.getParentWebContextsMetadata();
		if (parentWebContextsMetadata != null)
		{
			ClientSession parentClientSession = parentWebContextsMetadata.getParentClientSession();
			if (parentClientSession != null)
				isAlive = parentClientSession.isAlive();
		}
		
		// A client session that is no longer alive expires every authentication, whatever its
		// access time.
		if (!isAlive)
			return true;
		
		long lastAccessedTime = webContextAuthentication.getLastAccessedTime();
		long now = System.currentTimeMillis();
		// The limit is inclusive. With a timeout of 1800000 ms and a last access at 1000, the
		// entry is still valid at 1801000 and expired from 1801001. The timeout is read anew for
		// every check.
		boolean isStillValid = (now - lastAccessedTime) <= getAuthenticationTimeout();
		if (!isStillValid)
			return true;
		
		// check the validity of the relations also
		boolean relationIsStillValid = true;
		// An entry created through a relation also expires as soon as any module it was
		// authenticated by has no entry or has itself timed out. An empty authenticated-by set
		// leaves it valid.
		if (WebContextAuthentication.AuthenticationCreationType.RELATION.equals(webContextAuthentication.getAuthenticationCreationType()))
		{
			Set<String> authenticatedByWebModules = webContextAuthentication.getAuthenticationRelations().getAuthenticatedByWebModules();
			for (String webModuleIdentifier : authenticatedByWebModules)
			{
				WebContextAuthentication currentWebContextAuthentication = null;
				currentWebContextAuthentication = webModulesAuthentications.get(webModuleIdentifier);
				if (currentWebContextAuthentication != null)
				{
					long relationLastAccessedTime = currentWebContextAuthentication.getLastAccessedTime();
					long relationNow = System.currentTimeMillis();
					boolean currentIsStillValid = (relationNow - relationLastAccessedTime) <= getAuthenticationTimeout();
					if (!currentIsStillValid)
					{
						relationIsStillValid = false;
						break;
					}
				}
				else
				{
					relationIsStillValid = false;
					break;
				}
			}
			if (!relationIsStillValid)
				return true;
		}
		
		// Reached only when the own timeout still holds, so this returns false.
		return !isStillValid;
	}
	
	/**
	 * 
	 * Adds a WebContextAuthentication object for a WebModule. If the WebContextAuthentication object already exists is overwritten.
	 * 
	 * @param webModule - the web module for which the WebContextAuthentication object has been created
	 * @param webContextAuthentication - the WebContextAuthentication object
	 */
	public void addAuthenticationForWebModule(WebModule webModule, WebContextAuthentication webContextAuthentication)
	{
		String webModuleIdentifier = null;
		if (webModule != null && (webModuleIdentifier = webModule.getIdentifier()) != null)
		{
			// An existing entry for the same identifier is replaced. A null module or identifier
			// is ignored without error.
			webModulesAuthentications.put(webModuleIdentifier, webContextAuthentication);
		}
		else
			return;
	}
	
	/**
	 * 
	 * Removes the WebContextAuthentication appropriate for the web module received as parameter.
	 * 
	 * @param webModule - the web module for which the associated WebContextAuthentication has to be removed
	 * @param authenticationRemovalReason - the reason for which we remove the {@link com.soldetix.muse.proxy.handler.web.context.WebContextAuthentication WebContextAuthentication} object
	 * @return - the removed WebContextAuthentication object, or null if such does not it exists
	 */
	public WebContextAuthentication removeAuthenticationForWebModule(WebModule webModule, WebContextAuthentication.AuthenticationRemovalReason authenticationRemovalReason)
	{
		String webModuleIdentifier = null;
		if (webModule != null && (webModuleIdentifier = webModule.getIdentifier()) != null)
			return removeAuthenticationForWebModule(webModuleIdentifier, authenticationRemovalReason);
		else
			return null;
	}
	
	/**
	 * 
	 * Removes the WebContextAuthentication appropriate for the web module identifier received as parameter.
	 * 
	 * @param webModuleIdentifier - the web module identifier for which the associated WebContextAuthentication has to be removed
	 * @param authenticationRemovalReason - the reason for which we remove the {@link com.soldetix.muse.proxy.handler.web.context.WebContextAuthentication WebContextAuthentication} object
	 * @return - the removed WebContextAuthentication object, or null if such does not it exists
	 */
	public WebContextAuthentication removeAuthenticationForWebModule(String webModuleIdentifier, WebContextAuthentication.AuthenticationRemovalReason authenticationRemovalReason)
	{
		WebContextAuthentication webContextAuthentication = null;
		webContextAuthentication = webModulesAuthentications.remove(webModuleIdentifier);
		String parentClientSessionId = getParentClientSessionId();
		// The removal is logged with the given reason even when no entry existed for the
		// identifier.
		MuseProxy.getStatistics().log(200, this, "285", parentClientSessionId, ""+webModuleIdentifier, authenticationRemovalReason.getLabel());
		
		if (webContextAuthentication != null)
		{
			// verify if the currently removed webContextAuthentication for this specific webModuleIdentifier has relations with other web modules for which 
			// authentications should be removed also
			Set<String> authenticatedWebModules = webContextAuthentication.getAuthenticationRelations().getHasAuthenticatedWebModules();
			// Only entries of RELATION type that list this module among their authenticators are
			// removed. Dependants are taken straight from the table, so their own dependants are
			// not removed in this pass. Each such removal is logged twice.
			for (String authenticatedWebModule : authenticatedWebModules)
			{
				WebContextAuthentication currentWebContextAuthentication = webModulesAuthentications.get(authenticatedWebModule);
				if (currentWebContextAuthentication != null)
				{ // check if this authentication was created because of this relation
					if (WebContextAuthentication.AuthenticationCreationType.RELATION.equals(currentWebContextAuthentication.getAuthenticationCreationType()) && 
				        currentWebContextAuthentication.getAuthenticationRelations().getAuthenticatedByWebModules().contains(webModuleIdentifier))
					{
						webModulesAuthentications.remove(authenticatedWebModule);
						MuseProxy.getStatistics().log(200, this, "285", parentClientSessionId, ""+authenticatedWebModule, 
								WebContextAuthentication.AuthenticationRemovalReason.RELATION.getLabel());
						MuseProxy.getStatistics().log(200, this, "288", parentClientSessionId, ""+authenticatedWebModule, 
								currentWebContextAuthentication.getAuthenticationRelations().getAuthenticatedByWebModulesString(), webModuleIdentifier);
					}
				}
			}
		}
		
		return webContextAuthentication;
	}
	
    /**
	 * 
	 * Returns the authentication timeout defined for the parent web context 
	 * 
	 * @return the authentication timeout defined for the parent web context
	 */
	private long getAuthenticationTimeout()
	{
		// Delegates to the context configuration, where -1 falls back to the global option.
		return parentWebContextMetadata.getWebContextConfiguration().getAuthenticationTimeout();
	}
	
	/**
	 * 
	 * Returns the session identifier of the parent client session, or null if the metadata chain has none
	 * 
	 * @return the session identifier of the parent client session, or null if the metadata chain has none
	 */
	private String getParentClientSessionId()
	{
		WebContextsMetadata parentWebContextsMetadata = parentWebContextMetadata.getParentWebContextsMetadata();
		if (parentWebContextsMetadata == null)
			return null;
		ClientSession parentClientSession = parentWebContextsMetadata.getParentClientSession();
		return parentClientSession != null ? parentClientSession.getSessionID() : null;
	}
	
	/**
	 * 
	 * Returns the number of web modules with an authentication established
	 * 
	 * @return the number of web modules with an authentication established
	 */
	public int getSize()
	{
		return webModulesAuthentications.size();
	}
	
	/**
	 * 
	 * Updates the last accessed time for a WebContextAuthentication object; if the WebContextAuthentication is also a result of a relation
	 * then the last accessed time is also updated for other WebContextAuthentication objects which are in relation with the WebContextAuthentication.
	 * Ex: web module A has an authentication established which is a result of a relation to web module B also
	 *              -> update the WebContextAuthentication object associated to web module A last accessed time
	 *              -> update the WebContextAuthentication object associated to web module B last accessed time
	 * 
	 * 
	 * @param webModule - the web module which has a WebContextAuthentication associated
	 * @param webContextAuthentication - the WebContextAuthentication of the <strong>webModule</strong> for which the last accessed time is updated
	 */
	public void updateLastAccessedTime(WebModule webModule, WebContextAuthentication webContextAuthentication)
	{
		// update the last accessed time for this webContextAuthentication
		webContextAuthentication.updateLastAccessedTime();
		// Only RELATION entries pass the refresh on; directly created entries update just
		// themselves.
		if (!WebContextAuthentication.AuthenticationCreationType.RELATION.equals(webContextAuthentication.getAuthenticationCreationType()))
			return;
		// this webContextAuthentication is the result of another web module relation -> update the last request for WebContextAuthentication objects 
		// in relation as well
		Set<String> authenticatedWebModules = webContextAuthentication.getAuthenticationRelations().getAuthenticatedByWebModules();
		// An authenticating module's entry is refreshed only if it lists this module as
		// authenticated. Both sides of the relation then age together, and the relation test in
		// the expiry check keeps passing. webModule must be non-null on this path.
		for (String authenticatedWebModule : authenticatedWebModules)
		{
			WebContextAuthentication currentWebContextAuthentication = webModulesAuthentications.get(authenticatedWebModule);
			if (currentWebContextAuthentication != null)
			{
				if (currentWebContextAuthentication.getAuthenticationRelations().getHasAuthenticatedWebModules().contains(webModule.getIdentifier()))
					currentWebContextAuthentication.updateLastAccessedTime();
			}
		}
	}
	
	/**
	 * 
	 * Removes any WebContextAuthentication object from the list which have expired.
	 * 
	 */
	public void clean()
	{
		// first lets get a direct copy over the established webmodulesauthentications
		Map<String, WebContextAuthentication> webContextAuthenticationsToBeCleaned = new HashMap<String, WebContextAuthentication>();
		// The copy is made while holding the table's monitor, the same lock Hashtable's own
		// methods use, so puts and removes cannot change the key set mid-iteration.
		synchronized (webModulesAuthentications)
		{
			for (String webModuleIdentifier : webModulesAuthentications.keySet())
			{
				WebContextAuthentication webContextAuthentication = webModulesAuthentications.get(webModuleIdentifier);
				webContextAuthenticationsToBeCleaned.put(webModuleIdentifier, webContextAuthentication);
			}
		}
		
		// Expiry checks and removals run on the copy without the lock. Entries added after the
		// copy wait for the next clean, and removing an entry that is already gone has no effect.
		for (String currentWebModuleIdentifier : webContextAuthenticationsToBeCleaned.keySet())
		{
			WebContextAuthentication webContextAuthentication = webContextAuthenticationsToBeCleaned.get(currentWebModuleIdentifier);
		
			// verify that this WebContextAuthentication has not expired
			if (webContextAuthenticationHasExpired(webContextAuthentication))
			{
				webModulesAuthentications.remove(currentWebModuleIdentifier);
				String parentClientSessionId = getParentClientSessionId();
				MuseProxy.getStatistics().log(200, this, "285", parentClientSessionId, ""+currentWebModuleIdentifier, 
						                      WebContextAuthentication.AuthenticationRemovalReason.EXPIRY.getLabel());
				// verify if the current expired webContextAuthentication for this specific currentWebModuleIdentifier has relations with other web modules for which 
				// authentications should be removed also
				Set<String> authenticatedWebModules = webContextAuthentication.getAuthenticationRelations().getHasAuthenticatedWebModules();
				// Same one-level cascade as in removeAuthenticationForWebModule(String, ...), with
				// the dependants logged under the RELATION reason.
				for (String authenticatedWebModule : authenticatedWebModules)
				{
					WebContextAuthentication currentWebContextAuthentication = webModulesAuthentications.get(authenticatedWebModule);
					if (currentWebContextAuthentication != null)
					{ // check if this authentication was created because of this relation
						if (WebContextAuthentication.AuthenticationCreationType.RELATION.equals(currentWebContextAuthentication.getAuthenticationCreationType()) && 
					        currentWebContextAuthentication.getAuthenticationRelations().getAuthenticatedByWebModules().contains(currentWebModuleIdentifier))
						{
							webModulesAuthentications.remove(authenticatedWebModule);
							MuseProxy.getStatistics().log(200, this, "285", parentClientSessionId, ""+authenticatedWebModule, 
									WebContextAuthentication.AuthenticationRemovalReason.RELATION.getLabel());
							MuseProxy.getStatistics().log(200, this, "288", parentClientSessionId, ""+authenticatedWebModule, 
									currentWebContextAuthentication.getAuthenticationRelations().getAuthenticatedByWebModulesString(), currentWebModuleIdentifier);
						}
					}
				}
			}
		}
	}
}
