/*
 * Base for the web request mappings. It holds the shared WebContexts and the identifier of the
 * context that subclasses look up once a request is accepted.
 */
package com.soldetix.muse.proxy.handler.web.mapping;

import com.soldetix.muse.proxy.handler.mapping.RequestMapping;
import com.soldetix.muse.proxy.handler.web.WebContexts;
import com.soldetix.muse.proxy.handler.web.context.WebContext;

public abstract class RequestMappingWeb extends RequestMapping<WebContext> {
    protected WebContexts webContexts = null;
    /**
     * Stays null until setWebContextIdentifier is called. The subclasses that look it up pass it
     * to getWebContextByIdentifier after a request is accepted.
     */
    protected String webContextIdentifier = null;

    public RequestMappingWeb (WebContexts webContexts) {
        this.webContexts = webContexts;
    }

    public void setWebContextIdentifier(String webContextIdentifier) {
        this.webContextIdentifier = webContextIdentifier;
    }
}
