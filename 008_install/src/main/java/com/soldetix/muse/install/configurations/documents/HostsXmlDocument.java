package com.soldetix.muse.install.configurations.documents;

import java.io.IOException;

/**
 * A hosts XML file: USER_RULE records keyed by ID.
 */
public class HostsXmlDocument extends XmlUsersDocument {

    /**
     * Binds the generic XML record editor to the hosts file's root, rule record and id element
     * names.
     */
    public HostsXmlDocument(String path) throws IOException {
        super(path, "HOSTS", "USER_RULE", "ID");
    }
}
