package com.soldetix.muse.idm.utils;

import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.collections.MapUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.web.util.UriComponentsBuilder;
import org.springframework.web.util.UriUtils;

/**
 * Static helpers for building, extending, checking and encoding URL strings; the private
 * constructor keeps it from being instantiated.
 */
public final class URLUtils {

    private static final Logger log = LogManager.getLogger(URLUtils.class);

    /**
     * Returns an encoded URL that has applied query parameters.
     *
     * @param applicationURL  the URL that should be used.
     * @param path            the URL path that should be applied
     * @param queryParameters the map with query parameters
     * @return the encoded URL
     */
    public static String getUrl(String applicationURL, String path, Map<String, String> queryParameters) {
        // fromHttpUrl accepts only http or https URLs and throws IllegalArgumentException for any
        // other scheme or a null value.
        UriComponentsBuilder uriComponentsBuilder = UriComponentsBuilder.fromHttpUrl(applicationURL);
        if (MapUtils.isNotEmpty(queryParameters)) {
            for (Map.Entry<String, String> entry : queryParameters.entrySet()) {
                String paramName = entry.getKey();
                String paramValue = entry.getValue();
                // replaceQueryParam drops any values the base URL already had under that name, so
                // the map value replaces them instead of being added alongside.
                uriComponentsBuilder.replaceQueryParam(paramName, paramValue);
            }
        }
        if (StringUtils.isNotBlank(path)) {
            // The segment is appended after the base URL's existing path. The query parameters set
            // above are kept.
            uriComponentsBuilder = uriComponentsBuilder.pathSegment(path);
        }
        return uriComponentsBuilder.build().encode().toUriString();
    }

    /**
     * Append parameters from request. If request has no parameters, the URL will be unchanged.
     *
     * @param url     the URL that should have the query parameters appended to.
     * @param request the request for which query parameters should be appended.
     * @return the updated URL with applied query parameters (if any).
     */
    public static String appendRequestParameters(String url, HttpServletRequest request) {
        Map<String, String[]> parameters = request.getParameterMap();
        // A request without parameters gets the url back exactly as passed, without being parsed
        // and rebuilt.
        if (MapUtils.isEmpty(parameters)) {
            return url;
        }
        UriComponentsBuilder uriComponentsBuilder = UriComponentsBuilder.fromUriString(url);
        for (Map.Entry<String, String[]> entry : parameters.entrySet()) {
            String parameterName = entry.getKey();
            // Every value of a repeated parameter is kept, so a=1&a=2 adds two a entries. The request
            // gives them decoded, so each is encoded again.
            List<String> parameterValues = Arrays.stream(entry.getValue())
                    .map(value -> UriUtils.encodeQueryParam(value, StandardCharsets.UTF_8)).collect(Collectors.toList());
            // queryParam adds values, so a name already present in url keeps its old values and
            // gains the request's as well.
            uriComponentsBuilder.queryParam(UriUtils.encodeQueryParam(parameterName, StandardCharsets.UTF_8), parameterValues);
        }
        return uriComponentsBuilder.build().toUriString();
    }

    /**
     * Validate URL values.
     *
     * @param url the value that will be validated.
     * @return true if is valid or false otherwise
     */
    public static boolean isURLValid(String url) {
        if (StringUtils.isBlank(url)) {
            return false;
        }
        try {
            // toURI applies stricter syntax rules than the URL constructor alone; for example, an
            // unescaped space is accepted by new URL but fails here.
            new URL(url).toURI();
            return true;
        } catch (URISyntaxException | MalformedURLException e) {
            log.error("Failed to parse provided URL string [{}].", url, e);
            return false;
        }
    }

    /**
     * Validate URL values.
     *
     * @param url the value that will be validated.
     * @return true if is invalid or false otherwise
     */
    public static boolean isURLInvalid(String url) {
        return !isURLValid(url);
    }

    /**
     * URL encode the text using UTF-8 character encoding.
     *
     * @param toBeEncoded the value that will be encoded.
     * @return the encoded text. If could not be encoded the same value will be returned.
     */
    public static String utf8Encode(String toBeEncoded) {
        // On any failure the input comes back unchanged, so callers cannot tell a failed encoding
        // from an encoded value. A null input comes back as null.
        String result = toBeEncoded;
        try {
            result = URLEncoder.encode(toBeEncoded, "UTF-8");
        } catch (Exception e) {
            log.warn("Failed to UTF-8 URL encode [{}] value.", toBeEncoded, e);
        }
        return result;
    }

    /**
     * URL decode the text using UTF-8 character encoding.
     *
     * @param toBeDecoded the value that will be decoded.
     * @return the decoded text. If could not be decoded the same value will be returned.
     */
    public static String utf8Decode(String toBeDecoded) {
        String result = toBeDecoded;
        try {
            // Malformed escapes such as "%zz" make URLDecoder throw; the undecoded text is then
            // returned as is.
            result = URLDecoder.decode(toBeDecoded, "UTF-8");
        } catch (Exception e) {
            log.warn("Failed to UTF-8 URL decode [{}] value.", toBeDecoded, e);
        }
        return result;
    }

    /**
     * Returns the logout implementation URL.
     *
     * @param request the original request
     * @return the logout implementation URL.
     */
    public static String getLogoutImplUrl(HttpServletRequest request) {
        // The incoming query string is carried over verbatim. With no query string the result is
        // just "/logoutImpl".
        return UriComponentsBuilder.fromPath("/logoutImpl").query(request.getQueryString()).build().toUriString();
    }

    private URLUtils() {
        throw new IllegalStateException();
    }
}
