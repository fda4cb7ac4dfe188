/*
 * Edits the per-id grant blocks of a security policy file as text.
 */
package com.soldetix.muse.install.configurations.documents;

import java.io.IOException;
import java.util.regex.Pattern;

/**
 * A Java security policy: the {@code grant ... { permission ...; };} blocks whose header names
 * the id in quotes belong to it.
 */
public class JaasPolicyDocument extends MuseUsersDocument {

    public JaasPolicyDocument(String path) throws IOException {
        super(path);
    }

    protected Pattern entryPattern(String id) {
        // The quoted id may appear anywhere in the grant header before the brace, e.g. grant
        // principal X "id" { ... }; matches, and the body ends at the first closing brace.
        return Pattern.compile("(?m)^[ \\t]*grant\\b[^{;]*\"" + Pattern.quote(id) + "\"[^{;]*\\{[^}]*\\}[ \\t]*;[ \\t]*\\r?\\n?");
    }
}
