package com.soldetix.muse.proxy.application.sources.manager;

import com.soldetix.muse.proxy.application.sources.model.SourceData;
import com.soldetix.muse.proxy.authentication.session.GroupAuthentication;
import com.soldetix.muse.proxy.core.Reply;
import com.soldetix.muse.proxy.handler.web.context.WebContext;
import com.soldetix.muse.proxy.handler.web.context.WebModule;
import com.soldetix.muse.proxy.handler.web.parameters.RequestParameters;
import com.soldetix.muse.proxy.session.ClientSession;

/**
 * Object responsible for retrieving the content of a source.<br>
 */
public abstract class RequestSourceManager
{
    /**
     * Property keys read from the navigation session. RequestSourceManagerDefault uses the first
     * one to decide whether application request data must already exist. It uses the host and path
     * keys to build the redirect location.
     */
    public static final String IS_INTERNAL_APPLICATION_REQUEST  = "IS_INTERNAL_APPLICATION_REQUEST";
    public static final String APPLICATION_TARGET_HOST          = "APPLICATION_TARGET_HOST";
    public static final String APPLICATION_TARGET_PATH          = "APPLICATION_TARGET_PATH";

    /** source request parameters */
    protected RequestParameters requestParameters               = null;
    /** source data */
    protected SourceData source                                 = null;
    /** parent web context */
    protected WebContext parentWebContext                       = null;
    /** client session */
    protected ClientSession clientSession                       = null;
    /** web module */
    protected WebModule webModule                               = null;
    /** request reply */
    protected Reply reply                                       = null;
    /** authentication group the request was made in */
    protected GroupAuthentication groupAuthentication           = null;

    /**
     * Creates a new source request manager.
     * @param requestParameters source request parameters
     * @param source source data
     * @param parentWebContext parent web context
     * @param clientSession client session
     * @param webModule web module
     */
    public RequestSourceManager(RequestParameters requestParameters, SourceData source, WebContext parentWebContext, ClientSession clientSession, WebModule webModule)
    {
        this.requestParameters = requestParameters;
        this.source = source;
        this.parentWebContext = parentWebContext;
        this.clientSession = clientSession;
        this.webModule = webModule;
    }

    public RequestSourceManager(RequestParameters requestParameters, SourceData source, WebContext parentWebContext, ClientSession clientSession, WebModule webModule, GroupAuthentication groupAuthentication)
    {
        this(requestParameters, source, parentWebContext, clientSession, webModule);
        this.groupAuthentication = groupAuthentication;
    }

    /**
     * Process the source request.
     */
    abstract public void process() throws Exception;

    /**
     * Returns the reply.
     * @return reply
     */
    public Reply getReply()
    {
        // Returns null until a subclass builds the reply in process(). In
        // RequestSourceManagerDefault the reply is set only when process() completes without
        // throwing.
        return reply;
    }


}
