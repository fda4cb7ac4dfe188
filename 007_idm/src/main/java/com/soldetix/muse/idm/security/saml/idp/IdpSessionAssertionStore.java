/*
 * Keeps SAML assertions in memory, grouped by HTTP session id, instead of in the session's own
 * attributes. Every request-based method reaches the session's inner map through getDataMap and
 * then reads or changes it. Only addMessage passes create=true, so only adding can create a
 * missing session. The inner maps keep insertion order, so removeFirst returns the earliest added
 * assertion still held. cleanupEntriesWithExpiredSessions, called from outside, drops entries
 * whose session is no longer live in the session repository.
 */
package com.soldetix.muse.idm.security.saml.idp;

import com.soldetix.muse.idm.entity.SpringSession;
import com.soldetix.muse.idm.repository.SpringSessionRepository;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.saml.saml2.authentication.Assertion;
import org.springframework.security.saml.spi.DefaultSessionAssertionStore;

public class IdpSessionAssertionStore extends DefaultSessionAssertionStore {

    private static final Logger log = LogManager.getLogger(IdpSessionAssertionStore.class);

    @Autowired
    private SpringSessionRepository springSessionRepository;

    /**
     * Grace period in milliseconds subtracted from the current time in cleanup, so sessions that
     * expired within the last 30 seconds keep their entries.
     */
    public static final int eps = 30000;

    /**
     * The outer key is the HTTP session id; each inner LinkedHashMap maps assertion id to
     * assertion in insertion order.
     */
    private Map<String, Map<String, Assertion>> store = new ConcurrentHashMap<>();

    @Override
    public List<Assertion> getMessages(HttpServletRequest request) {
        return getDataMap(request).values().stream().collect(Collectors.toList());
    }

    protected Map<String, Assertion> getDataMap(HttpServletRequest request) {
        return getDataMap(request, false);
    }

    protected Map<String, Assertion> getDataMap(HttpServletRequest request, boolean create) {
        HttpSession session = request.getSession(create);
        // With no session and create false, callers get an immutable empty map, so lookups and
        // removals return null and size returns zero.
        if (session == null) {

            return Collections.emptyMap();
        }

        synchronized (session) {
            String sessionId = session.getId();
            // This runs whenever a session exists, whatever create says, so even a read for an
            // existing session registers an empty entry for it.
            return store.computeIfAbsent(sessionId, value -> new LinkedHashMap<>());
        }
    }

    @Override
    public boolean hasMessages(HttpServletRequest request) {
        return !getDataMap(request).values().isEmpty();
    }

    @Override
    public Assertion getMessage(HttpServletRequest request, String id) {
        return getDataMap(request).get(id);
    }

    @Override
    public Assertion removeMessage(HttpServletRequest request, String id) {
        return getDataMap(request).remove(id);
    }

    @Override
    public Assertion addMessage(HttpServletRequest request, String id, Assertion assertion) {
        return getDataMap(request, true).put(id, assertion);
    }

    @Override
    public synchronized Assertion removeFirst(HttpServletRequest request) {

        Collection<Assertion> values = getDataMap(request).values();


        Assertion first = null;
        if (values != null && !values.isEmpty()) {

            // Takes the oldest remaining assertion and then removes it by its own id.
            first = values.stream().findFirst().get();
            removeMessage(request, first.getId());
        }

        return first;
    }

    @Override
    public int size(HttpServletRequest request) {

        return getDataMap(request).size();
    }

    public void cleanupEntriesWithExpiredSessions() {

        // Example: with now at 1,000,000 ms the bound is 970,000, so a session with a principal
        // expiring at 980,000 is kept and one expiring at 960,000 is not.
        List<SpringSession> foundSessions = springSessionRepository.findByPrincipalNameIsNotNullAndExpiryTimeGreaterThan(System.currentTimeMillis() - eps);

        Set<String> sessionsIDs = foundSessions.stream().map(s -> s.getSessionId()).collect(Collectors.toSet());

        // Removes every entry whose session id is not in that set, including sessions that have no
        // principal name.
        store.keySet().removeIf(s -> !sessionsIDs.contains(s));
        log.info("Cleaning session entries in the IDP assertion store. Remaining {} session entries.", store.size());
    }

}
