package com.soldetix.muse.install.configurations.documents;

import java.io.IOException;

/**
 * A passwords XML file (also authority.xml): USER_RECORD records keyed by ID.
 */
public class PasswordsXmlDocument extends XmlUsersDocument {

    /**
     * Binds the XML record editor to the USERS root with USER_RECORD records identified by their
     * ID child.
     */
    public PasswordsXmlDocument(String path) throws IOException {
        super(path, "USERS", "USER_RECORD", "ID");
    }
}
