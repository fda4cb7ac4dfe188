package com.soldetix.muse.proxy.session;

import com.soldetix.ice.core.loader.ICEClassLoader;
import com.soldetix.muse.proxy.Constants;
import com.soldetix.muse.proxy.cookie.CookieConfigProcessor;
import com.soldetix.muse.proxy.cookie.SecondaryCookieConfig;
import com.soldetix.muse.proxy.core.Client;
import com.soldetix.muse.proxy.core.Handler;
import com.soldetix.muse.proxy.core.Message;
import com.soldetix.muse.proxy.core.MuseProxy;
import com.soldetix.muse.proxy.core.Request;
import com.soldetix.muse.proxy.util.Cleanable;
import com.soldetix.muse.proxy.util.ICEHttpCookie;
import com.soldetix.muse.proxy.util.MuseProxyServerUtils;
import com.soldetix.muse.proxy.util.ObjectInfo;
import com.soldetix.muse.proxy.util.ProxyCookiesProcessor;
import com.soldetix.muse.proxy.util.serial.MuseProxySerialLimitReachedException;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Vector;

import org.apache.commons.jcs.access.CacheAccess;

/**
 * This is the class that manages the Web client session and their attributes.
*/
public class SessionManager implements Cleanable, ObjectInfo {

    //contains the sessions

    private Hashtable<String, ClientSession> sessions = new Hashtable<String, ClientSession>();

    //contains the temporary sessions until the first attribute/property is added to such a session. When the session's first
    //attribute/property is added the session is moved from temporarySessions to sessions

    private Hashtable<String, ClientSession> temporarySessions = new Hashtable<String, ClientSession>();

    /**
     * Guards both session tables together. Hashtable's own locking only covers single calls, not
     * moves or scans across the two tables.
     */
    private Object sessionsLock = new Object();

    CacheAccess<String, NavigationSession> nsLRU = null;

    RandomSessionIdGenerator rsid = null;

    //contains the WebSocket handlers which are running
    Map<String, List<Handler>> runningHandlers = null;


    /**
    * Creates a new instance of SessionManager.
    */
    public SessionManager(){
        // Registers this manager with the janitor as a Cleanable.
        MuseProxy.getJanitor().add(this);

        MuseProxy.log(4, this, "Started Client Sessions Manager.");

        // generate the main alghorithm used session id 
        rsid = new RandomSessionIdGenerator();

        MuseProxy.log(4, this,
                      "Initializing Session ID Generator...If /dev/random is used on Linux this can block for a while.");

        // The id is thrown away; this call forces the generator to seed here in the constructor,
        // where the log explains a possible block, rather than during the first request.
        rsid.generateId();

        MuseProxy.log(4, this, "Initialized Session ID Generator.");

        runningHandlers = new HashMap<String, List<Handler>>();
    }

    /**
    * Creates a new instance of SessionManager.
    * @param nsLRU the navigation sessions cache
    */
    public SessionManager(CacheAccess<String, NavigationSession> nsLRU) {
        // this() runs first, so nsLRU is still null while the no-argument constructor sets up the
        // generator.
        this();
        this.nsLRU = nsLRU;
    }

    /**
     * Persists the client sessions data
     * <br>
     *@throws <code>IOException</code>
     */
    public void persistSessions() throws java.io.IOException {
        ObjectOutputStream out = null;
        synchronized (sessionsLock) {
            try {
                out = new ObjectOutputStream(new FileOutputStream(MuseProxy.getOptions().getString("TEMPORARY_DIRECTORY") + "/_rwpSessions"));
                // Only the permanent table is written; temporary sessions are not persisted.
                out.writeObject(sessions);
            }
            finally {
                if (out != null) {
                    try {
                        out.close();
                    } catch(IOException ex) {}
                }
            }
        }
    } //end persistSessions

    /**
     * Loads the persisted client sessions data
     * <br>
     * @throws <code>IOException, ClassNotFoundException</code>
     */
    public void loadSessions() throws java.io.IOException, java.lang.ClassNotFoundException {
        ObjectInputStream in = null;
        synchronized (sessionsLock) {
            try {
                in = new MPObjectInputStream(new FileInputStream(MuseProxy.getOptions().getString("TEMPORARY_DIRECTORY") + "/_rwpSessions"));
                // The table reference is replaced wholesale. A file that holds null yields an
                // empty table rather than a null field.
                sessions = (Hashtable<String, ClientSession>)in.readObject();

                if (sessions == null) {
                    sessions = new Hashtable<String, ClientSession>();
                }
            }
            finally {
                if (in != null) {
                    try {
                        in.close();
                    } catch(IOException ex) {}
                }
            }
        }
    } //end loadSessions

    /**
     * Object stream used by loadSessions that can resolve classes from the filter manager's class
     * loader.
     */
    class MPObjectInputStream extends ObjectInputStream {

        ICEClassLoader classLoader = null;

        public MPObjectInputStream(InputStream in) throws java.io.IOException {
            super(in);
            classLoader = MuseProxy.getFilterManager().getClassLoader();
        }

        /**
         * Classes not visible to the default loader, such as filter classes stored in session
         * attributes, are looked up through the filter manager's class loader, without being
         * initialized.
         */
        @Override
        protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException,
                    ClassNotFoundException {
            try {
                return super.resolveClass(desc);
            } catch (ClassNotFoundException ex) {
                return Class.forName(desc.getName(), false, classLoader);
            }
        }
    }

    /**
    * Returns the client session associated with this request. If there is no session 
    * associated with this request, this method returns null and do not create a session.
    * The client session cookies and different configuration specific cookies from the
    * Cookie header will be removed, if specified.
    * @param request the <code>Request</code> for which the <code>ClientSession</code> is requested
    * @return the <code>ClientSession</code> associated with this <code>Request</code>.
    */
    public ClientSession getSession(Request request){
        String cookies = request.getHeaderField("Cookie");

        if (cookies == null) {
            cookies = request.getHeaderField("cookie");
        }

        // The ID cookie is checked only when ID_COOKIE is configured and the request is not marked
        // recursive.
        boolean useCookieID = MuseProxy.getOptions().get("ID_COOKIE")!= null && request.getAttribute("recursive")==null;
        
        // Without a Cookie header no session is looked up or created, and the request is flagged
        // as missing the ID cookie.
        if (cookies == null) {

            if (useCookieID){
                request.setAttribute("MissingCookieID", "true");
            }

            return null;
        }

        //enable the cookie forwarding!
        request.setAttribute("WithCookie", "true");

        ClientSession session = null;

        List<ICEHttpCookie> allCookies = ProxyCookiesProcessor.parseCookieHeader(cookies, null);

        boolean cookieFound = false;

        //remove the Client Session Cookies from the Cookie header on the request if it is present on the current message
        String sessionCookieName = getSessionCookieName();

        String secondarySessionCookieName = CookieConfigProcessor.getSecondarySessionCookieName();

        String currentCookieName;

        for(ICEHttpCookie currentCookie : allCookies){
            currentCookieName = currentCookie.getName();

            if (currentCookieName.equals(sessionCookieName)){
                // This is set even when the value matches no session, so stale session cookies are
                // still stripped before the request is forwarded.
                cookieFound = true;

                synchronized(sessionsLock){


                    session = sessions.get(currentCookie.getValue());

                    // When the same name appears more than once, the first value that maps to a
                    // known session wins. Values that match nothing are skipped and the search
                    // goes on.
                    if(session != null){
                        break;
                    }
                }
            }
        }

        //look for the ClientSession in secondary Client Session Cookie if the session was not found using the primary session cookie
        if(session == null && secondarySessionCookieName != null){

            for(ICEHttpCookie currentCookie : allCookies){
                currentCookieName = currentCookie.getName();

                if (currentCookieName.equals(secondarySessionCookieName)){
                    cookieFound = true;

                    synchronized(sessionsLock){
                        session = sessions.get(currentCookie.getValue());

                        if(session != null){
                            break;
                        }
                    }
                }
            }
        }


        //process the secondary cookie if it is not NULL
        if(cookieFound){

            if(secondarySessionCookieName != null){
                cookies = processSessionCookie(request, cookies, secondarySessionCookieName);
            }

            cookies = processSessionCookie(request, cookies, sessionCookieName);
        }


        //remove ID and other specified cookies from the Cookie header on the request

        String[] remCookie = (String[])MuseProxy.getOptions().get("REMOVE_COOKIES_SPLIT");

        String justCookieName = null;
        String justCookieNameSecond = null;

        // When COOKIE_SUFFIX is set, the unsuffixed base name is used to drop every session cookie
        // variant, and the configured prefix extends this to the secondary variants.
        boolean cookieSuffix = !MuseProxy.getOptions().getRawString("COOKIE_SUFFIX").isEmpty();
        

        if (cookieSuffix) {
            justCookieName = Constants.getProperty("CLIENT_SESSION_COOKIE_NAME");
            
            if(secondarySessionCookieName != null){
                
                String prefix = SecondaryCookieConfig.getConfiguredPrefix();
                
                if(prefix != null){
                    justCookieNameSecond = prefix + justCookieName;
                }
            }
        }

        // MissingCookieID is decided only inside this block. With no removal list and no suffix, a
        // Cookie header that lacks the ID cookie is not flagged.
        if(remCookie != null || justCookieName != null){
            boolean idCookieFound = false;
            String primaryIdCookieName = Constants.getProperty("ID_KEYWORD");
            String secondaryIdCookieName = CookieConfigProcessor.getSecondaryProxyIDCookieName();
            
            // Pairs are split only on "; ". Pairs joined by a bare ";" stay as one element and are
            // matched as a single pair.
            String[] pairs = cookies.split("; ");
            StringBuilder sb = new StringBuilder();
            boolean mod = false;

            boolean first = true;
            boolean remove = false;
            for (int i=0; i < pairs.length; i++) {
                
                // The ID cookie is detected before the removal test, so it counts as present even
                // if it is also in the removal list.
                if(useCookieID && !idCookieFound && (pairs[i].startsWith(primaryIdCookieName+"=")
                        || (secondaryIdCookieName!=null && pairs[i].startsWith(secondaryIdCookieName+"=")))){
                    idCookieFound = true;
                }
                
                remove = false;
                
                // There is no "=" in this test, so every cookie whose name begins with the base
                // session cookie name is dropped, whatever suffix it carries.
                if (justCookieName != null && (pairs[i].startsWith(justCookieName) || (justCookieNameSecond != null && pairs[i].startsWith(justCookieNameSecond)))) {
                    remove = true;
                } else if (remCookie != null) {
                    for(int k=0; k<remCookie.length; k++) {
                        if (pairs[i].startsWith(remCookie[k]+"=")) {
                            remove = true;
                            break;
                        }
                    }
                }
                
                if (remove){
                    mod = true;
                } else {
                    if(first){
                        first = false;
                    } else {
                        sb.append("; ");
                    }

                    sb.append(pairs[i]);
                }
            }

            // The header is rewritten only when at least one pair was dropped. If nothing is left,
            // the header is removed instead of being sent empty.
            if(mod){
                //modify the Cookie header in the request
                if (sb.length() > 0){
                    request.setHeaderField("Cookie", sb.toString());
                }else{
                    request.removeHeaderField("Cookie");
                }
            }
            
            if(useCookieID && !idCookieFound){
                request.setAttribute("MissingCookieID", "true");
            }
            
        }

        if (session != null) {
            MuseProxy.log(8, this, "The request for the \"" +
                    request.getURL() + "\" URL corresponds to Client Session: " + session.getSessionID());

            request.setSession(session);
        }

        return session;
    }

    /**
     * Removes every "name=value" pair for the given name and returns the edited header. The match
     * is a plain substring search, not tied to a pair boundary. For "a=1; S=2; b=3" and name S, it
     * cuts from index 5 through the "; " ending at 10, leaving "a=1; b=3". A pair at the very end
     * leaves the separator before it, so "a=1; S=2" becomes "a=1; ".
     */
    static String processSessionCookie(Request request, String cookies, String sessionCookieName){
        
        int from = cookies.indexOf(sessionCookieName+"=");

        if (from!=-1) {

            int to;

            while( from!=-1){
                to = cookies.indexOf("; ", from);

                if (to == -1) {
                    to = cookies.length();
                }else{
                    to = to + 2;
                }

                cookies = cookies.substring(0, from)+cookies.substring(to);
                // The search restarts at the same index because the string just shrank there, so
                // repeated pairs with the same name are all removed.
                from = cookies.indexOf(sessionCookieName+"=", from);
            }

            // The header is only rewritten when the name was found. A result that is blank after
            // trimming removes the header, but the blank string is still returned to the caller.
            if (!cookies.trim().isEmpty()) {
                request.setHeaderField("Cookie", cookies);
            }else{
                request.removeHeaderField("Cookie");
            }
        }
        
        return cookies;
    }

    /**
    * Creates a new client session and adds it to the temporary client sessions collection.
    * @param message the current <code>Message</code> that will attach the client session cookie to it
    * @return a new client session
    */
    public ClientSession newSession(Message message){
        // New sessions start out temporary; makeSessionPersistent moves them to the permanent
        // table.
        ClientSession session = new ClientSession(rsid.generateId(), nsLRU);

        synchronized(sessionsLock){
            temporarySessions.put(session.getSessionID(), session);
        }

        message.setAttribute("NewClientSessionCreated", "true");

        return session;
    }

    /**
    * Gets the client session's cookie name. This name contains the CLIENT_SESSION_COOKIE_NAME
    * and COOKIE_SUFFIX configuration's parameters.
    * @return the client session's cookie name.
    */
    public static String getSessionCookieName(){
        // This is the base name followed by the raw suffix, so base "S" and suffix "_a" give
        // "S_a". An empty suffix leaves the base name alone.
        return Constants.getProperty("CLIENT_SESSION_COOKIE_NAME")+
                MuseProxy.getOptions().getRawString("COOKIE_SUFFIX");
    }

    /**
    * Gets the client session timeout. The value is obtained from the current proxy configuration (
    * the WEB_CLIENT_SESSION_TIMEOUT parameter).
    * @return the client session timeout.
    */
    public long getTimeout(){
        return MuseProxy.getOptions().getLong("WEB_CLIENT_SESSION_TIMEOUT");
    }

    /**
     * Cleans the expired client sessions
     */
    @Override
    public void clean(){

        List<Object> removedClientSessionIDs = new ArrayList<Object>();
        List<ClientSession> removedClientSessionsValues = new ArrayList<ClientSession>();
        List<ClientSession> remainedClientSessions = new ArrayList<ClientSession>();

        Object currentKey = null;
        ClientSession currentClientSession = null;

        // Expired sessions are only collected and unlinked while holding the lock. expireSession
        // and the handler cleanup run after the lock is released, so they do not block lookups.
        synchronized(sessionsLock){
            Enumeration<String> keys = sessions.keys();

            while(keys.hasMoreElements()) {

                currentKey = keys.nextElement();
                currentClientSession = null;

                if (currentKey != null) {
                    currentClientSession = sessions.get(currentKey);
                }

                if (currentClientSession != null && currentClientSession.hasExpired()) {
                    removedClientSessionIDs.add(currentKey);
                    removedClientSessionsValues.add(currentClientSession);
                }else{
                    remainedClientSessions.add(currentClientSession);
                }

            }

            keys = null;

            int removedSessionIDsSize = removedClientSessionIDs.size();

            for(int i = 0; i < removedSessionIDsSize ; i++){
                currentKey = removedClientSessionIDs.get(i);
                sessions.remove(currentKey);
            }
        }

        int removedClientSessionsValuesSize = removedClientSessionsValues.size();

        for(int i = 0; i < removedClientSessionsValuesSize  ; i++){
            currentClientSession = removedClientSessionsValues.get(i);

            currentClientSession.expireSession();


            // if running handlers with the current session id remove them

            List<Handler> remHandler = new ArrayList<Handler>();
            
            // Handler lists are detached under the runningHandlers monitor and cleaned outside it,
            // so clean4WS never runs while that monitor is held.
            synchronized(runningHandlers) {
                if(runningHandlers.containsKey(currentClientSession.getSessionID())){
                    List<Handler> lh = runningHandlers.remove(currentClientSession.getSessionID());
                    if(lh != null ) {
                        remHandler.addAll(lh);
                    }
                }
            }
            
            for(Handler handler : remHandler) {
                try {
                    handler.clean4WS();
                }catch(Throwable t){
                    MuseProxy.log(2, this,
                            "Exception encountered while destroying the WebSocket handler for \"" + currentClientSession.getSessionID() +
                                    "\" Client Session: " + MuseProxyServerUtils.getStackTrace(t));
                }
            }

            MuseProxy.log(4, this, "Dumping expired Client Session: \"" + currentClientSession.getSessionID() + "\".");
            MuseProxy.getStatistics().log(200, this, "282", currentClientSession.getSessionID());
        }

        // clean the remaining (not expired) client sessions
        for (ClientSession clientSession : remainedClientSessions) {
            // Sessions that have not expired still get their own clean pass.
            clientSession.clean();
        }



        int cleanedObjects = removedClientSessionsValues.size();

        if(cleanedObjects > 0){
            StringBuilder message = new StringBuilder("Cleaned ");

            if(cleanedObjects == 1){
                message.append("1 expired Client Session.");
            }else{
                message.append(cleanedObjects);
                message.append(" expired Client Sessions.");
            }

            message.append(" Remained ");

            // This count is read outside the lock, so it is only a snapshot.
            long remainedObjects = (long)sessions.size();

            if(remainedObjects == 1){
                message.append("1 Client Session.");
            }else{
                message.append(remainedObjects);
                message.append(" Client Sessions.");
            }

            MuseProxy.log(4, this, message.toString());
            MuseProxy.getStatistics().log(200, this, "283", ""+cleanedObjects, ""+remainedObjects);
        }

        currentKey = null;
        currentClientSession = null;
        removedClientSessionIDs = null;
        removedClientSessionsValues = null;

        // Temporary sessions are swept last. Expired ones are simply dropped, with no
        // expireSession call and no log entry.
        cleanTemporarySessions();
    }


    /**
     * Cleans the temporary expired client sessions
     */
    private void cleanTemporarySessions(){

        List<Object> removedClientSessionIDs = new ArrayList<Object>();
        List<ClientSession > removedClientSessionsValues = new ArrayList<ClientSession>();

        Object currentKey = null;
        ClientSession currentClientSession = null;

        synchronized(sessionsLock){
            Enumeration<String> keys = temporarySessions.keys();

            while(keys.hasMoreElements()) {

                currentKey = keys.nextElement();
                currentClientSession = null;

                if (currentKey != null) {
                    currentClientSession = temporarySessions.get(currentKey);
                }

                if (currentClientSession != null && currentClientSession.hasExpired()) {
                    removedClientSessionIDs.add(currentKey);
                    removedClientSessionsValues.add(currentClientSession);
                }
            }

            keys = null;

            int removedSessionIDsSize = removedClientSessionIDs.size();

            for(int i = 0; i < removedSessionIDsSize ; i++){
                currentKey = removedClientSessionIDs.get(i);
                temporarySessions.remove(currentKey);
            }
        }

        currentKey = null;
        currentClientSession = null;
        removedClientSessionIDs = null;
        removedClientSessionsValues = null;
    }

    /**
    *  Gets the client sessions stored in the current <code>SessionManager</code>.
    *  @return the client sessions stored in the current <code>SessionManager</code>.
    */
    public Hashtable<String, ClientSession> getSessions(){
        // This returns the live table, not a copy. Compound access must synchronize on
        // getSessionsLock(), and loadSessions replaces the table, which leaves earlier references
        // pointing at the old one.
        return this.sessions;
    }

    /**
    *  Implements <code>ObjectInfo</code> interface's method.
    *  <br>Prints the stored client session ids.
    */
    @Override
    public void appendObjectInfo(StringBuilder details){

        Vector<String> clientSessionsIdsVector = null;

        synchronized(sessionsLock){
            if(sessions != null){
                clientSessionsIdsVector = new Vector<String>();
                Enumeration<String> keys = sessions.keys();

                while (keys.hasMoreElements()) {
                    clientSessionsIdsVector.add(keys.nextElement());
                }
            }
        }

                
        if(clientSessionsIdsVector != null){
            details.append("client sessions:\n");

            for(String key : clientSessionsIdsVector){
                details.append("\t" + key + "\n");
            }
        }

        details.append("timeout: " + getTimeout() + "\n");
    }

    /**
    * Invalidates the <code>ClientSession</code> with the specified id by
    * calling <code>expireSession()</code> from <code>ClientSession</code>
    * @param clientSessionId the id of the <code>ClientSession</code> to destroy
    */
    public void destroyClientSession(String clientSessionId) {
        // The lookup does not take sessionsLock and relies on Hashtable's own per-call
        // synchronization.
        ClientSession clientSession = sessions.get(clientSessionId);

        if(clientSession != null){

            try {

                // A failure while expiring is logged, and the session is still removed from the
                // table below.
                clientSession.expireSession();

                // if running handlers with the current session id remove them
    
                List<Handler> remHandler = new ArrayList<Handler>();
                
                synchronized(runningHandlers) {
                    if(runningHandlers.containsKey(clientSessionId)){
                        List<Handler> lh = runningHandlers.remove(clientSessionId);
                        if(lh != null ) {
                            remHandler.addAll(lh);
                        }
                    }
                }
                
                for(Handler handler : remHandler) {
                    try {
                        handler.clean4WS();
                    }catch(Throwable t){
                        MuseProxy.log(2, this,
                                "Exception encountered while destroying the WebSocket handler for \"" + clientSessionId +
                                        "\" Client Session: " + MuseProxyServerUtils.getStackTrace(t));
                    }
                }
                
            }catch(Exception ex){
                MuseProxy.log(1, this,
                              "Errors encountered while destroying the \"" + clientSessionId + "\" Client Session: " +
                              MuseProxyServerUtils.getStackTrace(ex));
            }

            synchronized(sessionsLock){
                sessions.remove(clientSessionId);
            }

            MuseProxy.log(4, this, "Destroyed the Client Session with ID: \"" + clientSessionId + "\".");
            MuseProxy.getStatistics().log(200, this, "282", clientSessionId);
        }
    }

    /**
     * Gets a navigation session created on another client session (based only on the navigation session identifier)
     * @param navigationSessionID the navigation session identifier
     * @return the navigation session, or null if the navigation session doesn't exists on any available client session
     */
    public NavigationSession getNavigationSessionFromAnyClientSession(String navigationSessionID, boolean updateLastAccessedTime) {

        //collect all clientSessions from secured clientSessions block
        Hashtable<String, ClientSession> collectedSessions = new Hashtable<String, ClientSession>();

        // The table is copied while holding the lock, and the search runs on the copy. When
        // several client sessions hold the id, the one returned depends on Hashtable iteration
        // order.
        synchronized(sessionsLock) {
            for(String clientSessionId : this.sessions.keySet()) {
                collectedSessions.put(clientSessionId, this.sessions.get(clientSessionId));
            }
        }

        // iterate every collected session and try  to find the navigation session with the specified id
        ClientSession currentClientSession = null;

        for(String clientSessionId : collectedSessions.keySet()) {
            currentClientSession = collectedSessions.get(clientSessionId);

            NavigationSession navigationSession = currentClientSession.getNavigationSession(navigationSessionID, updateLastAccessedTime);

            if(navigationSession != null) {
                return navigationSession;
            }
        }

        return null;
    }

    /**
     * True when navigation sessions are kept in their client sessions rather than in the cache.
     */
    public boolean isMemoryStorage() {
        return nsLRU == null;
    }

    /**
     * Test if the client session specified by the sessionID is a temporary one.<br> Temporary means that the client 
     * session is still in the temporary collection and has not been moved to the permanent client sessions collection.
     * @param sessionID the client session's identifier
     * @return true if the client session is in the temporary collection
     */
    public boolean isSessionTemporary(String sessionID) {
        // A null or empty id is never looked up and reports false.
        if(sessionID == null || sessionID.isEmpty()){
            return false;
        }

        ClientSession clientSession = null;

        synchronized (sessionsLock) {
            clientSession = temporarySessions.get(sessionID);

            return (clientSession != null);
        }
    }

    
    /**
     * Test if the client session specified by the sessionID is a persistent one.<br> Persistent means that the client 
     * session is present in the permanent client sessions collection.
     * @param sessionID the client session's identifier
     * @return true if the client session is in the permanent collection
     */
    public boolean isSessionPersistent(String sessionID) {
        if(sessionID == null || sessionID.isEmpty()){
            return false;
        }

        ClientSession clientSession = null;

        synchronized (sessionsLock) {
            clientSession = sessions.get(sessionID);

            return (clientSession != null);
        }
    }
    
    /**
     * Moves the client session from the temporary collection of client sessions to the permanent one 
     * (only if client sessions limit restrictions measured from serial point of view are not reached)
     * @param sessionID the client session's id
     * @param message the current message (used to obtain the connection id and client address for statistics).
     * @throws MuseProxySerialLimitReachedException if client sessions limit restrictions measured from serial point of 
     * view are reached and the client session was not moved to the permanent collection 
     */
    public void makeSessionPersistent(String sessionID, Message message) throws MuseProxySerialLimitReachedException {
        if(sessionID == null || sessionID.isEmpty()){
            return;
        }

        //serial's limitations
        int currentClientSessionsNumber = getSessions().size();

        int maxClientSessionsNumber = MuseProxy.getMuseProxySerial().getMaxClientSessions();

        //client sessions limit reached case
        if (maxClientSessionsNumber != -1 && currentClientSessionsNumber >= maxClientSessionsNumber) {   
            throw  new MuseProxySerialLimitReachedException(4, ""+maxClientSessionsNumber);
        }

        synchronized (sessionsLock) {
            ClientSession clientSession = temporarySessions.remove(sessionID);

            //if the client session doesn't exist in the temporary collection it will not be added 
            //to persistent collection of sessions
            if(clientSession == null){
                // An id that is not temporary, whether unknown or already permanent, adds nothing
                // and logs no statistics.
                return;
            }

            sessions.put(sessionID, clientSession);
        }
        
        MuseProxy.getStatistics().getServerIPsStatistics().increaseTotalClientSessionsNr(1L);
        
        String connectionId = "";
        String clientIpAddress = "";

        if(message != null && message.getHandler() != null){
            connectionId = message.getHandler().getId();

            Client client = message.getHandler().getClient();
            
            // The client address is filled in only when a socket and an address are both present;
            // otherwise an empty string is logged.
            if(client != null && client.getSocket() != null && client.getInetAddress() != null){
               clientIpAddress = client.getInetAddress().getHostAddress();    
            }
        }
        
        MuseProxy.getStatistics().log(200,
                                      this, 
                                      "280",
                                      connectionId, //handler
                                      sessionID, //session id
                                      clientIpAddress, //client ip address
                                      ""+sessions.size()); //client sessions number
    }

    /**
     * Removes the client session from temporary collection without adding it to permanent collection.
     * @param sessionID the client session's id
     */
    public void removeTemporarySession(String sessionID){
        if(sessionID == null || sessionID.isEmpty()){
            return;
        }

        synchronized (sessionsLock) {
            temporarySessions.remove(sessionID);
        }
    }
    
    /**
     * Gets the lock object used to synchronize the access to the client sessions' data stored in this
     * <code>SessionManager</code>'s instance.
     * @return the lock object of the client sessions' data.
     */
    public Object getSessionsLock(){
        return sessionsLock;
    }

    static class RandomSessionIdGenerator {

        private static final String RANDOM_NUM_GENERATOR_ALGORITHM_NAME = "SHA1PRNG";

        private Random random;

        public RandomSessionIdGenerator() {
            try {
                // SHA1PRNG is requested by name; if the platform lacks it, the default
                // SecureRandom is used instead.
                this.random = SecureRandom.getInstance(RANDOM_NUM_GENERATOR_ALGORITHM_NAME);
            } catch(NoSuchAlgorithmException e) {
                this.random = new SecureRandom();
            }
        }

        public String generateId() {

            long nr = this.random.nextLong();

            // A negative value prints in base 36 with a leading '-'; that sign is swapped for '0'
            // so ids use only digits and lowercase letters. Positive values never print with a
            // leading zero (apart from 0 itself), so the two halves stay distinct: -35 gives "-z"
            // and becomes "0z", while 35 gives "z". Ids are at most 13 characters, or 14 for
            // negatives.
            if (nr<0) {
                StringBuilder ret = new StringBuilder(Long.toString(nr, 36));
                ret.replace(0,1,"0");
                return ret.toString();
            } else
                return Long.toString(nr, 36);
        }
    }

    /**
     * Lists are created on first use. The same handler can be added more than once.
     */
    public void addToRunningHandlers(String clientSessionID, Handler handler) {
        synchronized(runningHandlers) {
            List<Handler> list = runningHandlers.get(clientSessionID);
            if(list == null) {
                list = new ArrayList<Handler>();
                runningHandlers.put(clientSessionID, list);
            }
            list.add(handler);
        }
    }

    public void removeFromRunningHandlers(String clientSessionID, Handler handler) {
        synchronized(runningHandlers) {
            List<Handler> list = runningHandlers.get(clientSessionID);
            if(list != null) {
                if(list.remove(handler)) {
                    // The key is dropped once its list empties, so containsKey in clean and
                    // destroyClientSession only sees sessions with live handlers.
                    if(list.size() == 0) {
                        runningHandlers.remove(clientSessionID);
                    }
                }
            }
        }
    }
    
    public void deleteClientSessions(String applicationID, String userName){
        List<String> sessionsID = new ArrayList<String>();
        
        synchronized(sessionsLock) {
            
            Map.Entry<String,ClientSession> entry ;
            ClientSession clientSession ;
            String sessionUserName, sessionWebContextIdentifier;
            
            // Matches are only collected while the lock is held. destroyClientSession removes
            // entries from sessions, so calling it inside this loop would modify the table during
            // iteration.
            for(Iterator<Map.Entry<String,ClientSession>> it = this.sessions.entrySet().iterator(); it.hasNext();){
                entry = it.next();
                clientSession = entry.getValue();
                // Both properties are read from the "" namespace. A session missing either
                // property never matches.
                sessionUserName = (String)clientSession.getProperty("", "logUserID");
                sessionWebContextIdentifier = (String)clientSession.getProperty("", "webContextIdentifier");
                if(sessionUserName != null && sessionWebContextIdentifier != null 
                        && sessionUserName.equals(userName) && sessionWebContextIdentifier.equals(applicationID)){
                    sessionsID.add(entry.getKey());
                }
            }

        }
        
        for(String sessionID : sessionsID) {
            destroyClientSession(sessionID);
        }
        
    }

}
