/*
 * Holds the per-site state a proxied client builds up under one session ID, and can hand a copy of
 * it to another client through clone. Properties live in a two-level table, domain then name,
 * locked on the outer table for writes and copies; cookies are stored and looked up through
 * ProxyCookiesProcessor, whose legacy mode is switched by the "CL" property. Getters that take a
 * boolean refresh lastAccessedTime only when it is true, so internal reads such as the legacy
 * check do not count as activity. The parent link is not serialized and has to be restored with
 * setParent after the session is read back.
 */
package com.soldetix.muse.proxy.session;

import com.soldetix.muse.proxy.util.ICEHttpCookie;
import com.soldetix.muse.proxy.util.ProxyCookiesProcessor;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * One navigation session of a client session: the properties, cookies and POST data kept while a
 * client browses one site through rewritten URLs. Properties are grouped by domain; the
 * two-argument accessors use the "." domain. The boolean argument of the getters tells whether
 * the access counts as activity, that is whether the last accessed time is updated.
 */
public class NavigationSession implements Serializable {
	private static final long serialVersionUID = 1L;

	/**
	 * The domain of the properties set without one.
	 */
	public static final String DEFAULT_DOMAIN = ".";

	private String sessionID;

	/**
	 * Transient: the owning client session sets itself again after it is read back.
	 */
	private transient ClientSession parent;

	private long creationTime = System.currentTimeMillis();

	/**
	 * Volatile, so a time written by one thread through touch is seen by getLastAccessedTime on
	 * other threads; it starts equal to creationTime.
	 */
	private volatile long lastAccessedTime = creationTime;

	/**
	 * The URL the session was started for, as set by setRewrittenURL.
	 */
	private String originalURL;

	/**
	 * Outer key domain, inner key property name; the methods here create an inner table on first
	 * set and never remove one, even when it becomes empty.
	 */
	private Hashtable<String, Hashtable<String, Object>> properties = new Hashtable<String, Hashtable<String, Object>>();

	/**
	 * Cookie lists keyed by minimal domain, as ProxyCookiesProcessor stores them.
	 */
	private ConcurrentHashMap<String, List<ICEHttpCookie>> cookies = new ConcurrentHashMap<String, List<ICEHttpCookie>>();

	/**
	 * Hashtable rejects null keys and values, which is why setPostData ignores a null ID or data
	 * and the getter and remover ignore a null ID.
	 */
	private Hashtable<String, String> postData = new Hashtable<String, String>();

	/**
	 * IDs of the client sessions that were given a clone of this session.
	 */
	private Set<String> clientSessionsUsingThisClonedNavigationSession = new HashSet<String>();

	/**
	 * parent may be null, as clone passes it; both times start at construction.
	 */
	public NavigationSession(ClientSession parent, String sessionID) {
		this.parent = parent;
		this.sessionID = sessionID;
	}

	public String getSessionID(boolean updateLastAccessedTime) {
		touch(updateLastAccessedTime);
		return sessionID;
	}

	public ClientSession getParent() {
		return parent;
	}

	public void setParent(ClientSession parent) {
		this.parent = parent;
	}

	public long getCreationTime() {
		return creationTime;
	}

	public long getLastAccessedTime() {
		return lastAccessedTime;
	}

	public void updateLastAccessedTime() {
		lastAccessedTime = System.currentTimeMillis();
	}

	public String getOriginalURL() {
		return originalURL;
	}

	public void setRewrittenURL(String url) {
		this.originalURL = url;
	}

	public Object getProperty(String name, boolean updateLastAccessedTime) {
		return getProperty(DEFAULT_DOMAIN, name, updateLastAccessedTime);
	}

	public Object getProperty(String domain, String name, boolean updateLastAccessedTime) {
		touch(updateLastAccessedTime);
		// The touch happens before the null check, so even a call with a null name counts as
		// activity when asked.
		if (domain == null || name == null)
			return null;
		Hashtable<String, Object> propertiesByDomain = properties.get(domain);
		return (propertiesByDomain == null) ? null : propertiesByDomain.get(name);
	}

	public void setProperty(String name, Object value) {
		setProperty(DEFAULT_DOMAIN, name, value);
	}

	/**
	 * A null domain or name is ignored; a null value removes the name.
	 */
	public void setProperty(String domain, String name, Object value) {
		if (domain == null || name == null)
			return;
		// Locking the outer table makes the create-then-put of an inner table one step against
		// another setProperty or clone; without it two threads setting a new domain could each
		// create an inner table and one entry would be lost.
		synchronized (properties) {
			Hashtable<String, Object> propertiesByDomain = properties.get(domain);
			if (propertiesByDomain == null) {
				propertiesByDomain = new Hashtable<String, Object>();
				properties.put(domain, propertiesByDomain);
			}
			if (value == null)
				propertiesByDomain.remove(name);
			else
				propertiesByDomain.put(name, value);
		}
	}

	public void removeProperty(String name, boolean updateLastAccessedTime) {
		touch(updateLastAccessedTime);
		// A null value removes the name from the default domain only; other domains keep theirs.
		setProperty(DEFAULT_DOMAIN, name, null);
	}

	/**
	 * The live table of property tables, keyed by domain.
	 */
	public Hashtable<String, Hashtable<String, Object>> getProperties() {
		return properties;
	}

	public void addCookie(ICEHttpCookie cookie) {
		// The legacy flag is read at each call, so changing "CL" affects only later additions.
		ProxyCookiesProcessor.addCookie(cookies, cookie, isCookieLegacy());
	}

	/**
	 * The stored cookies that match the host and path.
	 */
	public List<ICEHttpCookie> getCookies(String host, String path) {
		// Unlike the one-argument overload, this lookup never counts as activity.
		return ProxyCookiesProcessor.getCookies(cookies, host, path, null, isCookieLegacy());
	}

	/**
	 * All stored cookies that have not expired.
	 */
	public List<ICEHttpCookie> getCookies(boolean updateLastAccessedTime) {
		touch(updateLastAccessedTime);
		return ProxyCookiesProcessor.getCookies(cookies, null, null, null, isCookieLegacy());
	}

	public String getPostData(String postID) {
		return (postID == null) ? null : postData.get(postID);
	}

	public void setPostData(String postID, String data) {
		if (postID != null && data != null)
			postData.put(postID, data);
	}

	public void removePostData(String postID) {
		if (postID != null)
			postData.remove(postID);
	}

	/**
	 * The live set; callers synchronize on it.
	 */
	public Set<String> getClientSessionsUsingThisClonedNavigationSession() {
		return clientSessionsUsingThisClonedNavigationSession;
	}

	/**
	 * A copy for another client under a new ID: same properties, cookies and POST data, new times,
	 * no parent and no clients of its own yet.
	 */
	public NavigationSession clone(String newSessionID) {
		// Constructing with the new ID gives fresh times and an empty client set; the parent stays
		// null until setParent.
		NavigationSession clone = new NavigationSession(null, newSessionID);
		clone.originalURL = originalURL;
		// Each inner table is copied, so later property changes in one session do not show in the
		// other, though the property values themselves are the same objects.
		synchronized (properties) {
			for (Map.Entry<String, Hashtable<String, Object>> entry : properties.entrySet())
				clone.properties.put(entry.getKey(), new Hashtable<String, Object>(entry.getValue()));
		}
		// No lock is taken here; iterating a ConcurrentHashMap tolerates concurrent changes. Each
		// list is new but holds the same ICEHttpCookie objects, so changing a cookie's fields
		// affects both sessions.
		for (Map.Entry<String, List<ICEHttpCookie>> entry : cookies.entrySet())
			clone.cookies.put(entry.getKey(), new ArrayList<ICEHttpCookie>(entry.getValue()));
		clone.postData.putAll(postData);
		return clone;
	}

	/**
	 * A null filter matches everything. "navigationSessionID" is a substring test on the ID.
	 */
	public boolean match(Map<String, String> filterParameters) {
		if (filterParameters == null)
			return true;
		String navigationSessionID = filterParameters.get("navigationSessionID");
		// Example: filter value "abc" matches ID "x-abc-1"; an absent or empty value matches every
		// session.
		return navigationSessionID == null || navigationSessionID.isEmpty() || sessionID.indexOf(navigationSessionID) != -1;
	}

	private boolean isCookieLegacy() {
		// Reads "CL" from the default domain without counting as activity; the property must hold
		// a String, only "true" with case ignored enables legacy mode, and a missing one gives
		// false.
		return Boolean.parseBoolean((String) getProperty("CL", false));
	}

	private void touch(boolean updateLastAccessedTime) {
		if (updateLastAccessedTime)
			updateLastAccessedTime();
	}
}
