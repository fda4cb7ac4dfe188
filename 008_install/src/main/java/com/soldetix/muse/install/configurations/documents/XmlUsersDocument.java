/*
 * Specialises the text editor for XML record files. Entries are found by a DOTALL regex over the
 * raw text, without parsing. A blank file starts as a declaration plus an empty root, and new
 * records are inserted before the final closing tag.
 */
package com.soldetix.muse.install.configurations.documents;

import java.io.IOException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * An XML file of records such as {@code <USER_RECORD><ID>id</ID>...</USER_RECORD>}; new records
 * go before the closing tag of the root element.
 */
public class XmlUsersDocument extends MuseUsersDocument {

    /**
     * Matches a closing tag followed only by whitespace up to the end, which is taken as the
     * root's end.
     */
    private static final Pattern ROOT_END = Pattern.compile("</[^>]+>\\s*$");

    private String rootElemName;
    private String recordElemName;
    private String idElemName;

    public XmlUsersDocument(String path, String rootElemName, String recordElemName, String idElemName) throws IOException {
        super(path);
        this.rootElemName = rootElemName;
        this.recordElemName = recordElemName;
        this.idElemName = idElemName;
    }

    protected Pattern entryPattern(String id) {
        String rec = Pattern.quote(recordElemName);
        String notEnd = "(?:(?!</" + rec + ">).)*";
        // The notEnd parts cannot cross a record's closing tag, so an id in a later record cannot
        // make one match span two records; whitespace around the id text is allowed.
        return Pattern.compile("[ \\t]*<" + rec + "\\b[^>]*>" + notEnd + "?<" + Pattern.quote(idElemName) + ">\\s*"
                + Pattern.quote(id) + "\\s*</" + Pattern.quote(idElemName) + ">" + notEnd + "</" + rec + ">[ \\t]*\\r?\\n?", Pattern.DOTALL);
    }

    protected String emptyContent() {
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<" + rootElemName + ">\n</" + rootElemName + ">\n";
    }

    protected String appendEntry(String text, String entry) {
        Matcher m = ROOT_END.matcher(text);
        // Without a closing tag at the end, the entry is appended as plain text.
        if (!m.find()) {
            return super.appendEntry(text, entry);
        }
        // E.g. "<USERS>\n</USERS>\n" with entry "<R/>" becomes "<USERS>\n<R/>\n</USERS>\n".
        return super.appendEntry(text.substring(0, m.start()), entry) + text.substring(m.start());
    }
}
