/*
 * Stores an HTTP message head as a start line plus an ordered list of {name, value} pairs,
 * matching names without regard to case. Fields taken out by removeHeaderField move to
 * removedHeaders and stay readable there. readHeaders parses the head and counts its bytes into
 * initialSize, write() sends it with CRLF line ends, and toString() renders it with LF. Methods
 * that read or change the header list lock on the list object. Attributes and the client and
 * navigation sessions travel with the message through the proxy.
 */
package com.soldetix.muse.proxy.core;

import com.soldetix.muse.proxy.session.ClientSession;
import com.soldetix.muse.proxy.session.NavigationSession;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Common part of an HTTP request and reply: the start line, the header fields (kept in order,
 * names compared without case), the attributes the proxy attaches while processing and the
 * sessions the message belongs to.
 */
public abstract class Message {

    /**
     * The first line of the message ("GET / HTTP/1.1" or "HTTP/1.1 200 OK").
     */
    public String statusLine = null;

    /**
     * Header fields in arrival order, each as {name, value}.
     */
    protected List<String[]> headers = new ArrayList<String[]>();

    /**
     * Header fields removed from this message, kept so the original values can still be read.
     */
    protected List<String[]> removedHeaders = new ArrayList<String[]>();

    /**
     * A ConcurrentHashMap, which cannot hold null values; setAttribute therefore turns a null into
     * a removal.
     */
    protected Map<String, Object> attributes = new ConcurrentHashMap<String, Object>();

    protected Handler handler = null;

    protected ClientSession session = null;

    /**
     * The key under which getNavigationSession looks up the navigation session in the client
     * session.
     */
    protected String navigationSessionID = null;

    /**
     * Bytes read for this message from its source and bytes written for it to its destination.
     */
    protected long initialSize = 0;
    protected long finalSize = 0;

    /**
     * Reads one line ending in LF (a CR before it is dropped). Returns null at the end of the
     * stream when nothing was read.
     */
    public static String readLine(InputStream in) throws IOException {
        // Bytes are collected raw and decoded as ISO-8859-1, which maps each byte to one char, so
        // header text passes through byte for byte.
        ByteArrayOutputStream line = new ByteArrayOutputStream(128);
        int c;
        while ((c = in.read()) != -1) {
            if (c == '\n') {
                break;
            }
            line.write(c);
        }
        // A last line cut short by the end of the stream is still returned; null comes only when
        // no byte at all was read.
        if (c == -1 && line.size() == 0) {
            return null;
        }
        String result = line.toString(StandardCharsets.ISO_8859_1);
        if (result.endsWith("\r")) {
            result = result.substring(0, result.length() - 1);
        }
        return result;
    }

    /**
     * Reads header lines up to the empty line; folded lines are joined to the previous field.
     */
    protected void readHeaders(InputStream in) throws IOException {
        String line;
        while ((line = readLine(in)) != null && line.length() > 0) {
            // Each line counts as its length plus 2 for CRLF, even if only LF was sent: "Host: a"
            // adds 9. The final += 2 counts the empty line that ends the head.
            initialSize += line.length() + 2;
            // A line starting with a space or tab continues the previous field; "Accept: a"
            // followed by " b" gives the value "a b". A continuation line with no field before it
            // falls through to normal parsing.
            if ((line.startsWith(" ") || line.startsWith("\t")) && !headers.isEmpty()) {
                String[] last = headers.get(headers.size() - 1);
                last[1] = last[1] + " " + line.trim();
                continue;
            }
            int pos = line.indexOf(':');
            // Lines with no colon, or with the colon first, have no field name and are skipped.
            if (pos <= 0) {
                continue;
            }
            headers.add(new String[] {line.substring(0, pos).trim(), line.substring(pos + 1).trim()});
        }
        initialSize += 2;
    }

    /**
     * Writes the start line, the header fields and the empty line that ends them.
     */
    public void write(OutputStream out) throws IOException {
        // The extra CRLF after the head is the empty line; head("\r\n") alone would leave the
        // receiver waiting for more header lines.
        out.write((head("\r\n") + "\r\n").getBytes(StandardCharsets.ISO_8859_1));
        out.flush();
    }

    /**
     * The start line and the header fields, each ended by eol.
     */
    private String head(String eol) {
        StringBuilder head = new StringBuilder();
        head.append(statusLine).append(eol);
        synchronized (headers) {
            for (String[] header : headers) {
                head.append(header[0]).append(": ").append(header[1]).append(eol);
            }
        }
        return head.toString();
    }

    public String getStatusLine() {
        return statusLine;
    }

    public void setStatusLine(String statusLine) {
        this.statusLine = statusLine;
    }

    public String getHeaderField(String name) {
        return getHeaderField(name, 0);
    }

    /**
     * The index-th value of the field, or null.
     */
    public String getHeaderField(String name, int index) {
        return getValue(headers, name, index);
    }

    public int getHeaderValueCount(String name) {
        return count(headers, name);
    }

    public boolean containsHeaderField(String name) {
        return count(headers, name) > 0;
    }

    /**
     * Replaces every value of the field with the given one, keeping the place of the first.
     */
    public void setHeaderField(String name, String value) {
        synchronized (headers) {
            for (int i = 0; i < headers.size(); i++) {
                if (headers.get(i)[0].equalsIgnoreCase(name)) {
                    // The first match takes the new name's spelling and value in its own place.
                    // Later matches are removed from the end backward so the indexes still to be
                    // visited stay valid. For [A:1, B:2, a:3], setting "A" to "x" gives [A:x,
                    // B:2].
                    headers.set(i, new String[] {name, value});
                    for (int j = headers.size() - 1; j > i; j--) {
                        if (headers.get(j)[0].equalsIgnoreCase(name)) {
                            headers.remove(j);
                        }
                    }
                    return;
                }
            }
            headers.add(new String[] {name, value});
        }
    }

    public void setHeaderField(String name, int value) {
        setHeaderField(name, Integer.toString(value));
    }

    /**
     * Same as setHeaderField: the field ends with this single value.
     */
    public void setHeaderFields(String name, String value) {
        setHeaderField(name, value);
    }

    /**
     * Keeps any existing values; getHeaderField(name) still returns the first, and the new one is
     * reached at the highest index.
     */
    public void addHeaderField(String name, String value) {
        synchronized (headers) {
            headers.add(new String[] {name, value});
        }
    }

    /**
     * Removes every value of the field; the removed values stay readable through the
     * getRemovedHeaderField methods.
     */
    public void removeHeaderField(String name) {
        synchronized (headers) {
            for (int i = headers.size() - 1; i >= 0; i--) {
                if (headers.get(i)[0].equalsIgnoreCase(name)) {
                    // Walking backward and inserting at the front keeps the removed values in
                    // their original order at the head of the list. Removing X from [X:1, Y:2,
                    // X:3] gives removed [X:1, X:3], ahead of anything removed before.
                    removedHeaders.add(0, headers.remove(i));
                }
            }
        }
    }

    public String getRemovedHeaderField(String name) {
        return getRemovedHeaderField(name, 0);
    }

    public String getRemovedHeaderField(String name, int index) {
        return getValue(removedHeaders, name, index);
    }

    public int getRemovedHeaderValueCount(String name) {
        return count(removedHeaders, name);
    }

    public boolean containsRemovedHeaderField(String name) {
        return count(removedHeaders, name) > 0;
    }

    /**
     * The distinct field names, in order of first appearance.
     */
    public Enumeration<String> getHeaders() {
        LinkedHashSet<String> names = new LinkedHashSet<String>();
        synchronized (headers) {
            for (String[] header : headers) {
                boolean known = false;
                // LinkedHashSet compares names exactly, so this scan is what makes "Accept" and
                // "accept" count as one name, kept in the spelling seen first.
                for (String name : names) {
                    if (name.equalsIgnoreCase(header[0])) {
                        known = true;
                        break;
                    }
                }
                if (!known) {
                    names.add(header[0]);
                }
            }
        }
        return new Vector<String>(names).elements();
    }

    public int headerCount() {
        return headers.size();
    }

    /**
     * Field names mapped to their values; repeated fields are joined with ", ".
     */
    public Hashtable<String, String> getHeadersHash() {
        Hashtable<String, String> hash = new Hashtable<String, String>();
        synchronized (headers) {
            for (String[] header : headers) {
                // Keys are exact, unlike the rest of the class: "Accept" and "accept" become two
                // keys. Two "Accept" fields with values a and b become "a, b".
                String old = hash.get(header[0]);
                hash.put(header[0], old == null ? header[1] : old + ", " + header[1]);
            }
        }
        return hash;
    }

    /**
     * Removes the fields that apply to one connection only (RFC 2616, section 13.5.1) and the
     * fields the Connection header names. Proxy-Authorization stays: the callers and filters set
     * it for the upstream proxy. A websocket handshake keeps its Upgrade and Connection fields.
     */
    public void removeHopByHopHeaders() {
        // The Connection field must be read before the fixed list below removes it. Its tokens
        // close and keep-alive are not field names and are skipped. For "Connection: keep-alive,
        // X-Foo", X-Foo is removed here and Connection after it.
        String connection = getHeaderField("Connection");
        if (connection != null) {
            for (String name : connection.split(",")) {
                if (name.trim().length() > 0 && !name.trim().equalsIgnoreCase("close") && !name.trim().equalsIgnoreCase("keep-alive")
                        && !(name.trim().equalsIgnoreCase("Upgrade") && "websocket".equalsIgnoreCase(getHeaderField("Upgrade")))) {
                    removeHeaderField(name.trim());
                }
            }
        }
        for (String name : new String[] {"Connection", "Keep-Alive", "Proxy-Connection", "Proxy-Authenticate", "TE", "Trailer", "Upgrade"}) {
            // For "Upgrade: websocket" both Upgrade and Connection survive, but any other field
            // named in Connection has already been removed above.
            if ((name.equals("Upgrade") || name.equals("Connection")) && "websocket".equalsIgnoreCase(getHeaderField("Upgrade"))) {
                continue;
            }
            removeHeaderField(name);
        }
    }

    public Object getAttribute(String name) {
        return attributes.get(name);
    }

    /**
     * A null value removes the attribute.
     */
    public void setAttribute(String name, Object value) {
        if (value == null) {
            attributes.remove(name);
        } else {
            attributes.put(name, value);
        }
    }

    public void removeAttribute(String name) {
        attributes.remove(name);
    }

    public Map<String, Object> getAttributes() {
        return attributes;
    }

    public Handler getHandler() {
        return handler;
    }

    public void setHandler(Handler handler) {
        this.handler = handler;
    }

    public ClientSession getSession() {
        return session;
    }

    public void setSession(ClientSession session) {
        this.session = session;
    }

    public String getNavigationSessionID() {
        return navigationSessionID;
    }

    public void setNavigationSessionID(String navigationSessionID) {
        this.navigationSessionID = navigationSessionID;
    }

    public NavigationSession getNavigationSession() {
        return getNavigationSession(false);
    }

    /**
     * With create set, a session of the current ID that the client session lacks is added to it
     * (the navigation session processor relies on this for a freshly generated ID).
     */
    public NavigationSession getNavigationSession(boolean create) {
        ClientSession clientSession = getSession();
        if (clientSession == null || navigationSessionID == null) {
            return null;
        }
        NavigationSession navigationSession = clientSession.getNavigationSession(navigationSessionID, create);
        if (navigationSession == null && create) {
            // Called only when the lookup with create set still gives null; the message itself is
            // passed along with the ID.
            navigationSession = clientSession.addNavigationSession(this, navigationSessionID);
        }
        return navigationSession;
    }

    public long getInitialSize() {
        return initialSize;
    }

    public long getFinalSize() {
        return finalSize;
    }

    /**
     * Called as bytes of this message reach its destination, so the total grows over the whole
     * write.
     */
    public void addFinalSize(long bytes) {
        finalSize += bytes;
    }

    @Override
    public String toString() {
        // LF line ends and no empty line, unlike write(), which suits log output.
        return head("\n");
    }

    /**
     * Copies the headers so that a clone does not share them with its original.
     */
    protected void copyTo(Message copy) {
        // Each header array is cloned because folding in readHeaders changes an array's value in
        // place. removedHeaders and attributes get new containers that hold the same arrays and
        // values. statusLine, handler and sessions are not set here.
        copy.headers = new ArrayList<String[]>();
        for (String[] header : headers) {
            copy.headers.add(header.clone());
        }
        copy.removedHeaders = new ArrayList<String[]>(removedHeaders);
        copy.attributes = new ConcurrentHashMap<String, Object>(attributes);
    }

    private static String getValue(List<String[]> list, String name, int index) {
        synchronized (list) {
            for (String[] header : list) {
                // The post-decrement counts down one per match, so index 1 returns the second
                // value of the field. A negative index never reaches 0 and gives null.
                if (header[0].equalsIgnoreCase(name) && index-- == 0) {
                    return header[1];
                }
            }
        }
        return null;
    }

    private static int count(List<String[]> list, String name) {
        int count = 0;
        synchronized (list) {
            for (String[] header : list) {
                if (header[0].equalsIgnoreCase(name)) {
                    count++;
                }
            }
        }
        return count;
    }

    static String lower(String s) {
        // Locale.ROOT keeps lowercasing the same in every default locale; the Turkish dotted and
        // dotless i would otherwise change ASCII names.
        return s == null ? null : s.toLowerCase(Locale.ROOT);
    }
}
