/*
 * Stores whole HTTP replies of one server IP as files named by a hash of the URL and serves GET
 * requests from them. A reply is cached only after startCaching accepts it. The file is written
 * through getFileOutputStream, AddToTable makes it visible to IsCached and constructReply, and
 * stopCaching releases the URL. The entries table records when each page was last read; clean()
 * trims the table by that time, and the statistics methods report on it.
 */
package com.soldetix.muse.proxy.core;

import com.soldetix.muse.proxy.util.Cleanable;
import com.soldetix.muse.proxy.util.MuseProxyServerUtils;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * The page cache of one server IP (used when CACHE_ENABLED is set). A cached page is a file in
 * CACHE_DIR/&lt;server IP&gt; holding the status line, the header lines, an empty line and the
 * body, as RequestHandlerProxy writes it.
 */
public class Cache implements Cleanable {

    private final String serverIP;
    private final File directory;
    /**
     * URL to cached page; only pages added by AddToTable are served or counted, even if other
     * files exist in the directory.
     */
    private final Map<String, Entry> entries = new ConcurrentHashMap<String, Entry>();
    /**
     * URLs being written right now, used as a set so two replies for the same URL are never
     * written at once.
     */
    private final Map<String, Boolean> pending = new ConcurrentHashMap<String, Boolean>();

    private static class Entry {
        final String url;
        final File file;
        /**
         * Starts at creation time and is renewed on each constructReply; clean() and the
         * statistics sort and filter by it.
         */
        volatile long lastAccessed = System.currentTimeMillis();

        Entry(String url, File file) {
            this.url = url;
            this.file = file;
        }
    }

    public Cache(String serverIP) {
        this.serverIP = serverIP;
        // Characters other than letters, digits, underscore, dot and hyphen become '_', so an
        // address such as "::1" gives the directory "__1".
        this.directory = new File(MuseProxy.getOptions().getString("CACHE_DIR"), String.valueOf(serverIP).replaceAll("[^\\w.\\-]", "_"));
    }

    private File fileFor(String url) {
        try {
            // The file name is the hex form of the first 16 of the 32 SHA-256 bytes of the URL, so
            // equal URLs always map to the same file.
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(url.getBytes(StandardCharsets.UTF_8));
            return new File(directory, MuseProxyServerUtils.toHexString(Arrays.copyOf(digest, 16)));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    public boolean IsCached(Request request) {
        Entry entry = entries.get(request.getURL());
        // The file is checked as well as the table, so a page whose file has been removed is
        // treated as not cached.
        return "GET".equals(request.getCommand()) && entry != null && entry.file.isFile();
    }

    /**
     * A reply read back from the cached file; its content is the rest of the file.
     */
    public Reply constructReply(Request request) throws IOException {
        Entry entry = entries.get(request.getURL());
        if (entry == null) {
            return null;
        }
        entry.lastAccessed = System.currentTimeMillis();
        // The stream is not closed here: reply.read() takes the status line and headers, and the
        // reply keeps the stream to deliver the rest of the file as content. A file deleted since
        // IsCached makes this throw FileNotFoundException.
        BufferedInputStream in = new BufferedInputStream(new FileInputStream(entry.file));
        Reply reply = new Reply(in);
        reply.read();
        reply.setCacheFileInputStream(in);
        return reply;
    }

    /**
     * True when the page may be cached: a GET answered 200, not marked private or no-store,
     * with a Content-Length between CACHE_MIN_OBJECT_SIZE and CACHE_MAX_OBJECT_SIZE.
     */
    public boolean startCaching(Request request, Reply reply) {
        if (!"GET".equals(request.getCommand()) || reply.getStatusCode() != 200) {
            return false;
        }
        String cacheControl = reply.getHeaderField("Cache-Control");
        // no-cache is refused as well, along with the two directives the method comment names.
        if (cacheControl != null && (cacheControl.contains("no-store") || cacheControl.contains("private") || cacheControl.contains("no-cache"))) {
            return false;
        }
        long length;
        try {
            // A missing Content-Length gives parseLong(null), which also throws
            // NumberFormatException, so replies without a length are never cached.
            length = Long.parseLong(reply.getHeaderField("Content-Length"));
        } catch (NumberFormatException e) {
            return false;
        }
        long max = MuseProxy.getOptions().getLong("CACHE_MAX_OBJECT_SIZE");
        // A maximum of 0 or less means no upper limit; with a minimum of 1024, a 500-byte page is
        // refused.
        if (length < MuseProxy.getOptions().getLong("CACHE_MIN_OBJECT_SIZE") || (max > 0 && length > max)) {
            return false;
        }
        // putIfAbsent returns null only for the first caller, so a concurrent second request for
        // the same URL gets false until stopCaching removes the mark.
        return pending.putIfAbsent(request.getURL(), Boolean.TRUE) == null;
    }

    public void stopCaching(Request request, Reply reply) {
        pending.remove(request.getURL());
    }

    public FileOutputStream getFileOutputStream(String url) throws FileNotFoundException {
        directory.mkdirs();
        return new FileOutputStream(fileFor(url));
    }

    public void AddToTable(String url) {
        // Until this call the page is unknown to IsCached, so it belongs after the file has been
        // fully written.
        entries.put(url, new Entry(url, fileFor(url)));
    }

    public void deleteCacheEntry(Object url) {
        Entry entry = entries.remove(String.valueOf(url));
        // Without a table entry the file is still found by hashing the URL, so an untracked file
        // for that URL is deleted too.
        File file = entry != null ? entry.file : fileFor(String.valueOf(url));
        file.delete();
    }

    /**
     * Drops the least recently used pages above CACHE_MAX_OBJECTS.
     */
    @Override
    public void clean() {
        int max = MuseProxy.getOptions().getInteger("CACHE_MAX_OBJECTS");
        List<Entry> list = new ArrayList<Entry>(entries.values());
        if (max <= 0 || list.size() <= max) {
            return;
        }
        // Oldest access first; with 105 pages and a limit of 100, the loop deletes the 5 least
        // recently read.
        list.sort(Comparator.comparingLong(e -> e.lastAccessed));
        for (int i = 0; i < list.size() - max; i++) {
            deleteCacheEntry(list.get(i).url);
        }
    }

    /**
     * A CACHE element with the server IP, the number of pages and their total size.
     */
    public Node specificStatistics(Document document) {
        long size = 0;
        for (Entry entry : entries.values()) {
            // File.length() is 0 for a file that no longer exists, so such pages add nothing to
            // the total.
            size += entry.file.length();
        }
        Element cache = document.createElement("CACHE");
        append(document, cache, "SERVER_IP", serverIP);
        append(document, cache, "ENTRIES", String.valueOf(entries.size()));
        append(document, cache, "SIZE", String.valueOf(size));
        return cache;
    }

    /**
     * A FILES element listing perPage pages from the start-th (counted from 1), filtered by a
     * "url" substring, the exclusive bounds "sizeMin" and "sizeMax" (bytes) and
     * "lastAccessedTimeFrom" and "lastAccessedTimeUntil" (as on the log files page, "MM/dd/yyyy
     * h:mm a"), and sorted by "url", "size" or "lastAccessed".
     */
    public Node generateFilesStatistics(Hashtable<String, String> filter, int start, int perPage, Document document, String sortOrder, String sortParameter) {
        List<Entry> list = new ArrayList<Entry>();
        String urlFilter = filter == null ? null : filter.get("url");
        long sizeMin = bound(filter, "sizeMin", Long.MIN_VALUE), sizeMax = bound(filter, "sizeMax", Long.MAX_VALUE);
        long accessedFrom = bound(filter, "lastAccessedTimeFrom", Long.MIN_VALUE), accessedUntil = bound(filter, "lastAccessedTimeUntil", Long.MAX_VALUE);
        for (Entry entry : entries.values()) {
            long size = entry.file.length();
            if ((urlFilter == null || entry.url.contains(urlFilter)) && size > sizeMin && size < sizeMax
                    && entry.lastAccessed > accessedFrom && entry.lastAccessed < accessedUntil) {
                list.add(entry);
            }
        }
        // An unknown or null sortParameter sorts by URL, and any sortOrder other than "desc" (in
        // any case) sorts ascending.
        Comparator<Entry> order = "size".equals(sortParameter) ? Comparator.comparingLong(e -> e.file.length())
                : "lastAccessed".equals(sortParameter) ? Comparator.comparingLong(e -> e.lastAccessed) : Comparator.comparing(e -> e.url);
        list.sort("desc".equalsIgnoreCase(sortOrder) ? order.reversed() : order);
        Element files = document.createElement("FILES");
        files.setAttribute("serverIP", serverIP);
        // total counts every page that passed the filter, not only those on this page.
        files.setAttribute("total", String.valueOf(list.size()));
        // The index runs from start-1 up to, but not including, start-1+perPage: start 11 with
        // perPage 10 lists the 11th to the 20th pages. A perPage of 0 or less lists everything
        // from start onward.
        for (int i = Math.max(start - 1, 0); i < list.size() && (perPage <= 0 || i < start - 1 + perPage); i++) {
            Element file = document.createElement("FILE");
            append(document, file, "URL", list.get(i).url);
            append(document, file, "SIZE", String.valueOf(list.get(i).file.length()));
            append(document, file, "LAST_ACCESSED", String.valueOf(list.get(i).lastAccessed));
            files.appendChild(file);
        }
        return files;
    }

    /**
     * The bound of a filter in bytes or milliseconds; a missing or unreadable one gives none.
     */
    private static long bound(Hashtable<String, String> filter, String name, long none) {
        String value = filter == null ? null : filter.get(name);
        try {
            // Names beginning with "size" are read as byte counts; the others are read as a local
            // date and time in the system time zone and turned into epoch milliseconds. Any parse
            // failure is a RuntimeException and falls back to none.
            return value == null ? none : name.startsWith("size") ? Long.parseLong(value.trim())
                    : LocalDateTime.parse(value.trim(), DateTimeFormatter.ofPattern("MM/dd/yyyy h:mm a")).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli();
        } catch (RuntimeException e) {
            return none;
        }
    }

    private static void append(Document document, Element parent, String name, String value) {
        Element element = document.createElement(name);
        element.appendChild(document.createTextNode(value == null ? "" : value));
        parent.appendChild(element);
    }
}
