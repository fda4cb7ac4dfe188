/*
 * Holds the state the proxy keeps for one client: named properties grouped by domain, its
 * navigation sessions, its web-context metadata, and the creation and last-access times used for
 * expiry and filtering. Navigation sessions live either in a local Hashtable or, when a cache is
 * supplied, in that shared cache under keys of the form sessionID + ":n:" + navigation ID, and
 * most methods branch on which store is in use. Per-application data such as application ID, user
 * ID, locale, max life and config values is stored as properties in the "" domain, keyed by a
 * short code. That code is cut from the front of a navigation ID built by the static generators. A
 * static counter feeds every generator and can be saved to and reloaded from a file in the
 * temporary directory.
 */
package com.soldetix.muse.proxy.session;

import com.soldetix.muse.proxy.core.Message;
import com.soldetix.muse.proxy.core.MuseProxy;
import com.soldetix.muse.proxy.handler.web.ApplicationsRefresher;
import com.soldetix.muse.proxy.handler.web.Pair;
import com.soldetix.muse.proxy.handler.web.context.WebContextConfiguration;
import com.soldetix.muse.proxy.handler.web.context.WebContextMetadata;
import com.soldetix.muse.proxy.handler.web.context.WebContextsMetadata;
import com.soldetix.muse.proxy.util.JVersion;
import com.soldetix.muse.proxy.util.MuseProxyServerUtils;
import com.soldetix.muse.proxy.util.stats.IObjectProfileNode;
import com.soldetix.muse.proxy.util.stats.ObjectProfileNode;
import com.soldetix.muse.proxy.util.stats.ObjectProfiler;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Supplier;

import org.apache.commons.jcs.access.CacheAccess;

public class ClientSession implements Serializable {
	private static final long serialVersionUID = 1L;

	private boolean alive = true;

	private String sessionID;

	private volatile long lastAccessedTime = System.currentTimeMillis();

	private long creationTime = -1;

	/**
	 * Shared by all sessions in the JVM; every ID generator takes its next value from here, so IDs
	 * stay distinct across clients until the modulo in a generator wraps them.
	 */
	private static AtomicLong navigationSessionsIndex = new AtomicLong(0);

	/**
	 * Domain name to (property name to value); the per-application keys below all use the ""
	 * domain.
	 */
	private Hashtable<String, Hashtable<String, Object>> properties = new Hashtable<String, Hashtable<String, Object>>();

	/**
	 * Used only when no cache is given; it stays null in cache mode, so every local-mode branch
	 * relies on nsLRU being null exactly when this table exists.
	 */
	private Hashtable<String, NavigationSession> navigationSessions = null;

	private String hostAddress;

	private WebContextsMetadata webContextsMetadata = new WebContextsMetadata(this);

	/**
	 * Transient, so it is null after deserialization until readObject sets it again from the
	 * global cache.
	 */
	private transient CacheAccess<String, NavigationSession> nsLRU = null;
	/**
	 * In cache mode, counts additions minus removals made through this class; entries the cache
	 * drops by itself are not subtracted.
	 */
	private AtomicInteger nsNr = new AtomicInteger( 0 );

	/**
	 * A null cache selects local-table mode for the whole life of the object, since nothing later
	 * switches modes except deserialization.
	 */
	public ClientSession(String sessionID, CacheAccess<String, NavigationSession> nsLRU) {
		alive = true;
		this.sessionID = sessionID;
		this.nsLRU = nsLRU;
		if (nsLRU == null)
			navigationSessions = new Hashtable<String, NavigationSession>();

		creationTime = System.currentTimeMillis();
		updateLastAccessedTime();
	}

	/**
	 * Rebuilds the store after deserialization: with no global cache, the stored sessions get this
	 * object as parent again, or an empty table is made if the session was saved in cache mode;
	 * otherwise the global cache becomes the store.
	 */
	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
		in.defaultReadObject();
		if (MuseProxy.getNavigationSessionCache() == null) {
			// take action to reestablish caches
			if (navigationSessions != null) {
				Set<Entry<String, NavigationSession>> ns = navigationSessions.entrySet();
				for (Entry<String, NavigationSession> entry : ns) {
					entry.getValue().setParent(this);
				}
			} else {
				navigationSessions = new Hashtable<String, NavigationSession>();
			}
		} else {
			// The counter may be null when the stream held no value for it, so it is recreated at
			// zero.
			nsLRU = MuseProxy.getNavigationSessionCache();
			if (nsNr == null) 
				nsNr = new AtomicInteger( 0 );
		}
	}

	public void updateLastAccessedTime() {
		lastAccessedTime = System.currentTimeMillis();
	}

	public String getSessionID() {
		return sessionID;
	}

	/**
	 * Zero from the session manager means no inactivity limit; see hasExpired.
	 */
	public long getMaxInactiveInterval() {
		return MuseProxy.getSessionManager().getTimeout();
	}

	/**
	 * Set the max life time (in milliseconds) for a session for a particular application.
	 */
	public void setMaxLife(String code, long maxLife) {
		// Stores the age at the moment of the call plus maxLife, so the limit counts from now: a
		// session created 1000 ms ago with maxLife 5000 stores 6000 and is too old once its age
		// passes 6000 ms. A maxLife of zero or less removes the limit, since a null value deletes
		// the property.
		if ( maxLife > 0 ) 
			this.setProperty("", "APPID.maxLife.c"+code, System.currentTimeMillis()-creationTime+maxLife );
		else 
			this.setProperty("", "APPID.maxLife.c"+code, null );
	}

	/** if maxlife < 0 then no maxlife is imposed 
	 */
	public boolean isTooOldByCode( String code ) {
		if ( code == null ) return false;
		Long maxLife = (Long)getProperty( "", "APPID.maxLife.c"+code );
		// No stored limit means the application never forces this session out.
		if ( maxLife == null || maxLife < 0 ) return false;
		long now = System.currentTimeMillis();
		return ( now - creationTime > maxLife );
	}

	/**
	 * The code is recovered from the ID layout made by generateNavigationSessionID(int, int, int);
	 * IDs of any other length give a null code, so they are never too old.
	 */
	public boolean isTooOldByNSID(String navigationSessionID) {
		String code = null;
		if (navigationSessionID != null) {
			// Nine characters means app(2) + authGrp(1) + src(2) + counter(4), so the first three
			// are the app and group code; eleven is the extended form with a three-character app,
			// whose leading zero is dropped to match the two-character code; eight has no group,
			// so only the app part is kept.
			if (navigationSessionID.length() == 9) {
				code = navigationSessionID.substring(0, 3);
			} else if (navigationSessionID.length() == 11) {
				code = navigationSessionID.substring(0, 4);
				if (code.startsWith("0")) 
					code = code.substring(1);
			} else if ( navigationSessionID.length() == 8 ) {
				code = navigationSessionID.substring(0, 2);
			}
			return isTooOldByCode( code );
		} 
		return false;
	}

	public boolean hasExpired() {
		//0 means session never expire
		if (getMaxInactiveInterval() == 0)
			return false;
		long currentTime = System.currentTimeMillis();
		// Strictly greater, so a session idle exactly the timeout is still valid.
		if ((currentTime - lastAccessedTime) > getMaxInactiveInterval()) {
			return true;
		}
		return false;
	}

	/**
	 * A null domain or name is ignored; a null value deletes the entry. The domain table is
	 * created even when the call only deletes.
	 */
	public void setProperty(String domain, String name, Object property) {
		if (domain == null || name == null) {
			return;
		}

		Hashtable<String, Object> propertiesByDomain = properties.get(domain);
		if (propertiesByDomain == null) {
			propertiesByDomain = new Hashtable<String, Object>();
			properties.put(domain, propertiesByDomain);
		}
		if (property == null) {
			propertiesByDomain.remove(name);
		} else {
			propertiesByDomain.put(name, property);
		}
	}

	public Object getProperty(String domain, String name) {
		Hashtable<String, Object> propertiesByDomain = properties.get(domain);
		if (propertiesByDomain != null) {
			return (propertiesByDomain.get(name));
		}
		return null;
	}

	public NavigationSession addNavigationSession(String navigationSessionID) {
		return addNavigationSession( null, navigationSessionID );
	}

	public NavigationSession addNavigationSession(Message message, String navigationSessionID) {

		NavigationSession navigationSession = new NavigationSession(this, navigationSessionID);
		
		return addNavigationSession( message, navigationSession );
	}

	/**
	 * Adding an ID that already exists replaces the stored session, and in cache mode it still
	 * raises nsNr.
	 */
	public NavigationSession addNavigationSession(Message message, NavigationSession navigationSession) {

		if (nsLRU == null) {
			navigationSessions.put(navigationSession.getSessionID( false ), navigationSession);
		} else {
			nsLRU.put( sessionID + ":n:" + navigationSession.getSessionID( false ), navigationSession );
			nsNr.incrementAndGet();
		}

		// Raises the server-wide total before the event is logged, so the logged active count
		// reflects the statistics as they stand after that call.
		MuseProxy.getStatistics().getServerIPsStatistics().increaseTotalNavigationSessionsNr(1);

		// With no message or handler the connection ID is logged as empty.
		String connectionId = (message != null && message.getHandler() != null) ? message.getHandler().getId() : "";

		long numberOfActiveNavSessions = MuseProxy.getStatistics().getServerIPsStatistics().getActiveNavigationSessionsNr();
		// Logs event 281 with the session count from whichever store is active: the table size
		// locally, nsNr in cache mode.
		if (nsLRU == null)
			MuseProxy.getStatistics().log(200, this, "281", connectionId, navigationSession.getSessionID( false ), navigationSessions.size()+"", numberOfActiveNavSessions + "");
		else {

			MuseProxy.getStatistics().log(200, this, "281", connectionId, navigationSession.getSessionID( false ), nsNr.intValue()+"", numberOfActiveNavSessions + "");
		}

		return (navigationSession);
	}

	public NavigationSession getNavigationSession(String navigationSessionID) {
		return getNavigationSession(navigationSessionID, true);
	}

	/**
	 * In cache mode any failure reading the key set counts as absent instead of throwing.
	 */
	public boolean containsNavigationSession(String navigationSessionID) {
		if ( nsLRU == null ) {
			return navigationSessions.containsKey(navigationSessionID);
		} else {
			try {
				return nsLRU.getCacheControl().getKeySet().contains( sessionID + ":n:"+navigationSessionID);
			} catch (Throwable t) {
				return false;
			}
		}
	}

	/**
	 * Returns null when the ID is unknown, sets this object as parent of a session that has none,
	 * and touches the session's access time only when asked.
	 */
	public NavigationSession getNavigationSession(String navigationSessionID, boolean updateLastAccessedTime) {

		// Lookup, re-parenting and touch run under the table's lock, the same lock
		// cleanNavigationSessions holds, so a session cannot be dropped as idle between being
		// found and being touched.
		if (nsLRU == null && updateLastAccessedTime == true) {// to do the timeout thread"safe"
			NavigationSession navigationSession = null;
			synchronized (navigationSessions) {
				navigationSession = (NavigationSession) navigationSessions.get(navigationSessionID);

				if (navigationSession == null)
					return null;

				if (navigationSession.getParent() == null) {
					navigationSession.setParent(this);
				}

				navigationSession.updateLastAccessedTime();
				return navigationSession;
			}
		}

		NavigationSession navigationSession = null;
		if (nsLRU == null)
			navigationSession = (NavigationSession) navigationSessions.get(navigationSessionID);
		else
			navigationSession = (NavigationSession) nsLRU.get( sessionID + ":n:" +navigationSessionID);

		if (navigationSession == null)
			return null;

		if (navigationSession.getParent() == null)
			navigationSession.setParent(this);
		if (updateLastAccessedTime == true)
			navigationSession.updateLastAccessedTime();

		return (navigationSession);
	}

	public void expireSession() {
		alive = false;
		clean(); //extra safe
	}

	public boolean isAlive() {
		return alive;
	}

	public long getLastAccessedTime() {
		return lastAccessedTime;
	}

	/**
	 * Local mode returns the live table, so callers see and make changes to it; cache mode returns
	 * the cache entries whose keys match this session's prefix pattern.
	 */
	public Map<String, NavigationSession> getNavigationSessions() {
		
		if (nsLRU == null) 
			return navigationSessions;
		
		return nsLRU.getMatching( sessionID + ":n:.*" );
	}

	/**
	 * Only prefixes of 4, 5 or 7 characters narrow the search (app+src, app+group+src, and the
	 * extended app+group+src); any other length, such as the 6-character extended form without
	 * group, falls back to all sessions of this client.
	 */
	public Map<String, NavigationSession> getNavigationSessions( int app, int authGrp, int src ) {
		if (nsLRU == null) 
			return navigationSessions;
		String prefix = computePrefix( app, authGrp, src );
		if ( prefix.length() == 5 || prefix.length() == 7 || prefix.length() == 4 ) 
			return nsLRU.getMatching( sessionID + ":n:"+prefix+".*" );
		return nsLRU.getMatching( sessionID + ":n:.*" );
	}

	public Map<String, NavigationSession> getNavigationSessions( String prefix ) {
		if (nsLRU == null) 
			return navigationSessions;
		if ( prefix != null && ( prefix.length() == 5 || prefix.length() == 7 || prefix.length() == 4 )) 
			return nsLRU.getMatching( sessionID + ":n:"+prefix+".*" );
		else
			return nsLRU.getMatching( sessionID + ":n:.*" );
	}

	/**
	 * In cache mode this is the nsNr counter, not a count of what the cache still holds.
	 */
	public int getNSSize() {
		if (nsLRU == null) 
			return navigationSessions.size();
		return nsNr.intValue();
	}
	
	public long getCreationTime() {
		return creationTime;
	}

	public String getHostAddress() {
		return hostAddress;
	}

	public void setHostAddress(String hostAddress) {
		this.hostAddress = hostAddress;
	}

	public int size() {
		
		// Profiling is skipped on Java versions above 8, where the reported size is 0.
		if ( JVersion.getSpecificationVersion() > 8 ) return 0;

		// IMPORTANT: DO NOT count/traverse objects referenced by the custom
		// HTTP headers
		// those headers may store client data and/or they may refer here
		// (cyclic references)

		// IMPORTANT: DO NOT count/traverse neither LRU cache
		// even if the top level ObjectProfiler instance arregates all
		// references
		// thus, we need to add it to the IGNORED references list, so tht
		// ObjectProfiler won't traverse it

		IObjectProfileNode profiler;
		// Objects in this identity map are not traversed by the profiler, which keeps the shared
		// cache and the header supplier out of the total.
		IdentityHashMap<Object, IObjectProfileNode> ignoredReferences = new IdentityHashMap<Object, IObjectProfileNode>();

		if (nsLRU != null) {
			ignoredReferences.put(nsLRU, new ObjectProfileNode(null, nsLRU, null));
		}

		try {
			Supplier<List<Pair<String, String>>> sup = ApplicationsRefresher.getInstance().getApplications().getApplicationsHandlerXml().getParentWebContexts().getCustomHttpHeadersSupplier();
			if (sup != null) {
				ignoredReferences.put(sup, new ObjectProfileNode(null, sup, null));
			}
		} catch (Exception e) {}

		profiler = ObjectProfiler.profile(this, ignoredReferences);

		try {
			// count accessible WebContextConfigurations (however, shared
			// across sessions)
			// WebContextConfiguration objects are stored inside cache, thus,
			// they should be
			// shared across sessions. so, the reported per session size does
			// make sense.
			// anyway, we reduce the size of WebContextConfiguration objects
			// as we fail to control reported size.
			IObjectProfileNode.INodeFilter filter = new IObjectProfileNode.INodeFilter() {
				public boolean accept(IObjectProfileNode node) {
					return true;
				}
			};

			// A one-element array lets the anonymous visitor add to a total declared outside it.
			final int[] sum = new int[1];
			sum[0] = 0;

			IObjectProfileNode.INodeVisitor visitor = new IObjectProfileNode.INodeVisitor() {
				public void previsit(IObjectProfileNode node) {}

				public void postvisit(IObjectProfileNode node) {
					if (node.object() instanceof WebContextConfiguration) {
						sum[0] += node.size();
					}
				}
			};

			// The filter accepts every node, so the visitor sees the whole graph and sums each
			// WebContextConfiguration node; that sum is then taken off the total, and any failure
			// returns the full size instead.
			profiler.traverse(filter, visitor);

			// reduce the size for each WebContextConfiguration
			return (profiler.size() - sum[0]);
		} catch (Throwable t) {
			// anyway we tried
			return profiler.size();
		}
	}

	/**
	 * A null filter matches everything; an empty or absent parameter imposes no condition. Each
	 * check that fails returns false at once.
	 */
	public boolean match(Map<String, String> filterParameters) {

		if (filterParameters == null)
			return true;

		String clientSessionID = filterParameters.get("clientSessionID");
		String clientIP = filterParameters.get("clientIP");
		String creationTimeFrom = filterParameters.get("creationTimeFrom");
		String creationTimeUntil = filterParameters.get("creationTimeUntil");
		String lastAccessedTimeFrom = filterParameters.get("lastAccessedTimeFrom");
		String lastAccessedTimeUntil = filterParameters.get("lastAccessedTimeUntil");

		// Times are compared as ISO 8601 strings, which orders them correctly only when the filter
		// values use the same layout and zone as formatDateToISO8601.
		String currentCreationTimeISO8601 = MuseProxyServerUtils.formatDateToISO8601(new Date(getCreationTime()));
		String currentLastAccessedTimeISO8601 = MuseProxyServerUtils.formatDateToISO8601(new Date(getLastAccessedTime()));

		// Session ID and client IP match on substring, so a filter "12" matches a session ID
		// "a12b".
		if (clientSessionID != null && clientSessionID.length() > 0) {
			if (sessionID == null || sessionID.indexOf(clientSessionID) == -1) {
				return false;
			}
		}
		if (clientIP != null && clientIP.length() > 0) {
			if (hostAddress == null || hostAddress.indexOf(clientIP) == -1) {
				return false;
			}
		}
		if (creationTimeFrom != null && creationTimeFrom.length() > 0) {
			if (currentCreationTimeISO8601 != null && currentCreationTimeISO8601.compareToIgnoreCase(creationTimeFrom) < 0) {
				return false;
			}
		}
		if (creationTimeUntil != null && creationTimeUntil.length() > 0) {
			if (currentCreationTimeISO8601 != null && currentCreationTimeISO8601.compareToIgnoreCase(creationTimeUntil) > 0) {
				return false;
			}
		}
		if (lastAccessedTimeFrom != null && lastAccessedTimeFrom.length() > 0) {
			if (currentLastAccessedTimeISO8601 != null && currentLastAccessedTimeISO8601.compareToIgnoreCase(lastAccessedTimeFrom) < 0) {
				return false;
			}
		}
		if (lastAccessedTimeUntil != null && lastAccessedTimeUntil.length() > 0) {
			if (currentLastAccessedTimeISO8601 != null && currentLastAccessedTimeISO8601.compareToIgnoreCase(lastAccessedTimeUntil) > 0) {
				return false;
			}
		}

		// When a client session ID is given, at least one navigation session must match too; a
		// client with no navigation sessions passes this step.
		boolean match = false;

		if (clientSessionID != null && clientSessionID.length() > 0) {
			if ( nsLRU == null ) {
				synchronized (navigationSessions) {
					if (navigationSessions.size() != 0) {
						Enumeration<NavigationSession> navigationSessionsEnum = navigationSessions.elements();
						while (navigationSessionsEnum.hasMoreElements()) {
							NavigationSession navigationSession = navigationSessionsEnum.nextElement();
							match = navigationSession.match(filterParameters);
							if (match) {
								break;
							}
						}
					} else {
						match = true;
					}
				}
			} else {
				Map<String, NavigationSession> nsMap = getNavigationSessions();
				Set<Entry<String, NavigationSession>> nsEntries = nsMap.entrySet();
				if ( nsEntries.size() == 0 ) 
					match = true;
				else {
					for (Entry<String, NavigationSession> entry : nsEntries) {
						match = entry.getValue().match(filterParameters);
						if (match) {
							break;
						}
					}
				}
			}
		} else {
			match = true;
		}

		if (!match) {
			return false;
		}

		// Reset because a web-context filter needs a fresh hit: with a non-empty identifier, an
		// empty or null metadata store leaves the result false.
		match = false;
		String webContextIdentifier = filterParameters.get("webContextIdentifier");

		if (webContextIdentifier != null && webContextIdentifier.length() != 0) {
			if (webContextsMetadata != null) {
				Hashtable<String, WebContextMetadata> webContextsMetadataMap = (Hashtable<String, WebContextMetadata>) webContextsMetadata.getWebContextsMetadataMap();
				// check the current web contexts metadata for filter
				// parameters
				// if at leas one hit, set result to true

				synchronized (webContextsMetadataMap) {
					if (webContextsMetadataMap.size() > 0) {
						Enumeration<WebContextMetadata> metadataEntriesEnum = webContextsMetadataMap.elements();
						while (metadataEntriesEnum.hasMoreElements()) {
							WebContextMetadata webContextMetadata = metadataEntriesEnum.nextElement();
							match = webContextMetadata.match(filterParameters);
							if (match) {
								break;
							}
						}// end while
					}
				}
			}
		} else {
			match = true;
		}

		return match;

	} //end match

	/**
	 * In cache mode nsNr drops even when no entry with that ID was stored.
	 */
	public void removeNavigationSession( String id ) {
		if (nsLRU == null) {
			if ( navigationSessions.containsKey(id) ) 
				navigationSessions.remove(id);
		} else {
			nsLRU.remove( sessionID + ":n:" +id );
			nsNr.decrementAndGet();
		}
	}

	public WebContextsMetadata getWebContextsMetadata() {
		return webContextsMetadata;
	}

	public long getNavigationSessionTimeout() {
		return MuseProxy.getOptions().getLong("NAVIGATION_MANAGER_NAVIGATION_SESSION_TIMEOUT");
	}

	/**
	 * Called from expireSession after alive is cleared, which makes both stores drop everything
	 * instead of pruning by idle time.
	 */
	public void clean() {
		cleanNavigationSessions();
		webContextsMetadata.clean();
	}

	/**
	 * Remove expired and closed sessions from Cache.
	 */
	public void cleanNavigationSessions() {
		// In cache mode idle sessions are not pruned here; only a dead session is cleared, by
		// removing the key ending in ":" that covers every key under this session ID, and the
		// counter is reset.
		if (nsLRU != null) {
			if ( ! isAlive() )  {
				nsLRU.remove( sessionID+":" );
				nsNr.set( 0 );
			}
			return;
		}
		long now = System.currentTimeMillis();
		long navigationSessionTimeout = getNavigationSessionTimeout();

		// Holds the table's lock for the whole pass so getNavigationSession cannot touch a session
		// while it is being judged idle.
		synchronized (navigationSessions) {

			// let's test if we need clean it's sessions
			if ( ! isAlive() )  {
				for( Enumeration<String> ids = navigationSessions.keys() ; ids.hasMoreElements() ; ) {
					String id = ids.nextElement();
					MuseProxy.log( 4, this, "Dumping expired Navigation Session with ID: " + "\"" + id+ "\"." );
					MuseProxy.getStatistics().log(200, this, "284", id);
				}
				//clear the sessions if the current session has expired
				navigationSessions.clear();
				return;
			}
			
			Set<String> keys = navigationSessions.keySet();
			for (Iterator<String> iterator = keys.iterator(); iterator.hasNext();) {
				String navigationSessionId = iterator.next();
				NavigationSession navigationSession = navigationSessions.get(navigationSessionId);
				// Catches the session being expired while the loop runs, after the earlier check
				// passed.
				if ( ! isAlive() ) {
					MuseProxy.log( 4, this, "Dumping expired Navigation Session with ID: " + "\"" + navigationSessionId + "\"." );
					MuseProxy.getStatistics().log(200, this, "284", navigationSessionId);
					iterator.remove();
					continue;
				}
				
				long lastAccessedTime = navigationSession.getLastAccessedTime();

				// Idle time equal to the timeout keeps the session; for a timeout of 1800000 ms, a
				// session idle 1800001 ms is removed.
				if ((now - lastAccessedTime) <= navigationSessionTimeout)
					continue;

				MuseProxy.log( 4, this, "Dumping expired Navigation Session with ID: " + "\"" + navigationSessionId + "\"." );
				MuseProxy.getStatistics().log(200, this, "284", navigationSessionId);
				iterator.remove();
			}
		}

	}

	private static long getIncrementedNavigationSessionsIndex() {
		return navigationSessionsIndex.incrementAndGet();
	}

	/**
	 * The masked, non-negative counter is reduced below 36^7 so its base-36 form has at most seven
	 * digits, then left-padded with zeros: counter 1296 gives "100", then "0000100".
	 */
	public String generateNavigationSessionID() {
		long navSession = ( getIncrementedNavigationSessionsIndex() & 0x7FFFFFFFFFFFFFFFL ) % 78364164096L;
		String rad36 = Long.toString( navSession, 36 );
		String s = String.format("%1$7s", rad36 );
		s = s.replace(' ', '0');
		return s;
	}

	/***
	 * structure of NSID: <br>
	 * 	A[B]C[D]. <br>
	 * A = app(2|3); B = authGrp; C = src(2|3), D = increment count(4)
	 */
	public static String generateNavigationSessionID( int app, int authGrp, int src  ) {
		
		// Fields are two base-36 digits wide, or three when the extended option is on and app or
		// src exceeds two digits; computePrefix applies the same rule so prefixes line up with the
		// IDs.
		String format = "%1$2s";
		if ( Boolean.parseBoolean( MuseProxy.getOptions().getRawString("EXTENDED_NAVIGATION_SESSION_ID" ) ) ) 
			if ( app > 1295 || src > 1295 ) //"zz" in radix 36
				format = "%1$3s";
		
		// Counter kept below 36^4 so it fits four base-36 digits.
		long navSession = ( getIncrementedNavigationSessionsIndex() & 0x7FFFFFFFFFFFFFFFL ) % 1679616L;
		String rad36 = Long.toString( navSession, 36 );
		String padded = String.format("%1$4s",rad36).replace(' ', '0');
		String uniqueNavigationSessionID = padded;
		
		// Built right to left: src, then group, then app go in front of the counter. Example
		// app=5, authGrp=2, src=40, counter 37: "0011", "140011", "2140011", "052140011", nine
		// characters.
		rad36 = Long.toString( src, 36 );
		padded = String.format(format,rad36).replace(' ', '0');
		uniqueNavigationSessionID = padded + uniqueNavigationSessionID;

		// -1 means no group and omits that character; the group stays one character only while
		// authGrp is below 36.
		if ( authGrp != -1 ) {
			rad36 = Long.toString( authGrp, 36 );
			padded = String.format("%1$1s",rad36).replace(' ', '0');
			uniqueNavigationSessionID = padded + uniqueNavigationSessionID;
		}

		rad36 = Long.toString( app, 36 );
		padded = String.format(format,rad36).replace(' ', '0');
		uniqueNavigationSessionID = padded +uniqueNavigationSessionID;

		return uniqueNavigationSessionID;
	}

	/***
	 * structure of NSID: <br>
	 * 	A[B]C[D]. <br>
	 * A = app; B = grp; C = src, D = increment count(4)
	 */
	public static String generateNavigationSessionID( String app, String grp, String src  ) {
		
		// Parts are joined as given with no padding, so the ID's length, and whether the code
		// parsers recognise it, depends on the caller.
		long navSession = ( getIncrementedNavigationSessionsIndex() & 0x7FFFFFFFFFFFFFFFL ) % 1679616L;
		String rad36 = Long.toString( navSession, 36 );
		String padded = String.format("%1$4s",rad36).replace(' ', '0');
		String uniqueNavigationSessionID = app + grp + src + padded;

		return uniqueNavigationSessionID;
	}

	/**
	 * Returns the ID's leading part without the counter, so it can serve as a key prefix in
	 * getNavigationSessions.
	 */
	public static String computePrefix( int app, int authGrp, int src ) {
		String format = "%1$2s";
		if ( Boolean.parseBoolean( MuseProxy.getOptions().getRawString("EXTENDED_NAVIGATION_SESSION_ID" ) ) ) 
			if ( app > 1295 || src > 1295 ) //"zz" in radix 36
				format = "%1$3s";

		String rad36 = Long.toString( app, 36 );
		String padded = String.format(format,rad36).replace(' ', '0');
		String prefix = padded;

		if ( authGrp != -1 ) {
			rad36 = Long.toString( authGrp, 36 );
			padded = String.format("%1$1s",rad36).replace(' ', '0');
			prefix = prefix +padded;
		}

		rad36 = Long.toString( src, 36 );
		padded = String.format(format,rad36).replace(' ', '0');
		prefix = prefix +padded;

		return prefix;
	}

	/**
	 * Always uses the two-digit app width; an app above two digits simply yields its three digits,
	 * which matches the code cut from an extended ID once its leading zero is dropped.
	 */
	public static String computeCode( int app, int authGrp ) {
		String rad36 = Long.toString( app, 36 );
		String padded = String.format("%1$2s",rad36).replace(' ', '0');
		String prefix = padded;

		if ( authGrp != -1 ) {
			rad36 = Long.toString( authGrp, 36 );
			padded = String.format("%1$1s",rad36).replace(' ', '0');
			prefix = prefix +padded;
		}

		return prefix;
	}
	
	/**
	 * The application ID is stored under the app-only code; the user ID and extra pairs are stored
	 * only when uid is non-null, under the app plus group code, and the user ID is also stored
	 * under the application ID. A null value in a pair deletes that entry.
	 */
	public void saveData4Usage(int app, int authGrp, String appID, String uid, Pair<String,String> ...pairs ) {
		String rad36 = Long.toString( app, 36 );
		String padded = String.format("%1$2s",rad36).replace(' ', '0');
		String code = padded;
		
		this.setProperty("", "APID.c"+code, appID );
		
		if ( uid != null ) {
			if ( authGrp != -1 ) {
				rad36 = Long.toString( authGrp, 36 );
				padded = String.format("%1$1s",rad36).replace(' ', '0');
				code = code +padded;
			}
			this.setProperty("", "UID.c."+code, uid );
			this.setProperty("", "UID.w."+appID, uid );
			
			if (pairs != null ) {
				for (int i=0; i<pairs.length; i++)
					this.setProperty("", "P."+pairs[i].key+".c."+code, pairs[i].value );
			}
		}
	}
	
	public void setLocale(String code, Locale locale) {
		if ( locale != null ) 
			this.setProperty("", "APPID.locale.c"+code, locale );
	}

	public Locale getLocale(String code) {
		if ( code != null ) 
			return (Locale)this.getProperty( "", "APPID.locale.c"+code );
		return null;
	}
	
	/**
	 * Takes the code from the session's ID the same way as isTooOldByNSID; IDs of other lengths
	 * give null.
	 */
	public Locale getLocale( NavigationSession navigationSession ) {
		if ( navigationSession != null) {
			String code = null;
			String navigationSessionID = navigationSession.getSessionID( true );
			
			if (navigationSessionID != null) {
				if (navigationSessionID.length() == 9) {
					code = navigationSessionID.substring(0, 3);
				} else if (navigationSessionID.length() == 11) {
					code = navigationSessionID.substring(0, 4);
					if (code.startsWith("0")) 
						code = code.substring(1);
				} else if ( navigationSessionID.length() == 8 ) {
					code = navigationSessionID.substring(0, 2);
				}
		
				if ( code != null) 
					return (Locale)this.getProperty( "", "APPID.locale.c"+code );
			} 
		}
		return null;
	}
	
	/**
	 * Reads the values saved from the pairs passed to saveData4Usage.
	 */
	public String getConfigProperty( String name, String navigationSessionID ) {
		String code = null;
		
		if ( navigationSessionID == null ) return null;
		
		if (navigationSessionID.length() == 9) {
			code = navigationSessionID.substring(0, 3);
		} else if (navigationSessionID.length() == 11) {
			code = navigationSessionID.substring(0, 4);
			if (code.startsWith("0")) 
				code = code.substring(1);
		} else if ( navigationSessionID.length() == 8 ) {
			code = navigationSessionID.substring(0, 2);
		}
		
		if ( code != null) 
			return (String)this.getProperty( "", "P."+name+".c."+code );
		
		return null;
	}
	
	public String getApplicationID( String navigationSessionID ) {
		String code = null;
		
		if ( navigationSessionID == null ) return null;
		
		// Unlike the other parsers this keeps only the app part, two characters or three for
		// extended IDs, because saveData4Usage stores the application ID under the app-only code.
		if (navigationSessionID.length() == 9) {
			code = navigationSessionID.substring(0, 2);
		} else 
		if (navigationSessionID.length() == 8) {
			code = navigationSessionID.substring(0, 2);
		} else 
		if (navigationSessionID.length() == 11) {
			code = navigationSessionID.substring(0, 3);
			if (code.startsWith("0")) 
				code = code.substring(1);
		} else {
			return null;
		}
		
		return (String)this.getProperty( "", "APID.c"+code );
	}
	
	/**
	 * Reads the user ID saved by saveData4Usage under the app plus group code.
	 */
	public String getUserID( String navigationSessionID ) {
		String code = null;
		
		if ( navigationSessionID == null ) return null;
		
		if (navigationSessionID.length() == 9) {
			code = navigationSessionID.substring(0, 3);
		} else if (navigationSessionID.length() == 11) {
			code = navigationSessionID.substring(0, 4);
			if (code.startsWith("0")) 
				code = code.substring(1);
		} else if ( navigationSessionID.length() == 8 ) {
			code = navigationSessionID.substring(0, 2);
		}
		
		if ( code != null)
			return (String)this.getProperty( "", "UID.c."+code );
		 
		return null;
	}
	
	/**
	 * A null uid removes the stored user for that context.
	 */
	public void setUserIDInCtx( String wcID, String uid ) {
		if ( wcID != null) {
			this.setProperty( "", "UID.w."+wcID, uid );
		}
	}
	
	public String getUserIDFromCtx( String wcID ) {
		if ( wcID == null) 
			return null;
		 
		return (String)this.getProperty( "", "UID.w."+wcID );
	}
	
	/**
	 * Write failures are swallowed, leaving the counter in memory unchanged apart from the
	 * increment.
	 */
	public static void persistNavigationSessionsIndex() {
		ObjectOutputStream out = null;

		try {
			out = new ObjectOutputStream(new FileOutputStream(MuseProxy.getOptions().getString( "TEMPORARY_DIRECTORY" ) + "/_rwpSessionIndex"));
			// Raised before writing so the saved value is past every ID already issued.
			navigationSessionsIndex.incrementAndGet(); //to be sure it is unique
			out.writeObject(navigationSessionsIndex);
		} catch (IOException e) {
			// what if we cannot write this file ?
		} finally {
			if (out != null) {
				try {
					out.close();
				} catch (IOException e) {
					//written data should be ok
				}
			}
		}
	}

	/**
	 * Replaces the counter object instead of advancing the current one, so it should run before
	 * any ID is generated; if the file is missing or unreadable, the current counter stays.
	 */
	public static void loadNavigationSessionsIndex() {
		ObjectInputStream in = null;

		try {
			in = new ObjectInputStream(new FileInputStream(MuseProxy.getOptions().getString( "TEMPORARY_DIRECTORY" ) + "/_rwpSessionIndex"));
			navigationSessionsIndex = (AtomicLong) in.readObject();
			// The extra increment keeps the first ID after a restart from reusing the last saved
			// value.
			navigationSessionsIndex.incrementAndGet(); //to ensure it is new unless it is the first time we run it

		} catch (IOException e) {
			// what if we cannot read this file ?
		} catch (ClassNotFoundException e) {
			// what if we cannot read this file ?
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
					//we should have a valid index anyway
				}
			}
		}
	}
	
	/**
	 * Prints the three-wide, zero-padded base-36 form of 129, which is "03l".
	 */
	public static void main(String[] args) {
		
		int app = 129;
		
		String rad36 = Long.toString( app, 36 );
		String padded = String.format("%1$3s",rad36).replace(' ', '0');

		System.out.println( "padded="+padded+"|" );
		
		
	}
}
