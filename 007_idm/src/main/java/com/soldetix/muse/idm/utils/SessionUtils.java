/*
 * Stores the client IP and user agent of a request in a servlet session, and reads them back from
 * either a servlet HttpSession or a Spring Session. The writer and both kinds of reader share the
 * two attribute names, so a rename breaks lookups in sessions already stored. All methods return
 * quietly on null arguments. They also swallow the IllegalStateException that an invalidated
 * HttpSession throws, leaving the value null or unset.
 */
package com.soldetix.muse.idm.utils;

import java.util.Objects;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.springframework.session.Session;

public final class SessionUtils {
    private static final String USER_IP_ATTRIBUTE_NAME = "SPRING_SECURITY_USER_IP";
    private static final String USER_AGENT_ATTRIBUTE_NAME = "SPRING_SECURITY_USER_AGENT";

    public static void extractAndSaveUserIpAndUserAgentInSession(HttpSession session, HttpServletRequest request) {
        if(Objects.isNull(request) || Objects.isNull(session)) {
            return;
        }
        try {
            // The IP comes from RequestUtils.getIP, so when the X-Forwarded-For header is present
            // it is that header's first entry.
            String ip = RequestUtils.getIP(request);
            session.setAttribute(USER_IP_ATTRIBUTE_NAME, ip);
            String userAgent = RequestUtils.getUserAgent(request);
            session.setAttribute(USER_AGENT_ATTRIBUTE_NAME, userAgent);
        } catch (IllegalStateException ignored) {
        }
    }

    public static String getUserAgent(HttpSession session) {
        return getSessionAttribute(session, USER_AGENT_ATTRIBUTE_NAME);
    }

    public static String getUserIp(HttpSession session) {
        return getSessionAttribute(session, USER_IP_ATTRIBUTE_NAME);
    }

    public static String getSessionAttribute(HttpSession session, String attributeName) {
        if(Objects.isNull(session) || org.apache.commons.lang3.StringUtils.isBlank(attributeName)) {
            return null;
        }
        try {
            // The cast to String is not guarded, so a value of another type under this name throws
            // ClassCastException to the caller.
            return (String) session.getAttribute(attributeName);
        } catch (IllegalStateException ignored) {
        }
        return null;
    }

    //SPRING SESSION
    public static String getUserIp(Session session) {
        return getSessionAttribute(session, USER_IP_ATTRIBUTE_NAME);
    }

    public static String getUserAgent(Session session) {
        return getSessionAttribute(session, USER_AGENT_ATTRIBUTE_NAME);
    }

    public static String getSessionAttribute(Session session, String attributeName) {
        if(Objects.isNull(session) || org.apache.commons.lang3.StringUtils.isBlank(attributeName)) {
            return null;
        }
        try {
            // Passing null as the default makes an absent attribute return null.
            return (String) session.getAttributeOrDefault(attributeName, null);
        } catch (IllegalStateException ignored) {
        }
        return null;
    }

    private SessionUtils() {
        throw new IllegalStateException();
    }
}
