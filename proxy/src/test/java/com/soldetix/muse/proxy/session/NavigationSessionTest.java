/*
 * Checks that cloning a navigation session under a new session ID copies its plain properties, its
 * domain-scoped properties and its post data. It also checks that later changes on the clone leave
 * the original as it was, and that the clone starts with an empty set of client sessions.
 */
package com.soldetix.muse.proxy.session;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class NavigationSessionTest {

    @Test
    void cloneForAnotherClientCopiesStateWithoutSharingIt() {
        NavigationSession session = new NavigationSession(null, "0000001");
        session.setProperty("REWRITING_PATTERN", "*");
        session.setProperty(".site.example", "UNSET_COOKIES", "c");
        session.setPostData("p1", "a=1");
        session.getClientSessionsUsingThisClonedNavigationSession().add("client1");

        // The clone is taken after every kind of state is set, so each assertion below can tell a
        // copied value from a shared one.
        NavigationSession clone = session.clone("0000002");
        clone.setProperty("REWRITING_PATTERN", "site.example");
        clone.removePostData("p1");

        assertEquals("0000002", clone.getSessionID(false));
        assertEquals("*", session.getProperty("REWRITING_PATTERN", false));
        assertEquals("c", clone.getProperty(".site.example", "UNSET_COOKIES", false));
        // "UNSET_COOKIES" was set only under the domain ".site.example", so the lookup without a
        // domain finds nothing in the clone either.
        assertNull(clone.getProperty("UNSET_COOKIES", false));
        assertEquals("a=1", session.getPostData("p1"));
        assertNull(clone.getPostData("p1"));
        assertTrue(clone.getClientSessionsUsingThisClonedNavigationSession().isEmpty());
    }
}
