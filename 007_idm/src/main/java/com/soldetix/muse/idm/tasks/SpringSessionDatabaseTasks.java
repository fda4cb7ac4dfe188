/*
 * Spring bean with two session cleanup tasks. The first asks `SpringSessionService` to delete
 * expired sessions that have no principal name, and logs the count only when it is above zero. The
 * second clears SAML entries tied to expired sessions. The assertion store is cleared only when
 * the injected store is the IdP subtype, while the logout-request store is cleared on every call.
 */
package com.soldetix.muse.idm.tasks;

import com.soldetix.muse.idm.security.saml.idp.IdpSamlLogoutRequestStore;
import com.soldetix.muse.idm.security.saml.idp.IdpSessionAssertionStore;
import com.soldetix.muse.idm.service.SpringSessionService;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.security.saml.spi.DefaultSessionAssertionStore;
import org.springframework.stereotype.Service;

@Service("springSessionDatabaseTasks")
public class SpringSessionDatabaseTasks {

    private static final Logger log = LogManager.getLogger(SpringSessionDatabaseTasks.class);

    private final SpringSessionService springSessionService;
    private final DefaultSessionAssertionStore samlAssertionStore;
    private final IdpSamlLogoutRequestStore samlLogoutRequestStore;

    public void purgeExpiredSessionsWithNullPrincipalName() {
        final long numberOfDeletedSessions = springSessionService.purgeExpiredSessionsWithNullPrincipalName();
        // A run that deletes nothing leaves no log line.
        if (numberOfDeletedSessions > 0L) {
            log.info("{} expired sessions with no principal name set were deleted.", numberOfDeletedSessions);
        }
    }
    
    public void cleanupSAMLStore() {
        // The store is injected as `DefaultSessionAssertionStore`. Only the
        // `IdpSessionAssertionStore` subtype provides this cleanup, so any other implementation is
        // left as is.
        if (samlAssertionStore instanceof IdpSessionAssertionStore) {
            IdpSessionAssertionStore idpSessionAssertionStore = (IdpSessionAssertionStore) samlAssertionStore;
            idpSessionAssertionStore.cleanupEntriesWithExpiredSessions();
        }
        // Runs on every call, whatever type the assertion store is.
        samlLogoutRequestStore.cleanupEntriesWithExpiredSessions();
    }

    public SpringSessionDatabaseTasks(SpringSessionService springSessionService, DefaultSessionAssertionStore samlAssertionStore,
            IdpSamlLogoutRequestStore samlLogoutRequestStore) {
        this.springSessionService = springSessionService;
        this.samlAssertionStore = samlAssertionStore;
        this.samlLogoutRequestStore = samlLogoutRequestStore;
    }
}
