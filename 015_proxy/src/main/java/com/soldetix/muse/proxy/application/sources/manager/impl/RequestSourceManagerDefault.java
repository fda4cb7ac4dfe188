package com.soldetix.muse.proxy.application.sources.manager.impl;

import com.soldetix.ice.core.loader.ICEClassLoader;
import com.soldetix.muse.proxy.Constants;
import com.soldetix.muse.proxy.application.sources.exceptions.ApplicationSourcesLOException;
import com.soldetix.muse.proxy.application.sources.manager.RequestSourceManager;
import com.soldetix.muse.proxy.application.sources.model.SourceData;
import com.soldetix.muse.proxy.application.sources.model.SourceModuleData;
import com.soldetix.muse.proxy.application.sources.modules.SourceModule;
import com.soldetix.muse.proxy.authentication.session.GroupAuthentication;
import com.soldetix.muse.proxy.core.MuseProxy;
import com.soldetix.muse.proxy.core.Reply;
import com.soldetix.muse.proxy.core.Request;
import com.soldetix.muse.proxy.filter.authenticationtoken.AuthenticationToken;
import com.soldetix.muse.proxy.handler.web.context.WebContext;
import com.soldetix.muse.proxy.handler.web.context.WebContextAuthentication;
import com.soldetix.muse.proxy.handler.web.context.WebModule;
import com.soldetix.muse.proxy.handler.web.context.application.WebContextApplication;
import com.soldetix.muse.proxy.handler.web.context.application.WebModuleApplication;
import com.soldetix.muse.proxy.handler.web.context.application.actions.impl.ApplicationActionRedirForm;
import com.soldetix.muse.proxy.handler.web.parameters.AppHttpRequestParametersParser;
import com.soldetix.muse.proxy.handler.web.parameters.RequestParameters;
import com.soldetix.muse.proxy.session.ClientSession;
import com.soldetix.muse.proxy.session.NavigationSession;
import com.soldetix.muse.proxy.util.MuseProxyServerUtils;
import com.soldetix.muse.proxy.util.MuseProxyUtils;
import com.soldetix.muse.proxy.util.resources.ResourceBundleUtil;

import java.io.ByteArrayInputStream;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Constructor;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections4.BidiMap;

/**
 * The default implementation of RequestSourceManager. This class uses the MuseProxy's reflection mechanism to call a specific source module that interacts with a source in order to process an HTTP request for a source.
 */
public class RequestSourceManagerDefault extends RequestSourceManager{

    /**
     * A flag for the behaviour when reusing a Navigation Session previously created for the current source. 
     * <ul>
     * <li>0 - default, no reuse. </li>
     * <li>1 - reuse. </li>
     * <li>3 - reuse, but the URL must be present. </li>
     * <li>5 - reuse, but the native parameters must be absent. </li>
     * <li>9 - reuse and TYPE1 must have been used. </li>
     * </ul>
     */
    protected byte reuseMode = 0;
    
    /**
     * Value of the 'url' parameter. 
     */
    protected String urlParam = null;
    
    /**
     * Flag for indicating that the URL has native parameters
     */
    protected boolean withNativeParam = false;
    
    /**
     * Current MinConfig object (with some configuration properties for the current source).
     */
    protected WebModuleApplication.MinConfig cfg = null;

    
    /**
     * Constructor
     * @param requestParameters
     * @param source
     * @param parentWebContext
     * @param clientSession
     * @param webModule
     * @param groupAuthentication
     */
    public RequestSourceManagerDefault(RequestParameters requestParameters, SourceData source, WebContext parentWebContext, ClientSession clientSession, WebModule webModule, GroupAuthentication groupAuthentication){

        super(requestParameters, source, parentWebContext, clientSession, webModule, groupAuthentication);

    }//end constructor


    /**
     * Checks if the current request contains source specific parameters (those that are prepended with {@code _rwp_ })
     * @return {@code true} if this is a Source Reuse request that has native source specific parameters (prepended with {@code _rwp_ }).
     */
    protected boolean containsSourceParams() {
       
        Map<String, Object> params =  requestParameters.getParameters();
        
        for (String name : params.keySet()) {
            // Null names are skipped, and the prefix must start the name.
            if ( name != null && name.startsWith("_rwp_") ) {
                return true;
            }
        }
        
        return false;
    }
    
    
    /**
     * Gets the native source parameters (prepended with {@code _rwp_ }), without the prefix.
     * @param decode   {@code true} to decode parameter names and values. 
     * @return  A {@code Map} of {@code String} to {@code List<String>} with 'decoded' names and values, if requested. 
     */
    protected Map<String, List<String>> getNativeParameters(boolean decode){
        Map<String, Object> params =  requestParameters.getParameters();
        Map<String, List<String>> resp = new LinkedHashMap<String, List<String>>();
        for (Map.Entry<String, Object> param : params.entrySet() ){
            String name = param.getKey();
            // Only names starting with "_rwp_" are taken. Values that are not a List are dropped.
            int pos = name.indexOf("_rwp_");
            if ( pos == 0 ) {
                name = name.substring("_rwp_".length() );
                if ( param.getValue() instanceof List ) {
                    // Decoding works on this copy, not on the request's own list.
                    List<String> copy = new ArrayList<String>((List)param.getValue());                               
                    if ( decode ){
                     name = AppHttpRequestParametersParser.urlDecode(name, copy);
                    }
                    // Two names that are the same after decoding keep only the later entry.
                    resp.put(name, copy);
                }
            }
        }
        return resp;
    }//getNativeParameters
    
    
    
    /**
     * Constructs the query for the given map of parameters.
     * @param params The map of parameters (name, values). 
     * @return The type1 URL query (namely, parameters) as a valid query.
     */
    protected String getNativeQuery(Map<String, List<String>> params){
        
        // Builds name=value pairs with '&' between them, as given and without encoding; for
        // example {a:[1,2], b:[3]} gives "a=1&a=2&b=3". A name with an empty list adds nothing.
        StringBuilder nativeParametersQuery = new StringBuilder();
        
        for (Map.Entry<String, List<String>> param : params.entrySet() ){
            String name = param.getKey();
            String amp = "&";
            if ( nativeParametersQuery.length() == 0 ){
                amp = ""; 
            }
            List<String> paramValues = param.getValue(); 
            for(String paramValue: paramValues){
                nativeParametersQuery.append(amp);
                nativeParametersQuery.append(name);
                nativeParametersQuery.append('=');
                nativeParametersQuery.append(paramValue);
                amp = "&"; 
            }
        }
        return nativeParametersQuery.toString();
    }//getNativeQuery
    
    
    
    /**
     * Appends the query params. 
     * @param url
     * @param nativeParametersQuery
     * @return the updated URL
     */
    protected String appendParamsToURL(String url, String nativeParametersQuery){
        
        URL sourceURL = null;
        try {
            sourceURL = new URL(url);
        }
        catch (MalformedURLException e) {
            // An unparsable URL is returned unchanged, without the parameters.
            return url;
        }

        String path = sourceURL.getPath();
        String query =  sourceURL.getQuery();
        String ref = sourceURL.getRef();
        if (query != null && query.trim().length() != 0 ) {
            query += "&" + nativeParametersQuery.toString();
        }
        else {
            query = nativeParametersQuery;
        }
        if ( path == null ) {
            path = "";
        }
        if ( ref == null ) {
            ref = "";
        }
        else {
            ref = "#" + ref;
        }
        try {
           // Resolving against the parsed URL keeps its scheme, host and port, and replaces only
           // path, query and fragment.
           return new URL(sourceURL, path + "?" + query + ref).toString();
        }
        catch (MalformedURLException e) {
           return url;
        }
        
    }//appendParamsToURL
    
    
    
    /**
     * Process an HTTP request received for a source.
     * @throws Exception if an error occurs.
     */
    @Override
    public void process() throws Exception{

        String parentHandlerId = ""; // to be set by the code below with the 'id'

        if (parentWebContext != null && parentWebContext.getParentRequestHandler() != null && parentWebContext.getParentRequestHandler().getParentHandler() != null) {
            parentHandlerId = parentWebContext.getParentRequestHandler().getParentHandler().getId();
        }

        // Reuse a Source session, if possible:
       
        int appCode = ((WebContextApplication) parentWebContext).getCode();
        String groupCodeStr = groupAuthentication.getAuthenticationGroupID();
        
        // A non-numeric or absent group ID becomes -1 in the session prefix and the generated IDs.
        int grpCode = -1;
        
        try{
           grpCode = Integer.valueOf(groupCodeStr);
        }catch(NumberFormatException nfe){
           grpCode = -1;
        }
       
        int srcCode =  source.getCode(); 
        
        Map<String, WebModuleApplication.MinConfig> appSrcCfgs = ((WebModuleApplication) webModule).getMinSrcCfg();
        // cfg is a field, so it is cleared here to keep an earlier call's config from leaking into
        // this one. A source with no entry gets no reuse.
        cfg = null;
        if ( appSrcCfgs != null ) {
            cfg = appSrcCfgs.get(source.getIdentifier());
        }

        try{
        
            boolean reuse = false;
            if ( cfg != null ) {
                reuseMode = cfg.reuse;
                // Bit 0x1 turns reuse on. Bits 0x2, 0x4 and 0x8 only add conditions, so for
                // example 4 alone gives no reuse.
                reuse = (reuseMode & 0x1) == 0x1; 
            }

            Request processedRequest = webModule.getHandledRequest();

       
            if (reuse) {
       
               urlParam = (String) requestParameters.getParameterFirstValue("url");
       
               String qurl =  (String) requestParameters.getParameterFirstValue("qurl"); 
       
               if (urlParam == null || urlParam.trim().length() == 0) {
                   urlParam =  qurl;
               }
               boolean urlMustBePresent = (reuseMode & 0x2) == 0x2;
               boolean paramsMustBeAbsent = (reuseMode & 0x4) == 0x4;
               boolean type1MustBeUsed = (reuseMode & 0x8) == 0x8; 
               
               // check for Type1 if required and if not used in current request, indicate that no reuse can be attempted 
               if (type1MustBeUsed && processedRequest.getAttribute("MUSE_HOST_KEYWORD") == null) {
                   reuse = false;
               }
       
               if ( reuse && urlMustBePresent &&  ( urlParam == null || urlParam.trim().isEmpty() ) ) {  // no rewritten pages
                  reuse = false;  // now do not allow reuse since we haven't a url
               }
                       
               if (reuse) {
                   
                  // a Navigation Session is to be reused 
                           
                   withNativeParam =  ( urlParam != null && !urlParam.trim().isEmpty() || requestParameters.getParameterFirstValue("nativeParams") != null) && containsSourceParams();
       
                   if ( paramsMustBeAbsent && withNativeParam ) {
                       reuse = false;
                   }
       
               }
               
            }
       
            // Check if the URL should be re-used:
                   
            if (reuse && !Boolean.valueOf((String) requestParameters.getParameterFirstValue("expiredLink")) && !Boolean.valueOf((String) requestParameters.getParameterFirstValue("expiredLinkOut")) && !Boolean.valueOf((String) processedRequest.getAttribute("recursive"))) {
                      
                // Reaching here needs reuse plus no true expiredLink, expiredLinkOut or
                // "recursive" flag.
                String existentNavSessID = null;
                NavigationSession existentNavSess = null;
        
                long lastUpdate = ((WebModuleApplication) webModule).getLastUpdate(); // for filtering older nav sessions 
        
                String prefix = ClientSession.computePrefix(appCode, grpCode, srcCode );
        
                Map<String, NavigationSession> ns = clientSession.getNavigationSessions(prefix);
                if( ns != null && prefix != null){  
                    // check whether exists an session that can be reused
                    long timeout = clientSession.getNavigationSessionTimeout();
                    String tmpSourceID;
                    // The map is locked while it is walked, and the chosen session is read inside
                    // the lock.
                    synchronized (ns) {
                       for( NavigationSession value : ns.values()){
                           existentNavSess = value;
                           tmpSourceID =  (String) existentNavSess.getProperty("SOURCE_ID", false);
                           // Only sessions marked with this source's SOURCE_ID can be reused.
                           if(!source.getIdentifier().equals(tmpSourceID)){
                               continue;
                           }
                           
                           // here we check if the sessionID is built according to the constructor from ClientSession
                           String tmpSesID = existentNavSess.getSessionID(false);
                           // Only IDs that start with this prefix and are 8, 9 or 11 characters
                           // long are candidates for reuse; any other ID in the map is passed
                           // over.
                           boolean safe = (tmpSesID != null) && tmpSesID.startsWith(prefix) && (tmpSesID.length() == 9 || tmpSesID.length() == 11 || tmpSesID.length() == 8);
                           // Sessions created at or before the module's last update are never
                           // reused, so configuration changes take effect for new navigations.
                           if(!safe || (lastUpdate >= existentNavSess.getCreationTime())){
                               // value is safer to be skipped here
                               continue;
                           }
                           // reuse only a navigation session that is not within ten seconds of its timeout
                            long la = existentNavSess.getLastAccessedTime();         
                            // A candidate is reused only if it has no APPLICATION_REQUEST_DATA,
                            // was accessed more than 10 seconds before its timeout, and has a
                            // target (a request URL, or a stored FR or U2R). If native parameters
                            // came without a URL, it must also hold a U2R. For example, with a
                            // 600000 ms timeout it must have been accessed less than 590000 ms
                            // ago.
                            if ( existentNavSess.getProperty("APPLICATION_REQUEST_DATA", false) == null  &&   
                                     System.currentTimeMillis() - la < timeout - 10000L &&
                                     ( ( urlParam != null && !urlParam.trim().isEmpty() ) ||  
                                          (existentNavSess.getProperty("FR", false)) != null || existentNavSess.getProperty("U2R", false) != null ) && 
                                       ( urlParam != null && !urlParam.trim().isEmpty() || !withNativeParam || existentNavSess.getProperty("U2R", false) != null )
                            ) {
                               
                                existentNavSessID = existentNavSess.getSessionID(true);
                        
                                // A session with no parent is fetched again from the client
                                // session by its ID.
                                if ( existentNavSess.getParent() == null ) {
                                    existentNavSess = clientSession.getNavigationSession(existentNavSessID);                           
                                }
                                break;
                            }
                          
                        }//for
                    }
                }
                        
                if(existentNavSessID != null && existentNavSess != null ){
                    // we got a navSession that can be reused. 
        
                    String redirectUrl = null;
                    // The stored FR is used only when neither a URL nor native parameters came
                    // with the request; otherwise the target is rebuilt.
                    if ( urlParam == null || urlParam.trim().isEmpty() ) {
                        if (!withNativeParam)       
                            redirectUrl = (String) existentNavSess.getProperty("FR", true);
                    }
                        
                    if (redirectUrl == null) {
        
                        String theUrl = null;
                        if ( urlParam == null || urlParam.trim().isEmpty() ) {
                            theUrl = (String)existentNavSess.getProperty("U2R", false);
                        }
                        else {  // verify the URL before
                            // A URL from the request is used only if it matches the reused
                            // session's REWRITING_PATTERN. Otherwise theUrl stays null, no
                            // redirect is built, and a new session is created below.
                            boolean valid = false;
                            String rp = (String) existentNavSess.getProperty("REWRITING_PATTERN", true); 
                            if (rp != null) {
                                valid = MuseProxyUtils.matchRewritingPatterns(urlParam, rp , true, null);
                            }
                            if ( valid )  
                                theUrl = urlParam;
                        }
                          
                        if (theUrl != null) {
                         
                            String proto = MuseProxyServerUtils.getProtocolForRequest(processedRequest);    
                            String type3 = (String) existentNavSess.getProperty("Type3", true);
                            // Uses the Host header, falling back to the client session's
                            // MyHostAddress; this throws when neither is available.
                            String mnmHP = getProxyAddress(existentNavSess);
                  
                            if (mnmHP != null) {
                                HashMap<String, String> markers = new HashMap<String, String>();
                                markers.put(Constants.getProperty("MNM_SESSION_KEYWORD"), existentNavSessID);
          
                                // The proxy ID on the current request takes precedence over the
                                // one stored in the session.
                                String proxyID = (String) processedRequest.getAttribute("ID_KEYWORD"); 
                                if ( proxyID == null )
                                    proxyID = (String) existentNavSess.getProperty("ID", true);
                                  if ( proxyID != null ) {
                                     markers.put(Constants.getProperty("ID_KEYWORD"), proxyID);
                                  }
          
                                // The Type3 property of the reused session decides between
                                // host-name links and path links.
                                if(Boolean.valueOf(type3)){
                                    redirectUrl = MuseProxyServerUtils.rewriteMNMUrl3(theUrl, markers, mnmHP, proto, (String) existentNavSess.getProperty("IF_HTTP", false), (String) existentNavSess.getProperty("IF_HTTPS", false), existentNavSess.getProperty("MC", true));
                                }
                                else{
                                    redirectUrl = MuseProxyServerUtils.rewriteMNMUrl(theUrl, markers, mnmHP, proto, (String) existentNavSess.getProperty("IF_HTTP", false), (String) existentNavSess.getProperty("IF_HTTPS", true));
                                }
                            }
                        }
                    }
        
                    if (redirectUrl != null) {
                        
                        if ( (urlParam != null && !urlParam.trim().isEmpty() ) || withNativeParam) {
                            
                            String nativeParams = (String) requestParameters.getParameterFirstValue("nativeParams");
                            // Native parameters are decoded and sent as an auto-submitted form
                            // when nativeParams is "POST" or the request carried
                            // MUSE_HOST_KEYWORD. In every other case they are appended undecoded
                            // to the redirect query.
                            boolean condition = ((nativeParams != null && "POST".equalsIgnoreCase(nativeParams) ) || processedRequest.getAttribute("MUSE_HOST_KEYWORD") != null );
                            Map<String, List<String>> nativeParameters = getNativeParameters( condition );
                            // An empty map leaves the redirect URL unchanged.
                            if ( nativeParameters.size() > 0 ) {  // source native parameters exist and should be 'placed' somehow
                               if ( condition ) {  // source native parameters are present on a POST request or a type 1 URL 
                                    ApplicationActionRedirForm redirForm = new ApplicationActionRedirForm((WebModuleApplication) webModule, groupCodeStr, redirectUrl, nativeParameters);
                                    redirForm.run();
                                    reply = redirForm.getReply();
                                    MuseProxyServerUtils.setResendCookieIfNeeded(redirectUrl, webModule);
                                    MuseProxy.getStatistics().log(200, this, "260", clientSession.getSessionID(), existentNavSessID, ((WebContextApplication)parentWebContext).getIdentifier(), source.getIdentifier());
                                    return;
                               }
               
                               String nativeQuery = getNativeQuery(nativeParameters); // will return a query or the empty String
                               redirectUrl = appendParamsToURL(redirectUrl, nativeQuery);   
                            }//if ( nativeParameters.size() > 0 )
                        }
                      
                        MuseProxy.log(4, this, "[connection.id=" + parentHandlerId + "][navigationSession.id=" + existentNavSessID + "] Reusing navigation session " + existentNavSessID + ". Redirect to: " + redirectUrl);
                        constructRedirectReply(redirectUrl, false, true);
                        MuseProxy.getStatistics().log(200, this, "260", clientSession.getSessionID(), existentNavSessID, ((WebContextApplication)parentWebContext).getIdentifier(), source.getIdentifier());
                        return;
                    }
                }
              
              }//gotta reuse
            } catch (Exception ex) {
               MuseProxy.log(2, this, "Unexpected exception for invoking source " + source.getIdentifier() + " in application " 
                                     + ((WebContextApplication)parentWebContext).getIdentifier() + " and reusing session. Trying to create new session. The exception is: " 
                                     + MuseProxyServerUtils.getStackTrace(ex));
               
               // here - attention - we don't signal that - if it happens the same exception should happen further in the code
                          
               reuseMode = 0;  // for avoiding this occurrence
            }
          
        // Create a new Navigation Session if we could not reuse the existing one: 
       
        SourceModuleData sourceModuleData = source.getModule();
        
        Class<SourceModule> sourceModuleClass = null;
        ICEClassLoader classLoader = MuseProxy.getProxySourceModulesManager().getClassLoader(); 

        try {
            // The class comes from the source modules class loader and is cast unchecked; a wrong
            // type shows up as a ClassCastException at construction.
            sourceModuleClass = (Class<SourceModule>) classLoader.loadClass(sourceModuleData.getModuleClassName());
        } 
        catch ( ClassNotFoundException e ) {
            throw new Exception("Source Request Module class \"" + sourceModuleData.getModuleClassName() + "\" cannot be loaded: " + e.getMessage());
        }

        if ( sourceModuleClass == null ) {
            throw new Exception("Source Request Module class \"null\" cannot be loaded.");
        }

        try {
            
            Class<?>[] intArgsClass = new Class[]{RequestParameters.class, SourceModuleData.class, WebContext.class, WebModule.class};
            Object[] initHandlerParameters = new Object[]{requestParameters, sourceModuleData, parentWebContext, webModule};

            Constructor<?> intArgsConstructor = sourceModuleClass.getConstructor( intArgsClass );               
            SourceModule sourceModule = (SourceModule) intArgsConstructor.newInstance(initHandlerParameters);
        
            // asign sessionID:  so source sessions are verified for existence
           
            NavigationSession navigationSession;
           
            String navSession = ClientSession.generateNavigationSessionID(appCode, grpCode, srcCode);
            
            // asure unique nav session:
            int i =0;
            // Up to 10 new IDs are drawn when a collision is found; after that the last drawn ID
            // is used as it is.
            while ( i<10 && clientSession.getNavigationSession(navSession) != null) {
               navSession = ClientSession.generateNavigationSessionID(appCode, grpCode, srcCode);
               i++;
            }  

            navigationSession = clientSession.addNavigationSession(navSession);           

            navigationSession.setProperty("gid", groupCodeStr);
            navigationSession.setProperty("sgid", groupAuthentication.getSourcesGroupID());
     
            MuseProxy.getStatistics().log(200, this, "260",  clientSession.getSessionID(), navSession, ((WebContextApplication)parentWebContext).getIdentifier(), source.getIdentifier());

            sourceModule.process(navigationSession);
            
            // With reuse on, SOURCE_ID is set only after the redirect reply is built (see below).
            // With reuse off, it is set right away.
            if ( (reuseMode & 0x1) == 0x1 ) {
                
                // remember the URL to be used when this navigation session is reused
    
                if ( (reuseMode & 0x2) != 0x2 && (reuseMode & 0x8) != 0x8 ) {
                    
                    String url2Reuse = sourceModule.getUrl2Reuse();
        
                    if ( url2Reuse != null ) { // source supports the mark for it
                        navigationSession.setProperty("U2R", url2Reuse);
                    }
                }
            }//if ( (reuseMode & 0x1) == 0x1 )
            else {
                navigationSession.setProperty("SOURCE_ID", source.getIdentifier());
            }
        
            MuseProxy.log(4, this, "[connection.id=" + parentHandlerId + "][navigationSession.id=" + navigationSession.getSessionID(false) + "] Created new NavigationSession to handle the Source request via " + sourceModule.getClass().getSimpleName() + ".");
  
       
            // Re-Writing stuff
                  
            WebContextAuthentication webContextAuthentication = null;

            synchronized (clientSession.getWebContextsMetadata()) {
              webContextAuthentication = clientSession.getWebContextsMetadata().getWebContextAuthentication(webModule);
            }
        
            boolean normal = true;
            String at = null;
         
            // With no authentication for this module on the client session, the WCA attribute on
            // the request means a link-out. Its token then comes from LO-AT instead of the
            // module's rewritten-links token.
            if (webContextAuthentication == null) {
        
                Request rq = webModule.getHandledRequest();
                if ( rq != null ) {
                   webContextAuthentication = (WebContextAuthentication) rq.getAttribute("WCA");
                   if ( webContextAuthentication != null ) {
                       normal = false;
                       at =  (String) rq.getAttribute("LO-AT");
                   }
                }     
            }
      
            if (webContextAuthentication == null) {
                throw new Exception("Unexpected Exception: The web context authentication is \"null\".");
            }
         
            if (normal) {

//              resolve the authentication token ... in this scenario the current user authenticated for this specific WebContext is also the user for which 
//              the re-writing information is used.
//              use the AuthenticationToken for rewritten links as authentication token.
                             
                AuthenticationToken authenticationToken = null;
                // Locking the authentication object makes concurrent requests share one
                // rewritten-links token instead of each creating its own.
                synchronized (webContextAuthentication) {
                    authenticationToken = (AuthenticationToken) webContextAuthentication.getAuthenticationResult().getAuthenticationProperty("REWRITTEN_LINKS_AUTHENTICATION_TOKEN");

                    // The token is replaced when absent, when its value is empty, or when it is
                    // idle to within 10 seconds of the configured timeout. For example, with
                    // 3600000 ms it is replaced after 3590000 ms idle.
                    long currentTime = System.currentTimeMillis();
                    long expiryPeriod = MuseProxy.getOptions().getLong("NAVIGATION_MANAGER_AUTHENTICATION_TOKEN_TIMEOUT");

                    // create a new one, if none or expired:
                    if (authenticationToken == null || (currentTime - authenticationToken.getLastAccessedTime()) > (expiryPeriod - 10000L /* 10 seconds less */)   ||   "".equals(authenticationToken.getTokenValue(true))) {

                        authenticationToken = MuseProxy.getAuthenticationTokensManager().getAuthenticationTokenFactory().createAuthenticationToken();
                        webContextAuthentication.getAuthenticationResult().setAuthenticationProperty("REWRITTEN_LINKS_AUTHENTICATION_TOKEN", authenticationToken);

                    }
                }
                navigationSession.setProperty("AUTHENTICATION_TOKEN", authenticationToken.getTokenValue(true));
            }
            else {
                
                // The session was already added, so it is removed before the logon-needed error is
                // thrown.
                if ( at == null || at.isEmpty() ) {
                    
                    MuseProxy.log(2, this, "[connection.id=" + parentHandlerId + "][navigationSession.id=" + navigationSession.getSessionID(false) + "] The Authentication Token is unexpectedly missing in a link out scenario.");
                    clientSession.removeNavigationSession(navigationSession.getSessionID(false));
                    
                    String messageKey = "LOGON_NEEDED_FOR_LINKOUT";
                    String message = ResourceBundleUtil.getLocalizedMessage(webModule, messageKey); 
                    throw new ApplicationSourcesLOException(message, messageKey);
                    
                }
                
                AuthenticationToken authenticationToken = MuseProxy.getAuthenticationTokensManager().getAuthenticationToken(at, true);
                
                if (authenticationToken == null) {
                    clientSession.removeNavigationSession(navigationSession.getSessionID(false));
                    String messageKey = "LOGON_NEEDED_FOR_LINKOUT";
                    String message = ResourceBundleUtil.getLocalizedMessage(webModule, messageKey); 
                    throw new ApplicationSourcesLOException(message, messageKey);
                }

                navigationSession.setProperty("AUTHENTICATION_TOKEN", at);
                
            }
            
            String isInternal = (String) navigationSession.getProperty("IS_INTERNAL_APPLICATION_REQUEST", false);
            // The internal marker is consumed here, and such a session must already hold its
            // application request data.
            if ( isInternal != null && "true".equals(isInternal) ) {
                // remove
                navigationSession.removeProperty("IS_INTERNAL_APPLICATION_REQUEST", false);
                if ( navigationSession.getProperty("APPLICATION_REQUEST_DATA", false) == null) {
                    throw new Exception("Unexpected Exception: The application request data was not created yet.");
                }
            }

            if (webModule != null) {
                Request handledRequest = webModule.getHandledRequest();
                // get the finally redirection protocol:
                String startProto = MuseProxyServerUtils.getProtocolForRequest(handledRequest);
                // LO-EHS forces https as the start protocol when the request came over http.
                if ( "http".equals(startProto) && Boolean.valueOf((String) handledRequest.getAttribute("LO-EHS")) ) {
                   startProto = "https";
                }
                navigationSession.setProperty("START_PROTO",  startProto ); 

                if (handledRequest != null) {
                    String ep = (String) handledRequest.getAttribute("EntryPoint");

                    // The EntryPoint attribute is consumed once, so a later use of the same
                    // request will not set it again.
                    if (ep != null) {
                        navigationSession.setRewrittenURL(ep);
                        handledRequest.removeAttribute("EntryPoint");
                    }
                }
            }
      
            boolean redirect = Boolean.valueOf((String) navigationSession.getProperty("RDR", false));

            // RDR sessions only send the client to the native target and are removed right after.
            // A failing form redirect falls back to a plain native redirect.
            if (redirect) {
                
                String redirectWithPage = (String) navigationSession.getProperty("RDRP", false);
                if (redirectWithPage != null) {

                    try {
                        
                        StringBuilder locationBuilder = new StringBuilder();
                        
                        String url = navigationSession.getOriginalURL(); 
                        String protocol = "http";
                        if (url != null && MuseProxyServerUtils.startsWith(url, "https", 0, true)) {
                            protocol = "https";
                        }    
                        locationBuilder.append(protocol)
                                       .append("://");
                        locationBuilder.append(((String) navigationSession.getProperty("APPLICATION_TARGET_HOST", true)));
                        locationBuilder.append(navigationSession.getProperty("APPLICATION_TARGET_PATH", false));

                        String redirPostString =  (String) navigationSession.getProperty("RDRPS", false);
                        Map<String, List<String>> parametersValuesMap = Collections.emptyMap();
                         
                        if (redirPostString !=  null && !redirPostString.trim().isEmpty()) {
                            parametersValuesMap = new LinkedHashMap<String, List<String>>();
                            Request.getParameters(redirPostString, parametersValuesMap, true);
                        }
                         
                        ApplicationActionRedirForm redirForm =  new ApplicationActionRedirForm((WebModuleApplication) webModule, groupCodeStr, locationBuilder.toString(), parametersValuesMap, redirectWithPage, true);
                        redirForm.run();
                        reply = redirForm.getReply();
                       
                    } catch (Exception ex) {
                        constructNativeRedirectReply(navigationSession);
                    }
                 }
                else {
                    constructNativeRedirectReply(navigationSession);
                }
                
                clientSession.removeNavigationSession(navSession);  
                return;
            }   
            
           
            boolean type3 = Boolean.valueOf((String) navigationSession.getProperty("Type3", true));
              
            if(type3){
               constructRewrittenRedirectReply3(navigationSession);
            } 
            else{
               constructRewrittenRedirectReply(navigationSession);
            }
            
            // Target host and path are dropped once the reply is built, so later reuse relies on
            // FR or U2R.
            navigationSession.removeProperty("APPLICATION_TARGET_HOST", false);
            navigationSession.removeProperty("APPLICATION_TARGET_PATH", false);
            
            if ( (reuseMode & 0x1) == 0x1 ) {
                
               // mark it as reusable, in order to be reused in the future
            
               navigationSession.setProperty("SOURCE_ID", source.getIdentifier());
            }
            
        } catch (NoSuchMethodException e) {
            // Source modules must have a public constructor taking RequestParameters,
            // SourceModuleData, WebContext and WebModule.
            throw new Exception("Source Request Module class '" + sourceModuleClass + "' cannot be instantiated: " + e.getMessage());
        }
        catch(Exception e) {
            throw e;
        }
        
    }//end process
    
    /**
     * Returns the address of the proxy from where is handled the request.
     * @param navigationSession The {@link NavigationSession}.
     * @return The address of the proxy from where is handled the request.
     * @throws Exception if an error occurs.
     */
    private String getProxyAddress(NavigationSession navigationSession)throws Exception{
      
        Request request = null;
        
        if(webModule != null){
            request = webModule.getHandledRequest();
        }
        
        String proxyFQDN = null;
        if(request != null){
            // The Host header wins over the client session's stored address, so the reply keeps
            // the host the client used.
            proxyFQDN = request.getHeaderField("Host");
        } 
         
        if(proxyFQDN == null){
            ClientSession cSession = navigationSession.getParent();
            if(cSession == null){
                throw new Exception("Cannot identify a Client Session.");
            }
            proxyFQDN = (String) cSession.getProperty("", "MyHostAddress"); 
        }

        return proxyFQDN;
    }

    /**
     * Constructs the redirect reply for a source request.
     * Format is: [http(s)://proxyhost:port][/ID=...]/MNMSession=.../MuseProtocol=.../MuseHost=.../MusePath...
     * @param navigationSession the navigation session.
     * @throws Exception if an error occurs.
     */
    private void constructRewrittenRedirectReply(NavigationSession navigationSession) throws Exception{
        
        String url = navigationSession.getOriginalURL(); 
        String protocol = "http";
        if (url != null && MuseProxyServerUtils.startsWith(url, "https", 0, true)) {
            protocol = "https";
        }    
        
        StringBuilder locationBuilder = new StringBuilder();

        // Consider IF_HTTP and IF_HTTPS when creating the redirect URL:
        
        String mnmProto = "http";
        if ( navigationSession.getProperty("START_PROTO", true) != null) {
            mnmProto =  (String) navigationSession.getProperty("START_PROTO", true);                  
        }
        else if ( webModule != null ) {
           mnmProto = MuseProxyServerUtils.getProtocolForRequest(webModule.getHandledRequest());
        }
        
        String ifHttp = (String) navigationSession.getProperty("IF_HTTP", false);
        String ifHttps= (String) navigationSession.getProperty("IF_HTTPS", true);
        mnmProto = MuseProxyServerUtils.adjustProtocol(mnmProto, protocol, ifHttp, ifHttps);
        
        // Add the proxy host only when the protocol changes or in a link out scenario

        
        if(webModule != null && (!mnmProto.equals(MuseProxyServerUtils.getProtocolForRequest(webModule.getHandledRequest()))  || 
                                 Boolean.valueOf((String)webModule.getHandledRequest().getAttribute("LO"))) ){
          String proxyFQDN = getProxyAddress(navigationSession);       
          if (proxyFQDN != null && proxyFQDN.trim().length() > 0) {
              locationBuilder.append(mnmProto + "://").append(MuseProxyServerUtils.adjustPort(proxyFQDN, mnmProto));
          }  
       }
        
        // append the proxy ID if set:
        String museProxyID = (String) navigationSession.getProperty("ID", true);          
        if ( museProxyID != null && museProxyID.length() > 0 ) {
             locationBuilder.append( "/" + Constants.getProperty("ID_KEYWORD") + "=" + museProxyID );
        }
      
        locationBuilder.append("/" + Constants.getProperty("MNM_SESSION_KEYWORD")).append('=').append(navigationSession.getSessionID(false));
        locationBuilder.append("/" + Constants.getProperty("MUSE_PROTOCOL_KEYWORD")).append('=').append(protocol);
    
        try {
          // The target host is URL-encoded into one path segment; if the encoding is unsupported,
          // it is appended raw.
          locationBuilder.append("/" + Constants.getProperty("MUSE_HOST_KEYWORD")).append('=').append(URLEncoder.encode((String) navigationSession.getProperty("APPLICATION_TARGET_HOST", false), MuseProxyServerUtils.DEFAULT_ENCODING));
        } 
        catch (UnsupportedEncodingException e) {
            locationBuilder.append("/" + Constants.getProperty("MUSE_HOST_KEYWORD")).append('=').append(navigationSession.getProperty("APPLICATION_TARGET_HOST", false));
        }
      
        locationBuilder.append("/" + Constants.getProperty("MUSE_PATH_KEYWORD")).append(navigationSession.getProperty("APPLICATION_TARGET_PATH", true));
      
        constructRedirectReply(locationBuilder.toString(), false, true);
        // The mask 0xB tests bits 0x1, 0x2 and 0x8 together, so FR is stored only when reuse is on
        // and neither "URL must be present" nor "Type1 must be used" is set; bit 0x4 is ignored.
        // For example, reuseMode 5 gives 5 & 11 = 1 and FR is stored, while 3 gives 3 and 9 gives
        // 9, so nothing is stored. FR is also skipped when the request carried a URL or native
        // parameters, or when the source already gave a U2R.
        if ( (reuseMode & 0xB) ==  0x1 && ( urlParam == null || urlParam.trim().isEmpty() ) && !withNativeParam 
              && navigationSession.getProperty("U2R", true) == null) {
            
            navigationSession.setProperty("FR", locationBuilder.toString());
        }
    }
    
    
    /**
     * Construct a redirect reply in the case when the original Source Request URL is re-written.
     * The reply URL is the Source original URL (on the target system); applicable when a site is accessed and re-written (the next request will be not for it).
     * 
     * @param navigationSession the navigation session.
     * @throws Exception if an error occurs.
     */
    private void constructNativeRedirectReply(NavigationSession navigationSession) throws Exception {
        
        StringBuilder locationBuilder = new StringBuilder();
       
        String url = navigationSession.getOriginalURL(); 
        String protocol = "http";
        if (url != null && MuseProxyServerUtils.startsWith(url, "https", 0, true)) {
            protocol = "https";
        }    
        
        //NB: Do not 'adjust' the protocol, since this is a native redirect
        locationBuilder.append(protocol)
                       .append("://");
        
        locationBuilder.append((String) navigationSession.getProperty("APPLICATION_TARGET_HOST", true));
        locationBuilder.append(navigationSession.getProperty("APPLICATION_TARGET_PATH", false));
        
       
        constructRedirectReply(locationBuilder.toString(), false, false);
    
    }//constructNativeRedirectReply

    
    /**
     * Construct a redirect reply in the case when the original Source Request URL is re-written.
     * The reply has the proxied host in naming while the originally requested URI becomes the path of the request. Type 3 Links are used.
     * 
     * @param navigationSession the navigation session.
     * @throws Exception if an error occurs.
     */
    private void constructRewrittenRedirectReply3(NavigationSession navigationSession) throws Exception {
             
        String url = navigationSession.getOriginalURL(); 
        String protocol = "http";
        if (url != null && MuseProxyServerUtils.startsWith(url, "https", 0, true)) {
            protocol = "https";
        }    
        
        StringBuilder locationBuilder = new StringBuilder();

        // Consider IF_HTTP and IF_HTTPS when creating the new URL:
        String mnmProto = "http";
        if ( navigationSession.getProperty("START_PROTO", true) != null) {
            mnmProto =  (String) navigationSession.getProperty("START_PROTO", true);                  
        }
        else if ( webModule != null ) {
            mnmProto = MuseProxyServerUtils.getProtocolForRequest(webModule.getHandledRequest());
        }
        
        String ifHttp = (String) navigationSession.getProperty("IF_HTTP", false);
        String ifHttps= (String) navigationSession.getProperty("IF_HTTPS", true);
       
        mnmProto = MuseProxyServerUtils.adjustProtocol(mnmProto, protocol, ifHttp, ifHttps);
        
        // In https mode the separator is '-', and changePeriods is applied to the ID and the host.
        char sep  = '.'; // '.' is used for http, '-' for https
        if ( "https".equals(mnmProto) ) {
            sep  = '-';
        }
        // append the proxy ID if set:
        String museProxyID = (String) navigationSession.getProperty("ID", true);  
        if ( museProxyID != null && museProxyID.trim().length() > 0 ) {
            if ( "https".equals(mnmProto) ) {
               museProxyID = MuseProxyServerUtils.changePeriods(museProxyID);
            }
            museProxyID += sep;
        }            
        else{
            museProxyID = "";   // should be this way since now the assemble puts the sep after each string which could or could not exist
        }
      
        String sessionID = navigationSession.getSessionID(true);
        
        locationBuilder.append(sessionID + sep +museProxyID + "y" + sep);  // here is proxyID
        
        // A T3.http or T3.https option, if set and not empty, replaces the protocol label in the
        // host name. Otherwise the plain protocol is used.
        String tProto = MuseProxy.getOptions().getRawString("T3."+protocol); // check config file for another way to refer to trusted protocols
        if ( tProto == null || tProto.isEmpty()) {
            tProto = protocol;
        }
        locationBuilder.append(tProto + sep);  // here is the target protocol
      
        String host = (String) navigationSession.getProperty("APPLICATION_TARGET_HOST", true);
        
        // here may appear conversions: 
        String nativeHost = host;
        BidiMap map = null;
        Map<String, String> globalHF = null;
        if ( cfg != null ) {
            if ( cfg.linkout ) {
               globalHF = ((WebModuleApplication)webModule).getHostFind();
            }
            map = cfg.hostMappings;
            // MC is stored only when a static host map or dynamic mapping is configured; the reuse
            // path passes it on to rewriteMNMUrl3.
            if ( map != null || cfg.dynHostMapping ) {
                   navigationSession.setProperty("MC", cfg);
            }
        }
        
        boolean tryDynHM = true;
        String tmpHost = host;
        String rest = null;
        // A port in the target host is split off before the mapping lookups, so the mappings are
        // keyed by host without port.
        int colIndex = host.indexOf(":");
        if (colIndex != -1) {
            String port = host.substring(colIndex + 1);
            tmpHost = host.substring(0, colIndex);
            // search in the HM
            if ( map != null && map.containsKey(tmpHost) ) {
                tmpHost =  (String) map.get(tmpHost);
                tryDynHM = false;
            }
            else if ( globalHF != null && globalHF.containsKey(tmpHost) ) {
                 tmpHost = globalHF.get(tmpHost); 
                 tryDynHM = false;
            } 
            // A default port is dropped: ":80" with http, ":443" with https. Any other port
            // becomes a label, so "example.org:8080" becomes "example.org.p8080". The suffix is
            // kept in rest so it can be added back after dynamic mapping.
            if(("80".equals(port) && "http".equals(protocol)) || ("443".equals(port) && "https".equals(protocol))){
                host = tmpHost;
            }
            else {
                host = tmpHost + ".p" + port;
                rest = ".p" + port;
            }
        }
        else {
           // search in the HM
           if ( cfg != null ) {
                if ( map != null && map.containsKey(host) ) {
                    host = (String) map.get(host);
                    tryDynHM = false;
                }
                else if ( globalHF != null && globalHF.containsKey(host) ) {
                   host = globalHF.get(host); 
                    tryDynHM = false;
               }
           }
        }
            
        // consider dynamic host mapping
        if (tryDynHM && cfg != null ) {
            
           // For link-out, when the name would be too long and the target URL gets a match of 0 or
           // -2 against the session's rewriting pattern, a shortcut config is looked up. If there
           // is none, the reply becomes a native redirect and this navigation session is removed.
           if ( cfg.linkout ) {
               tryDynHM = cfg.dynHostMapping;
               if ( shouldBeDynHostMapping(locationBuilder, host) ) {
                   String urlToCheck = protocol + "://" + nativeHost + navigationSession.getProperty("APPLICATION_TARGET_PATH", false);
                   String rewritingPattern = (String) navigationSession.getProperty("REWRITING_PATTERN", false);
                   int match = 0;
                   if ( rewritingPattern != null ) {
                       match = MuseProxyServerUtils.matchRewritingPatternsDetails(urlToCheck, rewritingPattern, false);
                   }
                   if ( match == 0 || match == -2  ) {
                       Object [] retVal = new Object[1];
                       if ( MuseProxyServerUtils.getShortcut(navigationSession.getSessionID(false), (String) navigationSession.getProperty("appID", false), source.getIdentifier(), urlToCheck, retVal) == null ||
                            retVal[0] == null ) 
                       {                           
                           constructNativeRedirectReply(navigationSession);  // attention: this may make the destination failed due to long URLs
                           clientSession.removeNavigationSession(navigationSession.getSessionID(false));
                           return;
                       }
                       else {
                           // When a shortcut config exists, its dynHostMapping flag decides
                           // whether dynamic mapping is used.
                           tryDynHM = ((WebModuleApplication.MinConfig)retVal[0]).dynHostMapping;
                       }
                   }
               }    
           }
           else {
               tryDynHM = cfg.dynHostMapping;
           }
           
           if ( tryDynHM ) {
                if  (rest == null ) {
                    host = tryDynHostMapping(locationBuilder, host, host);
                }
                else {
                    host = tryDynHostMapping(locationBuilder, host, tmpHost) + rest;
                }
           }
        }
        
        
        if ( sep == '.' )
            locationBuilder.append(host + '.'); 
        else 
            locationBuilder.append(MuseProxyServerUtils.changePeriods(host)  + '.');
      
        String proxyFQDN = getProxyAddress(navigationSession);       
        if (proxyFQDN == null || proxyFQDN.trim().length() == 0) {
            // Type 3 links need the proxy host in the name, so a missing or blank proxy host fails
            // the request.
            throw new Exception("Proxy by Host name (Type 3 Links) works only with a fully qualified domain name for the proxy.");
        }
        locationBuilder.append(MuseProxyServerUtils.adjustPort(proxyFQDN, mnmProto));
        
        locationBuilder.append(navigationSession.getProperty("APPLICATION_TARGET_PATH", true));
        
        locationBuilder.insert(0, mnmProto + "://");

        constructRedirectReply(locationBuilder.toString(), false, true);
        // Same rule as for the normal rewritten reply: FR is kept only for plain reuse (reuseMode
        // & 0xB == 1), with no URL, no native parameters and no U2R.
        if ( (reuseMode & 0xB) == 0x1 && ( urlParam == null || urlParam.trim().isEmpty() ) && !withNativeParam 
             && navigationSession.getProperty("U2R", true) == null) {
                navigationSession.setProperty("FR", locationBuilder.toString());
        }
     }//constructRewrittenRedirectReply3
    

    /**
     * Verify if the host will be dynamically mapped
     * @param soFar the host name built so far
     * @param toCompare the host to be appended
     * @return {@code true} if the resulting host label would be longer than 63 characters
     */
    public static boolean shouldBeDynHostMapping( StringBuilder soFar, String toCompare ) {
        
        // Compares the prefix built so far plus the host (after changePeriods) with 63, the
        // longest DNS label. For example, a 40-character prefix plus a 30-character host gives 70,
        // so mapping is needed.
        return (soFar + MuseProxyServerUtils.changePeriods(toCompare)).length() > 63;
    }
    
    
    
    /**
     * Dynamic host mapping 
     * @param soFar the host name built so far
     * @param toCompare the host to be appended
     * @param host the host to be mapped
     * @return the mapped host, or the given host if no mapping is needed
     */
    public static String tryDynHostMapping(StringBuilder soFar, String toCompare, String host) {
        
        // The length test uses toCompare, which may carry a ".pPORT" suffix, while only host,
        // which has no port, is replaced and registered.
        if ( shouldBeDynHostMapping(soFar, toCompare) ) {
           String full = host;
           // The long host is replaced by "rwpm" plus its hash, and the pair is registered in the
           // global dynamic host map so the short name can be resolved back to the full one.
           host = "rwpm" + MuseProxyServerUtils.hash(full); // avoid '-' sequence
           MuseProxy.getDynHostMapping().put(host, full);
        }    
        return host;
    }
    
    
    /**
     * Constructs a redirect reply.
     * @param location the redirect location.
     * @param use307 true to use 307 http code.
     * @param resendCookie if set to true then the cookie is resend for current domain
     */
    private void constructRedirectReply(String location, boolean use307,  boolean resendCookie){

        reply = new Reply();

        // Every call in this class passes false, so replies are always 302.
        if(use307){
            reply.setStatusLine("HTTP/1.0 307 Temporary Redirect");
        } 
        else {
            reply.setStatusLine("HTTP/1.0 302 Object moved");
        }

        reply.addHeaderField("Location", location);

        // escape the location for the HTML body
        String escapedLocation = location.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("'", "&#39;").replace("\"", "&quot;");

        String content = "<html><head><title>Object moved</title></head><body>\r\n" +
                         "<h2>Object moved to <a href='" + escapedLocation + "'>here</a>.</h2>\r\n" +
                         "</body></html>";

        // getBytes() uses the platform default charset.
        reply.setContent(new ByteArrayInputStream(content.getBytes()));

        // These headers keep clients and caches from replaying a redirect that carries a session
        // ID.
        reply.setHeaderField("Pragma", "no-cache");
        reply.setHeaderField("Cache-Control", "no-store, must-revalidate");
        reply.setHeaderField("Expires", "0");
        
        if(resendCookie){
            MuseProxyServerUtils.setResendCookieIfNeeded(location, webModule);
        }
        
    }//end constructRedirectReply

}//end RequestSourceManagerDefault class
