package com.soldetix.muse.stubs.mnm;

import com.soldetix.muse.proxy.Constants;
import com.soldetix.muse.proxy.core.Filter;
import com.soldetix.muse.proxy.core.FilterFactory;
import com.soldetix.muse.proxy.core.FilterManager;
import com.soldetix.muse.proxy.core.Handler;
import com.soldetix.muse.proxy.core.Prefs;
import com.soldetix.muse.proxy.core.Request;
import com.soldetix.muse.proxy.core.RequestFilter;
import com.soldetix.muse.proxy.util.MuseProxyServerUtils;

import java.util.HashMap;

/**
 * Stand-in for the part of the Navigation Manager rewriting filter of lib/mnm.jar (the maker's
 * separate link-rewriting product) that sends a Type 1 request on to its Type 2 URL: for a request
 * that the Type 1 branch of WebModuleRewrittenRequest marked for the redirect after the request
 * filters, it sets the request's URL to the Type 2 form in the request's navigation session, so the
 * redirect stays inside the proxy. It rewrites no links inside pages. Being stateless, it is its
 * own factory and filter.
 */
public class Type1RedirectFilter implements FilterFactory, RequestFilter {

	private Prefs prefs = null;

	public void filter(Request request) {
		if (!"true".equals(request.getAttribute("RequireRedirectAfterFiltersApplied")) || request.getAttribute("T1URL") == null) {
			return;
		}
		String proxyHost = (String) request.getAttribute("NavigationManagerAddress");
		HashMap<String, String> markers = new HashMap<String, String>();
		MuseProxyServerUtils.unrewriteURLFromType2(request.getURL(), markers, null);
		// an earlier filter (MusePostID for a TinyURL) may have given the Type 2 form already
		if (proxyHost == null || proxyHost.isEmpty() || markers.get(Constants.getProperty("MUSE_HOST_KEYWORD")) != null) {
			return;
		}
		markers.clear();
		markers.put(Constants.getProperty("MNM_SESSION_KEYWORD"), request.getNavigationSessionID());
		markers.put(Constants.getProperty("ID_KEYWORD"), MuseProxyServerUtils.getMuseProxyID(request));
		request.setURL(MuseProxyServerUtils.rewriteMNMUrl(request.getURL(), markers, proxyHost, MuseProxyServerUtils.getProtocolForRequest(request), null, null));
	}

	public void setManager(FilterManager manager) {
	}

	public void setPrefs(Prefs prefs) {
		this.prefs = prefs;
	}

	public Prefs getPrefs() {
		return prefs;
	}

	public void setHandler(Handler handler) {
	}

	public Filter createFilter() {
		return this;
	}

	public Filter resetFilter() {
		return this;
	}

	public String getDescription() {
		return "Sends a Type 1 request on to the Type 2 URL of its navigation session.";
	}

	public String[] getMuseMarkers() {
		return new String[0];
	}
}
