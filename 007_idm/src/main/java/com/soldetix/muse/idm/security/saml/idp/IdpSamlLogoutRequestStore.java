/*
 * Keeps SAML LogoutRequest objects in memory, keyed by ID. The cleanup method drops every entry
 * whose key is not the ID of a stored session that has a principal and has not expired, so keys
 * must be session IDs to survive cleanup.
 */
package com.soldetix.muse.idm.security.saml.idp;

import com.soldetix.muse.idm.entity.SpringSession;
import com.soldetix.muse.idm.repository.SpringSessionRepository;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.saml.saml2.authentication.LogoutRequest;

public class IdpSamlLogoutRequestStore {
  private static final Logger log = LogManager.getLogger(IdpSamlLogoutRequestStore.class);

  // Expiry precision in milliseconds for existing sessions, compared to the session expiry time
  public static final int eps = 30000; // 30sec

  /**
   * ConcurrentHashMap allows concurrent access but rejects null keys and values with
   * NullPointerException.
   */
  private Map<String, LogoutRequest> store = new ConcurrentHashMap<>();

  @Autowired
  private SpringSessionRepository springSessionRepository;

  public void addLogoutRequest(String id, LogoutRequest logoutRequest) {
    store.put(id, logoutRequest);
  }

  public LogoutRequest getLogoutRequest(String id) {
    return store.get(id);
  }

  public void removeLogoutRequest(String id) {
    store.remove(id);
  }

  public void cleanupEntriesWithExpiredSessions() {
    // Keep only the entries whose session is still active
    final List<SpringSession> foundSessions = springSessionRepository.findByPrincipalNameIsNotNullAndExpiryTimeGreaterThan(System.currentTimeMillis() - eps);
    final Set<String> sessionsIDs = foundSessions.stream().map(s -> s.getSessionId()).collect(Collectors.toSet());
    // Removing through keySet() deletes the matching entries from the map itself.
    store.keySet().removeIf(s -> !sessionsIDs.contains(s));
    log.info("Cleaning LogoutRequest entries in the IdpSamlLogoutRequestStore. Remaining {} session entries.", store.size());
  }

}
