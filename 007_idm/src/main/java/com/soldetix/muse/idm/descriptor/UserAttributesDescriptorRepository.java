package com.soldetix.muse.idm.descriptor;

import java.io.IOException;

/**
 * <p>UserAttributesDescriptorRepository interface.</p>
 *
 */
public interface UserAttributesDescriptorRepository {

    /**
     * <p>getUserAttributesDescriptor.</p>
     *
     * @return a {@link com.soldetix.muse.idm.descriptor.UserAttributesDescriptor} object
     * @throws java.io.IOException if any.
     */
    UserAttributesDescriptor getUserAttributesDescriptor()
            throws IOException;

}
