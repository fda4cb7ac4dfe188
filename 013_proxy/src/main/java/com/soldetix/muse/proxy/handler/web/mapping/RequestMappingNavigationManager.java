/*
 * Decides whether a request belongs to the navigation manager context named by the inherited
 * webContextIdentifier. canServeMappedObject first honours an opt-out GET parameter, which it
 * strips from the URL before declining. It then searches for a non-empty host or session keyword
 * in four places, in order: the request attributes, the request URL decoded by the type 2 and type
 * 1 rewrite forms, and the Referer decoded the same two ways. The context is looked up by
 * identifier only when one of these checks succeeds.
 */
package com.soldetix.muse.proxy.handler.web.mapping;

import com.soldetix.muse.proxy.Constants;
import com.soldetix.muse.proxy.core.Handler;
import com.soldetix.muse.proxy.core.MuseProxy;
import com.soldetix.muse.proxy.core.Request;
import com.soldetix.muse.proxy.handler.web.WebContexts;
import com.soldetix.muse.proxy.handler.web.context.WebContext;
import com.soldetix.muse.proxy.util.MuseProxyServerUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RequestMappingNavigationManager extends RequestMappingWeb {

    /**
     * The GET parameter name a client sets to true to keep a request away from this mapping. The
     * field is public, static and not final.
     */
    public static String FORCE_NON_NAVIGATION_MANAGER_REQUEST_PARAMETER = "_rwpForceNonNavigationManagerRequest";

    public RequestMappingNavigationManager(WebContexts webContexts) {
        super(webContexts);

        setRequestMappingLoaderXml(new RequestMappingWebLoaderXml(this));
        setRequestMappingSaverXml(new RequestMappingWebSaverXml(this));
    }

    /**
     * @return a specific instance of class <code>WebContextNavigationManager</code> if exists a
     *          <code>WebContextNavigationManager</code> for the specified <code>request</code>, otherwise null;
     * the <code>WebContextNavigationManager</code> object will have the same identifier with the specified search string
     */
    @Override
    public WebContext getMappedObject(Request request) throws Exception {
        // The context is looked up by identifier only after the request is accepted, so a declined
        // request never touches webContexts.
        if (!canServeMappedObject(request)) return null;

        return webContexts.getWebContextByIdentifier(webContextIdentifier);
    }

    private boolean canServeMappedObject(Request request) {
        try {
            // The parameter is removed before declining, so the rewritten URL no longer carries it
            // when the request is handled elsewhere.
            if (isForcedNonNavigationManagerRequest(request)) {
                removeForcedNonNavigationManagerRequestParameter(request);
                return false;
            }
        } catch (Throwable th) { // all exceptions are catched here
            String connectionId = "";
            Handler handler = request.getHandler();
            if (handler != null) connectionId = handler.getId();
            MuseProxy.log(1, this,
                    "[connection.id=" + connectionId + "] " +
                    MuseProxyServerUtils.getStackTrace(th));
        }

        // Attribute names come from the configured MUSE_HOST_KEYWORD and MNM_SESSION_KEYWORD
        // properties. The first non-empty value found in any source accepts the request.
        String museHost = (String) request.getAttribute(Constants.getProperty("MUSE_HOST_KEYWORD"));
        if (museHost != null && museHost.length() > 0) return true;
        String mnmSession = (String) request.getAttribute(Constants.getProperty("MNM_SESSION_KEYWORD"));
        if (mnmSession != null && mnmSession.length() > 0) return true;

        String url = request.getURL();
        HashMap<String, String> keywords = new HashMap<String, String>();
        // Type 2 decoding fills the keywords map with values found in the URL. The host and
        // session are then read from it under the same configured names.
        MuseProxyServerUtils.unrewriteURLFromType2(url, keywords, null);
        museHost = keywords.get(Constants.getProperty("MUSE_HOST_KEYWORD"));
        if (museHost != null && museHost.length() > 0) return true;
        mnmSession = keywords.get(Constants.getProperty("MNM_SESSION_KEYWORD"));
        if (mnmSession != null && mnmSession.length() > 0) return true;

        HashMap<String, String> parameters = new HashMap<String, String>();
        MuseProxyServerUtils.unrewriteURLFromType1(url, parameters, null);
        museHost = parameters.get(Constants.getProperty("MUSE_HOST_KEYWORD"));
        if (museHost != null && museHost.length() > 0) return true;
        mnmSession = parameters.get(Constants.getProperty("MNM_SESSION_KEYWORD"));
        if (mnmSession != null && mnmSession.length() > 0) return true;

        // Without a Referer, a request with no keyword in its attributes or URL is declined.
        String refererURL = request.getHeaderField("Referer");
        if (refererURL == null || refererURL.length() == 0) return false;

        keywords = new HashMap<String, String>();
        MuseProxyServerUtils.unrewriteURLFromType2(refererURL, keywords, null);
        museHost = keywords.get(Constants.getProperty("MUSE_HOST_KEYWORD"));
        if (museHost != null && museHost.length() > 0) return true;
        mnmSession = keywords.get(Constants.getProperty("MNM_SESSION_KEYWORD"));
        if (mnmSession != null && mnmSession.length() > 0) return true;

        parameters = new HashMap<String, String>();
        MuseProxyServerUtils.unrewriteURLFromType1(refererURL, parameters, null);
        museHost = parameters.get(Constants.getProperty("MUSE_HOST_KEYWORD"));
        if (museHost != null && museHost.length() > 0) return true;
        mnmSession = parameters.get(Constants.getProperty("MNM_SESSION_KEYWORD"));
        if (mnmSession != null && mnmSession.length() > 0) return true;

        return false;
    }

    private boolean isForcedNonNavigationManagerRequest(Request request) {
        // Only the first value of the parameter is read, so in "?P=true&P=false" the request is
        // still forced.
        Map<String, List<String>> requestGETParameters = request.getGETParameters(false);
        List<String> forceNonNavigationManagerRequestParameterValues = requestGETParameters.get(FORCE_NON_NAVIGATION_MANAGER_REQUEST_PARAMETER);

        if (forceNonNavigationManagerRequestParameterValues == null || forceNonNavigationManagerRequestParameterValues.isEmpty()) {
            return false;
        } else {
            String forceNonNavigationManagerRequestParameter = forceNonNavigationManagerRequestParameterValues.get(0);
            if (forceNonNavigationManagerRequestParameter != null) {
                try {
                    // Boolean.parseBoolean gives true only for "true" in any letter case. Any
                    // other text, such as "yes", gives false.
                    return Boolean.parseBoolean(forceNonNavigationManagerRequestParameter);
                } catch (Exception ex) {
                    String connectionId = "";
                    Handler handler = request.getHandler();
                    if (handler != null) connectionId = handler.getId();
                    MuseProxy.log(1, this,
                            "[connection.id=" + connectionId + "] " +
                            "Incorrect value for '"
                            + FORCE_NON_NAVIGATION_MANAGER_REQUEST_PARAMETER
                            + "' parameter in URL: '"
                            + request.getURL()
                            + "'. It must have one of the following values: 'true' or 'false' without quotes.");
                }
            }
        }

        return false;
    }

    /**
     * Removes the first occurrence of the parameter, first searched as "&P=" and then as "?P=",
     * where P is the parameter name. For "/p?a=1&P=true&b=2" the cut runs from the "&" to just
     * before the next "&", giving "/p?a=1&b=2". For "/p?P=true&b=2" it also takes the following
     * "&", giving "/p?b=2". For "/p?P=true" it moves back over the "?", giving "/p".
     */
    private void removeForcedNonNavigationManagerRequestParameter(Request request) {
        String url = request.getURL();
        int first = 0;
        int last = 0;
        boolean immediatelyAfterQuestionMark = false;

        String parameterSearched = "&" + FORCE_NON_NAVIGATION_MANAGER_REQUEST_PARAMETER + "=";

        first = MuseProxyServerUtils.indexOf(url, parameterSearched, 0, true);
        if (first == -1) {
            parameterSearched = "?" + FORCE_NON_NAVIGATION_MANAGER_REQUEST_PARAMETER + "=";
            first = MuseProxyServerUtils.indexOf(url, parameterSearched, 0, true);
            if (first != -1) {
                // The cut starts after the "?" so the query marker stays when other parameters
                // follow. The search string is shortened so the end offset still lands just past
                // "P=".
                first += "?".length();
                parameterSearched = parameterSearched.substring("?".length());
                immediatelyAfterQuestionMark = true;
            }
        }

        if (first == -1) return;

        last = first + parameterSearched.length();
        // The search starts after "P=", so the end of the value is the next "&". If there is none,
        // the parameter runs to the end of the URL.
        last = MuseProxyServerUtils.indexOf(url, "&", last, false);

        if (last != -1) {
            if (immediatelyAfterQuestionMark) {
                last += "&".length();
            }
            url = url.substring(0, first) + url.substring(last);
        } else {
            if (immediatelyAfterQuestionMark) {
                first -= "?".length();
            }
            url = url.substring(0, first);
        }

        request.setURL(url);
    }
}
