/*
 * Moves cookies between the browser, the proxy and a NavigationSession. The request filter sets
 * the shared fields currentPath, currentHost and currentDomain. It turns the marker attribute into
 * session cookies and rewrites the Cookie header. The reply filter reads those fields, so for the
 * same instance it must run after the request filter. It parses Set-Cookie headers into the shared
 * cookies vector, which goes into the session or back out as Set-Cookie headers.
 */
package com.soldetix.muse.proxy.filter;

import com.soldetix.muse.proxy.Constants;
import com.soldetix.muse.proxy.core.FilterException;
import com.soldetix.muse.proxy.core.Handler;
import com.soldetix.muse.proxy.core.MuseProxy;
import com.soldetix.muse.proxy.core.Prefs;
import com.soldetix.muse.proxy.core.Reply;
import com.soldetix.muse.proxy.core.ReplyFilter;
import com.soldetix.muse.proxy.core.Request;
import com.soldetix.muse.proxy.core.RequestFilter;
import com.soldetix.muse.proxy.session.NavigationSession;
import com.soldetix.muse.proxy.util.ICEHttpCookie;
import com.soldetix.muse.proxy.util.ProxyCookiesProcessor;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

/**
*  This filter is used to filter the header MUSE cookie and keep it into NavigationSession
*
*/

public class HeaderMuseCookieFilter implements RequestFilter, ReplyFilter {

	Handler    handler;
	Prefs      prefs;
	HeaderMuseCookie factory;
	
	private Vector cookies = new Vector();
	private String currentDomain = null;
	private String currentHost = null;
	private String currentPath = null;
	
	public HeaderMuseCookieFilter( HeaderMuseCookie factory )
	{
	   this.factory = factory;
	}

	public void setPrefs( Prefs prefs ) {
	   this.prefs = prefs;
	}

	/**
	 * Appends the parsed marker cookies to the shared vector, then adds every cookie in the vector
	 * to the session, including cookies left from earlier calls. A blank domain gets
	 * currentDomain, so filter(Request) must set that field first. The attribute is removed once
	 * it has been handled.
	 */
	private void filterMarker(Request request, String marker) throws FilterException {
		NavigationSession session = request.getNavigationSession(); 
		String cookie = (String) request.getAttribute(marker);
		if (cookie != null) {
			cookies.addAll(ProxyCookiesProcessor.parseICECookies(cookie, null));
			if(session != null) {
				for (int i=0; i<cookies.size(); i++) {
					ICEHttpCookie iCookie = (ICEHttpCookie) cookies.get(i);
					if(iCookie.getDomain() == null || iCookie.getDomain().length() == 0) {
						iCookie.setDomain(currentDomain);
					}
					session.addCookie(iCookie);
				}
			}
			request.removeAttribute(marker);
		}
	}

	public void filter( Request request ) throws FilterException {

		NavigationSession session = null; 
		
		// Trims the path to its directory: "/a/b/page.html" becomes "/a/b/", and a path with no
		// slash becomes "/".
		currentPath = request.getPath();
		
		int index = currentPath.lastIndexOf("/");
		if (index == -1) {
			currentPath = "/";
		}
		else {
			currentPath = currentPath.substring(0, index + "/".length());
		}
	    String nativeSiteHost = null;
    	// A non-empty NativeSiteHost attribute takes precedence over the request's Host.
    	nativeSiteHost =(String)request.getAttribute("NativeSiteHost");
        if(nativeSiteHost == null || nativeSiteHost.length() == 0 ) {
        	nativeSiteHost	= request.getHost();
        }
        currentDomain = nativeSiteHost;
        if(currentDomain == null) {
        	currentDomain = "";
        }
        else {
        	currentDomain = currentDomain.toLowerCase();
        }

        // currentHost keeps the full lowercased host before the domain is shortened below.
        currentHost = currentDomain;
        
        int pos = currentDomain.indexOf('.');
        if( pos > 0)
            currentDomain = currentDomain.substring(pos);

        // The request parsers store the marker value under the constant's ID, not under the
        // configured marker name (e.g. "MuseCookie") read by Constants.getProperty.
        String cookieParameter = Constants.COOKIE_PARAMETER;			
		
		filterMarker(request, cookieParameter);

		// If no cookie header can be built, the Cookie header is dropped unless cookie JavaScript
		// is enabled. That setting comes from the session's CJS value, then the COOKIE_JS option,
		// and defaults to "true".
		String newCookieHeader = ProxyCookiesProcessor.prepareCookiesForSession(request, cookies);
		if (newCookieHeader.length() > 0) {
			request.setHeaderField("Cookie", newCookieHeader);
		}
		else {
			session = request.getNavigationSession(); 
			if(session != null) {
				String strCJs = (String)session.getProperty("CJS", false);
				if( strCJs == null || strCJs.length() == 0 )
					strCJs = MuseProxy.getOptions().getString("COOKIE_JS");
				
				if( strCJs == null || strCJs.length() == 0 )
					strCJs = "true";

				if( !"true".equalsIgnoreCase(strCJs)) {
					request.removeHeaderField("Cookie");
				}
			}
		}

	}

	public void filter( Reply reply ) throws FilterException {
	   NavigationSession session = reply.getNavigationSession();
	   
	   // we clear the old value of cookies if we have a session
	   if(session != null) {
	   	// Only a session reply starts a fresh vector. Without a session, cookies build up across
	   	// calls and are all emitted below.
	   	cookies = new Vector();
	   }

	   int count = reply.getHeaderValueCount("Set-Cookie");
	   
       // Reads and processes new Set-Cookie headers
	   //
	   boolean cookiePass = false;
	   List<String> cookiesToKeep = null;
	   if (count > 0)
	   {
		   // Pass-through applies only when the session's CP and Type3 properties both parse as
		   // true.
		   if(session != null && Boolean.valueOf((String)session.getProperty("CP",true)) &&
				   				(Boolean.valueOf((String)session.getProperty("Type3",true))) ) {
			   cookiePass = true;
			   cookiesToKeep = new ArrayList<String>();
		   }
		   for (int j=0; j < count; j++) {
			   String cookieString = reply.getHeaderField("Set-Cookie", j);
			   try {
				   Map<String, String> parameters = new HashMap<String, String>();
				   parameters.put("CURRENT_PATH", currentPath);
				   List<ICEHttpCookie> tmpC = ProxyCookiesProcessor.parseSetCookieHeader(cookieString, parameters);
				   // Only the first cookie parsed from each header is checked. A header whose
				   // cookie has no domain is kept verbatim so it can be re-added after all
				   // Set-Cookie headers are removed.
				   if(cookiePass) {
					   if(tmpC.size() > 0) {
						   ICEHttpCookie iceHttpCookie = tmpC.get(0);
						   if(iceHttpCookie.getDomain() == null || iceHttpCookie.getDomain().length() == 0) {
							   cookiesToKeep.add(cookieString);
						   }
					   }
				   }
				   cookies.addAll(tmpC);
			   } catch (IllegalArgumentException iae) {
				   // A malformed header is logged and skipped, and the remaining headers are still
				   // processed.
				   MuseProxy.log(2,this,"Malformed cookie expression. Ignored. (Set-Cookie: "+cookieString+")");
			   }
		   }
		   //We remove the old and used header Set-Cookie
		   reply.removeHeaderField("Set-Cookie");
		   if(cookiePass) {
			   for(String ck : cookiesToKeep) {
				   reply.addHeaderField("Set-Cookie", ck);
			   }
		   }
	   }
	
	   if (session != null) {
		   for (int i=0; i<cookies.size(); i++) {
			   ICEHttpCookie iCookie = (ICEHttpCookie) cookies.get(i);
			   // Because && binds before ||, a null domain is always replaced, and an empty domain
			   // only when currentDomain is non-null. The replacement is the full host, not the
			   // shortened domain.
			   if(iCookie.getDomain() == null || iCookie.getDomain().length() == 0 && currentDomain != null) {
				   iCookie.setDomain(currentHost);
			   }
			   session.addCookie(iCookie);
		   }
		   // Pending removals for this domain become expiring Set-Cookie headers. The list is then
		   // cleared so each removal is sent only once.
		   List<ICEHttpCookie> removeCookies = (List<ICEHttpCookie>) session.getProperty(currentDomain, "UNSET_COOKIES", true);
		   List<String> cookiesForRemoval = ProxyCookiesProcessor.prepareCookiesForRemoval(removeCookies);
		   for(int i = 0; i < cookiesForRemoval.size(); i++) {
			   reply.addHeaderField("Set-Cookie", cookiesForRemoval.get(i));
		   }
		   session.setProperty(currentDomain, "UNSET_COOKIES", null);
	   }
	   else {
		   // With no session, every cookie held in the vector is sent back to the browser.
		   List<String> cookiesForSet = ProxyCookiesProcessor.prepareCookiesForSetCookie(cookies);
		   for(int i = 0; i < cookiesForSet.size(); i++) {
			   reply.addHeaderField("Set-Cookie", cookiesForSet.get(i));
		   }
	   }
	}
	
	public void setHandler( Handler handler ) {
	   this.handler = handler;
	}
}
