/*
 * Edits the per-id entries of a JAAS login file as text.
 */
package com.soldetix.muse.install.configurations.documents;

import java.io.IOException;
import java.util.regex.Pattern;

/**
 * A JAAS login configuration: one {@code id { module flag options; };} entry per user.
 */
public class JaasConfigDocument extends MuseUsersDocument {

    public JaasConfigDocument(String path) throws IOException {
        super(path);
    }

    protected Pattern entryPattern(String id) {
        // The id must start its line after optional blanks, and the body ends at the first closing
        // brace, which must be followed by a semicolon.
        return Pattern.compile("(?m)^[ \\t]*" + Pattern.quote(id) + "[ \\t]*\\{[^}]*\\}[ \\t]*;[ \\t]*\\r?\\n?");
    }
}
