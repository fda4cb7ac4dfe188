package com.soldetix.muse.idm.descriptor;

import com.soldetix.muse.idm.utils.FileUtils;

import java.io.IOException;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Repository;

/**
 * <p>UserAttributesDescriptorRepositoryFile class.</p>
 *
 */
@Repository
public class UserAttributesDescriptorRepositoryFile implements UserAttributesDescriptorRepository {

    /**
     * This default name goes to FileUtils.loadJsonFile, which decides how it resolves to a file.
     */
    private static final String USER_ATTRIBUTES_DESCRIPTOR_FILE_NAME = "user_attributes_descriptor.json";

    private final String configurationFile;

    /**
     * Initialises an instance of {@link UserAttributesDescriptorRepositoryFile} with the provided configuration file path.
     *
     * @param configurationFile the configuration file path
     */
    public UserAttributesDescriptorRepositoryFile(String configurationFile) {
        this.configurationFile = configurationFile;
    }

    /**
     * Initialises an instance of {@link UserAttributesDescriptorRepositoryFile} with the default configuration file path.
     */
    @Autowired
    public UserAttributesDescriptorRepositoryFile() {
        // Spring uses this no-argument constructor. The String one lets callers read another file.
        this(USER_ATTRIBUTES_DESCRIPTOR_FILE_NAME);
    }

    /** {@inheritDoc} */
    @Override
    public UserAttributesDescriptor getUserAttributesDescriptor()
            throws IOException {
        // The file is read again on every call, and nothing is cached here.
        return FileUtils.loadJsonFile(this.configurationFile, UserAttributesDescriptor.class);
    }

}
