/*
 * Moves the session UID, carried in a request attribute, into the request's navigation session
 * under the "UID" property. It also refreshes the last access time of a matching entry in a table
 * shared by every instance. Requests without the attribute pass through untouched.
 */
package com.soldetix.muse.proxy.filter.uid;

import com.soldetix.muse.proxy.core.FilterException;
import com.soldetix.muse.proxy.core.Handler;
import com.soldetix.muse.proxy.core.MuseProxy;
import com.soldetix.muse.proxy.core.Prefs;
import com.soldetix.muse.proxy.core.Request;
import com.soldetix.muse.proxy.core.RequestFilter;
import com.soldetix.muse.proxy.session.NavigationSession;

import java.util.Hashtable;

public class MuseUIDFilter implements RequestFilter {

    private Handler handler;

    private Prefs prefs = null;

    /**
     * Static, so one table, keyed by UID, serves all filter instances. This filter only updates
     * entries it finds here and never adds any.
     */
    private static Hashtable<String, UIDInfo> UIDInfos = new Hashtable<String, UIDInfo> ();

    /**
     * Stores the UID received with the request in the navigation session.
     */
    @Override
    public void filter (Request request) throws FilterException {
        NavigationSession navigationSession = request.getNavigationSession ();

        // Stays empty when no handler is set; it is used only in log messages.
        String connId = "";
        if (handler != null) {
            connId = handler.getId ();
        }

        String uid = (String) request.getAttribute ("SESSION_UID_PARAMETER");
        // if the UID was not received from the client, then return
        if (uid == null) {
            return;
        }

        UIDInfo uidInfo = getUIDInfos ().get (uid);
        if (uidInfo != null) {
            uidInfo.setLastAccessedTime (System.currentTimeMillis ());
        }

        // remove the UID attribute from the request
        request.removeAttribute ("SESSION_UID_PARAMETER");

        // By now the attribute is gone from the request, whether or not a session exists.
        if (navigationSession != null) {
            String navigationSessionUID = (String) navigationSession.getProperty ("UID", true);

            // Writes the property only when it differs, so a repeated UID just logs at level 8.
            if ((navigationSessionUID != null) && (navigationSessionUID.equals (uid))) {
                MuseProxy.log (8, this,
                        "[connection.id=" + connId + "] The Navigation Session \"" +
                        navigationSession.getSessionID (true) + "\" already contains the UID \"" +
                        uid + "\".");
            } else {
                navigationSession.setProperty ("UID", uid);
                MuseProxy.log (8, this, "[connection.id=" + connId + "] Added the UID \"" +
                        uid + "\" to the Navigation Session \"" + navigationSession.getSessionID (true) + "\".");
            }
        }
    }

    @Override
    public void setPrefs (Prefs prefs) {
        this.prefs = prefs;
    }

    public static Hashtable<String, UIDInfo> getUIDInfos () {
        return UIDInfos;
    }

    @Override
    public void setHandler (Handler handler) {
        this.handler = handler;
    }
}
