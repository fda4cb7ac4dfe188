/*
 * Keeps the set of live client connection handlers in one shared, locked vector and updates
 * per-server-IP connection and request counters as handlers are registered, updated and
 * unregistered. Registering with the janitor in the constructor lets the janitor call clean(),
 * which unregisters and cleans handlers that have spent too long reading a request.
 * destroyConnection removes a single handler by id in the same order and then hands it to the
 * pool. Static helpers build connection ids from ThreadLocalRandom, or from a counter hashed with
 * the server name when that class cannot be loaded.
 */
package com.soldetix.muse.proxy.monitor;

import com.soldetix.muse.proxy.core.Handler;
import com.soldetix.muse.proxy.core.MuseProxy;
import com.soldetix.muse.proxy.core.Server;
import com.soldetix.muse.proxy.util.Cleanable;
import com.soldetix.muse.proxy.util.MuseProxyServerUtils;
import com.soldetix.muse.proxy.util.ObjectInfo;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.Vector;

public class HandlersMonitor implements Monitor, ObjectInfo, Cleanable {

    /* counter used to compose the fallback unique ids */
    private static long idCount = 0; 

    /* vector of handlers under control of HandlersMonitor*/
    Vector<Handler> handlers = new Vector<Handler>(100); 
   
    /* Constructor */
    public HandlersMonitor() {
        MuseProxy.getJanitor().add(this);
        MuseProxy.log(4, this , "Started Handlers Cleaner.");
    }
    
    /* registers a handler to be monitored */
    public void register(Handler h) {
        boolean code = false;
        synchronized(handlers) {
            // The contains check stops a handler being added twice, so its server IP's total and
            // active counters rise only once per registration.
            if (!handlers.contains(h)) {
                handlers.addElement(h);
                code = true;

                String serverIP = h.getServerIP();
                MuseProxy.getStatistics().getServerIPsStatistics().increaseTotalConnectionsNr(serverIP, 1);
                MuseProxy.getStatistics().getServerIPsStatistics().increaseActiveConnectionsNr(serverIP, 1);
            }
        }
        
        // Logging happens after the lock is released, so the vector stays locked only for the list
        // change and the counters; the size logged may already reflect later changes.
        if (code) {
            MuseProxy.log(4, this, "[connection.id="+h.getId()+"] Connection established.");
            MuseProxy.getStatistics().log(100,
                                          this,
                                          "110",
                                          h.getId(),
                                          h.getServerIP(),
                                          h.getSourceIP(),
                                          ""+h.getSourcePort(),
                                          ""+handlers.size());   
        }
    }

    /* unregister monitored handler */
    public void unregister(Handler h) {
        boolean code = false;
        synchronized(handlers) { 
            // removeElement returns false for a handler that is not listed, so a second
            // unregister, such as clean followed by destroyConnection, does not lower the active
            // count again. The total connections count is never lowered.
            if (handlers.removeElement(h)) {
                code = true;

                String serverIP = h.getServerIP();
                MuseProxy.getStatistics().getServerIPsStatistics().decreaseActiveConnectionsNr(serverIP, 1);
            }
        }

        if (code) {
            int requestsServed = h.getRequestsServed();

            // Chooses the singular wording when exactly one request was served.
            if (requestsServed == 1) {
                MuseProxy.log(4, this, 
                                                            "[connection.id="+h.getId()+"] Removed the connection with Client(browser) from the list of managed connections. Served 1 request on this connection.");
            } else {
                MuseProxy.log(4, this, 
                                                            "[connection.id="+h.getId()+"] Removed the connection with Client(browser) from the list of managed connections. Served "+requestsServed+" requests on this connection.");
            }
            MuseProxy.getStatistics().log(100,
                                          this,
                                          "190",
                                          h.getId(),
                                          ""+requestsServed,
                                          ""+handlers.size());
        }
    }
    
    public void update(Handler h) {
        String serverIP = h.getServerIP();

        // Each flag makes its counter change happen at most once until the handler sets that flag
        // back to false. If both flags start false, active requests rise by 1 and then fall by 1,
        // while total requests rise by 1.
        if (!h.isRequestReported()) {
            MuseProxy.getStatistics().getServerIPsStatistics().increaseActiveRequestsNr(serverIP, 1);
            MuseProxy.getStatistics().getServerIPsStatistics().increaseTotalRequestsNr(serverIP, 1);
            h.setRequestReported(true);
        }
    
        if (!h.isRequestServedReported()) {
            MuseProxy.getStatistics().getServerIPsStatistics().decreaseActiveRequestsNr(serverIP, 1);
            h.setRequestServedReported(true);
        }

    }

    public Enumeration<Handler> enumerate() {
        Enumeration enumeration;
        // The enumeration reads the live vector rather than a copy, so a caller walking it should
        // hold the handlers lock, as destroyConnection does.
        synchronized(handlers) {
            enumeration = handlers.elements();
        }
        return enumeration;
    }

    /* clean the slow connections */
    public void clean() {
        /* 1000000 - conversion factor from milliseconds to nanoseconds */
        long clientRequestTimeout = 1000000 * getClientRequestTimeout(); 
        // The timeout option is in milliseconds and is converted to nanoseconds; for example,
        // 30000 becomes 30,000,000,000. Comparing differences of nanoTime values stays correct
        // even if the counter wraps.
        long currentNano = System.nanoTime();

        /* list of handlers to be cleaned */
        List<Handler> handlersToBeCleaned = new ArrayList<Handler>();
        synchronized(handlers) {
            Iterator<Handler> iterator = handlers.iterator();
            Handler h;
            while(iterator.hasNext()) {
                h = iterator.next();
                // Only a handler that is still reading a request and has been idle longer than the
                // timeout since its last recorded time is selected.
                if (h.isReadingRequest() && (currentNano - h.getLastNano() > clientRequestTimeout)) { 
                    handlersToBeCleaned.add(h);
                }
            }
        }
        
        /*remove the slow handlers from the active handlers monitored*/
        Handler h;
        // Handlers are gathered under the lock and handled after it is released, so their clean
        // calls run without holding the vector. Each one is unregistered before it is cleaned, so
        // its counters are updated first.
        for(int i=0; i<handlersToBeCleaned.size(); i++) {
            h = handlersToBeCleaned.get(i);
            unregister(h);
        }
        
        /*just call the clean of this handlers*/
        for(int i=0; i<handlersToBeCleaned.size(); i++) {
            h = handlersToBeCleaned.get(i);
            h.clean();
        }
        
        int cleanedObjects = handlersToBeCleaned.size();
        if (cleanedObjects > 0 ) {
            StringBuilder message = new StringBuilder("Cleaned ");
            if (cleanedObjects == 1) {
                message.append("1 slow connection with Client(browser).");
            } else {
                message.append(cleanedObjects);
                message.append(" slow connections with Clients(browsers).");            
            }
            
            message.append(" Remained ");
            // The count is read after the removals, so it gives the connections that remain.
            long remainedObjects = getConnectionsNr();
            if (remainedObjects == 1) {
                message.append("1 connection with Client(browser).");
            } else {
                message.append(remainedObjects);
                message.append(" connections with Clients(browsers).");
            }
            
            MuseProxy.log(4, this, message.toString());
            MuseProxy.getStatistics().log(100,
                                          this,
                                          "191",
                                          ""+cleanedObjects,
                                          ""+remainedObjects);
           
        }    
    }

    /** Returns the client keep-alive interval */
    public int getClientKeepAliveInterval() {
        // The option is read again on every call, so changes made at runtime take effect without a
        // restart.
        return MuseProxy.getOptions().getInteger("KEEP_ALIVE_INTERVAL");
    }

    /** Returns the client request timeout for this server */
    public long getClientRequestTimeout() {
        return MuseProxy.getOptions().getLong ("REQUEST_TIMEOUT");
    }

    /**
     * Appends to a'StringBuilder' specific object info
     *
     * @param details a'StringBuilder' to append object info to
    */
    public void appendObjectInfo(StringBuilder details) {
        // The lock keeps the list stable while it is written out, so the size and the indexes stay
        // valid throughout the loop.
        synchronized(handlers) {
            details.append("handlers:\n");
            int handlerSize = handlers.size();
            Handler currentHandler;
            for (int i=0; i<handlerSize; i++) {
                currentHandler = handlers.get(i);
                details.append("\t[id=" + currentHandler.getId()+"] "+currentHandler+"\n");
            }
        }
    }   

    public long getConnectionsNr(){
        return handlers.size();
    }

    /* generates an id from the short md5 sum of the server and a counter */
    public synchronized static String generateUniqueIDOld(Handler h) {
        // The static synchronized method guards idCount, so each caller gets a different counter
        // value. A null server leaves only the counter; with server text "S" and count 7, "S7" is
        // hashed.
        Server server = h.getServer();
        String uniqueID = (server != null ? server.toString() : "") + idCount++;
         
        return MuseProxyServerUtils.shortMD5sum(uniqueID);
    }
    
    
  static {
     // Runs once when the class loads, so the first generateUniqueID call does not also pay for
     // the warm-up.
     initRandom();  
  }
    
  public static String generateUniqueID(Handler h) {  
    /* uses ThreadLocalRandom when available, otherwise the md5 based id */
    try {
        
        // The class is loaded by reflection, and any Throwable, including a missing class, falls
        // back to the hashed counter id. toHexString drops leading zeros, so the value 0xAB gives
        // "AB". The upper-casing uses the ROOT locale so it does not depend on the default locale.
        Random tlr = (Random)Class.forName("java.util.concurrent.ThreadLocalRandom").getMethod("current")
        .invoke(null);

        return Long.toHexString(tlr.nextLong()).toUpperCase(Locale.ROOT);
       
    } catch (Throwable t) {
        return generateUniqueIDOld(h);
    }
  } 
  
  
  public static void initRandom() {  
    
    try {

        // Failures are ignored; generateUniqueID tries the lookup again and falls back on its own.
        Random tlr = (Random)Class.forName("java.util.concurrent.ThreadLocalRandom").getMethod("current")
        .invoke(null);

        /* to warm up tlr */
        tlr.nextLong();
       
    } 
    catch (Throwable t) {
    }
  }
  
  
   public void destroyConnection(String handlerId){
       Handler toDestroy=null;
        // The lock is held while the live enumeration is walked; enumerate locks the same object
        // again, which Java's reentrant monitors allow. If two handlers share the id, the last one
        // found is destroyed.
        synchronized(handlers) {
            Enumeration<Handler> e=enumerate();
            while(e.hasMoreElements()){
                Handler handler=e.nextElement();
                String id=handler.getId();
                if(id.equals(handlerId))
                    toDestroy=handler;
            }       
        }
        // The handler is unregistered, then cleaned, and only then passed to the pool to be
        // destroyed; an unknown id does nothing.
        if(toDestroy!=null){
            unregister(toDestroy);
            toDestroy.clean();
            MuseProxy.getPool().destroy(toDestroy); 
        }
   }
}
