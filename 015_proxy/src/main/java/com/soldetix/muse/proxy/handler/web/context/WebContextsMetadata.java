/*
 * Holds one client session's metadata for each web context, keyed by the context's identifier. It
 * routes authentication operations for a web module to the WebContextAuthentications of that
 * module's parent context. Each such method walks from module to parent context, then to metadata
 * (created on first lookup, except when removing), then to authentications, and returns null or
 * does nothing if any link is missing. Lookup-and-create and the snapshot taken by clean are done
 * while synchronized on the map. After deserialization, entries without a configuration are
 * dropped.
 */
package com.soldetix.muse.proxy.handler.web.context;

import com.soldetix.muse.proxy.session.ClientSession;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class WebContextsMetadata implements Serializable {

    private static final long serialVersionUID = 1L;

    private ClientSession parentClientSession = null;
    /**
     * Keyed by WebContext.getIdentifier(); getWebContextMetadata returns before touching the map
     * when that identifier is null, since a Hashtable cannot hold null keys.
     */
    private Hashtable<String, WebContextMetadata> webContextsMetadataMap = null;


    public WebContextsMetadata( ClientSession parentClientSession) {
        this.parentClientSession = parentClientSession;
        webContextsMetadataMap = new Hashtable<String, WebContextMetadata>();
    }

    /**
     * Uses createIfMissing = true, so every lookup through this overload leaves an entry in the
     * map.
     */
    public WebContextMetadata getWebContextMetadata( WebContext webContext) {
        return getWebContextMetadata( webContext, true);
    }

    public WebContextMetadata getWebContextMetadata( WebContext webContext, boolean createIfMissing) {
        String webContextIdentifier = null;

        if( webContext == null) {
            return null;
        }

        webContextIdentifier = webContext.getIdentifier();

        if( webContextIdentifier == null) {
            return null;
        }

        WebContextMetadata webContextMetadata = null;

        // The get and the put share one synchronized block, so two threads asking for the same new
        // identifier share one WebContextMetadata and the second cannot overwrite the first. The
        // context's configuration is captured only when the entry is created.
        synchronized( webContextsMetadataMap) {
            webContextMetadata = webContextsMetadataMap.get( webContextIdentifier);

            if( createIfMissing && webContextMetadata == null) {
                webContextMetadata = new WebContextMetadata(  this, webContextIdentifier, webContext.getConfiguration());
                webContextsMetadataMap.put( webContextIdentifier, webContextMetadata);
            }
        }

        return webContextMetadata;
    }

    /**
     * Gets the authentication associated with the parent WebContext of the given WebModule
     * @param webModule
     * @return the authentication associated with the parent WebContext of the given WebModule. Return null if the authentication cannot be located
     */
    public WebContextAuthentication getWebContextAuthentication( WebModule webModule) {

        WebContext parentWebContext = null;

        if( webModule != null && ( parentWebContext = webModule.getParentWebContext()) != null) {
            // This overload creates metadata when it is absent, so even a plain query registers an
            // entry for the context; clean later removes entries whose getSize() is 0 after
            // cleaning.
            WebContextMetadata webContextMetadata = this.getWebContextMetadata( parentWebContext);

            if( webContextMetadata == null) {
                return null;
            }

            WebContextAuthentications webContextAuthentications = webContextMetadata.getWebContextAuthentications();
            
            if( webContextAuthentications == null) {
                return null;
            }
            
            WebContextAuthentication webContextAuthentication = webContextAuthentications.getAuthenticationForWebModule( webModule);
            
            return webContextAuthentication;
        }

        return null;
    }

    /**
     * Updates the last accessed time of the given authentication within the parent WebContext of webModule
     *
     * @param webModule
     * @param webContextAuthentication
     */
    public void updateLastAccessedTime( WebModule webModule, WebContextAuthentication webContextAuthentication) {
        WebContext parentWebContext = null;

        if( webModule != null && ( parentWebContext = webModule.getParentWebContext()) != null) {
            WebContextMetadata webContextMetadata = this.getWebContextMetadata( parentWebContext);

            if( webContextMetadata == null) {
                return;
            }

            WebContextAuthentications webContextAuthentications = webContextMetadata.getWebContextAuthentications();

            if( webContextAuthentications == null) {
                return;
            }
            
            webContextAuthentications.updateLastAccessedTime(webModule, webContextAuthentication);
        }

        return;
    }

    /**
     * The first fully authenticated (authenticatedByWebModules) WebModuleAuthenticationRelation for webModule
     *
     * @param webModule
     * @param webModuleAuthenticationRelations
     * @return
     */
    public WebModuleAuthenticationRelation getValidWebModuleAuthenticationRelation( WebModule webModule, WebModuleAuthenticationRelations webModuleAuthenticationRelations) {
        WebContext parentWebContext = null;

        if( webModule != null && ( parentWebContext = webModule.getParentWebContext()) != null) {
            WebContextMetadata webContextMetadata = this.getWebContextMetadata( parentWebContext);

            if( webContextMetadata == null) {
                return null;
            }

            WebContextAuthentications webContextAuthentications = webContextMetadata.getWebContextAuthentications();

            if( webContextAuthentications == null) {
                return null;
            }

            // The relations come from the webModuleAuthenticationRelations argument, which must be
            // non-null.
            List<WebModuleAuthenticationRelation> thisWebModuleAuthenticationRelations = webModuleAuthenticationRelations.getWebModuleAuthenticationRelations( webModule);

            // Relations are checked in list order, and the first one whose every authenticatedBy
            // module has an authentication in this context is returned. Example: with [A needs
            // {m1,m2}, B needs {m3}] and only m1 and m3 authenticated, A fails at m2 and B is
            // returned. A relation with an empty set passes at once.
            for( WebModuleAuthenticationRelation currentRelation : thisWebModuleAuthenticationRelations) {
                boolean allWebModulesAuthenticated = true;

                Set<String> authenticatedByWebModulesIdentifiers = currentRelation.getAuthenticatedByWebModuleIdentifiers();

                for( String authenticatedByWebModuleIdentifier : authenticatedByWebModulesIdentifiers) {
                    if( webContextAuthentications.getAuthenticationForWebModule( authenticatedByWebModuleIdentifier) == null) {
                        allWebModulesAuthenticated = false;
                        break;
                    }
                }

                if( allWebModulesAuthenticated) {
                    return currentRelation;
                }

            }

            return null;
        }

        return null;
    }

    /**
     * Adds the parent WebContext of the given WebModule WebContextAuthentication to the authenticated WebModule
     * @param webModule
     */
    public void addWebContextAuthentication( WebModule webModule, WebContextAuthentication webContextAuthentication) {
        // Passing no relation skips the RELATION linking step, and the authentication is only
        // registered.
        this.addWebContextAuthentication(webModule, webContextAuthentication, null);
    }

    /**
     * Adds the parent WebContext of the given WebModule WebContextAuthentication to the authenticated WebModule
     * @param webModule
     */
    public void addWebContextAuthentication( WebModule webModule, WebContextAuthentication webContextAuthentication, WebModuleAuthenticationRelation webModuleAuthenticationRelation) {

        if( webModule == null) {
            
            return;
        }

        WebContext parentWebContext = webModule.getParentWebContext();
        
        if( parentWebContext == null) {
            return;
        }
        
        WebContextMetadata webContextMetadata = this.getWebContextMetadata( parentWebContext);
        
        if( webContextMetadata == null) {
            return;
        }
        
        // webContextAuthentication must be non-null, since its creation type is read below before
        // any null check.
        WebContextAuthentications webContextAuthentications = webContextMetadata.getWebContextAuthentications();

        if( webContextAuthentications == null) {
            return;
        }

        // if the authentication is created using the RELATION type, register the identifier of webModule in the hasAuthenticatedWebModules
        // of every authentication of the webModuleAuthenticationRelation.authenticatedByWebModules, and register those module identifiers
        // in the authenticatedByWebModules of the current webContextAuthentication.
        if( WebContextAuthentication.AuthenticationCreationType.RELATION.equals( webContextAuthentication.getAuthenticationCreationType()) && webModuleAuthenticationRelation != null) {

            Set<String> authenticatedByWebModules = webModuleAuthenticationRelation.getAuthenticatedByWebModuleIdentifiers();
            WebContextAuthentication currentWebContextAuthentication = null;

            // Each authenticatedBy module must already have an authentication here, as
            // getValidWebModuleAuthenticationRelation checks; otherwise the next line dereferences
            // null. The links are recorded in both directions, on the providers and on the new
            // authentication.
            for( String authenticatedByWebModule : authenticatedByWebModules) {
                currentWebContextAuthentication = webContextAuthentications.getAuthenticationForWebModule( authenticatedByWebModule);

                currentWebContextAuthentication.getAuthenticationRelations().getHasAuthenticatedWebModules().add(webModule.getIdentifier());
                webContextAuthentication.getAuthenticationRelations().getAuthenticatedByWebModules().add( authenticatedByWebModule);

            }

        }


        // Registration happens after any links are recorded, and it also happens for
        // authentications that are not of the RELATION type.
        webContextAuthentications.addAuthenticationForWebModule( webModule, webContextAuthentication);
    }

    public WebContextAuthentication removeWebContextAuthentication( WebModule webModule, WebContextAuthentication.AuthenticationRemovalReason authenticationRemovalReason) {
        if( webModule == null) {
            return null;
        }

        WebContext parentWebContext = webModule.getParentWebContext();
        
        if( parentWebContext == null) {
            return null;
        }
        
        // createIfMissing is false, so removing from a context that never had metadata returns
        // null without adding an entry.
        WebContextMetadata webContextMetadata = this.getWebContextMetadata( parentWebContext, false);
        
        if( webContextMetadata == null) {
            return null;
        }
        
        WebContextAuthentications webContextAuthentications = webContextMetadata.getWebContextAuthentications();

        if( webContextAuthentications == null) {
            return null;
        }

        return webContextAuthentications.removeAuthenticationForWebModule( webModule, authenticationRemovalReason);
    }

    /**
     * @return the parentClientSession
     */
    public ClientSession getParentClientSession() {
        return parentClientSession;
    }

    /**
     * Works in two phases. It takes a snapshot of the values while holding the map's lock, then
     * cleans each entry outside the lock, so WebContextMetadata.clean never runs while the map is
     * locked. Entries whose size is 0 afterwards are removed by their identifier.
     */
    public void clean() {
        List<WebContextMetadata> webContextMetadataToBeCleaned = new ArrayList<WebContextMetadata>();

        synchronized(webContextsMetadataMap) {

            String webContextIdentifier = null;
            WebContextMetadata webContextMetadata = null;
            
            for( Enumeration<String> webContextIdentifiers = webContextsMetadataMap.keys(); webContextIdentifiers.hasMoreElements();) {
                webContextIdentifier = webContextIdentifiers.nextElement();
                webContextMetadata = webContextsMetadataMap.get(webContextIdentifier);
                webContextMetadataToBeCleaned.add(webContextMetadata);
            }

        }

        for( WebContextMetadata webContextMetadata : webContextMetadataToBeCleaned) {
            webContextMetadata.clean();

            if( webContextMetadata.getSize() == 0) {
                // Hashtable.remove synchronizes on the map by itself, so this removal needs no
                // outer lock.
                webContextsMetadataMap.remove( webContextMetadata.getIdentifier());
            }
        }

    }

    /**
     * @return the webContextsMetadataMap
     */
    public Map<String, WebContextMetadata> getWebContextsMetadataMap() {
        // Returns the live map, not a copy.
        return webContextsMetadataMap;
    }
    
	// remove WebContextMetadata entries that do not have a valid WebContextConfiguration
	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {

		// Restores the fields first, so the map exists before it is filtered.
		in.defaultReadObject();

		if (webContextsMetadataMap != null) {
			List<String> toRemove = new LinkedList<String>();
			// Keys are collected first and removed afterwards, because removing entries while
			// iterating the Hashtable's entrySet would make its fail-fast iterator throw
			// ConcurrentModificationException.
			for (Map.Entry<String, WebContextMetadata> entry : webContextsMetadataMap.entrySet()) {
				if (entry.getValue() == null || entry.getValue().getWebContextConfiguration() == null) {
					toRemove.add(entry.getKey());
				}
			}
			toRemove.forEach(webContextsMetadataMap::remove);
		}

	}

}
