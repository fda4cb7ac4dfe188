/*
 * Reads client details, error attributes and the email parameter from servlet requests, and
 * streams a file to a servlet response as a download. The error getters read the
 * javax.servlet.error.* request attributes that the container sets when it forwards to an error
 * page.
 */
package com.soldetix.muse.idm.utils;

import java.io.IOException;
import java.io.InputStream;
import java.util.Objects;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.ArrayUtils;

public final class RequestUtils {
    public static String getIP(HttpServletRequest request) {
        String xForwardedForHeader = request.getHeader("X-Forwarded-For");
        if (Objects.nonNull(xForwardedForHeader)) {
            // Takes the first entry of the comma-separated header without trimming it, so "a, b"
            // gives "a".
            String[] ips = xForwardedForHeader.split(",");
            if (ArrayUtils.isNotEmpty(ips)) {
                return ips[0];
            }
        }
        return request.getRemoteAddr();
    }

    public static String getUserAgent(HttpServletRequest request) {
        return request.getHeader("User-Agent");
    }

    public static String getEmail(HttpServletRequest request) {
        return request.getParameter("email");
    }

    public static void download(InputStream inputStream, String fileName, ServletContext servletContext, HttpServletResponse response) throws IOException {
        // A null MIME type leaves the content type unset. The attachment disposition makes
        // browsers save the body rather than display it.
        String mimeType = servletContext.getMimeType(fileName);
        if(Objects.nonNull(mimeType)) {
            response.setContentType(mimeType);
        }
        response.setHeader("Content-Disposition", "attachment; filename=\"" + fileName + "\"");
        IOUtils.copy(inputStream, response.getOutputStream());
        // Commits the headers and the copied bytes. The input stream is not closed here, so the
        // caller must close it.
        response.flushBuffer();
    }

    public static int getErrorStatusCode(HttpServletRequest request) {
        return (Integer) request.getAttribute("javax.servlet.error.status_code");
    }

    public static Throwable getErrorException(HttpServletRequest request) {
        return (Throwable) request.getAttribute("javax.servlet.error.exception");
    }

    public static String getErrorMessage(HttpServletRequest request) {
        return String.valueOf(request.getAttribute("javax.servlet.error.message"));
    }

    private RequestUtils() {
        throw new IllegalStateException();
    }
}
