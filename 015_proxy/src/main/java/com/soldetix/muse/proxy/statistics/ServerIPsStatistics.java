/*
 * Keeps running counters that other proxy code updates as connections, requests and traffic
 * happen, keyed by server IP and counter name in one flat map. Counters are created on their first
 * update and read as 0 before that; all updates are atomic adds, so concurrent handlers need no
 * extra locking. Session totals are plain proxy-wide counters, while the number of active
 * navigation sessions is computed on request from the session manager instead of being counted.
 */
package com.soldetix.muse.proxy.statistics;

import com.soldetix.muse.proxy.core.MuseProxy;
import com.soldetix.muse.proxy.session.ClientSession;
import com.soldetix.muse.proxy.session.SessionManager;
import com.soldetix.muse.proxy.util.ConnectionType;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Counters per server IP (connections, requests, traffic) and for the whole proxy (client and
 * navigation sessions).
 */
public class ServerIPsStatistics {

    private final Map<String, AtomicLong> counters = new ConcurrentHashMap<String, AtomicLong>();
    private final AtomicLong totalClientSessions = new AtomicLong();
    private final AtomicLong totalNavigationSessions = new AtomicLong();

    private AtomicLong counter(String serverIP, String name) {
        // computeIfAbsent creates the counter at most once per key even when threads race, so no
        // increment is lost to a replaced AtomicLong.
        return counters.computeIfAbsent(serverIP + "|" + name, k -> new AtomicLong());
    }

    /**
     * The value of a counter ("activeConnections", "totalRequests", "trafficInCLIENT", ...) of a
     * server IP.
     */
    public long get(String serverIP, String name) {
        // A plain lookup, so reading never adds an entry; an unknown IP or name gives 0.
        AtomicLong value = counters.get(serverIP + "|" + name);
        return value == null ? 0 : value.get();
    }

    public void increaseActiveConnectionsNr(String serverIP, int n) {
        counter(serverIP, "activeConnections").addAndGet(n);
    }

    public void decreaseActiveConnectionsNr(String serverIP, int n) {
        // Adds -n to the counter increaseActiveConnectionsNr raises, so the value stays meaningful
        // only when every increase is paired with a decrease of the same n.
        counter(serverIP, "activeConnections").addAndGet(-n);
    }

    public void increaseTotalConnectionsNr(String serverIP, int n) {
        counter(serverIP, "totalConnections").addAndGet(n);
    }

    public void increaseActiveRequestsNr(String serverIP, int n) {
        counter(serverIP, "activeRequests").addAndGet(n);
    }

    public void decreaseActiveRequestsNr(String serverIP, int n) {
        counter(serverIP, "activeRequests").addAndGet(-n);
    }

    public long getActiveRequestsNr(String serverIP) {
        return get(serverIP, "activeRequests");
    }

    public void increaseTotalRequestsNr(String serverIP, int n) {
        counter(serverIP, "totalRequests").addAndGet(n);
    }

    public void addTrafficIn(String serverIP, ConnectionType connectionType, long bytes) {
        // The enum name forms the counter name, for example CLIENT gives "trafficInCLIENT".
        counter(serverIP, "trafficIn" + connectionType).addAndGet(bytes);
    }

    public void addTrafficOut(String serverIP, ConnectionType connectionType, long bytes) {
        counter(serverIP, "trafficOut" + connectionType).addAndGet(bytes);
    }

    public void increaseTotalClientSessionsNr(long n) {
        totalClientSessions.addAndGet(n);
    }

    public void increaseTotalNavigationSessionsNr(long n) {
        totalNavigationSessions.addAndGet(n);
    }

    /**
     * The navigation sessions held now by all client sessions.
     */
    public long getActiveNavigationSessionsNr() {
        SessionManager sessionManager = MuseProxy.getSessionManager();
        // With no session manager the count is 0.
        if (sessionManager == null) {
            return 0;
        }
        long count = 0;
        // Walks every client session on each call, so the cost grows with the number of sessions,
        // and the sum can mix before and after states if sessions change meanwhile.
        for (ClientSession session : sessionManager.getSessions().values()) {
            count += session.getNSSize();
        }
        return count;
    }
}
