/*
 * JMX-exposed accessors for the navigation filter's preferences, reading and writing values held
 * by the Prefs base class. Two of the setters store their argument as given;
 * setNavigationEnabledFilters first checks that each comma-separated class name loads through the
 * filter manager's class loader and is a subtype of MuseNavigationFilter, and throws
 * InvalidParameterException otherwise.
 */
package com.soldetix.muse.proxy.filter.prefs;

import com.soldetix.ice.core.loader.ICEClassLoader;
import com.soldetix.muse.proxy.core.MuseProxy;
import com.soldetix.muse.proxy.jmx.NavigationPrefsMBean;

import java.security.InvalidParameterException;
import java.util.StringTokenizer;

public class NavigationPrefs extends FilterPrefs implements NavigationPrefsMBean {

	public String getNavigationEnabledFilters() {
		return getString("NAVIGATION_ENABLED_FILTERS");
	}

	public String getNavigationSupportedFilters() {
		return getString("NAVIGATION_SUPPORTED_FILTERS");
	}

	public void setNavigationEnabledFilters(String navigationEnabledFilters) {

		String navigationPropertyName = "NAVIGATION_ENABLED_FILTERS";
		String navigationPropertyValue = navigationEnabledFilters;
		// A null argument leaves the stored value untouched without error.
		if(navigationPropertyValue!=null) {
			boolean isValid = true;
			StringTokenizer st = new StringTokenizer(navigationPropertyValue, ",");
			while(st.hasMoreTokens()) {
				// Tokens are trimmed for loading, but the untrimmed original string is what gets
				// stored.
				String filterClassName = st.nextToken().trim();
				ICEClassLoader classLoader = MuseProxy.getFilterManager().getClassLoader();
				try {
					// A load exception marks the list invalid; later tokens are still checked but
					// cannot make it valid again.
					Class classLoaded = (Class)classLoader.loadClass(filterClassName);
					if(classLoaded == null) {
						isValid = false;
						break;
					}else {
						Class navigationFilterClass = (Class)classLoader.loadClass("com.soldetix.muse.proxy.filter.navigation.MuseNavigationFilter");
						if((navigationFilterClass == null) || (!navigationFilterClass.isAssignableFrom(classLoaded))) {
							isValid = false;
							break;
						}
					}
				}catch(Exception e) {
					isValid = false;
					continue;
				}

			}

			// An empty string yields no tokens and is therefore accepted and stored.
			if(isValid)			
				putString(navigationPropertyName, navigationPropertyValue);
			else
				throw new InvalidParameterException("Invalid Parameter: The value you are trying to set is not a coma separated list of navigation filters or some filter classes are missing.");
		}
	}

	/**
	 * Returns -1 whenever getLong throws for any reason, since every Throwable is swallowed.
	 */
	public Long getMaxRewrittenSizeForUnknownContentType() {
		try {
			return getLong("MAX_REWRITTEN_SIZE_FOR_UNKNOWN_CONTENT_TYPE");
		}catch(Throwable th) {
			//ignore
		}
		return Long.valueOf(-1);
	}

	public void setMaxRewrittenSizeForUnknownContentType(long maxRewrittenSizeForUnknownContentType) {
		// Stored as its decimal string, so a value such as -1 reads back through the getter.
		putString("MAX_REWRITTEN_SIZE_FOR_UNKNOWN_CONTENT_TYPE", String.valueOf(maxRewrittenSizeForUnknownContentType));
	}

	public String getRemoveHTTPHeaders() {
		return getString("REMOVE_HTTP_HEADERS");
	}

	public void setRemoveHTTPHeaders(String removeHTTPHeaders) {
		putString("REMOVE_HTTP_HEADERS", removeHTTPHeaders);
	}

}
