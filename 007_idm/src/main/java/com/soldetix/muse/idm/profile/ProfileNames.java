/*
 * Profile name constants, the negated one meaning "test" is inactive; never instantiable.
 */
package com.soldetix.muse.idm.profile;

public final class ProfileNames {
    public static final String TEST = "test";
    public static final String NOT_TEST = "!" + TEST;
    private ProfileNames() {
        throw new IllegalStateException();
    }
}
