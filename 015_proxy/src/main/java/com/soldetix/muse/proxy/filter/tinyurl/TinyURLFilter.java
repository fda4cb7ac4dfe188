/*
 * Resolves a short-URL ID, carried in a request attribute, into a real request. It looks the ID up
 * in the TinyURL manager and reads the stored URL. It cuts that URL down to a path when it points
 * at this proxy's own host, then unrewrites its Muse parameters. Parameters kept by the unrewrite
 * become request attributes, and the saved POST data becomes the body. When no context exists, the
 * request is marked as expired, which canHandleRequest later recognises, and a 410 error goes to
 * the handler.
 */
package com.soldetix.muse.proxy.filter.tinyurl;

import com.soldetix.muse.proxy.Constants;
import com.soldetix.muse.proxy.core.FilterException;
import com.soldetix.muse.proxy.core.Handler;
import com.soldetix.muse.proxy.core.MuseProxy;
import com.soldetix.muse.proxy.core.Prefs;
import com.soldetix.muse.proxy.core.Request;
import com.soldetix.muse.proxy.core.RequestFilter;
import com.soldetix.muse.proxy.filter.TinyURL;
import com.soldetix.muse.proxy.util.MuseProxyServerUtils;
import com.soldetix.muse.proxy.util.resources.ResourceBundleUtil;

import java.util.HashMap;

/**
 * TinyURLFilter resolves a TinyURL to the URL it stands for.
 */
public class TinyURLFilter implements RequestFilter {

    Handler handler;
    
    TinyURL factory;
    
    Prefs prefs;
    
    Request request = null;

    @Override
    public void setPrefs (Prefs prefs) {
        this.prefs = prefs;
    }

    public TinyURLFilter (TinyURL factory) {
        this.factory = factory;
    }

    @Override
    public void filter (Request request) throws FilterException {

        // Requests for a handler working as a plain proxy are left alone. With no handler set, the
        // lookup still runs.
        if ((handler != null) && (handler.forProxy ())) {
            return;
        }

        // get the id of this TinyURL
        String tinyURLID = (String) request.getAttribute ("TINYURL_ID_PARAMETER");
        if ((tinyURLID != null) && (tinyURLID.length () > 0)) {
            TinyURLContext urlContext = MuseProxy.getTinyURLManager ().getURLContext (tinyURLID);

            if (urlContext != null) {
                // get the url to which this TinyURL corresponds
                String originalURL = urlContext.getURL ();
                
                String host = request.getHeaderField ("Host");
                if (host != null) {
                    String[] supportedProtocols = {"http://", "https://"};
                    for (int i = 0; i < supportedProtocols.length; i++) {
                        String currentSupportedProtocol = supportedProtocols[i];
                        
                        if (originalURL.indexOf (currentSupportedProtocol + host) != -1) {
                            int pos = originalURL.indexOf ("/", (currentSupportedProtocol + host).length ());
                            if (pos != -1) {
                                originalURL = originalURL.substring (pos);
                            } else {
                                originalURL = originalURL.substring ((currentSupportedProtocol + host).length ());
                            }
                            break;
                        }
                    }
                }

                // unrewrites from "Type 1", that is only Transparent Muse Parameters
                HashMap<String, String> haveToKeepKeysAndValues = new HashMap<String, String> ();
                // The map passed in is read below for the parameter values kept by the unrewrite.
                String url = MuseProxyServerUtils.unrewriteURLFromType1 (originalURL, haveToKeepKeysAndValues, null);   

                for (int i = 0; i < Constants.PREPEND_PARAMETERS.length; i++) {
                    // Skips the prepend parameter whose property equals that of
                    // MUSE_FIRST_KEYWORD. Values are looked up by property value but stored under
                    // the constant name.
                    if (!Constants.getProperty (Constants.PREPEND_PARAMETERS[i]).equals (Constants.getProperty ("MUSE_FIRST_KEYWORD"))) {
                        String value = haveToKeepKeysAndValues.get (Constants.getProperty (Constants.PREPEND_PARAMETERS[i]));

                        if ((value != null) && (value.length () > 0)) {
                            request.setAttribute (Constants.PREPEND_PARAMETERS[i], value);
                        }
                    }
                }

                // Append parameters are copied the same way, with no keyword to skip. Null or
                // empty values are dropped.
                for (int i = 0; i < Constants.APPEND_PARAMETERS.length; i++) {
                    String value = haveToKeepKeysAndValues.get (Constants.getProperty (Constants.APPEND_PARAMETERS[i]));

                    if ((value != null) && (value.length () > 0)) {
                        request.setAttribute (Constants.APPEND_PARAMETERS[i], value);
                    }
                }
                
                request.setURL (url);

                String postData = urlContext.getPostData ();
                // Post data may be null, which leaves the request without a body. The form content
                // type is set only when data exists.
                request.setData (postData);

                if (postData != null) {
                    request.setHeaderField ("Content-Type", "application/x-www-form-urlencoded");
                }
            } else {
                // For an unknown or expired ID, these attributes mark the request for
                // canHandleRequest. A 410 error is then reported and the request is flagged as
                // fatal.
                request.setAttribute ("TinyURLID", tinyURLID);
                request.setAttribute ("Reason", "TINYURL_EXPIRED");
                request.setAttribute ("Source", getClass ().getName ());

                String messageKey = "TINY_URL_ID_EXPIRED";
                String message = ResourceBundleUtil.getGlobalLocalizedMessage (messageKey, tinyURLID);

                handler.error (410, message, messageKey);
                request.setAttribute ("FatalErrorEncountered", "true");
            }
        }
    }

    /**
     * Matches any Reason beginning with TINYURL_EXPIRED, which filter sets when no context exists.
     */
    public boolean canHandleRequest (Request request) {
        // handles the requests whose TinyURL has expired
        if ((request.getAttribute ("Reason") != null) &&
                (((String) request.getAttribute ("Reason")).startsWith ("TINYURL_EXPIRED"))) {
            return true;
        }
        return false;
    }

    @Override
    public void setHandler (Handler handler) {
        this.handler = handler;
    }
}
