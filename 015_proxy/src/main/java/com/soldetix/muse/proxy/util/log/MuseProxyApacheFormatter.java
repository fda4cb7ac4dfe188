/*
 * Builds one Apache-style access log line per request from the trimmed LOG_ACCESS_FORMAT option.
 * init() reads the option once. format() then scans the pattern one character at a time, copying
 * plain text and passing each %-directive, with its optional {Name} and > modifier, to
 * directive(). directive() reads the value from the request, the reply or the elapsed time, and
 * writes '-' where a value is absent.
 */
package com.soldetix.muse.proxy.util.log;

import com.soldetix.muse.proxy.core.MuseProxy;
import com.soldetix.muse.proxy.core.Reply;
import com.soldetix.muse.proxy.core.Request;

import java.net.InetAddress;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Formats access log lines in the Apache HTTP server style, from the LOG_ACCESS_FORMAT option
 * (the access LOGGER's LOG_FORMAT of type "apache"), for example
 * <tt>%h %l %u %t "%r" %&gt;s %b</tt>. Supported: %h %a (client address), %A (local address),
 * %O (address the target was reached from), %l ("-"), %u (the user a login named, else "-"), %t,
 * %r, %m, %U, %q, %H, %s %&gt;s,
 * %b %B, %D, %T, %{Name}i and %{Name}o (request and reply headers), %%.
 */
public class MuseProxyApacheFormatter {

    private String format = null;

    /**
     * Takes the format from the options; without one the formatter stays uninitialized.
     */
    public void init() {
        String value = MuseProxy.getOptions() == null ? null : MuseProxy.getOptions().getRawString("LOG_ACCESS_FORMAT");
        // A blank or whitespace-only option counts as no format, so isInitialized() stays false.
        format = (value == null || value.trim().length() == 0) ? null : value.trim();
    }

    public boolean isInitialized() {
        return format != null;
    }

    /**
     * The line for a request, its reply and the time taken in milliseconds.
     */
    public String format(Request request, Reply reply, long durationMillis) {
        // Precondition: isInitialized() is true, because format is used here without a null check.
        // Example: for "%h %{User-Agent}i %>s" the loop emits the client address, a space, the
        // User-Agent header or '-', another space, and the status code.
        StringBuilder line = new StringBuilder();
        for (int i = 0; i < format.length(); i++) {
            char c = format.charAt(i);
            // A '%' that ends the pattern is copied as is.
            if (c != '%' || i + 1 >= format.length()) {
                line.append(c);
                continue;
            }
            char d = format.charAt(++i);
            String name = null;
            if (d == '{') {
                int end = format.indexOf('}', i);
                // If there is no closing brace, or nothing follows it, "%{" is written literally
                // and the scan resumes after the brace.
                if (end < 0 || end + 1 >= format.length()) {
                    line.append("%{");
                    continue;
                }
                name = format.substring(i + 1, end);
                i = end + 1;
                d = format.charAt(i);
            }
            // The > of %>s is skipped, so %>s and %s give the same value.
            if (d == '>' && i + 1 < format.length()) {
                d = format.charAt(++i);
            }
            line.append(directive(d, name, request, reply, durationMillis));
        }
        return line.toString();
    }

    private static String directive(char d, String name, Request request, Reply reply, long durationMillis) {
        String file = request.getFile();
        switch (d) {
            case 'h':
            case 'a':
                return request.getClient() == null ? "-" : request.getClient().getInetAddress().getHostAddress();
            case 'A':
                return address(request.getLocalServerIpAddress());
            case 'O':
                return address((InetAddress) request.getAttribute("OutAddr"));
            case 'l':
                return "-";
            case 'u':
                return value((String) request.getAttribute("logUserID"));
            case 't':
                // A new SimpleDateFormat is made on each call because that class cannot be shared
                // between threads; the time is when the line is written.
                return "[" + new SimpleDateFormat("dd/MMM/yyyy:HH:mm:ss Z", Locale.US).format(new Date()) + "]";
            case 'r':
                return request.getRequest();
            case 'm':
                return request.getCommand();
            case 'U':
                return request.getPath();
            case 'q':
                // The query keeps its leading '?', so "/a?x=1" gives "?x=1"; a path with no query
                // gives an empty string.
                return file != null && file.indexOf('?') >= 0 ? file.substring(file.indexOf('?')) : "";
            case 'H':
                return request.getProtocol();
            case 's':
                return String.valueOf(reply.getStatusCode());
            case 'b':
            case 'B':
                String length = reply.getHeaderField("Content-Length");
                // Only the Content-Length header is used; without it %b writes '-' and %B writes
                // '0'.
                return length != null ? length : (d == 'b' ? "-" : "0");
            case 'D':
                // %D turns milliseconds into microseconds and %T into whole seconds rounded down,
                // so 1500 ms gives 1500000 and 1.
                return String.valueOf(durationMillis * 1000);
            case 'T':
                return String.valueOf(durationMillis / 1000);
            case 'i':
                return value(name == null ? null : request.getHeaderField(name));
            case 'o':
                return value(name == null ? null : reply.getHeaderField(name));
            case '%':
                return "%";
            default:
                // Unknown directives are echoed back, so %z stays "%z".
                return "%" + d;
        }
    }

    private static String address(InetAddress address) {
        return address == null ? "-" : address.getHostAddress();
    }

    private static String value(String value) {
        return value == null ? "-" : value;
    }
}
