/*
 * Checks the navigation session carried by one proxied request and, when the check fails, builds
 * the reply the client must get instead. processRequest reads request attributes and looks the
 * session id up in the client session's navigation sessions. Where the id is absent it may
 * generate one, and it makes sure the session has a rewriting pattern, recording one of four
 * outcomes in navigationSessionProcessingResult. processResult then turns a failed outcome into a
 * redirect or an error reply according to the configured options, and getReply exposes that reply.
 * processRequest must run before processResult, since the second only reads the outcome the first
 * stored.
 */
package com.soldetix.muse.proxy.handler.web.context.navigationmanager;

import com.soldetix.muse.proxy.Constants;
import com.soldetix.muse.proxy.core.HttpError;
import com.soldetix.muse.proxy.core.MuseProxy;
import com.soldetix.muse.proxy.core.Reply;
import com.soldetix.muse.proxy.core.Request;
import com.soldetix.muse.proxy.handler.web.context.WebContext;
import com.soldetix.muse.proxy.handler.web.context.WebModule;
import com.soldetix.muse.proxy.session.ClientSession;
import com.soldetix.muse.proxy.session.NavigationSession;
import com.soldetix.muse.proxy.util.MuseProxyServerUtils;
import com.soldetix.muse.proxy.util.MuseProxyUtils;
import com.soldetix.muse.proxy.util.serial.MuseProxySerialLimitReachedException;

import java.io.File;
import java.util.Hashtable;
import java.util.Set;

public class NavigationSessionProcessor {

	/**
	 * Stylesheet file names resolved against the parent web context's stylesheets directory when
	 * the matching option is ERROR.
	 */
	public static final String DEFAULT_ON_EXPIRY_ERROR_STYLESHEET = "OnExpiryError.xsl";
	public static final String DEFAULT_ON_MISSING_ID_ERROR_STYLESHEET = "OnMissingIdError.xsl";
	public static final String DEFAULT_ON_URL_MATCH_FAIL_ERROR_STYLESHEET = "OnUrlMatchFailError.xsl";

	/**
	 * Outcomes of processRequest; SUCCESS is set by the constructor and stays unless one of the
	 * checks fails and overwrites it before returning.
	 */
	public static enum NavigationSessionProcessingResult{
		SUCCESS, NAVIGATION_SESSION_HAS_EXPIRED, NAVIGATION_SESSION_ID_IS_MISSING_FROM_URL, NAVIGATION_SESSION_REWRITING_PATTERN_DOES_NOT_MATCH_THE_URL
	}

	public static enum OnExpiry {
		REDIRECT, ERROR;
	
		/**
		 * Lists the constants quoted and comma-separated: i=0 appends 'REDIRECT', i=1 appends ", "
		 * then 'ERROR', giving "['REDIRECT', 'ERROR']".
		 */
		public static String valuesToString() {
	        StringBuilder enumToString = new StringBuilder("[");
	        OnExpiry[] values = OnExpiry.values();
	        for (int i = 0; i < values.length; i++) {
	            if (i > 0) {
	                enumToString.append(", ");
	            }
	            enumToString.append("'").append(values[i].toString()).append("'");
	        }
	        enumToString.append("]");
	        return enumToString.toString();
	    }
	}

	public static enum OnMissingID {
		REDIRECT, ERROR;
	
		/**
		 * Same format as OnExpiry.valuesToString, built from OnMissingID's constants.
		 */
		public static String valuesToString() {
	        StringBuilder enumToString = new StringBuilder("[");
	        OnMissingID[] values = OnMissingID.values();
	        for (int i = 0; i < values.length; i++) {
	            if (i > 0) {
	                enumToString.append(", ");
	            }
	            enumToString.append("'").append(values[i].toString()).append("'");
	        }
	        enumToString.append("]");
	        return enumToString.toString();
	    }
	}

	public static enum OnUrlMatchFail{
		REDIRECT, ERROR;
	
		/**
		 * Same format as OnExpiry.valuesToString, built from OnUrlMatchFail's constants.
		 */
		public static String valuesToString() {
	        StringBuilder enumToString = new StringBuilder("[");
	        OnUrlMatchFail[] values = OnUrlMatchFail.values();
	        for (int i = 0; i < values.length; i++) {
	            if (i > 0) {
	                enumToString.append(", ");
	            }
	            enumToString.append("'").append(values[i].toString()).append("'");
	        }
	        enumToString.append("]");
	        return enumToString.toString();
	    }
	}

	private WebModule webModule = null;
	private Request processedRequest = null;
	/**
	 * Session id read from the request, or generated in processRequest when absent; also used in
	 * error messages built later.
	 */
	private String navigationSessionID = null;
	private NavigationSessionProcessingResult navigationSessionProcessingResult = null;

	/**
	 * Stays null until processResultInternal builds a redirect or error reply; it is also null
	 * when that method returns false.
	 */
	private Reply resultReply = null;
	/**
	 * processedResult and resultValue memoise processResult so the reply is built only once per
	 * instance.
	 */
	private boolean processedResult = false;
	private boolean resultValue = false;

	public NavigationSessionProcessor(WebModule webModule, Request processedRequest){
		this.webModule = webModule;
		this.processedRequest = processedRequest;
		this.navigationSessionProcessingResult = NavigationSessionProcessingResult.SUCCESS;
	}

	public void processRequest(){
		/*
		 * Determine if Navigation Manager is enabled or not
		 */
		boolean processingEnabled = false;
		// Processing counts as enabled when either the host keyword or the session keyword
		// attribute is present; the flag only decides whether a missing id may be generated.
		if(processedRequest.getAttribute(Constants.getProperty("MUSE_HOST_KEYWORD"))!=null ||
				processedRequest.getAttribute(Constants.getProperty("MNM_SESSION_KEYWORD"))!=null)
			processingEnabled = true;

		// NativeSiteURL is reused below for the rewriting-pattern match, and later as the default
		// redirect and error target.
		String nativeSiteURL = (String)processedRequest.getAttribute("NativeSiteURL");

		navigationSessionID = (String)processedRequest.getAttribute(Constants.getProperty("MNM_SESSION_KEYWORD"));

		/*
		 * Check if this version of the navigation session id exists or not
		 */
		if ( (navigationSessionID != null) && (navigationSessionID.length() > 0) ){
			//verify if navigation session id is valid navigation session id without being 'renewed'
			NavigationSession session = null;
			// Lookup is limited to the current client's own navigation sessions, so an id held
			// only by another client is treated as expired here; the expired handler may then
			// clone it.
			ClientSession clientSession = processedRequest.getSession();
			if(clientSession!=null){
				Hashtable<String,NavigationSession> clientNavigationSessions = clientSession.getNavigationSessions();
				if(clientNavigationSessions!=null){ 
					session = clientNavigationSessions.get(navigationSessionID);
					if(session!=null){
						// The request is bound to the id only when a live session was found for
						// it.
						processedRequest.setNavigationSessionID(navigationSessionID);
					}
				}
			}
			// A null session covers every failure above: no client session, no session table, or
			// an unknown id.
			if (session == null){
				navigationSessionProcessingResult = NavigationSessionProcessingResult.NAVIGATION_SESSION_HAS_EXPIRED;
				return;
			}
		}

		// Runs only when the URL carried no id; an id that was found or generated above skips this
		// block.
		if ( ( (navigationSessionID == null) || (navigationSessionID.length() == 0) ) && (processingEnabled==true) ) {
			//generate navigation session id only when the requested url has no information about navigation session id
			if(processedRequest.getAttribute("RequireRedirectToOriginalSite")!=null && 
					processedRequest.getAttribute("RequireRedirectToOriginalSite").equals("true")){
				
				// A "true" RequireRedirectToOriginalSite attribute forbids generating an id, so
				// the outcome becomes missing-id instead.
				navigationSessionProcessingResult = NavigationSessionProcessingResult.NAVIGATION_SESSION_ID_IS_MISSING_FROM_URL;
				return;
			}else{
				//generate new navigation session id = redirect to site with the new navigation session id
				navigationSessionID = generateNavigationSessionID(processedRequest);

				// The id is null when the request has no client session; the attribute is then
				// left unset, but setNavigationSessionID is still called with null.
				if((navigationSessionID!=null)){
					processedRequest.setAttribute( Constants.getProperty("MNM_SESSION_KEYWORD"), navigationSessionID);
				}
				processedRequest.setNavigationSessionID(navigationSessionID);
				NavigationSession session = processedRequest.getNavigationSession(true);
				// Records the client's IP address on the owning client session only if none is
				// stored yet and the request has a client connection.
				if (session.getParent().getHostAddress() == null && processedRequest.getClient() != null)
					session.getParent().setHostAddress(processedRequest.getClient().getSocket().getInetAddress().getHostAddress());
			}		
		}

		//be sure that we have Navigation Session object 
		NavigationSession session = processedRequest.getNavigationSession(true);
		// A null session skips the pattern check and the outcome stays SUCCESS.
		if (session != null) {

			String rewritingPattern = (String)session.getProperty("REWRITING_PATTERN", true);

			// When no pattern is stored, a default derived from the request is saved on the
			// session so later requests reuse it.
			if (rewritingPattern == null){
				String defaultRewritingPattern  = MuseProxyServerUtils.getRewritingPatternDefaultValue(processedRequest);
				session.setProperty("REWRITING_PATTERN", defaultRewritingPattern);
			}

			// Re-read so the check below sees the default just stored.
			rewritingPattern = (String)session.getProperty("REWRITING_PATTERN", true);

			//the rewriting patterns of the navigation session object does not match the requested url
			if( (rewritingPattern!=null) && (nativeSiteURL!=null && nativeSiteURL.length()>0) &&
					(!MuseProxyServerUtils.matchRewritingPatterns(processedRequest, nativeSiteURL, rewritingPattern)) ){

				// Mismatch is only tested when both a pattern and a non-empty NativeSiteURL exist;
				// otherwise the request passes.
				navigationSessionProcessingResult = NavigationSessionProcessingResult.NAVIGATION_SESSION_REWRITING_PATTERN_DOES_NOT_MATCH_THE_URL;
				return;
			}		
		}

	}

	/**
	 * Returns true if the result of the method would require sending a response to the client
	 */
	public boolean processResult() throws MuseProxySerialLimitReachedException {
		
		// Repeat calls return the cached answer without rebuilding the reply, so the URL changes
		// and session cloning below happen at most once.
		if(processedResult)
			return resultValue;
		
		processedResult = true;
		resultValue = processResultInternal();
		return 	resultValue;
	}
	
	private boolean processResultInternal() throws MuseProxySerialLimitReachedException {

		// The options are not read at all when processing succeeded.
		if(NavigationSessionProcessingResult.SUCCESS.equals(navigationSessionProcessingResult))
			return false;// nothing to do, processing request has succeeded
		
		// Options may be absent; each branch below then falls back to REDIRECT.
		NavigationSessionOptions navigationSessionOptions = (NavigationSessionOptions)MuseProxy.getOptions().get("NAVIGATION_MANAGER_NAVIGATION_SESSION_OPTIONS");

		if(NavigationSessionProcessingResult.NAVIGATION_SESSION_HAS_EXPIRED.equals(navigationSessionProcessingResult)) {
			return processNavigationSessionHasExpiredResult(navigationSessionOptions);
		}else{
			if(NavigationSessionProcessingResult.NAVIGATION_SESSION_ID_IS_MISSING_FROM_URL.equals(navigationSessionProcessingResult)){
				// REDIRECT applies when there are no options or getOnMissingID returns null.
				OnMissingID onMissingID = OnMissingID.REDIRECT;
				if((navigationSessionOptions!=null) && (navigationSessionOptions.getOnMissingID()!=null))
					onMissingID = navigationSessionOptions.getOnMissingID();

				if(OnMissingID.REDIRECT.equals(onMissingID)){
					constructRedirectReply();
					return true;
				}else if(OnMissingID.ERROR.equals(onMissingID)){
					WebContext parentWebContext = webModule.getParentWebContext();
					File stylesheetFile = new File(parentWebContext.getStylesheetsDirectory(), DEFAULT_ON_MISSING_ID_ERROR_STYLESHEET);
					// An empty id is passed because no id exists in the URL for this outcome.
					constructRedirectErrorReply("", "The Navigation Session is missing from URL.", stylesheetFile);
					return true;
				}
			}else{
				if(NavigationSessionProcessingResult.NAVIGATION_SESSION_REWRITING_PATTERN_DOES_NOT_MATCH_THE_URL.equals(navigationSessionProcessingResult)){
					// REDIRECT applies when there are no options or getOnUrlMatchFail returns
					// null.
					OnUrlMatchFail onUrlMatchFail = OnUrlMatchFail.REDIRECT;
					if((navigationSessionOptions!=null) && (navigationSessionOptions.getOnUrlMatchFail()!=null))
						onUrlMatchFail = navigationSessionOptions.getOnUrlMatchFail();

					if(OnUrlMatchFail.REDIRECT.equals(onUrlMatchFail)){
						constructRedirectReply();
						return true;
					}else if(OnUrlMatchFail.ERROR.equals(onUrlMatchFail)){
						WebContext parentWebContext = webModule.getParentWebContext();
						File stylesheetFile = new File(parentWebContext.getStylesheetsDirectory(), DEFAULT_ON_URL_MATCH_FAIL_ERROR_STYLESHEET);
						constructRedirectErrorReply(navigationSessionID, "The rewritting patterns for \""+navigationSessionID+"\" Navigation Session do not match the URL.", stylesheetFile);
						return true;
					}
				}
			}
		}
		
		// could not handle this request
		
		return false;

	}
	
	/**
	 * Tries first to give the client a clone of a session owned by any client, redirecting to the
	 * same location with the clone's id; only when that fails does the OnExpiry option decide the
	 * reply.
	 */
	private boolean processNavigationSessionHasExpiredResult(NavigationSessionOptions navigationSessionOptions) throws MuseProxySerialLimitReachedException{
    	//verify if the navigation session id is valid but 'expired'
        //first, try to give the Client another Navigation Session so that the Client
        //can continue navigation
        int maxSubsequentClients = MuseProxy.getOptions().getInteger("MAX_SUBSEQUENT_CLIENTS");
        // A value of 0 turns cloning off; a negative value clones without any limit, since the
        // limit test below requires a positive maximum.
        if (maxSubsequentClients != 0) {
            String navigationSessionID = (String)processedRequest.getAttribute(Constants.getProperty("MNM_SESSION_KEYWORD"));
            // Unlike the lookup in processRequest, this searches every client session for the id.
            NavigationSession navigationSession =  MuseProxy.getSessionManager().getNavigationSessionFromAnyClientSession(navigationSessionID);

            ClientSession currentClientSession = processedRequest.getSession();
            // Without an owning session or a current client session, control falls through to the
            // OnExpiry handling.
            if ( (navigationSession != null) && (currentClientSession != null) ) {
            	
            	Set<String> clientSessionsCloned = navigationSession.getClientSessionsUsingThisClonedNavigationSession();
            	boolean canCloneSession = true;
            	
                //check if the Client can generate a new session
                boolean currentClientSessionAlreadyInClonedSessions = false;
                // The set of cloning clients belongs to the shared session, so access is
                // synchronised on the set itself.
                synchronized (clientSessionsCloned){
                	currentClientSessionAlreadyInClonedSessions = clientSessionsCloned.contains( currentClientSession.getSessionID() );
				}
                    
                // A client already in the set may always clone again; the limit applies only to
                // newcomers. Example: max 2 with two other clients recorded gives 2 + 1 > 2, so
                // cloning is refused.
                if (currentClientSessionAlreadyInClonedSessions == false) {
                	if ( (maxSubsequentClients > 0) && 
                			(clientSessionsCloned.size() + 1 > maxSubsequentClients) ) {
                		canCloneSession = false;

    					String parentHandlerId = webModule.getParentHandlerId();
    					if ( parentHandlerId == null ) parentHandlerId = "";

                		MuseProxy.log(2, this, "[connection.id="+parentHandlerId+"] Maximum number of clients allowed to navigate on Type 2 links generated by another Client '" + maxSubsequentClients+"' has been reached for the Navigation Session having the '"+navigationSessionID+"' ID.");
                	}
                }
                if (canCloneSession) {
                    //create a new navigation session id which will be inserted into the requested page
                    //we will construct a redirect reply having the new navigation session id
                	String navigationSessionCloneID = currentClientSession.generateNavigationSessionID();
                    NavigationSession navigationSessionClone = null;
                    // A failed clone is only logged; the null clone then leads to the OnExpiry
                    // handling.
                    try {
                    	navigationSessionClone = navigationSession.clone(navigationSessionCloneID);
                    }
                    catch (Exception e) {

    					String parentHandlerId = webModule.getParentHandlerId();
    					if ( parentHandlerId == null ) parentHandlerId = "";
                    	MuseProxy.log(1, this, "[connection.id="+parentHandlerId+"] Cannot clone Navigation Session '" + navigationSessionID + "': " + MuseProxyUtils.getStackTrace(e));
                    }
                    if (navigationSessionClone != null) {
                    	// Recording the client here makes it count toward the limit on later
                    	// checks.
                    	synchronized (clientSessionsCloned){
                    		clientSessionsCloned.add(currentClientSession.getSessionID());
    					}

						//Set NavigationSession.parent as the Client session
                        navigationSessionClone.setParent(currentClientSession);

                        // add the Navigation Session to the client session
                        currentClientSession.addNavigationSession( processedRequest, navigationSessionClone );

                        //log cloning statistic
                        MuseProxy.getStatistics().log(200, this, "289", navigationSessionCloneID, navigationSessionID);

                        //construct a redirect reply
                        String requestedLocation = (String)processedRequest.getAttribute("RequestedLocation");
                        // Swaps every "/keyword=old id" segment for "/keyword=clone id"; for a
                        // keyword K, "/K=abc/page" becomes "/K=xyz/page".
                        String sessionPrefix = "/"+Constants.getProperty("MNM_SESSION_KEYWORD")+"=";
                        requestedLocation = requestedLocation.replace(sessionPrefix+navigationSessionID, sessionPrefix+navigationSessionCloneID);
                        webModule.validateClientSession();
                        constructRedirectReply(requestedLocation);

                        return true;
                    }
                }
            }
        }

		// REDIRECT applies when there are no options or getOnExpiry returns null.
		OnExpiry onExpiry = OnExpiry.REDIRECT;
		if((navigationSessionOptions!=null)&&(navigationSessionOptions.getOnExpiry()!=null))
			onExpiry = navigationSessionOptions.getOnExpiry();

		if(OnExpiry.REDIRECT.equals(onExpiry)){
			constructRedirectReply();
			return true;
		}else if(OnExpiry.ERROR.equals(onExpiry)){
			WebContext parentWebContext = webModule.getParentWebContext();
			File stylesheetFile = new File(parentWebContext.getStylesheetsDirectory(), DEFAULT_ON_EXPIRY_ERROR_STYLESHEET);
			// Uses the field id, which still holds the value read from the request, since the
			// expired path returns before any id is generated.
			constructRedirectErrorReply(navigationSessionID, "The \""+navigationSessionID+"\" Navigation Session is not valid or has expired.", stylesheetFile);
			return true;
		}
		
		return false;

	}

	/**
	 * Sends the client back to NativeSiteURL, the starting point from which a fresh navigation
	 * session id is obtained.
	 */
	private void constructRedirectReply() {
		//the client requested page contains invalid navigation manager info or it has incorrect redirect info
		//so we have to redirect the client to the starting point of all navigation sessions to renew the navigation session id
		String nativeSiteURL = (String)processedRequest.getAttribute("NativeSiteURL");

		constructRedirectReply(nativeSiteURL);
	}

	private void constructRedirectReply(String redirectURL) {

		// With a null target the request URL and Location attribute are left unchanged, and the
		// redirect is built from the request as it is.
		if (redirectURL!=null){
			processedRequest.setURL(redirectURL);
			processedRequest.setAttribute("Location", redirectURL);
		}

		// The web module builds the redirect from the request's URL and Location attribute set
		// above.
		resultReply = webModule.constructRedirectReply(processedRequest);
	}

	private void constructRedirectErrorReply(String navigationSessionId, String defaultMessage, File stylesheetFile){

		// NativeSiteURL serves both as the request URL and as the error page's redirect target; it
		// may be null.
		String customErrorRedirectURL = (String)processedRequest.getAttribute("NativeSiteURL");

		if(customErrorRedirectURL!=null){
			processedRequest.setURL(customErrorRedirectURL);
		}

		// Falls back to the generic proxy error stylesheet when no specific one is given.
		if(stylesheetFile==null){
			WebContext parentWebContext = webModule.getParentWebContext();
			stylesheetFile = new File(parentWebContext.getStylesheetsDirectory(),"ProxyError.xsl");
		}

		// Status 400, tagged with the id of the handler that owns this web context.
		HttpError newHttpError = new HttpError(webModule.getParentWebContext().getParentRequestHandler().getParentHandler().getId(), 400, defaultMessage, stylesheetFile.getAbsolutePath());
		newHttpError.setErrorRedirectURL(customErrorRedirectURL);
		// Exposes the id to the stylesheet; it is empty for the missing-id case.
		newHttpError.addCustomParameter("NAVIGATION_SESSION_ID", navigationSessionId);
		// The error reply is initialised before its content is fetched.
		newHttpError.initHttpErrorReply();
		resultReply = newHttpError.getReplyWithContent();
	}

	/**
	 * Returns null when the request has no client session.
	 */
	private String generateNavigationSessionID(Request request){
		String navigationSessionID = null;
		ClientSession clientSession = request.getSession();
		if (clientSession != null)
			navigationSessionID = clientSession.generateNavigationSessionID();

		return navigationSessionID;
	}

	public NavigationSessionProcessingResult getResult(){
		return navigationSessionProcessingResult;
	}

	/**
	 * Null until processResult has built a reply, and also when it returned false.
	 */
	public Reply getReply(){
		return resultReply;
	}
}
