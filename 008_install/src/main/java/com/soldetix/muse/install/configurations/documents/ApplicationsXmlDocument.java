/*
 * Fixes the root, record and id element names of the applications XML file; all editing logic is
 * inherited.
 */
package com.soldetix.muse.install.configurations.documents;

import java.io.IOException;

/**
 * An applications XML file: APPLICATION records keyed by IDENTIFIER.
 */
public class ApplicationsXmlDocument extends XmlUsersDocument {

    public ApplicationsXmlDocument(String path) throws IOException {
        super(path, "APPLICATIONS", "APPLICATION", "IDENTIFIER");
    }
}
