/*
 * Holds the current request's tenant alias in a thread-local, so later code on the same thread can
 * read it without passing it along.
 */
package com.soldetix.muse.idm.security.saml.idp;

public final class IdpTenantContext {

    private static final ThreadLocal<String> TENANT_IDENTIFIER = new ThreadLocal<>();


    public static void setTenant(String tenantIdentifier) {
        reset();
        TENANT_IDENTIFIER.set(tenantIdentifier);
    }


    public static String getTenant() {
        return TENANT_IDENTIFIER.get();
    }


    public static void reset() {
        TENANT_IDENTIFIER.remove();
    }


    private IdpTenantContext() {
        throw new IllegalStateException();
    }

}
