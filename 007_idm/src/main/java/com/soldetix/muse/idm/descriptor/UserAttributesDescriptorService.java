package com.soldetix.muse.idm.descriptor;

import java.util.Set;

/**
 * Gives the attribute descriptor configuration and the names of attributes flagged admin-only.
 */
public interface UserAttributesDescriptorService {

    /**
     * <p>getUserAttributesDescriptor.</p>
     *
     * @return a {@link com.soldetix.muse.idm.descriptor.UserAttributesDescriptor} object.
     */
    UserAttributesDescriptor getUserAttributesDescriptor();

    /**
     * <p>getAdminOnlyAttributeNames.</p>
     *
     * @return a {@link java.util.Set} object.
     */
    Set<String> getAdminOnlyAttributeNames();

}
