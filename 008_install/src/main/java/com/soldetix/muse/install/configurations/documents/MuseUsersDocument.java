/*
 * Keeps a whole configuration file as one string, loaded in the constructor. It edits that string
 * with the regular expression a subclass supplies for each id, so text outside matched entries
 * stays untouched until save writes the string back as UTF-8. Entries can be copied between files:
 * loadUserEntry on the source collects entries, and getAlternateStringLoadedUserEntries flattens
 * them to [id, entry, ...]. setUserEntries on the target then inserts them through the overridable
 * emptyContent and appendEntry hooks.
 */
package com.soldetix.muse.install.configurations.documents;

import com.soldetix.muse.install.ismp.beans.AddAASUserProductAction;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A configuration file that holds one entry per user (or application) id, kept as text so the
 * rest of the file stays as it is. Entries are exchanged as alternating arrays
 * [id0, entry0, id1, entry1, ...].
 */
public abstract class MuseUsersDocument {

    protected String path;
    protected String content;
    /**
     * Insertion-ordered, so the alternating array keeps load order; loading an id again keeps its
     * first position but stores the latest text.
     */
    private Map<String, String> loadedUserEntries = new LinkedHashMap<String, String>();

    /**
     * A missing file reads as empty; it is created on save.
     */
    public MuseUsersDocument(String path) throws IOException {
        this.path = path;
        File file = new File(path);
        content = file.exists() ? new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8) : "";
    }

    /**
     * Matches the whole entry of the id, with its leading indent and its line end.
     */
    protected abstract Pattern entryPattern(String id);

    /**
     * The file's text when it holds no entry yet: nothing, for a text file.
     */
    protected String emptyContent() {
        return "";
    }

    /**
     * Entries of a text file are appended at its end.
     */
    protected String appendEntry(String text, String entry) {
        // Adds a newline before the entry only if the text is non-empty and lacks one, and after
        // it only if the entry lacks one, e.g. "a" and "b" give "a\nb\n".
        return text + (text.length() == 0 || text.endsWith("\n") ? "" : "\n") + entry + (entry.endsWith("\n") ? "" : "\n");
    }

    /**
     * The id's entry as it stands in the file, or null when the file has none. Several matching
     * blocks are joined.
     */
    public String getUserEntry(String id) {
        Matcher m = entryPattern(id).matcher(content);
        StringBuilder sb = null;
        while (m.find()) {
            // The builder is created on the first match only, so null rather than an empty string
            // signals that no entry exists.
            sb = sb == null ? new StringBuilder() : sb;
            sb.append(m.group());
        }
        return sb == null ? null : sb.toString();
    }

    public void loadUserEntry(String id) {
        String entry = getUserEntry(id);
        // Ids without an entry are skipped, so they never appear in the alternating array.
        if (entry != null) {
            loadedUserEntries.put(id, entry);
        }
    }

    public String[] getAlternateStringLoadedUserEntries() {
        List<String> entries = new ArrayList<String>();
        for (Map.Entry<String, String> e : loadedUserEntries.entrySet()) {
            entries.add(e.getKey());
            entries.add(e.getValue());
        }
        return entries.toArray(new String[0]);
    }

    /**
     * Entries already in the file are replaced only when overwrite is set. A null array adds
     * nothing.
     */
    public void setUserEntries(String[] userEntries, boolean overwrite) {
        // A trailing id without an entry is ignored because i + 1 must be in range; e.g. a length
        // of 5 handles pairs 0-1 and 2-3 only.
        for (int i = 0; userEntries != null && i + 1 < userEntries.length; i += 2) {
            if (getUserEntry(userEntries[i]) != null) {
                if (!overwrite) {
                    continue;
                }
                // Overwriting deletes every match of the id and then appends the new entry, so a
                // replaced entry moves to the end of the file or of the root element.
                deleteUserEntry(userEntries[i]);
            }
            // A blank file first gets the subclass skeleton, e.g. the XML declaration and an empty
            // root, so the entry has a place to go.
            if (content.trim().length() == 0) {
                content = emptyContent();
            }
            content = appendEntry(content, userEntries[i + 1]);
        }
    }

    /**
     * Existing entries are kept, so an upgrade does not undo the changes made on the installed
     * system.
     */
    public boolean getDefaultOverwriteOption() {
        return false;
    }

    public void deleteUserEntry(String id) {
        // Removes every match together with its indent and line end, so no blank line is left
        // behind.
        content = entryPattern(id).matcher(content).replaceAll("");
    }

    public void deleteUserEntries(String[] ids) {
        for (int i = 0; i < ids.length; i++) {
            deleteUserEntry(ids[i]);
        }
    }

    public void save() throws IOException {
        File file = new File(path);
        if (file.getParentFile() != null) {
            // Missing parent folders are created; if that fails, the write below fails with an
            // IOException.
            file.getParentFile().mkdirs();
        }
        Files.write(file.toPath(), content.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * The ids (even indexes) of an alternating entries array.
     */
    public static String[] getUsersFromUserUserIDEntries(String[] userIDUserEntries) {
        // Delegates to the installer action, creating a new instance on each call.
        return new AddAASUserProductAction().getUsersFromUserUserIDEntries(userIDUserEntries);
    }
}
