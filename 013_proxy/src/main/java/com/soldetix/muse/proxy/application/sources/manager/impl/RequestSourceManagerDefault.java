/*
 * Serves a source request by loading the source's module class through the proxy source modules
 * class loader, building it by reflection and letting it fill a new navigation session of the
 * client session. After the module has run, process() makes sure the web module's authentication
 * result holds a rewritten-links authentication token, copies the token value into the navigation
 * session, and checks that an internal application request already has its request data. It then
 * builds a proxy-relative location from the session's target host and path and stores a 302
 * redirect in the inherited reply field, which getReply() returns.
 */
package com.soldetix.muse.proxy.application.sources.manager.impl;

import com.soldetix.ice.core.loader.ICEClassLoader;
import com.soldetix.muse.proxy.Constants;
import com.soldetix.muse.proxy.application.sources.manager.RequestSourceManager;
import com.soldetix.muse.proxy.application.sources.model.SourceData;
import com.soldetix.muse.proxy.application.sources.model.SourceModuleData;
import com.soldetix.muse.proxy.application.sources.modules.SourceModule;
import com.soldetix.muse.proxy.core.MuseProxy;
import com.soldetix.muse.proxy.core.Reply;
import com.soldetix.muse.proxy.filter.authenticationtoken.AuthenticationToken;
import com.soldetix.muse.proxy.handler.web.context.WebContext;
import com.soldetix.muse.proxy.handler.web.context.WebContextAuthentication;
import com.soldetix.muse.proxy.handler.web.context.WebModule;
import com.soldetix.muse.proxy.handler.web.parameters.RequestParameters;
import com.soldetix.muse.proxy.session.ClientSession;
import com.soldetix.muse.proxy.session.NavigationSession;
import com.soldetix.muse.proxy.util.MuseProxyServerUtils;

import java.io.ByteArrayInputStream;
import java.lang.reflect.Constructor;

/**
 * Object responsible to retrieve the content of a source.<br>
 */
public class RequestSourceManagerDefault extends RequestSourceManager
{
    /**
     * Creates a source content retrieval manager.<br>
     */
    public RequestSourceManagerDefault(RequestParameters requestParameters, SourceData source, WebContext parentWebContext, ClientSession clientSession, WebModule webModule)
    {
        // Only the five-argument parent constructor is called, so groupAuthentication stays null
        // in this manager.
        super(requestParameters, source, parentWebContext, clientSession, webModule);
    }

    /**
     * Process the source request.
     */
    @Override
    @SuppressWarnings("unchecked")
    public void process() throws Exception
    {
        // gets the source module data
        SourceModuleData sourceModuleData = source.getModule();

        Class<SourceModule> sourceModuleClass = null;
        // The module class is looked up by the class name in the module data through the source
        // modules manager's class loader, not through Class.forName.
        ICEClassLoader classLoader = MuseProxy.getProxySourceModulesManager().getClassLoader();
        try
        {
            sourceModuleClass = (Class<SourceModule>)classLoader.loadClass(sourceModuleData.getModuleClassName());
        }
        catch(ClassNotFoundException exc) 
        {
            // A missing class becomes a plain Exception naming the class, with the loader's
            // message appended.
            throw new Exception("Source Request Module class \""+sourceModuleData.getModuleClassName()+"\" cannot be loaded: " + exc.getMessage());
        }
        if(sourceModuleClass == null) throw new Exception("Source Request Module class \"null\" cannot be loaded.");

        // instantiates the source module class
        SourceModule sourceModule = null;
        try
        {
            // The module class needs a public constructor with exactly these four parameter types
            // in this order; otherwise getConstructor throws NoSuchMethodException, which is
            // rewrapped at the end of the method.
            Class[] intArgsClass = new Class[] { RequestParameters.class, SourceModuleData.class, WebContext.class, WebModule.class };
            Object[] initHandlerParameters = new Object[] { requestParameters, sourceModuleData, parentWebContext, webModule };

            Constructor intArgsConstructor = sourceModuleClass.getConstructor(intArgsClass);

            sourceModule = (SourceModule)intArgsConstructor.newInstance(initHandlerParameters);

            // process the source request
            NavigationSession navigationSession = clientSession.addNavigationSession(clientSession.generateNavigationSessionID());
            // The source identifier is stored in the session before the module's process call
            // runs.
            navigationSession.setProperty("SOURCE_ID", source.getIdentifier());
            // Later steps read APPLICATION_TARGET_HOST, APPLICATION_TARGET_PATH, the internal
            // application request flag and APPLICATION_REQUEST_DATA from this same session.
            sourceModule.process(navigationSession);
            
            String connectionId = "";
            // Each link of the handler chain is checked so a missing context or handler leaves the
            // connection id empty in the log line.
            if(this.parentWebContext != null && this.parentWebContext.getParentRequestHandler() != null && this.parentWebContext.getParentRequestHandler().getParentHandler() != null)
            {
                connectionId = this.parentWebContext.getParentRequestHandler().getParentHandler().getId();
            }
            MuseProxy.log(4, this, "[connection.id="+connectionId+"][navigationSession.id="+navigationSession.getSessionID(false)+"] Created new NavigationSession to handle the Source request.");

            // gets the web context authentication
            WebContextAuthentication webContextAuthentication = null;
            // The lookup runs under the lock of the client session's web contexts metadata; a
            // missing entry for this web module aborts the request.
            synchronized(this.clientSession.getWebContextsMetadata())
            {
                webContextAuthentication = this.clientSession.getWebContextsMetadata().getWebContextAuthentication(this.webModule);            
            }
            if(webContextAuthentication == null) throw new Exception("Unexpected Exception: The web context authentication is \"null\".");

            // checks for the rewritten links authentication token and creates it if it doesn't exist
            AuthenticationToken authenticationToken = null;
            // Locking the authentication object makes the check and the creation of the token one
            // step, so concurrent requests on the same web context end up sharing a single stored
            // token.
            synchronized(webContextAuthentication)
            {
                authenticationToken = (AuthenticationToken)webContextAuthentication.getAuthenticationResult().getAuthenticationProperty("REWRITTEN_LINKS_AUTHENTICATION_TOKEN");
                if(authenticationToken == null)
                {
                    authenticationToken = MuseProxy.getAuthenticationTokensManager().getAuthenticationTokenFactory().createAuthenticationToken();
                    webContextAuthentication.getAuthenticationResult().setAuthenticationProperty("REWRITTEN_LINKS_AUTHENTICATION_TOKEN", authenticationToken);
                }
            }
            navigationSession.setProperty("AUTHENTICATION_TOKEN", authenticationToken.getTokenValue(true));

            // gets the internal application request flag
            String isInternalApplicationRequest = (String)navigationSession.getProperty(IS_INTERNAL_APPLICATION_REQUEST, false);

            // gets the application request data
            if((isInternalApplicationRequest != null)&&("true".equals(isInternalApplicationRequest)))
            {
                // Only when the flag is exactly "true" must the module have stored
                // APPLICATION_REQUEST_DATA; any other value, or no flag, skips the check.
                Object applicationRequestData = navigationSession.getProperty("APPLICATION_REQUEST_DATA", false);
                if(applicationRequestData == null)
                {
                    throw new Exception("Unexpected Exception: The application request data was not created yet!");
                }
            }

            // construct the rewritten redirect reply
            this.constructRewrittenRedirectReply(navigationSession);
        }
        catch(NoSuchMethodException exc)
        {
            // Only getConstructor throws NoSuchMethodException here.
            throw new Exception("Source Request Module class '"+sourceModuleClass+"' cannot be instantiated: " + exc.getMessage());
        }
        catch(Exception exc)
        {
            // All other exceptions, including those from newInstance, the module or the checks
            // above, pass on unchanged.
            throw exc;
        }
    }

    /**
     * Constructs the rewritten redirect reply.
     */    
    private void constructRewrittenRedirectReply(NavigationSession navigationSession)
    {
        // gets the navigation session original URL
        String url = navigationSession.getOriginalURL();

        // searches the protocol in the original URL
        String protocol = "http";
        if(url != null)
        {
            if(MuseProxyServerUtils.startsWith(url, "https", 0, true))
            {
                protocol = "https";
            }
        }

        // constructs the new request URL
        StringBuilder locationBuilder = new StringBuilder();
        // The proxy ID segment is added only when the session holds a non-empty ID.
        String museProxyID = (String)navigationSession.getProperty("ID", true);
        if((museProxyID != null)&&(museProxyID.length() > 0))
        {
            locationBuilder.append("/" + Constants.getProperty("ID_KEYWORD") + "=" + museProxyID);
        }
        // Segments are always written in the order session, protocol, host, path.
        locationBuilder.append("/" + Constants.getProperty("MNM_SESSION_KEYWORD") + "=" + navigationSession.getSessionID(true));
        locationBuilder.append("/" + Constants.getProperty("MUSE_PROTOCOL_KEYWORD") + "=" + protocol);
        locationBuilder.append("/" + Constants.getProperty("MUSE_HOST_KEYWORD") + "=" + navigationSession.getProperty(APPLICATION_TARGET_HOST, true));
        // The path keyword gets no "=", so the path value, which carries its own leading slash,
        // follows it directly; with host "h" and path "/a/b" the location ends with "/<host
        // keyword>=h/<path keyword>/a/b".
        locationBuilder.append("/" + Constants.getProperty("MUSE_PATH_KEYWORD") + navigationSession.getProperty(APPLICATION_TARGET_PATH, true));

        // constructs redirect reply
        constructRedirectReply(locationBuilder.toString());
    }

    /**
     * Constructs the redirect reply.
     */    
    private void constructRedirectReply(String location)
    {
        // Each call replaces any earlier reply with a new one.
        this.reply = new Reply();
        
        // sets the status line
        this.reply.setStatusLine("HTTP/1.0 302 Object moved");
        
        // sets the Location header field
        this.reply.addHeaderField("Location", location);

        // sets the content
        StringBuilder content = new StringBuilder();
        content.append("<html><head><title>Object moved</title></head><body>\r\n");
        content.append("<h2>Object moved to <a href='"+location+"'>here</a>.</h2>\r\n");
        content.append("</body></html>"); 
        // The HTML body is turned into bytes with the platform default charset.
        this.reply.setContent(new ByteArrayInputStream(content.toString().getBytes()));
        
        // sets the Pragma header field
        this.reply.setHeaderField("Pragma", "no-cache");
    }


}
