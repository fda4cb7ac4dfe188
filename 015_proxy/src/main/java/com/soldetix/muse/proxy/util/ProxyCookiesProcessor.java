/*
 * Parses, stores, selects and serializes HTTP cookies for the proxy. Each public entry point
 * except prepareCookiesForCookieHeader and toDefaultCookiePath first looks up a static method with
 * the same name and parameter types on the navigation cookies class, loaded through the filter
 * manager's class loader. It returns that method's result, and if the lookup or the call throws,
 * it logs and runs the local code below instead. Stored cookies sit in a map from a two-label
 * domain key to a list that addCookie and updateCookie keep ordered by path length, and getCookies
 * and constructCookie filter those lists. The legacy flag switches between older matching rules
 * and host-only, RFC 6265 style rules.
 */
package com.soldetix.muse.proxy.util;

import com.soldetix.ice.core.loader.ICEClassLoader;
import com.soldetix.muse.proxy.Constants;
import com.soldetix.muse.proxy.core.MuseProxy;
import com.soldetix.muse.proxy.core.Request;
import com.soldetix.muse.proxy.session.NavigationSession;

import java.lang.reflect.Method;
import java.net.URLDecoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stateless static helper: its only mutable static fields are the two name strings, which the
 * static block sets once during class initialization.
 */
public class ProxyCookiesProcessor {
	/**
	 * Fully qualified name of this class, set in the static block and quoted in every fallback log
	 * message.
	 */
	private static String PROXY_COOKIES_PROCESSOR_CLASS = "";
	/**
	 * Simple class name derived in the static block and used as the log source; it stays empty if
	 * the derivation fails.
	 */
	private static String PROXY_COOKIES_PROCESSOR_CLASS_NAME = "";
	/**
	 * Delegate class that the public methods try first; it is resolved afresh on every call
	 * through getMethodFromClass.
	 */
	private static final String NAVIGATION_COOKIES_PROCESSOR_CLASS = "com.soldetix.muse.proxy.util.navigation.NavigationCookiesProcessor";

	private static final String HEADER_COOKIE = "Cookie:";
	private static final String HEADER_SET_COOKIE = "Set-Cookie:";
	private static final String HEADER_SET_COOKIE2 = "Set-Cookie2:";
	/**
	 * Separator between cookies in a version 1 Set-Cookie header; parseSetCookieHeader splits on
	 * it only outside double quotes.
	 */
	private static final char STANDARD_COOKIE_SEPARATOR = ',';
	/**
	 * Separator between name=value pairs in a request Cookie header, used by parseCookieHeader.
	 */
	private static final char ICE_COOKIE_SEPARATOR = ';';
	/**
	 * Joiner used when building a Cookie header from several cookies.
	 */
	private static final String COOKIE_HEADER_SEPARATOR = "; ";
	/**
	 * Name prefix that marks a formatted cookie, whose value holds a URL-encoded full cookie
	 * string; it is read from the PRODUCT_ID property once, at class initialization.
	 */
	private static final String DEFAULT_FORMATTED_COOKIE_NAME =	Constants.getProperty("PRODUCT_ID") + "_Cookie_";

	static {
		try {
			PROXY_COOKIES_PROCESSOR_CLASS = ProxyCookiesProcessor.class.getName();
			// Cuts the package off the class name: for "a.b.C" the last dot is at index 3, one is
			// added for the dot's length, and substring(4) yields "C".
			int index = PROXY_COOKIES_PROCESSOR_CLASS.lastIndexOf(".");
			if (index != -1) {
				index += (".").length();
				PROXY_COOKIES_PROCESSOR_CLASS_NAME = PROXY_COOKIES_PROCESSOR_CLASS.substring(index);
			}
		} catch (Exception ex) {
			// If this fails the name stays empty, so the entry is logged with an empty source.
			MuseProxy.log(1, PROXY_COOKIES_PROCESSOR_CLASS_NAME, MuseProxyServerUtils.getStackTrace(ex));
		}
	}

    /**
     * Pattern, locale and zone used by prepareCookiesForRemoval to print its past Expires date in
     * the usual HTTP form.
     */
    public final static String DEFAULT_HTTP_DATE_HEADER_FORMAT = "EEE, dd MMM yyyy HH:mm:ss z";
    public final static Locale DEFAULT_HTTP_DATE_HEADER_LOCALE = Locale.US;
    public final static String DEFAULT_HTTP_DATE_HEADER_TIMEZONE = "GMT";

    /**
     * Stores one cookie in a map from a minimal domain key to a cookie list. A formatted cookie is
     * first unwrapped into the cookie it carries, and a cookie with no domain is not stored. The
     * key's list is replaced by the list that updateCookie returns, so a same-identity cookie is
     * overwritten and expired cookies under that key are dropped.
     */
    public static void addCookie(Map cookies, ICEHttpCookie cookie, boolean legacy) {
        try {
            // The delegate is tried on every call; any failure, including an exception thrown
            // inside the delegate, falls through to the local code after logging.
            Method method = getMethodFromClass(NAVIGATION_COOKIES_PROCESSOR_CLASS, "addCookie", new Class[]{Map.class, ICEHttpCookie.class, boolean.class});
            method.invoke(null, cookies, cookie, legacy);
            // Returning here keeps the local code from storing the cookie a second time after the
            // delegate succeeded.
            return;
        } catch(Exception e) {
            MuseProxy.log(1, PROXY_COOKIES_PROCESSOR_CLASS_NAME,
                    NAVIGATION_COOKIES_PROCESSOR_CLASS + ".addCookie(Map, ICEHttpCookie)" + " failed: " +
                    MuseProxyServerUtils.getStackTrace(e) + ". The code from " +
                    PROXY_COOKIES_PROCESSOR_CLASS + " will be used.");
        }

        if (cookie == null) {
			return;
		}

        // Unwrapping happens before the domain is read, because a formatted cookie's own domain
        // differs from the domain of the cookie it carries.
        cookie = decodeFormattedCookie(cookie, legacy);
        if (cookie == null) {
			return;
		}

        String cookieDomain = cookie.getDomain();

        if (cookieDomain != null) {
			String labelDomain = getMinimalDomain(cookieDomain);
			// For a ConcurrentHashMap, compute runs the read, merge and write for the key as one
			// atomic step, so concurrent adds for the same domain cannot lose each other's
			// updates.
			if (cookies instanceof ConcurrentHashMap) {
                final ICEHttpCookie finCookie = cookie;
				cookies.compute(labelDomain, (key, value) -> {
					return updateCookie((List) value, finCookie, legacy);
				});
			} else {
				// Other map types get a plain get followed by put, with no lock taken in this
				// method.
				cookies.put(labelDomain, updateCookie((List) cookies.get(labelDomain), cookie, legacy));
			}
		}
	}
    
	/**
	 * Returns the stored cookies that match the given domain, path and name; a null filter is not
	 * applied. With a domain only that domain's key is read, and without one every key is scanned.
	 * Each list is filtered by constructCookie, so expired cookies are left out, and in legacy
	 * mode duplicates of one name are reduced.
	 */
	public static List getCookies(Map cookies, String domain, String path, String name, boolean legacy) {
		// This Vector is only replaced by the delegate's result; the local code returns its own
		// ArrayList.
		List allCookies = new Vector();

        try {
            Method method = getMethodFromClass(NAVIGATION_COOKIES_PROCESSOR_CLASS,
                    "getCookies", new Class[]{Map.class, String.class, String.class, String.class, boolean.class});
            allCookies = (List)method.invoke(null, cookies, domain, path, name, legacy);
            return allCookies;
        } catch(Exception e) {
            MuseProxy.log(1, PROXY_COOKIES_PROCESSOR_CLASS_NAME,
                    NAVIGATION_COOKIES_PROCESSOR_CLASS + ".getCookies(Map, String, String, String)" + " failed: " +
                    MuseProxyServerUtils.getStackTrace(e) + ". The code from " +
                    PROXY_COOKIES_PROCESSOR_CLASS + " will be used.");
        }

        Set<String> minimalDomains  = new HashSet();

		// With no domain every key is collected first, so the lists are read afterwards from a
		// snapshot of key names instead of a live key-set iterator.
		if (domain == null) {

			Iterator cookiesNamesIterator;
			if (cookies instanceof ConcurrentHashMap) {
				// A ConcurrentHashMap's key iterator is weakly consistent and does not throw on
				// concurrent change, so no lock is taken here.
				cookiesNamesIterator = cookies.keySet().iterator();
				Object next;
				while (cookiesNamesIterator.hasNext()) {
					next = cookiesNamesIterator.next();
					if (next != null) {
						minimalDomains.add(next.toString());
					}
				}
			} else {
				// For other maps the key set is copied while holding the map's monitor, which only
				// excludes writers that lock the same object.
				synchronized (cookies) {
					cookiesNamesIterator = cookies.keySet().iterator();
					Object next;
					while (cookiesNamesIterator.hasNext()) {
						next = cookiesNamesIterator.next();
						if (next != null) {
							minimalDomains.add(next.toString());
						}
					}
				}
			}

		} else {
			// A given domain is reduced to the same two-label key that addCookie uses, so only one
			// list is looked at.
			minimalDomains.add(getMinimalDomain(domain));
		}

		List<ICEHttpCookie> returnedCookieAsList = new ArrayList();
		Iterator<String> iterator = minimalDomains.iterator();

		while (iterator.hasNext()) {

			String minimalDomain = iterator.next();
			List<ICEHttpCookie> cookieAsList = (List) cookies.get(minimalDomain);

			// Keys with no list, or keys from the snapshot that were removed since it was taken,
			// are skipped.
			if (cookieAsList == null) {
				continue;
			}

			// The original domain, not the minimal key, is passed down, so cookies for
			// "a.example.com" and "b.example.com" that share the key are still told apart by
			// domain matching.
			returnedCookieAsList.addAll(constructCookie(cookieAsList, domain, path, name, legacy));
		}

		return returnedCookieAsList;
	}

	/**
	 * Filters a plain cookie list with the same domain, path, name and expiry rules as the map
	 * variant, after first trying the delegate.
	 */
	public static List<ICEHttpCookie> getCookies(final List<ICEHttpCookie> cookies, String domain, String path, String name, boolean legacy) {
        try {
            Method method = getMethodFromClass(NAVIGATION_COOKIES_PROCESSOR_CLASS,
                    "getCookies", new Class[]{List.class, String.class, String.class, String.class, boolean.class});
            List allCookies = (List)method.invoke(null, cookies, domain, path, name, legacy);
            return allCookies;
        } catch(Exception e) {
            MuseProxy.log(1, PROXY_COOKIES_PROCESSOR_CLASS_NAME,
                    NAVIGATION_COOKIES_PROCESSOR_CLASS + ".getCookies(List, String, String, String)" + " failed: " +
                    MuseProxyServerUtils.getStackTrace(e) + ". The code from " +
                    PROXY_COOKIES_PROCESSOR_CLASS + " will be used.");
        }

		return constructCookie(cookies, domain, path, name, legacy);
	}

	/**
	 * Merges a new cookie into one domain's list and returns a new list. The new cookie takes the
	 * place of the first stored cookie with the same identity, or goes in front of the first
	 * stored cookie with a shorter path. Stored entries that lack a name, domain or path are not
	 * copied. The result is passed through constructCookie with no filters, which drops expired
	 * entries.
	 */
	private static List<ICEHttpCookie> updateCookie(final List<ICEHttpCookie> cookieAsList, final ICEHttpCookie newCookie, boolean legacy) {
		List<ICEHttpCookie> workList = cookieAsList;

		if (workList == null) {
			workList = new ArrayList();
		}

		// For an empty or missing list the result is just the new cookie, or an empty list if it
		// has already expired.
		if (workList.size() == 0) {
			workList = constructCookie(newCookie, null, null, null, legacy);
			return workList;
		}

		String newCookieName = newCookie.getName();
		String newCookieDomain = newCookie.getDomain();
		String newCookiePath = newCookie.getPath();

		// A new cookie without a name, domain or path is not inserted; the call then only prunes
		// expired cookies from the stored list.
		if (newCookieName == null || newCookieDomain == null || newCookiePath == null) {
			return constructCookie(workList, null, null, null, legacy);
		}

		int newCookiePathLength = newCookiePath.length();

		List<ICEHttpCookie> resultCookieAsList = new ArrayList();
		boolean newCookieWasAdded = false;

		int cookiesSize = workList.size();

		for (int i=0; i<cookiesSize; i++) {
			ICEHttpCookie currentCookie = workList.get(i);

			String currentCookieName = currentCookie.getName();
			String currentCookieDomain = currentCookie.getDomain();
			String currentCookiePath = currentCookie.getPath();

			if (currentCookieName == null || currentCookieDomain == null || currentCookiePath == null) {
				continue;
			}

			int currentCookiePathLength = currentCookiePath.length();

			// Once the new cookie is placed, the remaining stored cookies are copied in their
			// existing order.
			if (newCookieWasAdded) {
				resultCookieAsList.add(currentCookie);
			} else {
                boolean ndpEquals = false;
                // Legacy identity is name, domain and path compared ignoring case, so
                // ".example.com" and "example.com" count as different cookies.
                if (legacy) {
                    ndpEquals = currentCookieName.equalsIgnoreCase(newCookieName) &&
                            currentCookieDomain.equalsIgnoreCase(newCookieDomain) &&
                            currentCookiePath.equalsIgnoreCase(newCookiePath);
                } else {
                    // Non-legacy identity compares name and path exactly and needs the same
                    // host-only flag; the domains are then compared ignoring case and ignoring a
                    // leading dot.
                    ndpEquals = (currentCookieName.equals(newCookieName) &&
                            currentCookiePath.equals(newCookiePath) &&
                            currentCookie.isHostOnly() == newCookie.isHostOnly());
                    if (ndpEquals) {
                        // Only the local copies change: ".example.com" and "example.com" both
                        // become ".example.com" and compare equal, while the stored cookie keeps
                        // its domain.
                        if (!currentCookieDomain.startsWith(".")) {
                            currentCookieDomain = "." + currentCookieDomain;
                        }
                        if (!newCookieDomain.startsWith(".")) {
                            newCookieDomain = "." + newCookieDomain;
                        }
                        ndpEquals = currentCookieDomain.equalsIgnoreCase(newCookieDomain);
                    }
                }
				if (ndpEquals) {
					// The stored cookie with the same identity is left out, so the new one
					// replaces it at that position.
					resultCookieAsList.add(newCookie);
					newCookieWasAdded = true;
				} else {
					// Keeps the list ordered by path length: with stored paths "/a/b" and "/" and
					// a new "/a", "/a/b" (4) is copied, then at "/" (1 < 2) the new cookie is
					// inserted first, giving "/a/b", "/a", "/".
					if (newCookiePathLength > currentCookiePathLength) {
						resultCookieAsList.add(newCookie);
						resultCookieAsList.add(currentCookie);
						newCookieWasAdded = true;
					} else {
						resultCookieAsList.add(currentCookie);
					}
				}
			}
		}

		// If no stored path was shorter and no identity matched, the new cookie goes at the end.
		if (!newCookieWasAdded) {
			resultCookieAsList.add(newCookie);
		}

		// A new cookie that has already expired replaces its match and is then filtered out here,
		// so the stored cookie is removed.
		return constructCookie(resultCookieAsList, null, null, null, legacy);
	}

	/**
	 * Wraps one cookie in a list for the list variant; a null cookie gives an empty list.
	 */
	private static List<ICEHttpCookie> constructCookie(ICEHttpCookie cookie, String domain, String path, String name, boolean legacy) {
		if (cookie == null) {
			return new ArrayList();
		}

		List<ICEHttpCookie> cookieAsList = new ArrayList();
		cookieAsList.add(cookie);

		return constructCookie(cookieAsList, domain, path, name, legacy);
	}

	/**
	 * Filters a cookie list. With no filters it only drops expired cookies. With any filter it
	 * also checks domain, path and name, and in legacy mode it then keeps one cookie per name,
	 * preferring the more specific domain and then the longer path. A cookie without a name,
	 * domain or path passes every check and is kept.
	 */
	private static List<ICEHttpCookie> constructCookie(final List<ICEHttpCookie> cookieAsList, String domain, String path, String name, boolean legacy) {
        CustomList<ICEHttpCookie> matchedCookiesList = new CustomList<ICEHttpCookie>();

		if (domain == null && path == null && name == null) {

			int cookieAsListSize = cookieAsList.size();

			for (int i=0; i<cookieAsListSize; i++) {
				ICEHttpCookie currentCookie = cookieAsList.get(i);

				boolean code = true;

				String currentCookieName = currentCookie.getName();
				String currentCookieDomain = currentCookie.getDomain();
				String currentCookiePath = currentCookie.getPath();
				String currentCookieExpires = currentCookie.getExpirationDate();
				long currentCookieMaxAge = currentCookie.getMaxAge();

				// Expiry is only checked for complete cookies; incomplete ones keep code true and
				// are returned as they are.
				if (currentCookieName != null && currentCookieDomain != null && currentCookiePath != null) {
					// In non-legacy mode a set Max-Age (anything but -1) takes precedence over the
					// Expires string; in legacy mode only the Expires string is checked.
					if (!legacy && currentCookieMaxAge != -1) {
						code = !currentCookie.hasExpired();
					} else {
						code = !cookieDateIsExpired(currentCookieExpires);
					}
				}

				if (code) {
					matchedCookiesList.add(currentCookie);
				}
			}
		} else {
			int cookieAsListSize = cookieAsList.size();

			for (int i=0; i<cookieAsListSize; i++) {
				ICEHttpCookie currentCookie = cookieAsList.get(i);

				boolean code = true;

				String currentCookieName = currentCookie.getName();
				String currentCookieDomain = currentCookie.getDomain();
				String currentCookiePath = currentCookie.getPath();
				String currentCookieExpires = currentCookie.getExpirationDate();
				long currentCookieMaxAge = currentCookie.getMaxAge();

				if (currentCookieName != null && currentCookieDomain != null && currentCookiePath != null) {
					if (legacy) {
						code = code && domainMatches(currentCookieDomain, domain);
					} else if (currentCookie.isHostOnly()) {
						// A host-only cookie needs the request domain to equal its domain ignoring
						// case, or to equal it with a dot in front; an empty domain on either
						// side, or a null request domain, passes.
						code = code && ((domain == null || domain.length() == 0 || currentCookieDomain.length() == 0) ||
								currentCookieDomain.equalsIgnoreCase(domain) ||
								("." + currentCookieDomain).equalsIgnoreCase(domain));
					} else {
						code = code && domainMatches(currentCookieDomain, domain);
					}
					// Name and path are checked only if the domain passed, and expiry only after
					// all three passed.
					code = code && pathMatches(currentCookiePath, path, legacy) &&
							nameMatches(currentCookieName, name, legacy);

					if (code) {
						if (!legacy && currentCookieMaxAge != -1) {
                            code = !currentCookie.hasExpired();
						} else {
							code = !cookieDateIsExpired(currentCookieExpires);
						}
					}
				}

				if (code) {
						matchedCookiesList.add(currentCookie);
				}
			}

            // Legacy de-duplication: for each name the first kept cookie is remembered, and each
            // later cookie with that name is compared with it, so that only one of the pair stays
            // in the list.
            if (legacy) {
                Map<String, ICEHttpCookie> matchedCookiesNames = new HashMap<String, ICEHttpCookie>();

                int matchedCookiesListSize = matchedCookiesList.size();

                for (int i=0; i<matchedCookiesListSize; i++) {
                    ICEHttpCookie currentCookie = matchedCookiesList.get(i);
                    String currentCookieName = currentCookie.getName();
                    String currentCookieDomain = currentCookie.getDomain();
                    String currentCookiePath = currentCookie.getPath();

                    if (currentCookieName != null && currentCookieDomain != null && currentCookiePath != null) {
                        ICEHttpCookie oldCookie = matchedCookiesNames.get(currentCookieName);

                        if (oldCookie == null) {
                            matchedCookiesNames.put(currentCookieName, currentCookie);
                        } else {
                            String oldCookieDomain = oldCookie.getDomain();
                            String oldCookiePath = oldCookie.getPath();

                            if (oldCookieDomain != null && oldCookiePath != null) {
                                if (oldCookieDomain.equals(currentCookieDomain)) {
                                    // Same domain: the cookie with the longer path wins; with
                                    // equal paths the earlier cookie stays and the later one is
                                    // removed. Paths where neither is a prefix of the other leave
                                    // both in the list.
                                    if (oldCookiePath.startsWith(currentCookiePath)) {
                                        matchedCookiesList.remove(currentCookie);
                                        --matchedCookiesListSize;
                                        // The current element sat at index i, so the next element
                                        // has moved into i; stepping back makes the loop's
                                        // increment land on it.
                                        --i;
                                    } else if (currentCookiePath.startsWith(oldCookiePath)){
                                        matchedCookiesList.remove(oldCookie);
                                        --matchedCookiesListSize;
                                        // The removed old cookie sat before index i, so the
                                        // current element moved to i - 1; stepping back and
                                        // incrementing moves on to the element after the current
                                        // one.
                                        --i;

                                        matchedCookiesNames.put(currentCookieName, currentCookie);
                                    }
                                } else if (oldCookieDomain.endsWith(currentCookieDomain)) {
                                    // If the old domain is just the current domain with a leading
                                    // dot (".example.com" against "example.com"), the dot-less
                                    // current cookie is kept; otherwise the old cookie's more
                                    // specific domain wins.
                                    if (oldCookieDomain.startsWith(".") && oldCookieDomain.length() == (currentCookieDomain.length() + 1)) {
                                        matchedCookiesList.remove(oldCookie);
                                        --matchedCookiesListSize;
                                        --i;

                                        matchedCookiesNames.put(currentCookieName, currentCookie);
                                    } else {
                                        matchedCookiesList.remove(currentCookie);
                                        --matchedCookiesListSize;
                                        --i;
                                    }
                                } else if (currentCookieDomain.endsWith(oldCookieDomain)) {
                                    // Mirror of the case above: a current domain that is only the
                                    // old domain with a leading dot is removed, and a more
                                    // specific current domain replaces the old cookie.
                                    if (currentCookieDomain.startsWith(".") && currentCookieDomain.length() == (oldCookieDomain.length() + 1)) {
                                        matchedCookiesList.remove(currentCookie);
                                        --matchedCookiesListSize;
                                        --i;
                                    } else {
                                        matchedCookiesList.remove(oldCookie);
                                        --matchedCookiesListSize;
                                        --i;

                                        matchedCookiesNames.put(currentCookieName, currentCookie);
                                    }
                                }
                            }
                        }
                    }
                }

                // The name map is only needed during the pass above.
                matchedCookiesNames = null;
            }
		}

		// Returns the backing list of the work list, not a copy.
		return matchedCookiesList.toList();
	}

	public static boolean domainMatches(String domainToVerify, String targetDomain) {

        try {
            Method method = getMethodFromClass(NAVIGATION_COOKIES_PROCESSOR_CLASS,
                    "domainMatches", new Class[]{String.class, String.class});
            return (Boolean)method.invoke(null, domainToVerify, targetDomain);
        } catch(Exception e) {
            MuseProxy.log(1, PROXY_COOKIES_PROCESSOR_CLASS_NAME,
                    NAVIGATION_COOKIES_PROCESSOR_CLASS + ".domainMatches(String, String)" + " failed: " +
                    MuseProxyServerUtils.getStackTrace(e) + ". The code from " +
                    PROXY_COOKIES_PROCESSOR_CLASS + " will be used.");
        }

		if (targetDomain != null && targetDomain.length() != 0 && domainToVerify != null && domainToVerify.length() != 0) {
            // The added dots make the suffix test stop at a label boundary, which is why
            // "badexample.com" is rejected above.
            if (!targetDomain.startsWith(".")) {
                targetDomain = "." + targetDomain;
            }
            if (!domainToVerify.startsWith(".")) {
                domainToVerify = "." + domainToVerify;
            }
            if (MuseProxyUtils.endsWith(targetDomain, domainToVerify, true)) {
                return true;
            }
            return false;
        }

		// Missing input on either side is treated as a match, so callers that pass no domain get
		// every cookie.
		return true;
	}

	/**
	 * Path test; non-legacy calls go to pathMatchesRFC6265. In legacy mode both paths get a
	 * trailing slash, and the request path must then start with the cookie path, so "/muse" does
	 * not match "/musele" ("/musele/" does not start with "/muse/") but "/" matches everything.
	 */
	private static boolean pathMatches(String cookiePath, String requestPath, boolean legacy) {
		if (!legacy) {
			return pathMatchesRFC6265(cookiePath, requestPath);
		}

		if (requestPath != null &&
				requestPath.length() != 0 &&
				cookiePath != null &&
				cookiePath.length() != 0) {

			if (!MuseProxyUtils.endsWith(cookiePath, "/", false)) {
				cookiePath += "/";
			}

			if (!MuseProxyUtils.endsWith(requestPath, "/", false)) {
				requestPath += "/";
			}

			if (MuseProxyUtils.startsWith(requestPath, cookiePath, 0, true)) {
				return true;
			}

			return false;
		}

		// A null or empty path on either side counts as a match.
		return true;
	}

	/**
	 * RFC 6265 style path match: equal paths, or a request path that starts with the cookie path
	 * when the cookie path ends in "/" or the next request character is "/". So "/foo" matches
	 * "/foo/bar.html" but not "/foobar".
	 */
	private static boolean pathMatchesRFC6265(String cookiePath, String requestPath) {
		if (requestPath != null &&
				requestPath.length() != 0 &&
				cookiePath != null &&
				cookiePath.length() != 0) {
			// /foo/ - /foo/
			if (cookiePath.equals(requestPath)) {
				return true;
			}
			// /foo/ - /foo/bar.html
			boolean prefix = requestPath.startsWith(cookiePath);
			if (prefix && (cookiePath.endsWith("/"))) {
				return true;
			}
			// /foo - /foo/bar.html
			if (prefix &&
					(requestPath.length() > cookiePath.length()) &&
					(requestPath.charAt(cookiePath.length()) == '/')) {
				return true;
			}
			return false;
		}

		// A null or empty path on either side counts as a match.
		return true;
	}

	/**
	 * Name filter; a null or empty name on either side counts as a match. The legacy flag is
	 * passed as the compare helper's case flag, the slot valuesAreEqual fills with its ignoreCase
	 * argument.
	 */
	private static boolean nameMatches(String nameToVerify, String targetName, boolean legacy) {
		if (targetName != null && targetName.length() != 0 && nameToVerify != null && nameToVerify.length() != 0) {
			return MuseProxyServerUtils.equals(nameToVerify, targetName, legacy);
		}
		return true;
	}

	/**
	 * Tells whether an Expires string lies in the past. Four date layouts are tried in order, and
	 * the first regex that finds a match chooses the SimpleDateFormat used to parse the whole
	 * string. A null or blank string, a string that fits no layout and a string the chosen
	 * formatter cannot parse are all reported as not expired.
	 */
	protected static boolean cookieDateIsExpired(String cookieExpirationDate) {

		if (cookieExpirationDate == null || cookieExpirationDate.trim().length() == 0) {
			return false;
		}

		boolean isExpired = false;

		try {
			Calendar cookieCalendar = new GregorianCalendar();
			SimpleDateFormat formatter = null;

            boolean result = false;

            Pattern pattern = null;
            Matcher matcher = null;
            // First layout: "Wdy, DD Mon YYYY HH:MM:SS" with an optional zone word or numeric
            // offset.
            pattern = Pattern.compile("(\\w+),\\s(\\d{2})\\s(\\w{3})\\s(\\d{4})\\s(\\d{2}):(\\d{2}):(\\d{2})(\\s\\w+)?([\\+\\-])?(\\d{4})?");
            matcher = pattern.matcher(cookieExpirationDate);
            result = matcher.find();

            if (result) {
                formatter = new SimpleDateFormat("E, dd MMM yyyy HH:mm:ss Z", Locale.ROOT);
            }

            if (!result) {
                // Second layout: the same fields with dashes in the date and a four-digit year.
                pattern = Pattern.compile("(\\w+),\\s(\\d{2})-(\\w{3})-(\\d{4})\\s(\\d{2}):(\\d{2}):(\\d{2})(\\s\\w+)?([\\+\\-])?(\\d{4})?");
                matcher = pattern.matcher(cookieExpirationDate);
                result = matcher.find();

                if (result) {
                    formatter = new SimpleDateFormat("E, dd-MMM-yyyy HH:mm:ss Z", Locale.ROOT);
                }
            }

            if (!result) {
                // Third layout: dashed date with a two-digit year, parsed with "yy".
                pattern = Pattern.compile("(\\w+),\\s(\\d{2})-(\\w{3})-(\\d{2})\\s(\\d{2}):(\\d{2}):(\\d{2})(\\s\\w+)?([\\+\\-])?(\\d{4})?");
                matcher = pattern.matcher(cookieExpirationDate);
                result = matcher.find();

                if (result) {
                    formatter = new SimpleDateFormat("E, dd-MMM-yy HH:mm:ss Z", Locale.ROOT);
                }
            }

            if (!result) {
                // Fourth layout: weekday, month, day, time and then a four-digit year, with no
                // comma.
                pattern = Pattern.compile("(\\w+)\\s(\\w{3})\\s*(\\d+)\\s(\\d{2}):(\\d{2}):(\\d{2})\\s(\\d{4})(\\s\\w+)?([\\+\\-])?(\\d{4})?");
                matcher = pattern.matcher(cookieExpirationDate);
                result = matcher.find();

                if (result) {
                    formatter = new SimpleDateFormat("E MMM  d HH:mm:ss yyyy", Locale.ROOT);
                }
            }

            // No layout matched, so the date counts as not expired.
            if (formatter == null) {
				return isExpired;
			}

			cookieCalendar.setTime(formatter.parse(cookieExpirationDate));

			int cookieYearInt = cookieCalendar.get(Calendar.YEAR);

			// Any parsed year from 10 to 99 is moved into a window: 70 to 99 becomes 1970 to 1999
			// and 10 to 69 becomes 2010 to 2069; for example 99 becomes 1999 and 30 becomes 2030.
			if (cookieYearInt >= 10 && cookieYearInt <= 99) {
				if (cookieYearInt >= 70) {
					cookieYearInt = 1900 + cookieYearInt;
				} else {
					cookieYearInt = 2000 + cookieYearInt;
				}

				cookieCalendar.set(Calendar.YEAR, cookieYearInt);
			}

			// Expired only when the current time is strictly past the parsed instant.
			isExpired = (System.currentTimeMillis() > cookieCalendar.getTimeInMillis());

		} catch (Exception ex) {
			// an unparseable date is treated as not expired
		}
		return isExpired;
	}

	private static String getMinimalDomain(String domain) {
		int index = domain.lastIndexOf('.');

		if (index > -1) {
			index = domain.lastIndexOf('.', index - 1);

			if (index > -1) {
				domain = domain.substring(index + 1);
			}
		}

		return domain;
	}

	/**
	 * Parses a ';'-separated cookie string that may hold several cookies with their attributes. An
	 * entry with a known attribute name attaches to the current cookie, and any other entry closes
	 * the current cookie and starts a new one. So "a=1; path=/x; b=2; secure" gives cookie a with
	 * path /x and cookie b marked secure. Null input throws NullPointerException.
	 */
	public static List<ICEHttpCookie> parseICECookies(String cookies, Map<String,String> parameters) {

        try {
            Method method = getMethodFromClass(NAVIGATION_COOKIES_PROCESSOR_CLASS,
                    "parseICECookies", new Class[]{String.class, Map.class});
            List returned = (List)method.invoke(null, cookies, parameters);
            return returned;
        } catch(Exception e) {
            MuseProxy.log(1, PROXY_COOKIES_PROCESSOR_CLASS_NAME,
                    NAVIGATION_COOKIES_PROCESSOR_CLASS + ".parseICECookies(String, Map)" + " failed: " +
                    MuseProxyServerUtils.getStackTrace(e) + ". The code from " +
                    PROXY_COOKIES_PROCESSOR_CLASS + " will be used.");
        }

		if (cookies == null) {
			throw new NullPointerException();
		}

        String currentPath = null;
        if (parameters != null) {
            // CURRENT_PATH becomes the default path of each cookie created below; a later path
            // attribute overrides it.
            currentPath = parameters.get("CURRENT_PATH");
        }

		String fullCookie = cookies;

		ICEHttpCookie cookie = null;
		
		List<ICEHttpCookie> parsedCookies = new ArrayList();
		boolean cookieStartDetected = false;

		StringTokenizer token = new StringTokenizer(fullCookie, ";");

		while (token.hasMoreTokens()) {
			String tmp = token.nextToken().trim();

			if (tmp.length() == 0) {
				continue;
			}

			int attributionPos = tmp.indexOf('=');

			String name = null;
			String value = null;
			String originalCookieValue = null;

			if (attributionPos != -1) {
				name = tmp.substring(0, attributionPos);
				value = tmp.substring(attributionPos + 1);
				// The cookie itself keeps the raw value with any quotes, while attribute values
				// are unquoted.
				originalCookieValue = value;
				value = stripOffSurroundingQuotes(value);
			} else {
				name = tmp;
			}

			// Attribute names are only recognized once a cookie has started, so a string that
			// begins with "path=/" yields a cookie named "path".
			if (cookieStartDetected && MuseProxyServerUtils.equals(name, "path", true)) {
				cookie.setPath(value);
				continue;
			}

			if (cookieStartDetected && MuseProxyServerUtils.equals(name, "domain", true)) {
				if (value != null) {
					cookie.setDomain(value.toLowerCase());
				}
				continue;
			}

			if (cookieStartDetected && MuseProxyServerUtils.equals(name, "comment", true)) {
				cookie.setComment(value);
				continue;
			}

			if (cookieStartDetected && MuseProxyServerUtils.equals(name, "commentURL", true)) {
				cookie.setCommentURL(value);
				continue;
			}

			if (cookieStartDetected && MuseProxyServerUtils.equals(name, "expires", true)) {
				cookie.setExpirationDate(value);
				continue;
			}

			if (cookieStartDetected && MuseProxyServerUtils.equals(name, "discard", true)) {
				cookie.setDiscard(true);
				continue;
			}

			if (cookieStartDetected && MuseProxyServerUtils.equals(name, "max-age", true)) {
				try {
					long maxAge = Long.parseLong(value);
					cookie.setMaxAge(maxAge);
				} catch (NumberFormatException ignore) { }
				continue;
			}

			if (cookieStartDetected && MuseProxyServerUtils.equals(name, "port", true)) {
				cookie.setPortlist(value);
				continue;
			}

			if (cookieStartDetected && MuseProxyServerUtils.equals(name, "secure", true)) {
				cookie.setSecure(true);
				continue;
			}

			if (cookieStartDetected && MuseProxyServerUtils.equals(name, "version", true)) {
				try {
					int v = Integer.parseInt(value);
					cookie.setVersion(v);
				} catch (NumberFormatException ignore) { }
				continue;
			}
				
			if (cookieStartDetected && MuseProxyServerUtils.equals(name, "httponly", true)) {
				cookie.setHTTPOnly(true);
				continue;
			}

			if (cookieStartDetected && MuseProxyServerUtils.equals(name, "samesite", true)) {
				cookie.setSameSite(value);
				continue;
			}

			if (!cookieStartDetected) {
				cookieStartDetected = true;
			}

			// Any entry that is not a known attribute closes the previous cookie before a new one
			// is created.
			if (cookie != null) {
				parsedCookies.add(cookie);
			}

			// An entry without '=' makes a cookie with a null value.
			cookie = new ICEHttpCookie(name, originalCookieValue);
            if (currentPath != null && currentPath.isEmpty() == false) {
                cookie.setPath(currentPath);
            }
		}

		// The last cookie is only closed by the end of the input, so it is added here.
		if (cookie != null) {
			parsedCookies.add(cookie);
		}

		return parsedCookies;
	}

	/**
	 * Parses one Set-Cookie or Set-Cookie2 header line into cookies, each stamped with the guessed
	 * version. Version 0 treats the whole line as one cookie, because Expires dates contain
	 * commas. Version 1 splits on commas outside double quotes. A part that fails to parse is
	 * logged and skipped, and null input throws NullPointerException.
	 */
	public static List<ICEHttpCookie> parseSetCookieHeader(String header, Map<String,String> parameters) {

        try {
            Method method = getMethodFromClass(NAVIGATION_COOKIES_PROCESSOR_CLASS,
                    "parseSetCookieHeader", new Class[]{String.class, Map.class});
            return (List)method.invoke(null, header, parameters);
        } catch(Exception e) {
            MuseProxy.log(1, PROXY_COOKIES_PROCESSOR_CLASS_NAME,
                    NAVIGATION_COOKIES_PROCESSOR_CLASS + ".parseSetCookieHeader(String, Map)" + " failed: " +
                    MuseProxyServerUtils.getStackTrace(e) + ". The code from " +
                    PROXY_COOKIES_PROCESSOR_CLASS + " will be used.");
        }

        if (header == null) {
			throw new NullPointerException();
		}

		int version = 0;
		// The version is only guessed when there are no parameters or CL is "true"; otherwise it
		// stays 0 and the line is never split.
		if (parameters == null || Boolean.parseBoolean(parameters.get("CL"))) {
			// The guess runs before the header name is cut off, so its "Set-Cookie2:" test can
			// still see it.
			version = guessCookieVersion(header);
		}

		// The header name is matched with the helper's case flag set; a line without either prefix
		// is parsed as it is.
		if (MuseProxyUtils.startsWith(header, HEADER_SET_COOKIE, 0, true)) {
			header = header.substring(HEADER_SET_COOKIE.length());
		} else if (MuseProxyUtils.startsWith(header, HEADER_SET_COOKIE2, 0, true)) {
			header = header.substring(HEADER_SET_COOKIE2.length());
		}

		List<ICEHttpCookie> parsedCookies = new ArrayList();
		ICEHttpCookie cookie = null;

		if (version == 0) {
			try {
				cookie = parseSingleCookie(header, parameters);
				cookie.setVersion(version);
				parsedCookies.add(cookie);
			} catch(Exception ex) {
				MuseProxy.log(1, PROXY_COOKIES_PROCESSOR_CLASS_NAME, MuseProxyServerUtils.getStackTrace(ex));
			}
		} else {
			// For example 'a=1; Version=1, b="x,y"; Version=1' gives two parts, since the comma
			// inside quotes does not split.
			List<String> cookieStrings = splitMultiCookies(header, STANDARD_COOKIE_SEPARATOR);
			for (String cookieStr : cookieStrings) {
				try {
					cookie = parseSingleCookie(cookieStr, parameters);
					cookie.setVersion(version);
					parsedCookies.add(cookie);
				} catch(Exception ex) {
					MuseProxy.log(1, PROXY_COOKIES_PROCESSOR_CLASS_NAME, MuseProxyServerUtils.getStackTrace(ex));
				}
			}
		}

		return parsedCookies;
	}

	/**
	 * Parses a request Cookie header into cookies, splitting on ';' outside double quotes and
	 * trimming names and values. Formatted cookies take their path and domain from parameters.
	 * Other cookies are all dropped when Type3 is "true", dropped when listed in cJSPT or matched
	 * by the cpp patterns, and otherwise given CURRENT_PATH. With null parameters every cookie is
	 * returned unchanged.
	 */
	public static List<ICEHttpCookie> parseCookieHeader(String header, Map<String, Object> parameters) {

        try {
            Method method = getMethodFromClass(NAVIGATION_COOKIES_PROCESSOR_CLASS,
                    "parseCookieHeader", new Class[]{String.class, Map.class});
            return (List)method.invoke(null, header, parameters);
        } catch(Exception e) {
            MuseProxy.log(1, PROXY_COOKIES_PROCESSOR_CLASS_NAME,
                    NAVIGATION_COOKIES_PROCESSOR_CLASS + ".parseCookieHeader(String, Map)" + " failed: " +
                    MuseProxyServerUtils.getStackTrace(e) + ". The code from " +
                    PROXY_COOKIES_PROCESSOR_CLASS + " will be used.");
        }

        if (header == null) {
			throw new NullPointerException();
		}

        String cpp = null;
        Set<String> cJSPT = null;
        if (parameters != null) {
            cpp = (String)parameters.get("CPP");
            // cJSPT is expected to be a Set of cookie names; a value of another type makes this
            // cast throw.
            cJSPT = (Set<String>)parameters.get("cJSPT");
        }

		if (MuseProxyUtils.startsWith(header, HEADER_COOKIE, 0, true)) {
			header = header.substring(HEADER_COOKIE.length());
		}

		List<ICEHttpCookie> parsedCookies = new ArrayList();		
		List<String> cookieStrings = splitMultiCookies(header, ICE_COOKIE_SEPARATOR);

		for (String cookieStr : cookieStrings) {
			cookieStr = cookieStr.trim();

			if (cookieStr.length() == 0) {
				continue;
			}
						
			int attributionPos = cookieStr.indexOf("=");
			String name = null;
			String value = null;
			
			if (attributionPos != -1) {				
				name = cookieStr.substring(0, attributionPos).trim();
				value = cookieStr.substring(attributionPos + 1).trim();
			} else {
				name = cookieStr;
			}
			
			ICEHttpCookie newCookie = new ICEHttpCookie(name, value);
			
			// Formatted cookies skip the Type3, cJSPT and cpp filters below and are always kept.
			if (isFormattedCookie(newCookie) && parameters != null) {
				String formattedCookiePath = (String)parameters.get("FORMATTED_COOKIE_PATH");
				if (formattedCookiePath != null && formattedCookiePath.length() > 0) {
					newCookie.setPath(formattedCookiePath);
				}

				String formattedCookieDomain = (String)parameters.get("FORMATTED_COOKIE_DOMAIN");
				if (formattedCookieDomain != null && formattedCookieDomain.length() > 0) {
					newCookie.setDomain(formattedCookieDomain);
				}
			} else if (parameters != null) {
                // Type3 drops every cookie that is not formatted.
                boolean type3 = (Boolean.valueOf((String)parameters.get("Type3")));
                if (type3) {
					newCookie = null;
				} else {
					if (cJSPT != null && cJSPT.contains(newCookie.getName())) {
						newCookie = null;
					}

					if (newCookie != null && cpp != null && MuseProxyServerUtils.matchRewritingPatterns(null, "http://" + newCookie.getName(), cpp)) {
						newCookie = null;
					}

					if (newCookie != null) {
						String currentPath = (String)parameters.get("CURRENT_PATH");
						if (currentPath != null && currentPath.length() > 0) {
							newCookie.setPath(currentPath);
						}
					}
				}
			}

			if (newCookie != null) {
				parsedCookies.add(newCookie);	
			}
		}
				
		return parsedCookies;
	}

	/**
	 * Splits on the separator only while the count of '"' seen so far is even, so separators
	 * inside quoted values are kept. For example 'a="x,y",b=2' with ',' gives 'a="x,y"' and 'b=2'.
	 * The trailing piece is always added, so an empty header gives one empty string and a trailing
	 * separator gives an empty last piece; callers skip or reject those.
	 */
	private static List<String> splitMultiCookies(String header, char separator) {	
		List<String> cookies = new ArrayList();
		
		int quoteCount = 0;
		int q = 0;
		
		for (int p=0; p <header.length(); p++) {
			char c = header.charAt(p);
			
			if (c == '"') quoteCount++;
			
			if (c == separator && (quoteCount % 2) == 0) {
				cookies.add(header.substring(q, p));
				q = p+1;
			} 
		}
		
		cookies.add(header.substring(q));
	
		return cookies;
	}

	/**
	 * Parses one cookie: the first ';' part must be name=value and the rest are attributes. The
	 * value keeps any quotes, attribute values are unquoted, and unknown attributes are ignored.
	 * An empty string or a first part without '=' throws IllegalArgumentException, which
	 * parseSetCookieHeader logs and skips.
	 */
	public static ICEHttpCookie parseSingleCookie(String header, Map<String, String> parameters) {
		ICEHttpCookie cookie = null;
		String nameValuePair = null;

        String currentPath = null;
			if (parameters != null) {
				currentPath = parameters.get("CURRENT_PATH");
			}

        StringTokenizer tokenizer = new StringTokenizer(header, ";");

		try { // get NAME & VALUE
			nameValuePair = tokenizer.nextToken();
			int index = nameValuePair.indexOf('=');

			if (index != -1) {
				String name = nameValuePair.substring(0, index).trim();
				String value = nameValuePair.substring(index + 1).trim();
				cookie = new ICEHttpCookie(name, value);
                // CURRENT_PATH is the default path, which a later Path attribute overrides.
                if (currentPath != null && currentPath.length() > 0) {
					cookie.setPath(currentPath);
				}
			} else {
				// a NAME with no "=" and no VALUE is an invalid cookie
				throw new IllegalArgumentException("Invalid cookie name-value pair. [" + nameValuePair + "]");
			}
		} catch (NoSuchElementException ignored) {
			// empty header string - no token at all
			throw new IllegalArgumentException("Empty cookie header string.");
		}

		// get all the parameters
		while (tokenizer.hasMoreTokens()) {
			nameValuePair = tokenizer.nextToken();
			int index = nameValuePair.indexOf('=');
			String name = null;
			String value = null;

			if (index != -1) {
				name = nameValuePair.substring(0, index).trim();
				value = nameValuePair.substring(index + 1).trim();
				value = stripOffSurroundingQuotes(value);
			} else {
				name = nameValuePair.trim();
				value = null;
			}

			if (MuseProxyServerUtils.equals(name, "path", true)) {
				cookie.setPath(value);
			} else if (MuseProxyServerUtils.equals(name, "domain", true)) {
				if (value != null) {
					// Domains are stored in lower case so that domain comparisons and storage keys
					// do not depend on the server's casing.
					cookie.setDomain(value.toLowerCase());
				}
			} else if (MuseProxyServerUtils.equals(name, "comment", true)) {
				cookie.setComment(value);
			} else if (MuseProxyServerUtils.equals(name, "commentURL", true)) {
				cookie.setCommentURL(value);
			} else if (MuseProxyServerUtils.equals(name, "expires", true)) {
				cookie.setExpirationDate(value);
			} else if (MuseProxyServerUtils.equals(name, "discard", true)) {
				cookie.setDiscard(true);
			} else if (MuseProxyServerUtils.equals(name, "max-age", true)) {
				try {
					// A non-numeric Max-Age is ignored and the default Max-Age stays in place.
					long maxAge = Long.parseLong(value);
					cookie.setMaxAge(maxAge);
				} catch (NumberFormatException ignore) { }
			} else if (MuseProxyServerUtils.equals(name, "port", true)) {
				cookie.setPortlist(value);
			} else if (MuseProxyServerUtils.equals(name, "secure", true)) {
				cookie.setSecure(true);
			} else if (MuseProxyServerUtils.equals(name, "version", true)) {
				try {
					int v = Integer.parseInt(value);
					cookie.setVersion(v);
				} catch (NumberFormatException ignore) { }
			} else if (MuseProxyServerUtils.equals(name, "httponly", true)) {
				cookie.setHTTPOnly(true);
			} else if (MuseProxyServerUtils.equals(name, "samesite", true)) {
				cookie.setSameSite(value);
			}
		}

		return cookie;
	}

	/**
	 * Guesses the cookie version from the raw header, checking in order: an expires attribute
	 * means 0 even if version= also appears, then version=, max-age= or a Set-Cookie2: prefix
	 * means 1, and anything else stays 0.
	 */
	private static int guessCookieVersion(String cookie) {
		int version = 0;

		if (MuseProxyServerUtils.indexOf(cookie, "expires=", 0, true) != -1) {
			// only netscape cookie using 'expires'
			version = 0;
		} else if (MuseProxyServerUtils.indexOf(cookie, "version=", 0, true) != -1) {
			// 'version' is not part of the original Netscape cookie spec
			version = 1;
		} else if(MuseProxyServerUtils.indexOf(cookie, "max-age=", 0, true) != -1) {
			// rfc2965 cookie specific
			version = 1;
		} else if(MuseProxyUtils.startsWith(cookie, HEADER_SET_COOKIE2, 0, true)) {
			// only rfc2965 cookie starts with 'Set-Cookie2:'
			version = 1;
		}
 
		return version;
	}
	
	/**
	 * Removes one pair of surrounding double quotes: '"abc"' becomes 'abc' and '""' becomes ''.
	 * Null, a single character, or a string quoted on only one side is returned as it is.
	 */
	private static String stripOffSurroundingQuotes(String string) {

		if ((string == null) || (string.length() <= 1)) return string;
		if ((string.charAt(0) == '"') && (string.charAt(string.length() - 1) == '"')) {
			return string.substring(1, (string.length() -1));
		}
		
		return string;
	}

    /**
     * Compares two instances of ICEHttpCookie to see if they should
     * be considered equal.
     * @param cookie1 first cookie
     * @param cookie2 second cookie
     * @return true if they should be considered equivalent;
     * otherwise, false.
     */

    public static boolean cookiesAreEqual(ICEHttpCookie cookie1, ICEHttpCookie cookie2) {
        boolean returnValue = false;

        try {
            Method method = getMethodFromClass(NAVIGATION_COOKIES_PROCESSOR_CLASS,
                    "cookiesAreEqual", new Class[]{ICEHttpCookie.class, ICEHttpCookie.class});
            return (Boolean)method.invoke(null, cookie1, cookie2);
        } catch(Exception e) {
            MuseProxy.log(1, PROXY_COOKIES_PROCESSOR_CLASS_NAME,
                    NAVIGATION_COOKIES_PROCESSOR_CLASS + ".cookiesAreEqual(ICEHttpCookie, ICEHttpCookie)" + " failed: " +
                    MuseProxyServerUtils.getStackTrace(e) + ". The code from " +
                    PROXY_COOKIES_PROCESSOR_CLASS + " will be used.");
        }

        if (cookie1 == null || cookie2 == null){
            return returnValue;
        }
        if (!valuesAreEqual(cookie1.getName(), cookie2.getName(), false)){
            return returnValue;
        }
        if (!valuesAreEqual(cookie1.getValue(), cookie2.getValue(), false)) {
            return returnValue;
        }
        // Domain is the only field compared with ignoreCase set; name, value and path must match
        // with case.
        if (!valuesAreEqual(cookie1.getDomain(), cookie2.getDomain(), true)) {
            return returnValue;
        }
        if (!valuesAreEqual(cookie1.getPath(), cookie2.getPath(), false)) {
            return returnValue;
        }

        returnValue = true;

        return returnValue;
    }

    /**
     * Compare two objects.  Return false if they're not equal,
     * or if one of them is null.
     */

    private static boolean valuesAreEqual(String value1, String value2, boolean ignoreCase) {
        // Two nulls count as equal, so cookies that both lack a path still compare equal.
        if (value1 == null && value2 != null) return false;
        if (value1 != null && value2 == null) return false;
        if (value1 != null && value2 != null) {
            if (!MuseProxyServerUtils.equals(value1, value2, ignoreCase)) return false;
        }

        return true;
    }

    /**
     * Unwraps a formatted cookie: its value is URL-decoded and parsed as a full cookie string, and
     * the first cookie parsed is returned. A cookie that is not formatted, or whose value cannot
     * be decoded, is returned unchanged, and null gives null. In non-legacy mode a carried domain
     * with no leading dot marks the result host-only.
     */
    public static ICEHttpCookie decodeFormattedCookie(ICEHttpCookie cookie, boolean legacy) {

        try {
            Method method = getMethodFromClass(NAVIGATION_COOKIES_PROCESSOR_CLASS,
                    "decodeFormattedCookie", new Class[]{ICEHttpCookie.class, boolean.class});
            return (ICEHttpCookie)method.invoke(null, cookie, legacy);
        } catch(Exception e) {
            MuseProxy.log(1, PROXY_COOKIES_PROCESSOR_CLASS_NAME,
                    NAVIGATION_COOKIES_PROCESSOR_CLASS + ".decodeFormattedCookie(ICEHttpCookie)" + " failed: " +
                    MuseProxyServerUtils.getStackTrace(e) + ". The code from " +
                    PROXY_COOKIES_PROCESSOR_CLASS + " will be used.");
        }

		if (cookie == null) {
			return null;
		}

    	if (!isFormattedCookie(cookie)) {
    		return cookie;
    	}

		String cookieValue = cookie.getValue();

		try {
			cookieValue = URLDecoder.decode(cookieValue, MuseProxyUtils.DEFAULT_ENCODING);
		} catch(Throwable th) {
			return cookie;
		}

		// Parsed without parameters, so the carried cookie gets no CURRENT_PATH default and keeps
		// only the path written in it.
		List<ICEHttpCookie> nativeCookie = ProxyCookiesProcessor.parseICECookies(cookieValue, null);

        if (!legacy) {
            ICEHttpCookie theCookie = nativeCookie.get(0);
            if (theCookie != null) {
               String theDomain = theCookie.getDomain();
                // A domain without a leading dot comes from a host-only cookie; the dot form is
                // left as a domain cookie.
                if (theDomain != null && theDomain.length() > 0 && !theDomain.startsWith(".")) {
                    theCookie.setHostOnly(true);
                }
            }
        }

		return nativeCookie.get(0);
	}

	/**
	 * A cookie is formatted when it has a non-empty value and its name starts with the configured
	 * formatted-cookie prefix; the helper is called with its final flag false.
	 */
	public static boolean isFormattedCookie(ICEHttpCookie cookie) {

        try {
            Method method = getMethodFromClass(NAVIGATION_COOKIES_PROCESSOR_CLASS,
                    "isFormattedCookie", new Class[]{ICEHttpCookie.class});
            return (Boolean)method.invoke(null, cookie);
        } catch(Exception e) {
            MuseProxy.log(1, PROXY_COOKIES_PROCESSOR_CLASS_NAME,
                    NAVIGATION_COOKIES_PROCESSOR_CLASS + ".isFormattedCookie(ICEHttpCookie)" + " failed: " +
                    MuseProxyServerUtils.getStackTrace(e) + ". The code from " +
                    PROXY_COOKIES_PROCESSOR_CLASS + " will be used.");
        }

		if (cookie == null) {
			return false;
		}

		String cookieValue = cookie.getValue();

		if (cookieValue == null || cookieValue.length() == 0) {
			return false;
		}

		String cookieName = cookie.getName();

		if (cookieName == null || cookieName.length() == 0) {
			return false;
		}

		if (!MuseProxyUtils.startsWith(cookieName, DEFAULT_FORMATTED_COOKIE_NAME, 0, false)) {
			return false;
		}

		return true;
	}

	/**
	 * Builds one removal string per cookie: name=value, then Path and Domain when non-empty, then
	 * a quoted Expires date ten years in the past. An empty list gives an empty result and null
	 * gives an empty list.
	 */
	public static List<String> prepareCookiesForRemoval(List<ICEHttpCookie> removeCookies) {

        try {
            Method method = getMethodFromClass(NAVIGATION_COOKIES_PROCESSOR_CLASS,
                    "prepareCookiesForRemoval", new Class[]{List.class});
            return (List)method.invoke(null, removeCookies);
        } catch(Exception e) {
            MuseProxy.log(1, PROXY_COOKIES_PROCESSOR_CLASS_NAME,
                    NAVIGATION_COOKIES_PROCESSOR_CLASS + ".prepareCookiesForRemoval(List)" + " failed: " +
                    MuseProxyServerUtils.getStackTrace(e) + ". The code from " +
                    PROXY_COOKIES_PROCESSOR_CLASS + " will be used.");
        }

        List<String> cookiesForRemoval = new ArrayList();
		if (removeCookies == null) {
            return cookiesForRemoval;
        }

        GregorianCalendar calendar = new GregorianCalendar();
        // Rolling the year field back ten years leaves month, day and time alone; the date is made
        // once and shared by every string built below.
        calendar.roll(Calendar.YEAR, -10);
        String expiresString = "; Expires=\"" + MuseProxyDateUtils.getDateString(calendar.getTimeInMillis(), DEFAULT_HTTP_DATE_HEADER_FORMAT, DEFAULT_HTTP_DATE_HEADER_LOCALE, DEFAULT_HTTP_DATE_HEADER_TIMEZONE) +
                             "\"";
        ICEHttpCookie currentCookie;
        for (int i=0; i<removeCookies.size(); i++) {
            currentCookie = removeCookies.get(i);

            StringBuilder cookieString = new StringBuilder();

            //for legacy attributes
            String currentCookieName = currentCookie.getName();
            String currentCookieValue = currentCookie.getValue();
            String currentCookiePath = currentCookie.getPath();
            String currentCookieDomain = currentCookie.getDomain();

            cookieString.append(currentCookieName);
            cookieString.append("=");
            cookieString.append(currentCookieValue);

            if (currentCookiePath != null && currentCookiePath.length() > 0) {
                cookieString.append("; Path=");
                cookieString.append(currentCookie.getPath());
            }

            if (currentCookieDomain != null && currentCookieDomain.length() > 0) {
                cookieString.append("; Domain=");
                cookieString.append(currentCookie.getDomain());
            }

            // For example "sid=abc; Path=/; Domain=example.com; Expires=\"...\"", with the date
            // printed in the GMT header format.
            cookieString.append(expiresString);

            cookiesForRemoval.add(cookieString.toString());
        }

		return cookiesForRemoval;
	}

    /**
     * Serializes cookies to Set-Cookie values, adding Domain, Path, Expires, Max-Age, Secure,
     * HttpOnly and SameSite in that order when present. An Expires string is copied as stored, and
     * a null vector gives an empty list.
     */
    public static List<String> prepareCookiesForSetCookie(Vector<ICEHttpCookie> cookies) {

        try {
            Method method = getMethodFromClass(NAVIGATION_COOKIES_PROCESSOR_CLASS,
                    "prepareCookiesForSetCookie", new Class[]{Vector.class});
            return (List)method.invoke(null, cookies);
        } catch(Exception e) {
            MuseProxy.log(1, PROXY_COOKIES_PROCESSOR_CLASS_NAME,
                    NAVIGATION_COOKIES_PROCESSOR_CLASS + ".prepareCookiesForSetCookie(Vector)" + " failed: " +
                    MuseProxyServerUtils.getStackTrace(e) + ". The code from " +
                    PROXY_COOKIES_PROCESSOR_CLASS + " will be used.");
        }

        List<String> cookiesForSet = new ArrayList();
        if (cookies == null) {
            return cookiesForSet;
        }

        for (ICEHttpCookie currentCookie : cookies) {

            StringBuilder cookieString = new StringBuilder();

            cookieString.append(currentCookie.getName());
            cookieString.append("=");
            cookieString.append(currentCookie.getValue());

            String domain = currentCookie.getDomain();
            if (domain != null && !domain.isEmpty()) {
                cookieString.append("; Domain=");
                cookieString.append(domain);
            }

            String path = currentCookie.getPath();
            if (path != null && !path.isEmpty()) {
                cookieString.append("; Path=");
                cookieString.append(path);
            }

            String expirationDate = currentCookie.getExpirationDate();
            if (expirationDate != null && !expirationDate.isEmpty()) {
                cookieString.append("; Expires=");
                cookieString.append(expirationDate);
            }

            // -1 is the value that means no Max-Age, so it is left out; any other number,
            // including 0, is written.
            if (currentCookie.getMaxAge() != -1) {
                cookieString.append("; Max-Age=");
                cookieString.append(currentCookie.getMaxAge());
            }

            if (currentCookie.getSecure()) {
                cookieString.append("; Secure");
            }

            if (currentCookie.isHTTPOnly()) {
                cookieString.append("; HttpOnly");
            }

			String sameSite = currentCookie.getSameSite();
			if (sameSite != null) {
				cookieString.append("; SameSite=");
				cookieString.append(sameSite);
			}

            cookiesForSet.add(cookieString.toString());
        }

        return cookiesForSet;
    }

	/**
	 * Joins cookies with "; " using each cookie's toString; null or an empty list gives null
	 * rather than "", which prepareCookiesForSession relies on when deciding whether to add a
	 * separator.
	 */
	public static String prepareCookiesForCookieHeader(List<ICEHttpCookie> cookies) {

		if (cookies == null || cookies.size() == 0) {
			return null;
		}

		StringBuilder cookiesString = new StringBuilder();

		for (int i=0; i<cookies.size(); i++) {
			if (i > 0) {
				cookiesString.append(COOKIE_HEADER_SEPARATOR);
			}

			cookiesString.append(cookies.get(i).toString());
		}

		return cookiesString.toString();
	}

    /**
     * Builds the Cookie header value for an outgoing request. With a navigation session it reads
     * the session's cookies for the host and path and appends any one-shot CJS value. Without a
     * session it filters the given cookies by host only. The host is NativeSiteHost when that is
     * set and the request host otherwise, lower-cased, and an empty path becomes "/".
     */
    public static String prepareCookiesForSession(Request request, Vector<ICEHttpCookie> cookies) {

        try {
            Method method = getMethodFromClass(NAVIGATION_COOKIES_PROCESSOR_CLASS,
                    "prepareCookiesForSession", new Class[]{Request.class, Vector.class});
            return (String)method.invoke(null, request, cookies);
        } catch(Exception e) {
            MuseProxy.log(1, PROXY_COOKIES_PROCESSOR_CLASS_NAME,
                    NAVIGATION_COOKIES_PROCESSOR_CLASS + ".prepareCookiesForSession(Request, Vector)" + " failed: " +
                    MuseProxyServerUtils.getStackTrace(e) + ". The code from " +
                    PROXY_COOKIES_PROCESSOR_CLASS + " will be used.");
        }

        String nativeSiteHost = (String)request.getAttribute("NativeSiteHost");
		// A null or empty NativeSiteHost falls back to the request's own host.
		String host = (nativeSiteHost == null || nativeSiteHost.length() == 0) ? request.getHost() : nativeSiteHost;
		if (host == null) {
			host = "";
		} else {
			host = host.toLowerCase();
		}

        String path = request.getPath();
        if (path == null || path.length() == 0) {
            path = "/";
        }

        StringBuffer newCookie = new StringBuffer();

		NavigationSession session = request.getNavigationSession();

		if (session != null) {
			boolean CL = Boolean.parseBoolean((String)session.getProperty("CL", false));

			// When CL is set the last path segment is cut off: "/a/b/c.html" becomes "/a/b", while
			// "/x" stays "/x" because its only slash is at index 0.
			if (CL) {
				int pos = path.lastIndexOf('/');

				if (pos > 0) {
					path = path.substring(0, pos);
				}
			} else {
				boolean A = Boolean.parseBoolean((String)request.getAttribute("A"));
				// Without CL, an A attribute of "true" makes the request go out with no cookies at
				// all.
				if (A) return "";
			}

			List<ICEHttpCookie> sessionCookies = session.getCookies(host, path);
			String sessionCookiesString = ProxyCookiesProcessor.prepareCookiesForCookieHeader(sessionCookies);

			if (sessionCookiesString != null) {
				newCookie.append(sessionCookiesString);
			}

			String cJS = (String)request.getAttribute("CJS");

			if (cJS != null && cJS.length() > 0) {
				// CJS is removed once read, so its value is sent with this request only.
				request.removeAttribute("CJS");

				// A separator is only needed when session cookies came first, since
				// prepareCookiesForCookieHeader returns null for none.
				if (sessionCookiesString != null) {
					newCookie.append(COOKIE_HEADER_SEPARATOR);
				}

				newCookie.append(cJS);
			}
		} else {
			boolean start = true;

			// Without a session the cookies argument is used instead, with no path or expiry check
			// here.
			for (int i=0; i<cookies.size(); i++) {
				ICEHttpCookie oneCookie = cookies.get(i);
				boolean cond = false;

				String oneCookieDomain = oneCookie.getDomain();

				// A host-only cookie must equal the host ignoring case, unless either value is
				// empty; a host-only cookie without a domain is skipped.
				if (oneCookie.isHostOnly()) {
					if (oneCookieDomain != null) {
						cond = host == null || host.length() == 0
								|| oneCookieDomain.length() == 0
								|| oneCookieDomain.equalsIgnoreCase(host);
					}
				} else {
					cond = domainMatches(oneCookieDomain, host);
				}

				if (cond) {
					if (!start) {
						newCookie.append(COOKIE_HEADER_SEPARATOR);
					}
					start = false;
					// Appending the cookie object itself writes its toString form.
					newCookie.append(oneCookie);
				}
			}
		}

		return newCookie.toString();
	}

	/**
	 * Writes a cookie with all its attributes in one fixed order. Comment, comment URL, port,
	 * SameSite and expires are only written when present, and discard, secure and httponly only
	 * when set. Domain and path are always written. Null gives null.
	 */
	public static String getFullCookieString(ICEHttpCookie cookie) {

        try {
            Method method = getMethodFromClass(NAVIGATION_COOKIES_PROCESSOR_CLASS,
                    "getFullCookieString", new Class[]{ICEHttpCookie.class});
            return (String)method.invoke(null, cookie);
        } catch(Exception e) {
            MuseProxy.log(1, PROXY_COOKIES_PROCESSOR_CLASS_NAME,
                    NAVIGATION_COOKIES_PROCESSOR_CLASS + ".getFullCookieString(ICEHttpCookie)" + " failed: " +
                    MuseProxyServerUtils.getStackTrace(e) + ". The code from " +
                    PROXY_COOKIES_PROCESSOR_CLASS + " will be used.");
        }

        if (cookie == null) {
			return null;
		}

		StringBuilder cookieString = new StringBuilder();
		cookieString.append(cookie.getName());
		cookieString.append("=");
		cookieString.append(cookie.getValue());

		String comment = cookie.getComment();
		if (comment != null && !comment.isEmpty()) {
			cookieString.append("; comment=");
			cookieString.append(comment);
		}

		String commentURL = cookie.getCommentURL();
		if (commentURL != null && !commentURL.isEmpty()) {
			cookieString.append("; commenturl=");
			cookieString.append(commentURL);
		}

		if (cookie.getDiscard()) {
			cookieString.append("; discard");
		}

		cookieString.append("; domain=");
		cookieString.append(cookie.getDomain());

		// Only Max-Age values of 0 or more are written, so the -1 default is left out.
		if (cookie.getMaxAge() > -1) {
			cookieString.append("; max-age=");
			cookieString.append(cookie.getMaxAge());
		}

		cookieString.append("; path=");
		cookieString.append(cookie.getPath());

		String portlist = cookie.getPortlist();
		if (portlist != null && !portlist.isEmpty()) {
			cookieString.append("; port=");
			cookieString.append(portlist);
		}

		if (cookie.getSecure()) {
			cookieString.append("; secure");
		}

		if (cookie.isHTTPOnly()) {
			cookieString.append("; httponly");
		}

		String sameSite = cookie.getSameSite();
		if (sameSite != null) {
			cookieString.append("; samesite=");
			cookieString.append(sameSite);
		}

		String cookieExpires = cookie.getExpirationDate();
		if (cookieExpires != null && !cookieExpires.isEmpty()) {
			cookieString.append("; expires=");
			cookieString.append(cookieExpires);
		}

		return cookieString.toString();
	}

    /**
     * Derives a default cookie path from a request path by dropping the last segment.
     * "/seg1/seg2/a.html" becomes "/seg1/seg2", "/a.html" becomes "/", and "/a/" becomes "/a".
     * Null, empty or relative paths give "/".
     */
    public static String toDefaultCookiePath(String path) {
        if (path == null || path.isEmpty() || !path.startsWith("/")) {
            return "/";
        }

        // The leading slash is removed first, so a file directly under the root leaves no slash
        // and goes to "/" below.
        path = path.substring(1);

        int pos = path.lastIndexOf("/");
        if (pos == -1) {
            return "/";
        } else {
            path = path.substring(0, pos);
            return (path.isEmpty())? "/" : "/" + path;
        }
    }

    /**
     * Thin wrapper over an ArrayList whose remove goes by identity, used by constructCookie to
     * drop one exact instance while it de-duplicates.
     */
    protected static class CustomList<T> {

		private List<T> internalList = null;

		protected CustomList() {
			internalList = new ArrayList();
		}

		public void add(T object) {
			internalList.add(object);
		}

		/**
		 * Removes only the first element that is the same object (==), never an element that is
		 * merely equal, so duplicate-looking cookies stay apart. Null is ignored.
		 */
		public void remove(T object) {

			if (object == null) {
				return;
			}
			
			T currentObject;
			for (int i=0; i<internalList.size(); i++) {
				currentObject = (T)internalList.get(i);

				if (currentObject == object) {
					internalList.remove(i);
					return;
				}
			}
		}

        public T get(int index) {
        	return internalList.get(index);
        }

        public int size() {
        	return internalList.size();
        }

		/**
		 * Returns the backing list itself, so later changes through the wrapper show in the
		 * returned list and the other way round.
		 */
		public List<T> toList() {
			return internalList;
		}

        /**
         * Two wrappers are equal when their backing lists are equal element by element.
         */
        public boolean equals(Object obj) {

        	if (!(obj instanceof CustomList)) {
				return false;
			}

			CustomList compareWithList = (CustomList)obj;

			if (compareWithList.toList() == null) {
				return false;
			}

        	return this.internalList.equals(compareWithList.toList());
        }
    }

    /**
     * Resolves a public static method by exact parameter types on a class loaded through the
     * filter manager's class loader. Nothing is cached, so the class and method are looked up on
     * every call. Any failure, such as a missing class or method, is thrown to the caller, which
     * then runs its local code.
     */
    private static Method getMethodFromClass(String className, String methodName, Class[] methodParameters) throws Exception {
        ICEClassLoader classLoader = MuseProxy.getFilterManager().getClassLoader();
        Class c = classLoader.loadClass(className);

        Method method = c.getMethod(methodName, methodParameters);

        return method;
    }

    /**
     * Prints sample results for toDefaultCookiePath, the directory of a path with and without its
     * trailing slash, and the legacy pathMatches.
     */
    public static void main(String[] args) {
		String currentPath = "/seg1/seg2/seg3/a.html";

		System.out.println("currentPath=" + toDefaultCookiePath(currentPath));

		int index = currentPath.lastIndexOf("/");

		if (index == -1) {
			currentPath = "/";
		} else {
			// Unlike toDefaultCookiePath, this keeps the trailing slash: "/seg1/seg2/seg3/a.html"
			// becomes "/seg1/seg2/seg3/".
			currentPath = currentPath.substring(0, index+"/".length());
		}

		System.out.println("currentPath=" + currentPath);

		// test pathMatches
        System.out.println(pathMatches("/muse", "/musele", false));//false
        System.out.println(pathMatches("/", "/musele", false));//true
        System.out.println(pathMatches("/", "/a/b", false));//true
        System.out.println(pathMatches("/", "/", false));//true

		String path = "/muse/dir/";

		int pos = path.lastIndexOf('/');

		// Same trimming as the CL branch of prepareCookiesForSession: "/muse/dir/" loses only its
		// trailing slash and prints "/muse/dir".
		if (pos > 0) {
			path = path.substring(0, pos);
		}

        System.out.println("path=" + path);
	}
}
