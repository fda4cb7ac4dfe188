/*
 * Edits the per-user property lines of a users properties file as text.
 */
package com.soldetix.muse.install.configurations.documents;

import java.io.IOException;
import java.util.regex.Pattern;

/**
 * A users properties file: the lines {@code id.key=value} of a user form its entry.
 */
public class UsersPropertiesDocument extends MuseUsersDocument {

    public UsersPropertiesDocument(String path) throws IOException {
        super(path);
    }

    protected Pattern entryPattern(String id) {
        // Every line that starts with the id and a dot matches, so "bob.x" lines form bob's entry
        // but "bobby.x" lines do not; the last line may lack a newline.
        return Pattern.compile("(?m)^[ \\t]*" + Pattern.quote(id) + "\\..*(?:\\r?\\n|\\z)");
    }
}
