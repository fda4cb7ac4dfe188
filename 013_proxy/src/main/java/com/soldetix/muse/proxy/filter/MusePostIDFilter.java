package com.soldetix.muse.proxy.filter;

import com.soldetix.muse.proxy.Constants;
import com.soldetix.muse.proxy.core.FilterException;
import com.soldetix.muse.proxy.core.Handler;
import com.soldetix.muse.proxy.core.Prefs;
import com.soldetix.muse.proxy.core.Request;
import com.soldetix.muse.proxy.core.RequestFilter;
import com.soldetix.muse.proxy.session.NavigationSession;
import com.soldetix.muse.proxy.util.MuseProxyServerUtils;

import java.security.SecureRandom;
import java.util.HashMap;

/**
 * Filter for POST data on request.
 * The POST data is stored in the navigation session under a generated post ID
 * and the request URL is rewritten to carry that ID; on a later request with the
 * ID the stored data is put back in the request.
 *
 */
public class MusePostIDFilter implements RequestFilter {

    /** Global session */
    NavigationSession session = null;
    /** global handler */
    private Handler handler;
    /** global preferences */
    Prefs prefs = null;

    /**
     * Implements the Postfilter filter.
     *
     * @param request The request to analyze
     * @throws FilterException If the filtering fails
     */
    @Override
    public void filter(Request request) throws FilterException {

        if (request == null) {
            return ;
        }
        // test first if there is POST request data stored in session
        String musePostID = getAttributeFromRequest(request, "POST_ID_KEYWORD");
        session = request.getNavigationSession();
        if (session == null) {
            return ;
        }

        String postData = null;
        if(musePostID != null) {
            postData = session.getPostData(musePostID);
        }

        // When both attributes are present, the POST body is parked in the session under a fresh
        // ID and the URL is rewritten to carry that ID.
        if((request.getAttribute("TINYURL_ID_PARAMETER") != null) && (request.getAttribute("RequireRedirectAfterFiltersApplied") != null)
           ) {

            // Without a body there is nothing to park, so no ID is generated and the URL stays as
            // it is.
            if(request.getData() == null)
                return;

            String proxyHost = (String)request.getAttribute("NavigationManagerAddress");
            String postID = generatePostID();

            // get all the informations from the requested URL
            String museProxyID = ((String)request.getAttribute("ID_KEYWORD"));
            String navigationSessionID = ((String)request.getAttribute("MNM_SESSION_KEYWORD"));
            String museHost =  ((String)request.getAttribute("MUSE_HOST_KEYWORD"));

            // An ID missing from the request attributes is taken from the request itself.
            if (museProxyID == null) {
                museProxyID = MuseProxyServerUtils.getMuseProxyID(request);
            }

            setRewriteURLToRequest(request, request.getURL(), museProxyID, navigationSessionID, museHost, proxyHost, postID);

            request.setAttribute("RequireRedirectAfterFiltersApplied", "true");
            request.setAttribute("Source", getClass().getName());

            // The session key is the same ID that was just written into the URL, so a later
            // request with that URL finds this data.
            session.setPostData(postID, request.getData());

        } else if((request.getData() != null) && (request.getData().length() > 0)) {
            // the request has POST data

            if(musePostID!= null && musePostID.length() > 0) {

                // The body is restored only while the session still holds it. Removing it
                // afterwards makes each ID single-use, so a repeated request with the same ID
                // finds nothing.
                if (postData != null) {
                    // we have a redirect on a post and I must put back in REQUEST all the information
                    request.setData(postData);
                    // adding content type header replace the value from page
                    request.setHeaderField("Content-Type", "application/x-www-form-urlencoded");
                    request.setCommand("POST");
                    // remove the post id from the request (useless)
                    session.removePostData(musePostID);
                }
            } else if((request.getAttribute("RequireRedirectAfterFiltersApplied") != null) && request.getAttribute("RequireRedirectAfterFiltersApplied").equals("true")) {
                // it's the first time — I must generate the the muse_fields and a muse_host
                // note the REQUIRE_REDIRECT has a "true" value in this case
                String newPostID = generatePostID(); // generate the unique postId for this content

                HashMap<String, String> extractedMarkers = new HashMap<String, String>();
                String originalURL = MuseProxyServerUtils.unrewriteURLFromType2(request.getURL(), extractedMarkers, null);

                String museProxyID = extractedMarkers.get(Constants.getProperty("ID_KEYWORD"));
                String navigationSessionID = extractedMarkers.get(Constants.getProperty("MNM_SESSION_KEYWORD"));
                String museHost = extractedMarkers.get(Constants.getProperty("MUSE_HOST_KEYWORD"));

                // only if NavigationSession ID marker is present then we will rewrite the URL of the request
                if (navigationSessionID != null) {
                    String proxyHost = (String)request.getAttribute("NavigationManagerAddress");

                    // save the POST data
                    session.setPostData(newPostID, request.getData());

                    // proceed to rewriting of the URL
                    setRewriteURLToRequest(request, originalURL, museProxyID, navigationSessionID, museHost, proxyHost, newPostID);
                }
            }
        } else if(musePostID != null) {
            // the request data was empty  ---> there was a redirect with no data

            if(postData != null && postData.length() > 0) {
                // we have a redirect on a post and I must put back in REQUEST all the information
                request.setData(postData);
                // adding content type header replace the value from page
                request.setHeaderField("Content-Type", "application/x-www-form-urlencoded");
                request.setCommand("POST");
                // remove the post id from the request (useless)
                session.removePostData(musePostID);
            } else {

                // The ID is present but no data is stored under it, so the request is only flagged
                // for a redirect.
                request.setAttribute("RequireRedirectAfterFiltersApplied", "true");
                request.setAttribute("Source", getClass().getName());
            }
        }
    }



    /**
     * Set the associated Handler.
     * @param handler the Handler
     */
    @Override
    public void setHandler(Handler handler) {
        this.handler = handler;
    }

    /**
     * Set the preferences
     * @param prefs the preferences to set
     */
    @Override
    public void setPrefs(Prefs prefs) {
        this.prefs = prefs;
    }

    /** random source for the post IDs */
    private static final SecureRandom POST_ID_RANDOM = new SecureRandom();

    // the post ID is the hex form of 16 random bytes
    private String generatePostID(){
        // generating the unique post ID
        byte[] postID = new byte[16];
        // Sixteen random bytes give 32 lowercase hex digits. Masking with 0xFF maps each byte to
        // 0..255, so the byte -1 becomes "ff" and 5 becomes "05".
        POST_ID_RANDOM.nextBytes(postID);

        StringBuffer hexString = new StringBuffer();

        for (int i = 0; i < postID.length; i++) {
            hexString.append(String.format("%02x", 0xFF & postID[i]));
        }
        return hexString.toString();

    }


    private String rewriteMNMUrl(String originalURL, String museProxyID, String navigationSessionID, String museHost, String proxyHost, String musePostID)   {

        if(originalURL == null) {
            return null;
        }

        // Marker values may be null when the request lacked them.
        HashMap newMarkers = new HashMap();

        newMarkers.put(Constants.getProperty("ID_KEYWORD"), museProxyID );
        newMarkers.put(Constants.getProperty("MNM_SESSION_KEYWORD"), navigationSessionID);
        newMarkers.put(Constants.getProperty("MUSE_HOST_KEYWORD"), museHost );

        // if there is a POST ID then we put it back in the markers list
        if(musePostID != null)
            newMarkers.put(Constants.getProperty("POST_ID_KEYWORD"), musePostID);

        return MuseProxyServerUtils.rewriteMNMUrl(originalURL, newMarkers, proxyHost, MuseProxyServerUtils.getProtocolForNavigationManagerAddress(proxyHost), null, null);
    }

    private void setURLToRequest(Request request, String urlToSet) {

        // A null rewrite result leaves the request URL unchanged.
        if(urlToSet == null) {
            return;
        }

        request.setURL(urlToSet);
    }

    private void setRewriteURLToRequest(Request request, String originalURL, String museProxyID, String navigationSessionID, String museHost, String proxyHost, String musePostID) {
        // check the original URL
        String newURL = originalURL;
        // A null original URL falls back to the request's current URL.
        if(newURL == null){
            // then get the actual request URL
            newURL = request.getURL();
        }

        String rewrittenURL = rewriteMNMUrl(newURL, museProxyID, navigationSessionID, museHost, proxyHost, musePostID);
        setURLToRequest(request, rewrittenURL);
    }

    private String getAttributeFromRequest(Request request, String attributeName) {
        return (String) request.getAttribute(attributeName);

    }


}
