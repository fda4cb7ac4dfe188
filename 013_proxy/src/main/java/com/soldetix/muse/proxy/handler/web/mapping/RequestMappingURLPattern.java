/*
 * Maps a request to the web context named by the inherited identifier when the request's URL file
 * matches any pattern in a list built through addUrlPatternToList. The list is copied under its
 * own monitor before matching, so the checks run without holding the lock.
 */
package com.soldetix.muse.proxy.handler.web.mapping;

import com.soldetix.muse.proxy.core.Request;
import com.soldetix.muse.proxy.handler.mapping.URLPatternMatcher;
import com.soldetix.muse.proxy.handler.web.WebContexts;
import com.soldetix.muse.proxy.handler.web.context.WebContext;

import java.util.ArrayList;
import java.util.List;

public class RequestMappingURLPattern extends RequestMappingWeb {
    private List<String> urlPatternsList = null;

    public RequestMappingURLPattern(WebContexts webContexts) {
        super(webContexts);

        urlPatternsList = new ArrayList<String>();
        setRequestMappingLoaderXml(new RequestMappingURLPatternLoaderXml(this));
        setRequestMappingSaverXml(new RequestMappingURLPatternSaverXml(this));
    }

    public void addUrlPatternToList(String urlPattern) {
        // Patterns are appended in call order without checking for duplicates; a duplicate only
        // repeats a check.
        urlPatternsList.add(urlPattern);
    }

    public List<String> getUrlPatternsList() {
        // Returns the live list, not a copy, so callers that change it affect later matching.
        return urlPatternsList;
    }

    /**
     * @return a specific instance of class <code>WebContextURLPattern</code> if exists a
     *          <code>WebContextURLPattern</code> for the specified <code>request</code>, otherwise null;
     * the <code>WebContextURLPattern</code> object will have the same identifier with the specified search string
     */
    @Override
    public WebContext getMappedObject(Request request) throws Exception {
        if (!canServeMappedObject(request)) return null;

        return webContexts.getWebContextByIdentifier(webContextIdentifier);
    }

    private boolean canServeMappedObject(Request request) {
        // A null file is declined and an empty file is tested as "/", the same rule the
        // application mapping applies.
        String urlFile = request.getFile();

        // return false if a url file is null
        if (urlFile == null) return false;
        if ("".equals(urlFile)) urlFile = "/";

        List<String> currentUrlPatternsList = new ArrayList<String>();
        synchronized (urlPatternsList) {
            currentUrlPatternsList.addAll(urlPatternsList);
        }

        for (int i = 0; i < currentUrlPatternsList.size(); i++) {
            String currentPattern = currentUrlPatternsList.get(i);

            // Patterns are tried in insertion order, and the first match accepts the request.
            if (URLPatternMatcher.matchURLFilePattern(urlFile, currentPattern)) return true;
        }

        return false;
    }
}
