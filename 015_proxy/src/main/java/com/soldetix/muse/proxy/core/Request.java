/*
 * Parses and rewrites an HTTP request from a client. read takes the request line and the header
 * fields, then readBody stores the body either in the data array or, for large bodies, in a
 * temporary file. write sends the line, the fields and whichever of the two holds the body; a
 * chunked upload goes out with a Content-Length instead. The setters for command, URL and protocol
 * rebuild the request line, while the host, port, path and parameter accessors work their answers
 * out from the URL, the fields and the in-memory body on each call. The client session is looked
 * up lazily, once, through the proxy's SessionManager.
 */
package com.soldetix.muse.proxy.core;

import com.soldetix.muse.proxy.session.ClientSession;
import com.soldetix.muse.proxy.session.SessionManager;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * An HTTP request read from a client. The request line is split into command, URL and protocol;
 * a body announced by Content-Length or sent chunked is read whole, in memory or, above
 * POST_DATA_MEMORY_LIMIT bytes, into a temporary file.
 */
public class Request extends Message implements Cloneable {

    /**
     * Bodies larger than this are kept in a temporary file instead of memory.
     */
    public static final int POST_DATA_MEMORY_LIMIT = 1024 * 1024;

    /**
     * When set, request lines with extra spaces or without a protocol are accepted.
     */
    private static boolean laxHeaderParse = false;

    /**
     * At most one of data and temporaryFilePostData holds the body. sessionLookedUp ensures the
     * SessionManager lookup runs only once per request.
     */
    private Client client = null;
    private String command = null;
    private String url = null;
    private String protocol = "HTTP/1.0";
    private byte[] data = null;
    private File temporaryFilePostData = null;
    private InetAddress localServerIpAddress = null;
    private boolean authorized = false;
    private boolean sessionLookedUp = false;

    public Request(Client client) {
        this.client = client;
        // The local address of the socket the client connected to, recorded when the request is
        // created.
        if (client != null && client.getSocket() != null) {
            localServerIpAddress = client.getSocket().getLocalAddress();
        }
    }

    public static void setLAXHeaderParse(boolean laxHeaderParse) {
        Request.laxHeaderParse = laxHeaderParse;
    }

    /**
     * Reads the request line, the header fields and the body. Empty lines before the request
     * line are skipped; a stream closed before any request raises PeerCloseException.
     */
    public void read(InputStream in) throws IOException {
        String line;
        do {
            line = readLine(in);
            if (line == null) {
                throw new PeerCloseException("The Client closed the connection.");
            }
        } while (line.trim().length() == 0);
        // The two extra bytes count the CRLF after the request line.
        initialSize += line.length() + 2;
        setStatusLine(line);
        readHeaders(in);
        // The fields must be read first, because the body's framing comes from Transfer-Encoding
        // or Content-Length.
        readBody(in);
    }

    private void readBody(InputStream in) throws IOException {
        String transferEncoding = getHeaderField("Transfer-Encoding");
        if (transferEncoding != null && lower(transferEncoding).contains("chunked")) {
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            OutputStream out = body;
            long total = 0;
            int size;
            try {
                // The loop ends at the zero-size last chunk, or at -1 when the stream ends before
                // it.
                while ((size = Reply.getChunkSize(in)) > 0) {
                    while (size > 0) {
                        // Data is read at most 8192 bytes at a time; readNBytes returns fewer
                        // bytes only at end of stream.
                        byte[] piece = in.readNBytes(Math.min(size, 8192));
                        // The body moves to a file once it would pass the limit, and the bytes
                        // already buffered are written first so the file keeps the body in order.
                        // For example, with 1,046,000 bytes buffered, an 8192-byte piece passes
                        // 1,048,576 and triggers the switch.
                        if (out == body && total + piece.length > POST_DATA_MEMORY_LIMIT) {
                            temporaryFilePostData = File.createTempFile("_rwpPost", null, temporaryDirectory());
                            out = new FileOutputStream(temporaryFilePostData);
                            body.writeTo(out);
                            body.reset();
                        }
                        out.write(piece);
                        total += piece.length;
                        // An empty piece means the stream ended inside a chunk; breaking here
                        // avoids looping forever.
                        if (piece.length == 0) {
                            break;
                        }
                        size -= piece.length;
                    }
                    // This consumes the CRLF that follows each chunk's data.
                    readLine(in);
                }
            } finally {
                // Only the file stream needs closing; the in-memory buffer does not.
                if (out != body) {
                    out.close();
                }
            }
            // The trailer fields are read to reach the end of the message and are then dropped.
            Reply.getChunkedFooter(in);
            removeHeaderField("Transfer-Encoding");
            // The body is stored without its chunks, so the fields now give its length. For
            // example, chunks of 5 and 3 bytes give Content-Length 8.
            setHeaderField("Content-Length", (int) total);
            if (temporaryFilePostData != null) {
                initialSize += temporaryFilePostData.length();
            } else {
                storeBody(body.toByteArray());
            }
            return;
        }
        String contentLength = getHeaderField("Content-Length");
        if (contentLength == null) {
            return;
        }
        long length;
        try {
            length = Long.parseLong(contentLength.trim());
        } catch (NumberFormatException e) {
            throw new IOException("Invalid Content-Length: " + contentLength);
        }
        // A zero or negative length means there is no body to read.
        if (length <= 0) {
            return;
        }
        if (length > POST_DATA_MEMORY_LIMIT) {
            temporaryFilePostData = File.createTempFile("_rwpPost", null, temporaryDirectory());
            try (OutputStream out = new FileOutputStream(temporaryFilePostData)) {
                byte[] buffer = new byte[8192];
                while (length > 0) {
                    int n = in.read(buffer, 0, (int) Math.min(buffer.length, length));
                    // A read of -1 means the client closed before sending the announced length.
                    if (n < 0) {
                        throw new IOException("The Client closed the connection before sending all the request data.");
                    }
                    out.write(buffer, 0, n);
                    length -= n;
                }
            }
            initialSize += temporaryFilePostData.length();
        } else {
            // readNBytes blocks until it has the full length or the stream ends, so a shorter
            // array means the client closed early.
            byte[] body = in.readNBytes((int) length);
            if (body.length < length) {
                throw new IOException("The Client closed the connection before sending all the request data.");
            }
            storeBody(body);
        }
    }

    private void storeBody(byte[] body) {
        data = body;
        initialSize += body.length;
    }

    private static File temporaryDirectory() {
        String dir = MuseProxy.getOptions() != null ? MuseProxy.getOptions().getString("TEMPORARY_DIRECTORY") : null;
        // Without the option, null is passed to createTempFile, which then uses the system's
        // default temporary directory.
        return dir != null ? new File(dir) : null;
    }

    /**
     * Splits the request line into command, URL and protocol.
     */
    @Override
    public void setStatusLine(String statusLine) {
        super.setStatusLine(statusLine);
        // Lax mode trims the line and collapses whitespace, so "GET  /x   HTTP/1.1 " becomes "GET
        // /x HTTP/1.1". In strict mode the line is split exactly as received.
        String line = laxHeaderParse ? statusLine.trim().replaceAll("\\s+", " ") : statusLine;
        int first = line.indexOf(' ');
        int last = line.lastIndexOf(' ');
        // With no space, for example "GET", the URL becomes "/" and the protocol keeps its current
        // value.
        if (first < 0) {
            command = line;
            url = "/";
        } else if (first == last) {
            command = line.substring(0, first);
            url = line.substring(first + 1);
            protocol = "HTTP/1.0";
        } else {
            command = line.substring(0, first);
            // The URL runs from the first space to the last, so "GET /a b HTTP/1.1" gives the URL
            // "/a b".
            url = line.substring(first + 1, last);
            protocol = line.substring(last + 1);
        }
    }

    /**
     * Rebuilds the request line from command, URL and protocol.
     */
    public void updateStatusLine() {
        // The header fields are left untouched; only the request line is replaced.
        statusLine = command + " " + url + " " + protocol;
    }

    /**
     * Writes the request line, the header fields and the body.
     */
    @Override
    public void write(OutputStream out) throws IOException {
        // The request line and fields go out first, then the body from memory or from the
        // temporary file. finalSize grows only by the number of body bytes written here.
        super.write(out);
        long written = 0;
        if (data != null) {
            out.write(data);
            written = data.length;
        } else if (temporaryFilePostData != null) {
            // Files.copy returns the number of bytes it copied.
            written = java.nio.file.Files.copy(temporaryFilePostData.toPath(), out);
        }
        out.flush();
        finalSize += written;
    }

    public String getRequest() {
        return statusLine;
    }

    public String getCommand() {
        return command;
    }

    public void setCommand(String command) {
        this.command = command;
        updateStatusLine();
    }

    public String getURL() {
        return url;
    }

    public void setURL(String url) {
        this.url = url;
        updateStatusLine();
    }

    public String getProtocol() {
        return protocol;
    }

    public void setProtocol(String protocol) {
        this.protocol = protocol;
        updateStatusLine();
    }

    /**
     * The host part: from an absolute URL, from "host:port" of a CONNECT, else from the Host
     * header.
     */
    public String getHost() {
        String hostPort = getHostPort();
        if (hostPort == null) {
            return null;
        }
        if (hostPort.startsWith("[")) {
            // A bracketed IPv6 host such as "[::1]:8080" gives "::1".
            int end = hostPort.indexOf(']');
            return end > 0 ? hostPort.substring(1, end) : hostPort;
        }
        int pos = hostPort.lastIndexOf(':');
        // lastIndexOf splits off only the final port, so "example.com:8080" gives "example.com".
        return pos >= 0 ? hostPort.substring(0, pos) : hostPort;
    }

    /**
     * The port part; without one, 443 for CONNECT and https URLs and 80 otherwise.
     */
    public int getPort() {
        String hostPort = getHostPort();
        if (hostPort != null) {
            int pos = hostPort.lastIndexOf(':');
            // The colon counts only if it comes after any ']', so "[::1]" has no port. A port that
            // does not parse falls back to the defaults below.
            if (pos >= 0 && pos > hostPort.lastIndexOf(']')) {
                try {
                    return Integer.parseInt(hostPort.substring(pos + 1));
                } catch (NumberFormatException e) {
                }
            }
        }
        if ("CONNECT".equalsIgnoreCase(command) || (url != null && lower(url).startsWith("https://"))) {
            return 443;
        }
        return 80;
    }

    private String getHostPort() {
        if (url == null) {
            return null;
        }
        if ("CONNECT".equalsIgnoreCase(command)) {
            // The URL of a CONNECT is already "host:port".
            return url;
        }
        int scheme = url.indexOf("://");
        if (scheme > 0 && !url.startsWith("/")) {
            int start = scheme + 3;
            int end = start;
            while (end < url.length() && "/?#".indexOf(url.charAt(end)) < 0) {
                end++;
            }
            String authority = url.substring(start, end);
            int at = authority.lastIndexOf('@');
            return at >= 0 ? authority.substring(at + 1) : authority;
        }
        // For a path-only URL the Host header gives the host and port.
        return getHeaderField("Host");
    }

    /**
     * Path and query ("/a/b?c=d"), "/" when the URL has none.
     */
    public String getFile() {
        if (url == null) {
            return null;
        }
        if (url.startsWith("/")) {
            return url;
        }
        int scheme = url.indexOf("://");
        if (scheme < 0) {
            return url;
        }
        int pos = url.indexOf('/', scheme + 3);
        int query = url.indexOf('?', scheme + 3);
        if (pos < 0 || (query >= 0 && query < pos)) {
            return query < 0 ? "/" : "/" + url.substring(query);
        }
        return url.substring(pos);
    }

    /**
     * The path without the query.
     */
    public String getPath() {
        String file = getFile();
        if (file == null) {
            return null;
        }
        int pos = file.indexOf('?');
        return pos >= 0 ? file.substring(0, pos) : file;
    }

    /**
     * The body as ISO-8859-1 text (one character a byte), or null without a body in memory.
     */
    public String getData() {
        // ISO-8859-1 maps each byte to one character, so setData(getData()) gives back the same
        // bytes. A body held in a temporary file gives null here.
        return data == null ? null : new String(data, StandardCharsets.ISO_8859_1);
    }

    /**
     * Replaces the body; Content-Length follows it.
     */
    public void setData(String newData) {
        if (temporaryFilePostData != null) {
            // The file body is deleted, so afterwards only the in-memory data can hold the body.
            temporaryFilePostData.delete();
            temporaryFilePostData = null;
        }
        if (newData == null) {
            data = null;
            // Content-Length is set to 0 only if the request already had one; otherwise none is
            // added.
            if (containsHeaderField("Content-Length")) {
                setHeaderField("Content-Length", 0);
            }
            return;
        }
        data = newData.getBytes(StandardCharsets.ISO_8859_1);
        setHeaderField("Content-Length", data.length);
    }

    public File getTemporaryFilePostData() {
        return temporaryFilePostData;
    }

    public Client getClient() {
        return client;
    }

    public InetAddress getLocalServerIpAddress() {
        return localServerIpAddress;
    }

    public void setLocalServerIpAddress(InetAddress localServerIpAddress) {
        this.localServerIpAddress = localServerIpAddress;
    }

    public boolean isAuthorized() {
        return authorized;
    }

    public void setAuthorized(boolean authorized) {
        this.authorized = authorized;
    }

    /**
     * HTTP/1.1 keeps the connection unless it asks to close; HTTP/1.0 only when it asks for
     * keep-alive.
     */
    public boolean wantsKeepAlive() {
        // Proxy-Connection takes precedence over Connection, and "close" is checked before
        // "keep-alive", so a value containing both closes the connection.
        String connection = getHeaderField("Proxy-Connection");
        if (connection == null) {
            connection = getHeaderField("Connection");
        }
        if (connection != null) {
            String value = lower(connection);
            if (value.contains("close")) {
                return false;
            }
            if (value.contains("keep-alive")) {
                return true;
            }
        }
        // With no such field, "HTTP/1.1" keeps the connection and "HTTP/1.0" does not.
        return protocol != null && protocol.endsWith("1.1");
    }

    /**
     * The client session: the one set on the request, else the one its cookies name.
     */
    @Override
    public ClientSession getSession() {
        return getSession(false);
    }

    /**
     * As getSession(), creating a new client session when create is set and none exists.
     */
    public ClientSession getSession(boolean create) {
        SessionManager sessionManager = MuseProxy.getSessionManager();
        // The lookup runs at most once, so a null result is not retried on later calls.
        if (session == null && !sessionLookedUp && sessionManager != null) {
            sessionLookedUp = true;
            session = sessionManager.getSession(this);
        }
        if (session == null && create && sessionManager != null) {
            // A new session is created only when asked to and no session was found.
            session = sessionManager.newSession(this);
        }
        return session;
    }

    @Override
    public void setSession(ClientSession session) {
        // Setting a session, even null, marks the lookup as done, so getSession never replaces it
        // with a lookup result.
        sessionLookedUp = true;
        super.setSession(session);
    }

    /**
     * Values of the parameter from the query and the form body.
     */
    public List<String> getParameter(String name, boolean decode) {
        return getParameters(decode).get(name);
    }

    public List<String> getPOSTParameter(String name, boolean decode) {
        return getPOSTParameters(decode).get(name);
    }

    /**
     * Removes the parameter from the form body and returns its values.
     */
    public List<String> removePOSTParameter(String name, boolean decode) {
        // The values are collected before the body is rewritten. A body held in a temporary file
        // has no in-memory data and is left unchanged.
        List<String> values = getPOSTParameter(name, decode);
        if (values == null || data == null) {
            return values;
        }
        StringBuilder newData = new StringBuilder();
        for (String pair : getData().split("&")) {
            int pos = pair.indexOf('=');
            String key = pos >= 0 ? pair.substring(0, pos) : pair;
            // Keys are always compared in decoded form, whatever decode says, while kept pairs are
            // copied unchanged. Removing every pair leaves an empty body with Content-Length 0.
            if (decode(key, true).equals(name)) {
                continue;
            }
            if (newData.length() > 0) {
                newData.append('&');
            }
            newData.append(pair);
        }
        setData(newData.toString());
        return values;
    }

    public Map<String, List<String>> getParameters(boolean decode) {
        // Query values come first and form values are appended after them under the same name.
        // LinkedHashMap keeps the order in which names first appear.
        Map<String, List<String>> parameters = getGETParameters(decode);
        for (Map.Entry<String, List<String>> entry : getPOSTParameters(decode).entrySet()) {
            List<String> values = parameters.get(entry.getKey());
            if (values == null) {
                parameters.put(entry.getKey(), entry.getValue());
            } else {
                values.addAll(entry.getValue());
            }
        }
        return parameters;
    }

    public Map<String, List<String>> getGETParameters(boolean decode) {
        String file = getFile();
        int pos = file == null ? -1 : file.indexOf('?');
        return getParameters(pos >= 0 ? file.substring(pos + 1) : null, new LinkedHashMap<String, List<String>>(), decode);
    }

    /**
     * Parameters of a form body (application/x-www-form-urlencoded, or a body without a
     * Content-Type, as the shutdown command sends); empty for other bodies.
     */
    public Map<String, List<String>> getPOSTParameters(boolean decode) {
        String contentType = getHeaderField("Content-Type");
        // Only the prefix is checked, so "application/x-www-form-urlencoded; charset=UTF-8" is
        // accepted.
        if (contentType != null && !lower(contentType).startsWith("application/x-www-form-urlencoded")) {
            return new LinkedHashMap<String, List<String>>();
        }
        return getParameters(getData(), new LinkedHashMap<String, List<String>>(), decode);
    }

    /**
     * Adds the parameters of a query string ("a=1&b=2") to the map and returns it.
     */
    public static Map<String, List<String>> getParameters(String query, Map<String, List<String>> parameters, boolean decode) {
        if (query == null || query.length() == 0) {
            return parameters;
        }
        for (String pair : query.split("&")) {
            // Empty pairs, as in "a=1&&b=2", are skipped.
            if (pair.length() == 0) {
                continue;
            }
            int pos = pair.indexOf('=');
            String name = decode(pos >= 0 ? pair.substring(0, pos) : pair, decode);
            // A pair without '=' gets an empty value, so "a&b=2" gives a=[""] and b=["2"].
            // Repeated names collect all their values in order.
            String value = pos >= 0 ? decode(pair.substring(pos + 1), decode) : "";
            List<String> values = parameters.get(name);
            if (values == null) {
                values = new ArrayList<String>();
                parameters.put(name, values);
            }
            values.add(value);
        }
        return parameters;
    }

    private static String decode(String value, boolean decode) {
        if (!decode) {
            return value;
        }
        try {
            // Decoding uses UTF-8 and turns '+' into a space. A malformed escape such as "%zz"
            // raises IllegalArgumentException, and the raw text is kept instead.
            return URLDecoder.decode(value, StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return value;
        }
    }

    @Override
    public Request clone() {
        try {
            Request copy = (Request) super.clone();
            copyTo(copy);
            return copy;
        } catch (CloneNotSupportedException e) {
            // Request implements Cloneable, so this checked exception is not expected; it is
            // wrapped in InternalError rather than declared.
            throw new InternalError(e);
        }
    }
}
