/*
 * Rewrites the URLs held in XML records so that they point at a navigation manager, and provides
 * the string, path-matching and encoding helpers this needs. The manager receives the original
 * host, path and extra marker parameters in the query string. modifyURLsForMNM fetches proxy
 * services from the manager's ProxyInformation endpoint and caches them per requester, picks
 * marker fields from the enabled filters, walks the record's sections for URL fields and builds
 * each new URL in encodeMNMurl. URLs over 2047 characters or carrying POST parameters are sent in
 * one batch to the manager's TinyURLGenerator and replaced with the short forms it returns,
 * optionally signed with an HMAC. Manager cookies live in a requester local property and are
 * updated through reflective calls into an HTTP helper.
 */
package com.soldetix.muse.proxy.util;

import com.soldetix.ice.core.ICECore;
import com.soldetix.ice.core.ICEProcessingModule;
import com.soldetix.ice.util.ICEBase64;
import com.soldetix.ice.util.ICEPasswordUtil;
import com.soldetix.ice.util.ICEXmlUtil;
import com.soldetix.ice.util.data.ICERecord;
import com.soldetix.ice.util.data.xml.ICEXmlRecord;
import com.soldetix.ice.util.data.xml.ICEXmlRecordFactory;
import com.soldetix.ice.util.log.ICELog;
import com.soldetix.ice.util.net.pac.ProxyPACInterpreter;
import com.soldetix.muse.proxy.Constants;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.IDN;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.regexp.RE;
import org.apache.regexp.RESyntaxException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class MuseProxyUtils
{
    /**
     * Most checks here compare these prefixes without regard to case, through startsWith with
     * ignoreCase true. The checks on the manager address and on PAC candidates use
     * String.startsWith or indexOf and are case-sensitive.
     */
    public static final String HTTP_PROTOCOL = "http://";
    public static final String HTTPS_PROTOCOL = "https://";

    /**
     * Charset given to URLEncoder.encode for marker values and the path parameter. The field is
     * public and not final, so a change affects every later call.
     */
    public static String DEFAULT_ENCODING                           = "ISO-8859-1";
    /**
     * Compared with ICECore.getVersion() part by part, each dot-separated part as a number.
     */
    public static String FIRST_ICE_VERSION_SUPPORTING_PROXY_SERVICES = "2.1.0.3";

    /**
     * Record sections walked when modifyURLsForMNM is given a null sections array. Each name is
     * passed to ICEXmlUtil.goToSection, and a section that is not found is skipped.
     */
    private static String[] defaultICERecordSectionsRewritten = { "DATA", "IDR" };

    /**
     * Static monitor shared by every requester. It only guards the read-then-create of each
     * requester's ProxyServices map, so two threads never install two different maps for one
     * requester.
     */
    private static Object lock = new Object();
    /**
     * Built once in the static initializer and set on each HTTPS connection to the navigation
     * manager. It stays null if the context fails to initialise, and callers then leave the
     * platform default factory in place.
     */
    private static SSLSocketFactory sslSocketFactory = null;
    /**
     * Set on the same HTTPS connections as sslSocketFactory, after the null check done at each
     * use.
     */
    private static CustomHostnameVerifier sslHostnameVerifier = null;

    /**
     * Same value as the length limit used in modifyURLsForMNMMultiLevel, above which a rewritten
     * URL is sent to the tiny URL generator instead of being written into the record.
     */
    public static final int MAX_URL_SIZE = 2047;

    /*
     * Begin Helper Functions
     */

    static
    {
	    // This trust manager hands every check to the platform's default X509 trust manager. The
	    // context is built here once so that one socket factory can be reused by every connection
	    // to the manager.
	    AcceptAllCertificatesTrustManager acceptAllCertificatesTrustManager = new AcceptAllCertificatesTrustManager();
	    TrustManager[] tm = new TrustManager[] { acceptAllCertificatesTrustManager };
	    SSLContext sslContext = null;
	    try
	    {
	        // "SSL" is a standard SSLContext protocol name. init gets no key managers, so no
	        // client certificate is offered, and a null SecureRandom lets the provider choose one.
	        sslContext = SSLContext.getInstance("SSL");
	        sslContext.init(null, tm, null);
	        sslSocketFactory = sslContext.getSocketFactory();
	    }
	    catch(Throwable t)
	    {
	    	// Any failure, such as an unavailable protocol or provider error, is swallowed.
	    	// Callers test the field for null before they use it.
	    	sslSocketFactory = null;
	    }

	    sslHostnameVerifier = new CustomHostnameVerifier();
    }

    /**
     * Returns false for a position outside the string instead of throwing, which lets findNB pass
     * any end bound. Character.isWhitespace decides what counts as blank.
     */
    public static boolean notSpace(String data, int pos)
    {
        if (pos < 0 || pos >= data.length()) return false;
        char ch = data.charAt(pos);
        return !Character.isWhitespace(ch);
    }

    /**
     * Returns the index of the first non-whitespace character in the range from pos up to end, or
     * -1 if there is none. end is clamped to the string length, so findNB("  ab", 0, 99) is 2.
     */
    public static int findNB(String data, int pos, int end)
    {
        if (end > data.length()) end = data.length();
        while (pos < end)
        {
            if (notSpace(data, pos)) return pos;
            else
                pos++;
        }
        return -1;
    }

    public static boolean startsWith(String where, String what, int startIndex, boolean ignoreCase)
    {
        boolean result = true;

        int whereLength = where.length();
        int whatLength = what.length();

        if (whereLength < startIndex + whatLength)
            result = false;
        else
        {
            char characterWhere;
            char characterWhat;
            int indexWhere = startIndex;
            int indexWhat = 0;
            int end = startIndex + whatLength;
            // The loop stops at the first mismatch because result turns false. No character beyond
            // startIndex + what.length() is read.
            while (result && indexWhere < end)
            {
                characterWhere = where.charAt(indexWhere);
                characterWhat = what.charAt(indexWhat);

                if (characterWhere != characterWhat)
                    if (ignoreCase)
                    {
                        characterWhere = Character.toLowerCase(characterWhere);
                        characterWhat = Character.toLowerCase(characterWhat);

                        if (characterWhere != characterWhat) result = false;
                    }
                    else
                        result = false;

                indexWhere++;
                indexWhat++;
            }
        }
        return result;
    }

    /**
     * Same comparison as the String overload, applied to a StringBuilder so callers need not copy
     * it to a String first.
     */
    public static boolean startsWith(StringBuilder where, String what, int startIndex, boolean ignoreCase)
    {
        boolean result = true;

        int whereLength = where.length();
        int whatLength = what.length();

        if (whereLength < startIndex + whatLength)
            result = false;
        else
        {
            char characterWhere;
            char characterWhat;
            int indexWhere = startIndex;
            int indexWhat = 0;
            int end = startIndex + whatLength;
            while (result && indexWhere < end)
            {
                characterWhere = where.charAt(indexWhere);
                characterWhat = what.charAt(indexWhat);

                if (characterWhere != characterWhat)
                    if (ignoreCase)
                    {
                        characterWhere = Character.toLowerCase(characterWhere);
                        characterWhat = Character.toLowerCase(characterWhat);

                        if (characterWhere != characterWhat) result = false;
                    }
                    else
                        result = false;

                indexWhere++;
                indexWhat++;
            }
        }
        return result;
    }

    /**
     * Compares what against the last what.length() characters of where, with the same case rule as
     * startsWith. An empty what always matches. Example: endsWith("a.example.COM", ".com", true)
     * is true.
     */
    public static boolean endsWith(String where, String what, boolean ignoreCase)
    {
        boolean result = true;

        int whereLength = where.length();
        int whatLength = what.length();

        if (whereLength < whatLength)
            result = false;
        else
        {
            char characterWhere;
            char characterWhat;
            // Aligns the first character of what with the start of where's tail, so both indexes
            // move together to the end.
            int indexWhere = whereLength - whatLength;
            int indexWhat = 0;
            while (result && indexWhere < whereLength)
            {
                characterWhere = where.charAt(indexWhere);
                characterWhat = what.charAt(indexWhat);

                if (characterWhere != characterWhat)
                    if (ignoreCase)
                    {
                        characterWhere = Character.toLowerCase(characterWhere);
                        characterWhat = Character.toLowerCase(characterWhat);

                        if (characterWhere != characterWhat) result = false;
                    }
                    else
                        result = false;

                indexWhere++;
                indexWhat++;
            }
        }
        return result;
    }

    /**
     * Same comparison as the String overload, applied to a StringBuilder without copying it.
     */
    public static boolean endsWith(StringBuilder where, String what, boolean ignoreCase)
    {
        boolean result = true;

        int whereLength = where.length();
        int whatLength = what.length();

        if (whereLength < whatLength)
            result = false;
        else
        {
            char characterWhere;
            char characterWhat;
            int indexWhere = whereLength - whatLength;
            int indexWhat = 0;
            while (result && indexWhere < whereLength)
            {
                characterWhere = where.charAt(indexWhere);
                characterWhat = what.charAt(indexWhat);

                if (characterWhere != characterWhat)
                    if (ignoreCase)
                    {
                        characterWhere = Character.toLowerCase(characterWhere);
                        characterWhat = Character.toLowerCase(characterWhat);

                        if (characterWhere != characterWhat) result = false;
                    }
                    else
                        result = false;

                indexWhere++;
                indexWhat++;
            }
        }
        return result;
    } 

    /**
     * Removes leading and then trailing characters whose code is at most ' ', in place. This
     * covers spaces and ASCII control characters, a different test from the isWhitespace used by
     * findNB. An all-blank builder ends up empty.
     */
    public static void trim(StringBuilder text)
    {
        while (text.length() > 0 && text.charAt(0) <= ' ')
            text.deleteCharAt(0);
        while (text.length() > 0 && text.charAt(text.length() - 1) <= ' ')
            text.deleteCharAt(text.length() - 1);
    }

    /**
     * Splits on the literal delimiter, with no regular expression. Empty leading and inner tokens
     * are kept, but a trailing empty token is dropped: split("a..b.", ".") gives [a, "", b]. A
     * null or empty string gives an empty list, and a null or empty delimiter gives the whole
     * string as one token.
     */
    public static List<String> split(String string, String delimiter)
    {
        List<String> result = new ArrayList<String>();

        if (string == null || string.length() == 0)
            // the string is empty or null
            return result;

        int delimiterLength = 0;
        if (delimiter == null || (delimiterLength = delimiter.length()) == 0)
        {
            // the delimiter is null or empty ...
            result.add(string);
            return result;
        }

        String token = null;
        int i = 0;
        int j = string.indexOf(delimiter);
        while (j != -1)
        {
            token = string.substring(i, j);
            result.add(token);
            // Moving i past the whole delimiter stops a multi-character delimiter from being
            // matched twice over overlapping text.
            i = j + delimiterLength;
            j = string.indexOf(delimiter, i);
        }
        token = string.substring(i);
        if (token.length() > 0) result.add(token);
        return result;
    }

    public static String correctURL(String url)
    {
    	int pos = -1;
        String[] supportedProtocols = new String[]{HTTP_PROTOCOL, HTTPS_PROTOCOL};
        String currentSupportedProtocol;

        for(int i = 0; i < supportedProtocols.length; i++)
        {
            currentSupportedProtocol = supportedProtocols[i];
            if(startsWith(url, currentSupportedProtocol, 0, true))
            {
                pos = currentSupportedProtocol.length();
                break;
            }
        }
    	if (pos != -1)
    	{
    		// looking for '/' char
    		int iPos = url.indexOf("/", pos);
    		if (iPos == -1) iPos = url.indexOf("?", pos);
    		if (iPos == -1)
    		{
    			// was not found '/' or '?' character
    			iPos = url.indexOf("&");
    			// This '&' search starts at index 0, but the scheme prefixes hold no '&'. Any '&'
    			// found therefore lies after the host start, where the slash has to be inserted.
    			if (iPos == -1)
    				url = url + "/";
    			else
    				url = url.substring(0, iPos) + "/" + url.substring(iPos);
    		}
		}
        return url;
    }

    /**
     * Returns the index of the first '#' at or after startPos that starts a fragment, or -1. A '#'
     * right after '&' opens a character reference such as "&#38;" and is skipped up to the next
     * ';'. In "a&#38;b#top" the result is 7, the second '#'.
     */
    public static int findAnchor(String url, int startPos)
    {
        if (startPos < 0)
            startPos = 0;
        if (startPos >= url.length())
            return -1;

        // Three states of a small scanner. OUTSIDE looks for '&' or '#'. ENTER_CODE follows an
        // '&'. INSIDE_CODE skips a character reference until its ';'.
        final int INSIDE_CODE = 0;
        final int ENTER_CODE = 1;
        final int OUTSIDE = 2;

        int status = OUTSIDE;
        char currentChar = 0;
        // Starts one before startPos because the loop increments the position before it reads a
        // character.
        int currentPosition = startPos - 1;

        while (true)
        {
            currentPosition++;
            if (currentPosition >= url.length())
                return -1;
            currentChar = url.charAt(currentPosition);
            switch (status)
            {
                case INSIDE_CODE:
                    if (currentChar == ';')
                        status = OUTSIDE;
                    break;
                case ENTER_CODE:
                    // Only an '&' immediately followed by '#' opens a character reference. In
                    // "&a#x" the 'a' returns the scanner to OUTSIDE and the following '#' is
                    // reported. An unterminated reference such as "&#38" hides every later '#', so
                    // the result is -1.
                    if (currentChar == '#')
                    {
                        status = INSIDE_CODE;
                    }
                    else
                        status = OUTSIDE;
                    break;
                case OUTSIDE:
                    if (currentChar == '&')
                        status = ENTER_CODE;
                    else
                    if (currentChar == '#')
                        return currentPosition; // FOUND anchor
                    break;
            }
        }
    }

    public static String getSourceFromFieldName(String fieldName)
    {
        String source = null;
        int start = 0;
        int end = 0;

        start = fieldName.indexOf("[@source=\"");
        if (start != -1)
        {
            start += "[@source=\"".length(); // 10;
            // end is found inside the substring, so it is relative to start; the value is read as
            // fieldName.substring(start, start + end).
            end = fieldName.substring(start).indexOf("\"");
            if (end != -1)
                source = fieldName.substring(start, start + end);
        }
        return source;
    }

    public static String encodeMNMurl(String url, String navigationManagerAdress, List<RewritingProxyMarkerData> mnmMarkerFields, Map proxyServices, String sigAlgo, String sigMode)
    {
        if(isURLProtocolRewritable(url, proxyServices) == false)
        {
            return url;
        }

        // A working copy of the caller's list. The path marker added below goes only into this
        // copy, so the list that modifyURLsForMNMMultiLevel reuses for every URL of a record does
        // not grow.
        List<RewritingProxyMarkerData> currentMNMMarkerFields = new ArrayList<RewritingProxyMarkerData>();
        if (mnmMarkerFields != null)
        {
            currentMNMMarkerFields.addAll(mnmMarkerFields);
        }

        String urlHost = "";
        String museProtocol = "http";
        String urlPath;

        boolean foundSupportedProtocol = false;
        int startPathIndex;
        String currentSupportedProtocol;
        String[] supportedProtocols = new String[]{HTTP_PROTOCOL, HTTPS_PROTOCOL};
        for(int i = 0; i < supportedProtocols.length; i++)
        {
            currentSupportedProtocol = supportedProtocols[i];
            if(startsWith(url, currentSupportedProtocol, 0, true))
            {
                // we have an HTTP or HTTPS URL
                foundSupportedProtocol = true;
                startPathIndex = startOfPath(url, 0);
                urlHost = url.substring(currentSupportedProtocol.length(), startPathIndex);
                // Lower-casing makes the host parameter and the path derived from it independent
                // of the case used in the record.
                urlHost = urlHost.toLowerCase();
                url = url.substring(startPathIndex);
                if (currentSupportedProtocol.equals(HTTPS_PROTOCOL))
                {
                    museProtocol = "https";
                }
                break;
            }
        }
        // Protocol-relative URLs such as //host/path are split the same way. museProtocol stays
        // http for them because no scheme was seen.
        if(foundSupportedProtocol == false && url.startsWith("//"))
	    {
	        startPathIndex = startOfPath(url, 0);
	        urlHost = url.substring("//".length(), startPathIndex);
	        urlHost = urlHost.toLowerCase();
	        url = url.substring(startPathIndex);
	    }
        
        // if the urlHost is unicode we convert it to ACE(ascii compatible encoding)
        if(mightBeIDN(urlHost)) // speedup for non unicode hosts
        {
            try
            {
                // urlHost is unicode
                String tmp = IDN.toASCII(urlHost, IDN.ALLOW_UNASSIGNED);
                // Only an ASCII form that differs from the input replaces the host. Any IDN
                // failure is swallowed and the Unicode host stays as it is.
                if (tmp != null && !(urlHost.equals(tmp)))
                {
                    urlHost = tmp;
                }
            }
            catch (Throwable e)
            {
            }
        }

        String urlAnchor = "";
        // A fragment is split off only when no '/' follows the '#'. In /a#b/c the '#' is left
        // inside the path and nothing is moved to the end.
        int startAnchorIndex = findAnchor(url, 0);
        if (startAnchorIndex != -1)
        {
            int index = url.indexOf("/", startAnchorIndex);
            if (index == -1)
            {
                urlAnchor = url.substring(startAnchorIndex);
                url = url.substring(0, startAnchorIndex);
            }
        }

        urlPath = url;
        String urlParams = "";
        // Everything before the first '?' is the path and the rest, including the '?', is the
        // query. This split happens after any fragment has been removed.
        int startParamsIndex = url.indexOf("?");
        if (startParamsIndex != -1)
        {
            urlPath = url.substring(0, startParamsIndex);
            urlParams = url.substring(startParamsIndex);
        }

        // BEGIN add help muse parameters 
        StringBuilder firstParametersBuilder = new StringBuilder();
        // MARKER_PREFIX_START[2] opens the block of first parameters and MARKER_PREFIX_START[0]
        // separates entries inside it. The protocol entry is present only when the proxy services
        // support the protocol keyword.
        firstParametersBuilder.append(Constants.MARKER_PREFIX_START[2]);
        boolean addParametersSeparator = false;
        // BEGIN CREATE SSL X MPARAMETER 
        if(Constants.isProtocolKeywordSupported(proxyServices))
        {
            // addParametersSeparator is still false at this point, so no separator is written
            // before the first entry of the block.
            if(addParametersSeparator)
            {
                firstParametersBuilder.append(Constants.MARKER_PREFIX_START[0]);
            }
            addParametersSeparator = true;
            firstParametersBuilder.append(Constants.getProperty("MUSE_PROTOCOL_KEYWORD", proxyServices) + "=" + museProtocol);
        }
        // END CREATE SSL X MPARAMETER
        // BEGIN CREATE HOST X PARAMETER
        if(addParametersSeparator)
        {
            firstParametersBuilder.append(Constants.MARKER_PREFIX_START[0]);
        }
        firstParametersBuilder.append(Constants.getProperty("MUSE_HOST_KEYWORD", proxyServices) + "=" + urlHost);
        // END CREATE HOST X PARAMETER
        if (urlParams.length() == 0)
        {
            urlParams = firstParametersBuilder.toString();
        }
        else
        {
            // Drops the leading '?' and one '&', so the original query joins the first block with
            // exactly one '&'.
            urlParams = urlParams.substring("?".length());
            if (urlParams.startsWith("&"))
            {
                urlParams = urlParams.substring("&".length());
            }
            try
            {
                // Escapes the characters a browser would escape, while '%', '&' and '=' pass
                // through. Existing percent escapes and the parameter structure therefore survive.
                // If encoding fails, the raw query is kept.
                urlParams = URIUtils.browserLikeEncodeURI(urlParams);
            }
            catch (Throwable e)
            {
            }
            urlParams = firstParametersBuilder.toString() + "&" + urlParams;
        }

        if (urlParams.indexOf("?") == -1)
        {
            // the urlParams must contain '?' character
            urlParams += "?";
        }
        // The original path, made absolute against "/" by correctRelativePath, travels as a marker
        // with no input fields, so it is never looked up in the record. Its value is URL-encoded
        // in the marker loop below like every other marker.
        currentMNMMarkerFields.add(new RewritingProxyMarkerData(RewritingProxyMarkerType.STRING, (String[])null, Constants.getProperty("MUSE_PATH_KEYWORD", proxyServices), correctRelativePath(urlPath, "/")));
        // END   add help muse parameters 

        urlPath = createPathFromHost(urlHost);
        // newPath always begins with the result of createPathFromHost, which ends with '/'. It is
        // therefore never empty, and the charAt below cannot fail.
        StringBuilder newPath = new StringBuilder();
        StringBuilder newUrl = new StringBuilder();
        if (navigationManagerAdress != null && navigationManagerAdress.length() > 0)
        {
        	if (!navigationManagerAdress.startsWith(HTTPS_PROTOCOL) && 
        			!navigationManagerAdress.startsWith(HTTP_PROTOCOL))
        		newUrl.append(HTTP_PROTOCOL);

            newUrl.append(navigationManagerAdress);
        }
        newPath.append(urlPath);
        newPath.append(urlParams);
        // At most one trailing '&' is removed before the marker entries are appended.
        if (newPath.charAt(newPath.length() - 1) == '&')
            newPath.setLength(newPath.length() - 1);
        // BEGIN ADD MNM FIELDS
        String sigName = Constants.getProperty("SIGNATURE_PARAMETER", proxyServices);
        // The marker named like the signature parameter is not written out. Its value is the HMAC
        // key, and only its position in newPath is recorded in insertPos.
        String sigKeyValue = null;
        int insertPos = -1;

        for (int i = 0; i < currentMNMMarkerFields.size(); i++)
        {
            RewritingProxyMarkerData mnmFieldProperties = (RewritingProxyMarkerData) currentMNMMarkerFields.get(i);
            // Null entries, unnamed markers and markers without a value are skipped, for example
            // markers whose record field was missing. Each URL therefore carries only the markers
            // that were filled.
            if (mnmFieldProperties == null || mnmFieldProperties.markerValue == null)
                continue;

            String markerName = mnmFieldProperties.markerName;
            if (markerName == null || markerName.length() == 0)
                continue;

            String markerValue = mnmFieldProperties.markerValue;
            if (markerValue == null || markerValue.length() == 0)
                continue;

            if(markerName.equals(sigName))
            {
	            insertPos = newPath.length();
	            sigKeyValue = markerValue;
            }
            else
            {
	            try
	            {
	                // Values are URL-encoded with DEFAULT_ENCODING. If encoding fails, the raw
	                // value is appended instead.
	                markerValue = URLEncoder.encode(markerValue, DEFAULT_ENCODING);
	            }
	            catch (Throwable e)
	            {
	            }
	            newPath.append(Constants.MARKER_PREFIX_START[0]);
	            newPath.append(markerName);
	            newPath.append("=");
	            newPath.append(markerValue);
            }
        }
        // Signing needs both a signature marker and an algorithm. In MuseHost mode only the
        // lower-cased host is signed. In any other mode the whole path built so far is signed, and
        // the marker records where it was inserted.
        if(insertPos >= 0 && sigAlgo != null)
        {
        	if("MuseHost".equals(sigMode))
        	{
        		insertSignature(newPath, urlHost, insertPos, sigKeyValue, sigAlgo, sigName);
        	}
        	else
        	{
        		insertSignature(newPath, null, insertPos, sigKeyValue, sigAlgo, sigName);
        	}
        }
        // The fragment goes last, after the signature, so it is not part of the signed text.
        newPath.append(urlAnchor);

        // END ADD MNM FIELDS
        newUrl.append(newPath);
        url = newUrl.toString();
        return url;
    }

    public static String encodeMNMurl(String url, String navigationManagerAddress)
    {
        if (startsWith(url, HTTPS_PROTOCOL, 0, true))
        {
            // the current URL begins with https: ...
            return url;
        }
        
        String oldURL = url;
        String urlHost = "";
        String urlPath;
        if (startsWith(url, HTTP_PROTOCOL, 0, true) || url.startsWith("//"))
        {
            int startPathIndex = startOfPath(url, 0);
            if(url.startsWith("//"))
            {
        	    urlHost = url.substring("//".length(), startPathIndex);
            }
            else
            {
        	    urlHost = url.substring(HTTP_PROTOCOL.length(), startPathIndex);
            }
            urlHost = urlHost.toLowerCase();
            url = url.substring(startPathIndex);
        }

        String urlAnchor = "";
        int startAnchorIndex = findAnchor(url, 0);
        if (startAnchorIndex != -1)
        {
            int index = url.indexOf("/", startAnchorIndex);
            if (index == -1)
            {
                urlAnchor = url.substring(startAnchorIndex);
                url = url.substring(0, startAnchorIndex);
            }
        }

        urlPath = url;
        String urlParams = "";
        int startParamsIndex = url.indexOf("?");
        // Without a '?', the start of the query is guessed. It is the earliest place where a known
        // marker name, preceded by MARKER_PREFIX_START[0] and followed by '=', occurs in the path.
        // The names come from the global Constants properties, not from per-requester proxy
        // services.
        if (startParamsIndex == -1)
        {
            // urlParams: try to find "xxx=" string, where xxx is the name of a global MPARAMETER property
            // found in PREPEND_PARAMETERS or APPEND_PARAMETERS
            String currentMarkerId;
            String currentMarkerValue;
            String[] markers = Constants.PREPEND_PARAMETERS;
            int index = -1;
            for(int i = 0; i < markers.length; i++)
            {
                currentMarkerId = markers[i];
                // BEGIN DONT CHECK  MUSE_FIRST_KEYWORD marker (for example: nk= marker) 
                if(currentMarkerId.equals("MUSE_FIRST_KEYWORD")) continue;
                // END   DONT CHECK  MUSE_FIRST_KEYWORD marker
                currentMarkerValue = Constants.getProperty(currentMarkerId);

                index = url.indexOf(Constants.MARKER_PREFIX_START[0] + currentMarkerValue + "=");
                if(index != -1)
                {
                    if (startParamsIndex == -1)
                    {
                        startParamsIndex = index;
                    }
                    else
                    {
                        if (startParamsIndex > index)
                            startParamsIndex = index;
                    }
                }
            } // End for prepend
            
            markers = Constants.APPEND_PARAMETERS;
            index = -1;
            for(int i = 0; i < markers.length; i++)
            {
                currentMarkerId = markers[i];
                currentMarkerValue = Constants.getProperty(currentMarkerId) + "=";

                index = url.indexOf(Constants.MARKER_PREFIX_START[0] + currentMarkerValue);
                if(index != -1)
                {
                    if (startParamsIndex == -1)
                    {
                        startParamsIndex = index;
                    }
                    else
                    {
                        if (startParamsIndex > index)
                            startParamsIndex = index;
                    }
                }
            }// End for append
        }

        if (startParamsIndex != -1)
        {
            urlPath = url.substring(0, startParamsIndex);
            urlParams = url.substring(startParamsIndex);
        }
        
        // BEGIN add help muse parameter
        String tmpHost = Constants.MARKER_PREFIX_START[2] + Constants.getProperty("MUSE_HOST_KEYWORD") + "=" + urlHost;
        
        if (urlParams.length() == 0)
            urlParams = tmpHost;
        else
        {
            urlParams = urlParams.substring("?".length());
            if (urlParams.startsWith("&"))
                urlParams = urlParams.substring("&".length());
            urlParams = tmpHost + "&" + urlParams;
        }
        
        String tmpPath = correctRelativePath(urlPath, "/");
        
        // If the built parameters already contain a '?', the path parameter is joined with '&'.
        // Otherwise a '?' is added first.
        int mPtr = urlParams.indexOf("?");
        if(mPtr == -1)
        {
        	// the urlParams must have '?'
        	urlParams += "?";
        }
        else
        {
        	urlParams += "&";
        }
        
        try
        {
        	// If encoding throws, the += never completes, so the path parameter is left out of the
        	// URL entirely.
        	urlParams += Constants.getProperty("MUSE_PATH_KEYWORD") + "=" + URLEncoder.encode(tmpPath, DEFAULT_ENCODING);
        }
        catch(Throwable e)
        {}

        urlPath = createPathFromHost(urlHost);
        if (navigationManagerAddress != null && navigationManagerAddress.length() > 0)
        {
            url = HTTP_PROTOCOL + navigationManagerAddress + urlPath + urlParams + urlAnchor;
        }
        else
        {
            url = urlPath + urlParams + urlAnchor;
        }

        return url;
    }

    /**
     * Inserts a signature marker into source at insertPos and returns true. It returns false for a
     * null source, a position outside 0 to length, or any failure, including hmac's
     * RuntimeException. With toSign set, the marker value is just the HMAC of toSign. Without it,
     * the whole source is signed and the marker value also describes where it sits.
     */
    public static boolean insertSignature(StringBuilder source, String toSign, int insertPos, String sigKeyValue, String sigAlgo, String sigMarker)
    {
        // insertPos may equal the length, which appends the marker at the end.
        if(source == null || insertPos < 0 || insertPos > source.length())
            return false;

        String sigValue;
        try
        {
	        if(toSign != null)
	        {
	            sigValue = hmac(toSign, sigKeyValue, sigAlgo);
	            source.insert(insertPos, Constants.MARKER_PREFIX_START[0] + sigMarker + "=" + sigValue);
	            return true;
	        }

	        // The signed text must start with '/'. After prepending one, insertPos moves by one so
	        // it still points at the same character.
	        if(source.length() > 0 && source.charAt(0) != '/')
	        {
	        	source.insert(0, '/');
	        	insertPos++;
	        }
	        sigValue = hmac(source.toString(), sigKeyValue, sigAlgo);
	
	        // the marker value holds the insert position and its own total length (both in hex) followed by the signature
	        String part1 = Constants.MARKER_PREFIX_START[0] + sigMarker + "=" + Integer.toString(insertPos, 16) + ".";
	        String part2 = "." + sigValue;
	
	        // The total written into the value counts its own hex digits. If part1 and part2
	        // together hold 250 characters, 250 is fa (two digits), and 252 is fc, still two
	        // digits, so fc is written and the inserted text is 252 long. For 254 (fe), 256 is 100
	        // and needs three digits, so the value becomes 257 (101), and 254 + 3 = 257 holds.
	        int len1 = part1.length() + part2.length();
	        int size1 = Integer.toString(len1, 16).length();
	        int len2 = size1 + len1;
	        String len2Str = Integer.toString(len2, 16);
	        if(len2Str.length() > size1)
	        {
	            len2++;
	            len2Str = Integer.toString(len2, 16);
	        }
	        // The insertion happens after hashing, so the signature covers the text without its
	        // own marker.
	        source.insert(insertPos, part1 + len2Str + part2);
        }
        catch(Throwable t)
        {
	        return false;
        }

        return true;
    }

    /**
     * Signs the path and query of a short URL from the tiny URL generator by appending a signature
     * marker at its end. The scheme and host stay outside the signed text. The input comes back
     * unchanged if it is not http or https, has no '/' or '?' after the scheme, or cannot be
     * signed.
     */
    public static String signFullPathTinyURL(String tinyURL, Map proxyServices, String sigKey, String sigAlgo)
    {
        String[] supportedProtocols = new String[]{HTTP_PROTOCOL, HTTPS_PROTOCOL};
        String currentSupportedProtocol;
        int protocolPos = -1, startOfPath;

        for(int k = 0; k < supportedProtocols.length; k++)
        {
            currentSupportedProtocol = supportedProtocols[k];
            if(startsWith(tinyURL, currentSupportedProtocol, 0, true))
            {
                protocolPos = currentSupportedProtocol.length();
                break;
            }
        }
        if(protocolPos == -1) return tinyURL;

        // looking for '/' char
        startOfPath = tinyURL.indexOf('/', protocolPos);
        if (startOfPath == -1) startOfPath = tinyURL.indexOf('?', protocolPos);
        if (startOfPath == -1) return tinyURL;

        StringBuilder tinyURLPathSig = new StringBuilder(tinyURL.substring(startOfPath));
        // Inserting at the end means the whole path is hashed, and the marker records that length
        // as its position.
        boolean signed = insertSignature(tinyURLPathSig, null, tinyURLPathSig.length(), sigKey, sigAlgo, Constants.getProperty("SIGNATURE_PARAMETER", proxyServices));
        if(signed)
        {
            tinyURL = tinyURL.substring(0, startOfPath) + tinyURLPathSig.toString();
        }
        return tinyURL;
    }

    /**
     * A quick pre-check that returns true at the first character above 127. Pure ASCII hosts
     * therefore skip IDN.toASCII.
     */
    public static boolean mightBeIDN(String host)
    {
        if (host != null)
        {
            for (int i = 0; i < host.length(); i++)
            {
                if (host.charAt(i) > 127) { return true; }
            }
        }
        return false;
    }

    /**
     * Scans the whole string from index 0; see the three-argument overload.
     */
    public static int startOfPath(String header)
    {
        return startOfPath(header, 0, header.length());
    }

    /**
     * The end bound defaults to the string length.
     */
    public static int startOfPath(String header, int start)
    {
        return startOfPath(header, start, header.length());
    }

    public static int startOfPath(String header, int start, int end)
    {
        int startAddr = findNB(header, start, end);
        if (startAddr == -1) return end;

        boolean foundSupportedProtocol = false;
        String[] supportedProtocols = new String[]{HTTP_PROTOCOL, HTTPS_PROTOCOL};
        String currentSupportedProtocol;

        for(int i = 0; i < supportedProtocols.length; i++)
        {
            currentSupportedProtocol = supportedProtocols[i];
            if(startsWith(header, currentSupportedProtocol, startAddr, true))
            {
                // we have an HTTP or HTTPS URL
                foundSupportedProtocol = true;
                startAddr += currentSupportedProtocol.length();
                break;
            }
        }
        
        if(foundSupportedProtocol == false)
        {  
            if(header.startsWith("//", startAddr))
            {
        	    startAddr += "//".length();	
            }
            else
            {
                return startAddr;
            }
        }

        int startPath = header.indexOf("/", startAddr);
        // The search begins with '/' or end and then takes the smallest index among the other
        // delimiters, so whichever delimiter comes first wins.
        if ((startPath == -1) || (startPath > end))
        {
            startPath = end;
        }
        int startPath2 = header.indexOf("../", startAddr);
        if ((startPath2 != -1) && (startPath2 < startPath))
        {
            startPath = startPath2;
        }
        startPath2 = header.indexOf("#", startAddr);
        if ((startPath2 != -1) && (startPath2 < startPath))
        {
            startPath = startPath2;
        }
        startPath2 = header.indexOf("?", startAddr);
        if ((startPath2 != -1) && (startPath2 < startPath))
        {
            startPath = startPath2;
        }
        return startPath;
    }
    /**
     * Non-strict match with no details reported; see the five-argument overload for the pattern
     * syntax.
     */
    public static boolean matchRewritingPatterns(String url, String rewritingPatterns, Map proxyServices)
    {
        return matchRewritingPatterns(url, rewritingPatterns, false, proxyServices);
    }

    /**
     * Non-strict match without proxy services, so https counts as rewritable only through the
     * global setting.
     */
    public static boolean matchRewritingPatterns(String url, String rewritingPatterns)
    {
        return matchRewritingPatterns(url, rewritingPatterns, false, null);
    }

    /**
     * Strict or non-strict match without proxy services.
     */
    public static boolean matchRewritingPatterns(String url, String rewritingPatterns, boolean strict)
    {
        return matchRewritingPatterns(url, rewritingPatterns, strict, null);
    }

    /**
     * All shorter overloads end here, passing null for matchDetails.
     */
    public static boolean matchRewritingPatterns(String url, String rewritingPatterns, boolean strict, Map proxyServices)
    {
        return matchRewritingPatterns(url, rewritingPatterns, strict, proxyServices, null);
    }

    /**
     * As above; when the patterns are examined, matchDetails receives 1 for an include match, -1
     * for an exclude match, -2 for an excludeLocal match or 0 for none.
     */
    public static boolean matchRewritingPatterns(String url, String rewritingPatterns, boolean strict, Map proxyServices, AtomicInteger matchDetails)
    {
        final int NOT_MATCHED = 0;
        final int MATCHED_INCLUDE = 1;
        final int MATCHED_EXCLUDE = -1;
        final int MATCHED_EXCLUDE_LOCAL = -2;

        int matched = NOT_MATCHED;

        // Empty URLs never match. Neither do schemes other than http, or https when it is not
        // allowed.
        if (url == null || url.length() == 0) return false;
        if(isURLProtocolRewritable(url, proxyServices) == false) return false;
        
        {
            // START if url is empty protocol return false 
        	String trimmedURL = url.trim();
        	String[] supportedProtocols = new String[]{HTTP_PROTOCOL, HTTPS_PROTOCOL};
            String currentSupportedProtocol;
            boolean equalWithSupportedProtocol = false;

            for(int i = 0; i < supportedProtocols.length; i++)
            {
                currentSupportedProtocol = supportedProtocols[i];
                if(trimmedURL.equalsIgnoreCase(currentSupportedProtocol))
                {
                    // the trimmed url is an HTTP or HTTPS protocol
                    equalWithSupportedProtocol = true;
                    break;
                }
            }
            if(equalWithSupportedProtocol)
            {
                return false;
            }
            // END if url is empty protocol return false
        }

        // extract the immediate URL components
        String urlHost = "";
        String urlFile = "";
        String urlPort = "";

        int startHost = indexOf(url, "://", 0, false);
        if (startHost == -1) return false;
        startHost += "://".length();

        int endHost = indexOf(url, "/", startHost, false);
        int questionMarkIndex = indexOf(url, "?", startHost, false);

        if (questionMarkIndex != -1)
        {
            if (endHost == -1)
                endHost = questionMarkIndex;
            else
            if (questionMarkIndex < endHost) endHost = questionMarkIndex;
        }

        if (endHost == -1)
        { // no / and no ? after http
            endHost = url.length();
            urlFile = "/";
        }
        else
            urlFile = url.substring(endHost);

        urlHost = url.substring(startHost, endHost);

        // A port is split off the host. A ':' with nothing after it leaves urlPort empty.
        int portStart = indexOf(urlHost, ":", 0, false);
        if (portStart != -1)
        {
            if (portStart < (urlHost.length() - 1))
                urlPort = urlHost.substring(portStart + 1, urlHost.length());
            urlHost = urlHost.substring(0, portStart);
        }

        // Lower-casing matters for the strict-mode substring checks below; matchSinglePattern
        // ignores case on its own.
        urlHost = urlHost.toLowerCase();

        // break the rewritingPatterns into tokens (assumed to be separated by commas)
        Vector<StringBuilder> patternsList = new Vector<StringBuilder>();

        // Commas separate tokens. Each token is trimmed and empty ones are dropped, so "a, ,b"
        // yields [a, b].
        StringBuilder token = new StringBuilder();
        for (int i = 0; i < rewritingPatterns.length(); i++)
        {
            char c = rewritingPatterns.charAt(i);
            if (c == ',')
            {
                trim(token);
                if (token.length() > 0)
                {
                    patternsList.add(token);
                    token = new StringBuilder();
                }
            }
            else
                token.append(c);
        }

        if (token.length() > 0)
        {
            trim(token);
            if (token.length() > 0)
                patternsList.add(token);
        }

        for (int i = 0; i < patternsList.size(); i++)
        {
            token = (StringBuilder) patternsList.get(i);

            String tokenString = token.toString();

            // all and none must match exactly, case-sensitively after trimming. They set the
            // result without looking at the URL.
            if (tokenString.equals("all"))
            {
                matched = MATCHED_INCLUDE;
            }
            else
            if (tokenString.equals("none"))
            {
                matched = MATCHED_EXCLUDE;
            }
            else
            {
                // A ';' is appended so the loop below ends the last pattern without a special
                // case.
                String patterns = tokenString + ";";
                boolean isExcludePattern = false;
                boolean isExcludeLocalPattern = false;
                if (startsWith(patterns, "exclude:", 0, false))
                {
                    isExcludePattern = true;
                    // An exclude token cannot change an existing exclude result, so it is skipped.
                    // excludeLocal and include tokens below are skipped in the same way.
                    if (matched == MATCHED_EXCLUDE) continue; // token not important
                    patterns = patterns.substring("exclude:".length());
                }
                else
                if (startsWith(patterns, "excludeLocal:", 0, false))
                {
                    isExcludePattern = true;
                    isExcludeLocalPattern = true;
                    if (matched == MATCHED_EXCLUDE_LOCAL) continue; // token not important
                    patterns = patterns.substring("excludeLocal:".length());
                }
                else
                {
                    // A token without a prefix is an include pattern; the include: prefix is
                    // optional.
                    if (matched == MATCHED_INCLUDE) continue; // token not important
                    if (startsWith(patterns, "include:", 0, false))
                        patterns = patterns.substring("include:".length());
                }
                // break the token into individual url patterns 
                // (assumed to be separated by semicolons) and do the match
                boolean currentPatternMatched = false;
                StringBuilder urlPattern = new StringBuilder();
                for (int j = 0; j < patterns.length(); j++)
                {
                    char c = patterns.charAt(j);
                    if (c == ';')
                    {
                        trim(urlPattern);
                        if (urlPattern.length() > 0)
                        {
                            // extract the components of the pattern
                            String domainPattern = "";
                            String filePattern = "";
                            String portPattern = "";

                            // Each pattern has the form domain[:port][/file]. The file part keeps
                            // its leading '/' and is matched against urlFile, which also starts
                            // with '/' or '?'.
                            int filePatternStart = urlPattern.indexOf("/");
                            if (filePatternStart != -1)
                            {
                                domainPattern = urlPattern.substring(0, filePatternStart);
                                filePattern = urlPattern.substring(filePatternStart, urlPattern.length());
                            }
                            else
                                domainPattern = urlPattern.toString();

                            int portPatternStart = domainPattern.indexOf(":");
                            if (portPatternStart != -1)
                            {
                                if (portPatternStart < (domainPattern.length() - 1))
                                    portPattern = domainPattern.substring(portPatternStart + 1, domainPattern.length());
                                domainPattern = domainPattern.substring(0, portPatternStart);
                            }

                            boolean goOn = true;
                            // Strict mode limits wildcard include patterns to those naming the
                            // host or its parent domain. For host a.b.example.com, *.b.example.com
                            // passes because it contains b.example.com, while *.com does not. A
                            // host with two or fewer labels must appear literally in the pattern.
                            if (strict && !isExcludePattern)
                            {
                                if ((domainPattern.indexOf("*") != -1) || (domainPattern.indexOf("?") != -1))
                                {
                                    if (domainPattern.indexOf(urlHost) == -1)
                                    {
                                        List<String> tokens = split(urlHost, ".");
                                        int n = tokens.size();

                                        if (n <= 2)
                                        {
                                            goOn = false;
                                        }
                                        else
                                        {
                                            StringBuffer supLevel = new StringBuffer();
                                            for (int k = 1; k < n; k++)
                                            {
                                                supLevel.append(tokens.get(k));
                                                if (k < (n - 1)) supLevel.append('.');
                                            }
                                            if (domainPattern.indexOf(supLevel.toString()) == -1)
                                            {
                                                goOn = false;
                                            }
                                        }
                                    }
                                }
                            }
                            if (goOn)
                            {
                                if (matchSinglePattern(urlHost, domainPattern))
                                {
                                    currentPatternMatched = true;

                                    // A port pattern must match urlPort. The exception is that 80
                                    // also accepts a URL with no explicit port; no other port is
                                    // treated as implied.
                                    if (currentPatternMatched && portPattern.length() > 0)
                                    {
                                        if (!matchSinglePattern(urlPort, portPattern))
                                        {
                                            if (!((portPattern.equals("80")) && (urlPort.length() <= 0)))
                                            {
                                                currentPatternMatched = false;
                                            }
                                        }
                                    }
                                    if (currentPatternMatched && filePattern.length() > 0)
                                    {
                                        if (!matchSinglePattern(urlFile, filePattern))
                                        {
                                            currentPatternMatched = false;
                                        }
                                    }
                                }
                            }

                            // The first matching pattern in a token settles that token. The rest
                            // of its text is not examined.
                            if (currentPatternMatched) break;

                        }
                        // Cleared for the next pattern after every ';', whether or not the pattern
                        // was empty.
                        urlPattern.setLength(0);
                    }
                    else
                        urlPattern.append(c);
                }
                if (currentPatternMatched)
                {
                    if (isExcludePattern)
                    {
                        if (isExcludeLocalPattern)
                            matched = MATCHED_EXCLUDE_LOCAL;
                        else
                            matched = MATCHED_EXCLUDE;
                    }
                    else
                        matched = MATCHED_INCLUDE;
                }
            }
        }
        // matchDetails receives the final state even when nothing matched. The early returns above
        // leave it untouched.
        if (matchDetails != null) matchDetails.set(matched);
        return (matched > NOT_MATCHED);
    }

    /**
     * Implements simple pattern matching. The pattern match supports use of the wildcards '*' of any length string and '?' of single character to
     * match a pattern. A wildcard character can be matched literally by escaping it with a '\' character in the pattern string.
     * 
     */

     public static boolean matchSinglePattern(String name, String pattern)
    {
        if (name == null || pattern == null)
            return false;

        int startPositionInName = 0;
        int first = 0;
        int last = 0;
        char c;

        // Both sides are upper-cased, so matching ignores case.
        String uppercaseName = name.toUpperCase();
        String uppercasePattern = pattern.toUpperCase();

        // The first pass only rejects early. A literal before the first wildcard must start the
        // name, later literal tokens must appear in order, and the last token must end the name.
        // The regular expression at the end gives the final answer.
        StringBuilder currentToken = new StringBuilder();
        boolean foundWildcardCharacters = false;
        boolean previousCharacterBackslash = false;

        int patternLength = pattern.length();
        String processedName;
        String regExpString;
        RE regExp;
        
        // parse the pattern string ...
        for (last = 0; last < patternLength; last++)
        {
            c = uppercasePattern.charAt(last);
            if (previousCharacterBackslash)
            {
                if ((c == '?') || (c == '*') || (c == '\\'))
                {
                    currentToken.append(c);
                    previousCharacterBackslash = false;
                }
                else
                    return false;
            }
            else 
            {   
                if (c == '\\')
                    previousCharacterBackslash = true;
                else
                {
                    if ((c == '?') || (c == '*'))
                    {
                        foundWildcardCharacters = true;
                        if (first < last)
                        { // there is a TOKEN: either <>* or *<>
                            if (first == 0)
                            { // case <>* : match the TOKEN with the name prefix
                                if (startsWith(uppercaseName, currentToken.toString(), 0, false))
                                {
                                    startPositionInName += currentToken.length();
                                    currentToken = new StringBuilder();
                                }
                                else
                                    return false;
                            }
                            else
                            { // case *<>... : match the TOKEN with the name suffix
                                // Searching from startPositionInName keeps the tokens in order. A
                                // '?' does not advance the position here, so this test is looser
                                // than the regular expression.
                                startPositionInName = indexOf(uppercaseName, currentToken, startPositionInName, false);
                                if (startPositionInName != -1)
                                {
                                    startPositionInName += currentToken.length();
                                    currentToken = new StringBuilder();
                                }
                                else
                                    return false;
                            }
                        }
                        // first marks where the next literal token begins, just after the
                        // wildcard.
                        first = last + 1; // after the * or ?
                    } // *, ? processing
                    else
                        currentToken.append(c);
                } // \ processing
            } // NOT after \ processing 
        } // last loop

        // finish the processing of the pattern
        if (previousCharacterBackslash)
        {
            currentToken.append('\\');
            previousCharacterBackslash = false;
        }
        // A trailing literal must end the name: pattern *.EXAMPLE.COM requires the name to end
        // with .EXAMPLE.COM.
        if (first < patternLength)
        { // there is a TOKEN: <>$
            if (!endsWith(uppercaseName, currentToken.toString(), false)) return false;
        }
        // Without wildcards, the suffix test above already compared the whole name when the
        // lengths agree, so no regular expression is needed. Escape backslashes count in
        // patternLength, so patterns with escaped characters go on to the regular expression.
        if (!foundWildcardCharacters && patternLength == name.length())
        { // pure string pattern with the same length as the name
            return true;
        }
        try
        {
            processedName = "\"" + uppercaseName + "\"";
            regExpString = translateToRegExp(uppercasePattern);
            if(regExpString == null)
                return false;
            regExp = new RE("\\\"" + regExpString + "\\\"");

            final boolean matched = regExp.match(processedName);
            return matched;
        }
        catch (RESyntaxException e)
        {
            // A pattern that does not compile as a regular expression never matches.
            return false;
        }
    }

    /**
     * Turns a wildcard pattern into an org.apache.regexp expression. ? becomes ., * becomes .*, a
     * dot is escaped, and \?, \* or \\ become the escaped character. Returns null for a backslash
     * before any other character, and a trailing lone backslash becomes a literal backslash. For
     * example, A?B.* gives A.B\..*
     */
    private static String translateToRegExp(String pattern)
    {
        StringBuffer regExp = new StringBuffer();
        boolean previousCharacterBackslash = false;
        char c;

        for (int i = 0; i < pattern.length(); i++)
        {
            c = pattern.charAt(i);

            if (previousCharacterBackslash)
            {
                if ((c == '?') || (c == '*') || (c == '\\'))
                {
                    regExp.append("\\");
                    regExp.append(c);
                    previousCharacterBackslash = false;
                }
                else
                    return null;
            }
            else
                switch (c)
                {
                    case '?':
                        regExp.append('.');
                        break;
                    case '.':
                        regExp.append("\\.");
                        break;
                    case '*':
                        regExp.append(".*");
                        break;
                    case '\\':
                        previousCharacterBackslash = true;
                        break;
                    default:
                        regExp.append(c);
                        break;
                } // end of switch
        } // end of for

        if (previousCharacterBackslash)
        {
            regExp.append("\\\\");
            previousCharacterBackslash = false;
        }
        return regExp.toString();
    }

    /*
     * returns the domain that is more appropriate to the given host: the last two labels for the generic top level domains, the last three
     * otherwise, eg: a.b.example.com (host) --> .example.com (domain). A host ending in a digit is returned unchanged.
     */
    public static String getDomain(String domain)
    {
        int dot = 0;
        int count = 0;
        try
        {
            // If the last character parses as a digit, the host is taken as an IPv4 literal and
            // returned whole. When parsing throws, the host ends in something else and the label
            // count below applies.
            Integer.parseInt(domain.substring(domain.length() - 1));

            return domain;
        }
        catch (Throwable t)
        {
        }

        String[] genericDomains = { ".com", ".edu", ".net", ".org", ".gov", ".mil", ".int" };

        count = 3;
        for (int i = 0; i < genericDomains.length; i++)
            if (endsWith(domain, genericDomains[i], true))
            {
                count = 2;
                break;
            }
        dot = domain.length();
        // Each step moves to the dot before the previous one. With too few dots the host is
        // returned unchanged and without a leading dot: example.com stays example.com and
        // localhost stays localhost.
        for (int i = 0; i < count; i++)
        {
            dot--;
            dot = domain.lastIndexOf(".", dot);
            if (dot == -1) return domain;
        }
        return domain.substring(dot);
    }

    public static String getFieldNameFromNode(Node fieldNode)
    {
        String fieldName = fieldNode.getNodeName();

        NamedNodeMap attribs = fieldNode.getAttributes();
        if (attribs != null)
            for (int i = 0; i < attribs.getLength(); i++)
            {
                String name = attribs.item(i).getNodeName();
                String value = attribs.item(i).getNodeValue();
                if ((name != null) && (value != null))
                {
                    fieldName += "[@" + name + "=\"" + value + "\"]";
                }
            }
        return fieldName;
    }

    /*
     * returns the path built from the labels of the host's domain (see getDomain) in reverse order, ending with '/',
     * eg: www.example.com --> /com/example/
     */
    public static String createPathFromHost(String host)
    {
        int dots;
        StringBuffer path = new StringBuffer("");
        int pos = -1;

        dots = host.indexOf(":");
        if (dots != -1)
            host = host.substring(0, dots);

        host = getDomain(host);
        // Labels are taken from the right. .example.com yields /com, then /example, and the empty
        // label before the leading dot ends the loop with /com/example/.
        for (;;)
        {
            pos = host.lastIndexOf(".");
            if (pos == -1)
            {
                // An empty remainder, such as the one left by getDomain's leading dot, adds
                // nothing to the path.
                if (host.length() > 0)
                    path.append("/").append(host);
                // Backslashes inside labels are turned into '/' before the trailing slash is
                // ensured.
                String tempPath = path.toString().replace('\\', '/');
                if (tempPath.endsWith("/")) return tempPath;
                else
                    return tempPath + "/";
            }
            path.append("/").append(host.substring(pos + 1));
            host = host.substring(0, pos);
        }
    }

    /**
     * Resolves a path against refererPath, which is expected to end with '/'. Each leading ../
     * climbs one directory: with referer /a/b/, ../x gives /a/x and ../../x gives /x, and climbing
     * past the root also gives /x. ./x and x become the referer followed by x, and an empty path
     * becomes /. Absolute paths and lone fragments such as #top are returned unchanged.
     */
    public static String correctRelativePath(String path, String refererPath)
    {
        int endPath, stPath;
        
        if (path.startsWith("#") && path.indexOf("/") == -1)
            // nothing to do when the path refers to an internal anchor
            // e.g: #AAA
            return path;
            
        if (path.startsWith("../"))
        { // e.g: ../AAA?par1=val1
            // Starting two before the end makes the first lastIndexOf skip the referer's trailing
            // '/'.
            endPath = refererPath.length() - 2;
            stPath = 0;
            while (path.startsWith("../", stPath))
            {
                stPath += "../".length();
                endPath = refererPath.lastIndexOf("/", endPath - "/".length());
                if (endPath == -1) break;
            }
            if (endPath != -1)
            {
                path = refererPath.substring(0, endPath + 1) + path.substring(stPath);
                return path;
            }
            else
            {
                path = "/" + path.substring(stPath);
                return path;
            }
        }
        else
            if (path.startsWith("./"))
            { // e.g: ./AAA?par1=val1
                path = refererPath + path.substring("./".length());
            }
            else
                if (path.length() == 0)
                { // eg: file in a dir
                    path = "/";
                }
                else if (!path.startsWith("/"))
                { // e.g: AAA?par1=val1
                    path = refererPath + path;
                }
        return path;
    }

    public static String absolutePath(String url, String refererUrl)
    {
        if (url == null)
            return url; // if the url is null nothing to do
        boolean foundSupportedProtocol = false;
        int i;
        String currentSupportedProtocol;
        String[] supportedProtocols = new String[]{HTTP_PROTOCOL, HTTPS_PROTOCOL};

        for(i = 0; i < supportedProtocols.length; i++)
        {
            currentSupportedProtocol = supportedProtocols[i];
            if(startsWith(url, currentSupportedProtocol, 0, true))
            {
                // we have an HTTP or HTTPS URL
                foundSupportedProtocol = true;
                break;
            }
        }
        if(foundSupportedProtocol)
        {
            // allready an absolute path (has the header)
            return url;
        }

        if (refererUrl == null)
            return url;

        foundSupportedProtocol = false;
        for(i = 0; i < supportedProtocols.length; i++)
        {
            currentSupportedProtocol = supportedProtocols[i];
            if(startsWith(refererUrl, currentSupportedProtocol, 0, true))
            {
                // we have an HTTP or HTTPS URL
                foundSupportedProtocol = true;
                break;
            }
        }
        if(foundSupportedProtocol == false)
        {
            // add the http header to the refererUrl
            refererUrl = HTTP_PROTOCOL + refererUrl;
        }

        try
        {
            URL referer = new URL(refererUrl);
            URL absoluteURL = new URL(referer, url);
            url = absoluteURL.toString();
        }
        catch (MalformedURLException mex)
        {
        }
        return url;
    }

    /*
     * End Helper Functions
     */

    /**
     * if the proxy domain is a navigationManagerAddress whose domain name is translated to 127.0.0.1, return the real IP of the muse proxy domain (not
     * localhost). And in case in getProxyHost is returned the "real" IP, the URL will be correctly send to MNM
     * 
     * NOTE: 	(!) When the navigationManagerHost parameter is a loopback address, the returned ip of that host by the getHostAddress 
     *          method (InetAddress.getLocalHost().getHostAddress(), InetAddress.getAllByName(...) )
     *          could be or not the loopback address (127.0.0.1). That aspect depends on the configuration of the IP administration, on each OS.
     * 
     * @param navigationManagerHost the domain name for the MNM.
     * @return the host address to be used for the Navigation Manager, or null when the host is unknown
     */
    public static String getProxyHost(String navigationManagerHost)
    {
        InetAddress navigationManagerHostAddress = null;
        try
		{
        	// navigationManagerHost can be a host name (e.g. thehost.example) or it can be an IP (e.g. 203.0.113.13) 
        	navigationManagerHostAddress = InetAddress.getByName(navigationManagerHost);
		}
		catch (UnknownHostException e1)
		{
			// we just return null so the caller can deal with it
			return null;
		}

        // if navigationManagerHost is the loopback address we search in host's network interfaces for any other interface that is not the loopback interface
        if (navigationManagerHostAddress.isLoopbackAddress()) // check if navigationManagerHostAddress is the loopback address. 
        {
            try
            {
                // The local host's own address is the first fallback. IPv6 literals are bracketed
                // so that :port can follow them.
                navigationManagerHost = InetAddress.getLocalHost().getHostAddress();
                if (InetAddress.getLocalHost() instanceof Inet6Address)
                    navigationManagerHost = '[' + navigationManagerHost + ']';

                InetAddress[] address = null;
                try
                {
                    String hostName = InetAddress.getLocalHost().getHostName();
                    // Every address of the local host name is then scanned. The first one outside
                    // the loopback, link-local and site-local ranges replaces the fallback.
                    address = InetAddress.getAllByName(hostName);
                }
                catch (Throwable exp)
                { /* use localhost address */
                }

                if (address != null)
                {
                    for (int i = 0; i < address.length; i++)
                    {
                        String hostAddress = address[i].getHostAddress();
                        if (address[i].isLoopbackAddress() || address[i].isLinkLocalAddress() || address[i].isSiteLocalAddress())
                        {
                            continue;
                        }

                        navigationManagerHost = hostAddress;
                        if (address[i] instanceof Inet6Address)
                            navigationManagerHost = '[' + navigationManagerHost + ']';
                        break;
                    } // end for
                } // end if address != null
            }// end try
            catch (Throwable exp)
            {
            }
        }// end navigationManagerHostAddress is a loopback host address
        // For a host that is not loopback, the input string comes back as given, not its resolved
        // address.
        return navigationManagerHost;
    }

    /**
     * Returns the Navigation Manager address (host:port) to be used for the given URL, or null when the host cannot be resolved
     * or the URL does not match the navigation manager mode.
     */
    public static String urlForMNM(String url, String navigationManagerHost, int navigationManagerPort, String navigationManagerMode, Map proxyServices)
    {
        if (url == null) return null;

        // check host address: is 127.0.0.1 or is the true IP (or ...?)
        navigationManagerHost = getProxyHost(navigationManagerHost);
        if (navigationManagerHost == null)
        {
            // was not possible to detect the proxy host IP
            return null;
        }
        // For example, host proxy.example and port 9797 give proxy.example:9797, which is returned
        // only if url matches navigationManagerMode.
        navigationManagerHost += ":" + navigationManagerPort; // add the port to the Navigation Manager address

        if (matchRewritingPatterns(url, navigationManagerMode, proxyServices))
        {
            return navigationManagerHost; // yes, we can retrieve Navigation
                                          // Manager port and address
        }
        else
        {
            return null;
        }
    }

    /**
     * Returns the proxy services map for a requester, fetching it from the navigation manager on
     * first use and caching it in the requester's ProxyServices local property. The
     * ServicesAvailable entry holds the cache state: "true" returns the cached map, "false"
     * returns null at once, and absence starts a fetch. Returns null without a requester, for an
     * ICE version older than FIRST_ICE_VERSION_SUPPORTING_PROXY_SERVICES, or when no candidate
     * manager answers with a valid document.
     */
    private static HashMap getProxyServices(ICEProcessingModule requester, String navigationManagerAddress, URL navigationManagerPAC)
    {
        if(requester == null)
        {
            return null;
        }
        ICELog log = requester.getLog();

        try
        {
            // BEGIN ICE enough new version support
            String iceVersion = ICECore.getVersion();
            // The versions are compared part by part, each part as a number.
            if (Constants.compareMuseProxyVersions(iceVersion, FIRST_ICE_VERSION_SUPPORTING_PROXY_SERVICES) < 0)
            {
                // FIRST_ICE_VERSION_SUPPORTING_PROXY_SERVICES not supported !!!
                return null;
            }
            // END ICE enough new version support
        }
        catch(Throwable ex)
        {
            if(log != null)
                log.log(8, requester, getStackTrace(ex));
            return null;
        }
        // A fresh map, which becomes the shared one only if the requester has none yet.
        HashMap proxyServices = new HashMap();

        HashMap proxyServicesSession;
        // The static lock makes the get-or-create step atomic across threads. After it, all work
        // for this requester synchronises on the shared map, so concurrent callers wait for one
        // fetch instead of each starting their own.
        synchronized(lock)
        {
            // BEGIN try to get MUSE properties
            proxyServicesSession = (HashMap)requester.getLocalProperty("ProxyServices");
            // END   try to get MUSE properties
            if(proxyServicesSession == null)
            {
                // BEGIN try to set MUSE properties
                requester.setLocalProperty("ProxyServices", proxyServices);
                // END try to set MUSE properties
            }
            else
            {
                proxyServices = proxyServicesSession;
            }
        }

        synchronized(proxyServices)
        {
            if(proxyServices.get("ServicesAvailable") != null && ((String)proxyServices.get("ServicesAvailable")).equals("false"))
            {
                // BEGIN the proxy services was not available !!!
                return null;
                // END   the proxy services was not available !!!
            }

            // The candidate list is filled from the PAC result, or it falls back to
            // navigationManagerAddress.
            if(proxyServices.get("ServicesAvailable") == null)
            {
                List<String> navigationManagersList = new ArrayList<String>();

                if(navigationManagerPAC != null)
                {
                    // BEGIN using the PAC - try to retrieve the proxysServices
                    try
                    {
                        // BEGIN GET PROXY SERVICES THROUGH PAC
                        String result = "";

                        String urlParam = ""; // it is not used at now ...
                        String hostParam = ""; // it is not used at now ...

                        Object proxyPACInterpreter;

                        // BEGIN START METHOD findProxyForURL(URL url, String urlParam, String hostParam)
                        // BEGIN START TRY TO INSTANTIATE ModulesProxyPACInterpreter(ICELoggingModule module)
                        try
                        {
                            // Reflection reaches an interpreter that can pass MuseProperties to
                            // the PAC script. If a class is missing, the requester is not a
                            // logging module, or MuseProperties is unset, result stays empty and
                            // the default interpreter below runs instead.
                            Class modulesProxyPACInterpreterClass = Class.forName("com.soldetix.ice.modules.util.http.pac.ModulesProxyPACInterpreter");
                            Class iceLoggingModuleClass = Class.forName("com.soldetix.ice.modules.util.ICELoggingModule");
                            if (modulesProxyPACInterpreterClass != null && iceLoggingModuleClass != null && iceLoggingModuleClass.isInstance(requester))
                            {
                                // the ModulesProxyPACInterpreter is not part of the ICE lib, 
                                // so we need to instantiate it dynamically when it exists
                                if(log != null)
                                    log.log(8, requester, "Trying to instantiate the ModulesProxyPACInterpreter class in order to make available to the proxy.pac the MuseProperties.");
                                proxyPACInterpreter = modulesProxyPACInterpreterClass.getConstructor(iceLoggingModuleClass).newInstance(requester);

                                HashMap museProperties = null;
                                // The requester object is the monitor for its own local
                                // properties, as in the cookie reads below.
                                synchronized(requester)
                                {
                                    museProperties = (HashMap)requester.getLocalProperty("MuseProperties");
                                }
                                // BEGIN CALL METHOD - findProxyForURL(URL pacURL, String urlParam, String hostParam, HashMap museProperties)
                                if(museProperties != null)
                                    result = (String)modulesProxyPACInterpreterClass.
                                                      getMethod("findProxyForURL", new Class[]{URL.class, String.class, String.class, HashMap.class}).
                                                          invoke(proxyPACInterpreter, new Object[]{navigationManagerPAC, urlParam, hostParam, museProperties});
                                // END   CALL METHOD - findProxyForURL(URL pacURL, String urlParam, String hostParam, HashMap museProperties)
                            }
                        }
                        catch (Exception e)
                        {
                            if(log != null)
                                log.log(2, requester, getStackTrace(e));
                        }
                        // END STOP TRY TO INSTANTIATE ModulesProxyPACInterpreter(ICELoggingModule module)

                        if(result.length() == 0)
                        {
                            // the MuseProperties could not pe accessed, so we continue with the default proxyPACInterpreter
                            // using findProxyForURL(URL url, String urlParam, String hostParam)
                            if(log != null)
                                log.log(8, requester, "Used the default ProxyPACInterpreter class which does not make available to the proxy.pac the MuseProperties.");
                            ProxyPACInterpreter proxyPACInterpreter2 = new ProxyPACInterpreter();
                            result = proxyPACInterpreter2.findProxyForURL(navigationManagerPAC, urlParam, hostParam);
                        }
                        if(log != null)
                            log.log(4, requester, "The Navigation Manager PAC \"" + navigationManagerPAC + "\" has returned the following list of proxies: \"" + result + "\".");
                        // END   START METHOD findProxyForURL(URL url, String urlParam, String hostParam)

                        StringTokenizer tokenizer = new StringTokenizer(result, ";");
                        String nextToken;
                        // The PAC result is a list separated by ';'. Each PROXY host[:port] entry
                        // becomes a candidate, with :80 added when it has no colon, and DIRECT
                        // entries are ignored. For example, "PROXY a.example:8080; DIRECT; PROXY
                        // b.example" gives a.example:8080 and b.example:80.
                        while (tokenizer.hasMoreTokens())
                        {
                            nextToken = tokenizer.nextToken().trim();
                            if (nextToken.startsWith("PROXY"))
                            {
                                // valid proxy line ...
                                nextToken = nextToken.substring("PROXY".length()).trim();
                                if(nextToken.indexOf(":") == -1)
                                {
                                    // no port specified (default 80)
                                    nextToken += ":80";
                                }
                                navigationManagersList.add(nextToken);
                     	    }
                            else if (nextToken.equalsIgnoreCase("DIRECT"))
                            {
                            	// nothing to do: the default address is used when no proxy was found
                     	    }
                        }
                        // END   GET PROXY SERVICES THROUGH PAC
                    }
                    catch (Exception e1)
                    {
                        // A failing PAC script leaves the list empty, so the configured address is
                        // used.
                        if(log != null)
                            log.log(2, requester, "JavaScript error: " + getStackTrace(e1));
                    }
                    // END   using the PAC - try to retrieve the proxysServices
                } // end if navigationManagerPAC != null

                if(navigationManagersList.size() == 0)
                {
                	navigationManagersList.add(navigationManagerAddress);
                }

                // Cookies from earlier manager responses are kept as one string in the requester
                // property NavigationManagerCookies and sent with each request.
                String navigationManagerCookies = "";
                synchronized(requester)
                {
                    // BEGIN try to get MUSE properties
                    navigationManagerCookies =(String)requester.getLocalProperty("NavigationManagerCookies");
                    // END   try to get MUSE properties
                }

                if(navigationManagerCookies == null)
                {
                    navigationManagerCookies = "";
                }

                String currentNavigationManagerCookies = navigationManagerCookies;
                String currentNavigationManager = null;
                int pos;
                String scheme = HTTP_PROTOCOL;
                boolean foundValidMNM = false;
                // Candidates are tried in order until one returns a valid document. A candidate
                // that fails is logged and the next one is tried.
                while(foundValidMNM == false && navigationManagersList.size() > 0)
                {
                    // BEGIN retrieve next named host from the proxyList
                    currentNavigationManager = (String)navigationManagersList.remove(0);
                    pos = currentNavigationManager.indexOf(HTTPS_PROTOCOL);
                    if (pos == 0)
                    {
                        currentNavigationManager = currentNavigationManager.substring(HTTPS_PROTOCOL.length());
                        scheme = HTTPS_PROTOCOL;
                    }
                    else
                    {
                        pos = currentNavigationManager.indexOf(HTTP_PROTOCOL);
                        if(pos == 0)
                        {
                            currentNavigationManager = currentNavigationManager.substring(HTTP_PROTOCOL.length());
                        }
                    }
                    // END   retrieve next named host from the proxyList
                    String currentNavigationManagerHost = currentNavigationManager;
                    String currentNavigationManagerPort = "80";
                    // Each attempt starts again from the stored cookies, so Set-Cookie values from
                    // a failed candidate are not carried over.
                    currentNavigationManagerCookies = navigationManagerCookies;

                    int first = currentNavigationManager.indexOf(":");
                    if(first != -1)
                    {
                        currentNavigationManagerHost = currentNavigationManager.substring(0, first);
                        currentNavigationManagerPort = currentNavigationManager.substring(first + ":".length());
                    }

                    // Only a loopback host is replaced (see getProxyHost). A host that cannot be
                    // resolved keeps its original name.
                    currentNavigationManagerHost = getProxyHost(currentNavigationManagerHost);//only for localhost replace it with the IP
                    if(currentNavigationManagerHost != null)
                    {
                        currentNavigationManager = currentNavigationManagerHost + ":" + currentNavigationManagerPort;
                    }
                    try
                    {
                        URL proxyServicesCgi = new URL(scheme + currentNavigationManager + "/ProxyInformation");
                        String currentUrl = proxyServicesCgi.toString();
                        if(log != null)
                            log.log(4, requester, "Perform request to \"" + currentUrl + "\".");

	    	            URLConnection connection1 = proxyServicesCgi.openConnection();
                        if (connection1 != null)
                        {
                            // HTTPS connections get the shared factory and verifier from the
                            // static initializer, whichever of them exist.
                            if (connection1 instanceof HttpsURLConnection)
                            {
                                HttpsURLConnection sslAgent = (HttpsURLConnection) connection1;
                                if (sslSocketFactory != null)
                                {
                                    sslAgent.setSSLSocketFactory(sslSocketFactory);
                                }
                                if (sslHostnameVerifier != null)
                                {
                                    sslAgent.setHostnameVerifier(sslHostnameVerifier);
                                }
                            }
                            if (currentNavigationManagerCookies.length() > 0)
                            {
                                String currentNavigationManagerCookiesForUrl = getCookieForUrlInternal(requester, currentNavigationManagerCookies, currentUrl, false);
                                if (currentNavigationManagerCookiesForUrl != null && currentNavigationManagerCookiesForUrl.length() > 0)
                                {
                                    connection1.setRequestProperty("Cookie", currentNavigationManagerCookiesForUrl);
                                }
                            }
                            // The cast holds because scheme is always one of the two HTTP
                            // prefixes, so openConnection yields an HttpURLConnection.
                            if(((HttpURLConnection)connection1).getResponseCode() == HttpURLConnection.HTTP_OK)
                            {
                                String headerField = null;
                                String headerFieldKey = null;
                                // Header index 0 is the status line, which has a null key, so the
                                // scan starts at 1 and stops at the first null key. Each
                                // Set-Cookie value is merged into the working cookie string.
                                for (int k = 1; (headerFieldKey = connection1.getHeaderFieldKey(k)) != null; k++)
                                {
                                    headerField = connection1.getHeaderField(k);
                                    if (headerFieldKey.compareToIgnoreCase("Set-Cookie") == 0)
                                    {
                                        currentNavigationManagerCookies = updateCookieInternal(requester, currentNavigationManagerCookies, headerField, currentUrl);
                                    }
                                }
                                DocumentBuilder documentBuilder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
                                // External DTDs and entities resolve to an empty stream, so
                                // parsing never fetches them.
                                documentBuilder.setEntityResolver(new EntityResolver()
                                {
                                    public InputSource resolveEntity(String publicId, String systemId) throws SAXException, IOException
                                    {
                                        return new InputSource(new ByteArrayInputStream(new byte[0]));
                                    }
                                });
                                Document document = documentBuilder.parse(connection1.getInputStream());

                                // BEGIN VALIDATE RESULT !!!
                                // BEGIN VALIDATE RESULT A
                                Node parent = document.getFirstChild();
                                // These checks match validateProxyInformationResult. Returning
                                // here leaves ServicesAvailable unset, so a later call fetches
                                // again.
                                if(parent == null)
                                {
                                    return null;
                                }
                                // END VALIDATE RESULT A

                                // BEGIN VALIDATE RESULT B
                                Element root = document.getDocumentElement();
                                String rootName = null;
                                if(root == null || (rootName = root.getNodeName()) == null || rootName.length() == 0)
                                {
                                    // the root element has no name
                                    return null;
                                }
                                if("MUSE_PROXY_INFORMATION".equals(rootName) == false)
                                {
                                    // unrecongized result document
                                    return null;
                                }
                                // END VALIDATE RESULT B

                                // END   VALIDATE RESULT !!!
                                foundValidMNM = true;

                                if(log != null)
                                    log.log(4, requester, "The request to \"" + currentUrl + "\" was successful.");
                                if(log != null)
	                                log.log(8, requester, "Started to parse the Navigation Manager constants and active filters.");
	
                                // Children of the root are read by element name. Any other element
                                // stores its first child's text under its own name.
                                if(parent.hasChildNodes())
                                    for (Node node = parent.getFirstChild(); node != null; node = node.getNextSibling())
                                    {
                                        if (node instanceof Element)
                                        {
                                            // BEGIN SPECIAL PROXY SERVICES return XML tags !!!
                                            // BEGIN G. (PROXY) VERSION SECTION
                                            if(node.getNodeName().equals("VERSION") && node.hasChildNodes())
                                            {
                                                Node childNode = node.getFirstChild();
                                                if(childNode != null)
                                                {
                                                    String childNodeValue = childNode.getNodeValue();
                                                    if(childNodeValue != null && childNodeValue.length() > 0)
                                                    {
                                                        // set the value for PROXY_VERSION
                                                        proxyServices.put("PROXY_VERSION", childNodeValue);
                                                        // set flags for the current version in the proxyServices
                                                        Constants.setFlagsInProxyServices((String)proxyServices.get("PROXY_VERSION"), proxyServices);
                                                    }
                                                }
                                            }
                                            // END G. VERSION SECTION
                                            // BEGIN H. ID SECTION
                                            else
                                            if(node.getNodeName().equals("ID") && node.hasChildNodes())
                                            {
                                                Node childNode = node.getFirstChild();
                                                if(childNode != null)
                                                {
                                                    String childNodeValue = childNode.getNodeValue();
                                                    if(childNodeValue != null && childNodeValue.length() > 0)
                                                    {
                                                        proxyServices.put("ID", childNodeValue);
                                                    }
                                                }
                                            }
                                            // END   H. ID SECTION
                                            // BEGIN I. AUTHENTICATION TOKEN SECTION
                                            else
                                            if(node.getNodeName().equals("AUTHENTICATION_TOKEN") && node.hasChildNodes())
                                            {
                                                Node childNode = node.getFirstChild();
                                                if(childNode != null)
                                                {
                                                    String childNodeValue = childNode.getNodeValue();
                                                    if(childNodeValue != null && childNodeValue.length() > 0)
                                                    {
                                                        proxyServices.put("AUTHENTICATION_TOKEN", childNodeValue);
                                                    }
                                                }
                                            }
                                            // END   I. AUTHENTICATION TOKEN SECTION
                                            // END SPECIAL PROXY SERVICES return XML tags !!!
                                            else if(node.getNodeName().equals("FILTERS") && node.hasChildNodes())
                                            {
                                                // FILTERS maps each filter name to a map with three
                                                // entries. ENABLED holds the enabled attribute,
                                                // MUSE_MARKERS the set of MARKER texts, and
                                                // NAVIGATION_FILTERS a map from sub-filter name to
                                                // its enabled attribute. isFilterEnabled and
                                                // getFilterMarkers read this structure. The NAME and
                                                // MARKER lookups use getElementsByTagName, which
                                                // searches all descendants of the filter element.
                                                HashMap filters = new HashMap();
                                                proxyServices.put("FILTERS", filters);

                                                Node filterNode = node.getFirstChild();
                                                while(filterNode != null)
                                                {
                                                    // Text nodes and other non-element siblings between
                                                    // filters are skipped.
                                                    while(filterNode != null && (filterNode instanceof Element) == false)
                                                    {
                                                        filterNode = filterNode.getNextSibling();
                                                    }
                                                    if(filterNode == null)
                                                    {
                                                        break;
                                                    }

                                                    // read filter NAME
                                                    String filterName = ((Element)filterNode).getElementsByTagName("NAME").item(0).getFirstChild().getNodeValue();
                                                    HashMap filterProps = new HashMap();
                                                    // put filter into the filters
                                                    filters.put(filterName, filterProps);
                                                    // read filter enabled
                                                    filterProps.put("ENABLED", ((Element)filterNode).getAttribute("enabled"));
                                                    // read filter markers
                                                    NodeList markers = ((Element)filterNode).getElementsByTagName("MARKER");
                                                    int length = markers.getLength();
                                                    HashSet museMarkers = new HashSet();
                                                    for (int i = 0; i < length; i++)
                                                    {
                                                        if (markers.item(i) != null && markers.item(i).getFirstChild() != null)
                                                        {
                                                            museMarkers.add(markers.item(i).getFirstChild().getNodeValue());
                                                        }
                                                    }
                                                    filterProps.put("MUSE_MARKERS", museMarkers);

                                                    NodeList subFilters = ((Element)filterNode).getElementsByTagName("NAVIGATION_FILTER");
                                                    if(subFilters != null && subFilters.getLength() > 0)
                                                    {
                                                        // read navigation filter sub filter
                                                        length = subFilters.getLength();
                                                        HashMap navigationFilters = new HashMap();
                                                        filterProps.put("NAVIGATION_FILTERS", navigationFilters);

                                                        for(int i = 0; i < length; i++)
                                                        {
                                                            navigationFilters.put(subFilters.item(i).getFirstChild().getNodeValue(), ((Element)subFilters.item(i)).getAttribute("enabled"));
                                                        }
                                                    }
                                                    // get next filter node
                                                    filterNode = filterNode.getNextSibling();
                                                } // end while
                                            }
                                            else if(node.getNodeName().equals("CONSTANTS") && node.hasChildNodes())
	                                        {
	                                            Constants.initProxyServicesConstants((Element)node, requester, proxyServices);
	                                        }
                                            else if(node.getNodeName().startsWith("CT.") || node.getNodeName().startsWith("F."))
                                            {
                                                // the CT. and F. constants are not used
                                            }
                                            else
                                            {
                                                proxyServices.put(node.getNodeName(), node.getFirstChild().getNodeValue());
                                            }
                                        }
                                    }
                                    // TinyURLGeneratorAvailable is the flag that getTinyURLs
                                    // checks before it contacts the generator.
                                    if (isFilterEnabled("com.soldetix.muse.proxy.filter.TinyURL", proxyServices))
                                    {
                                        requester.setLocalProperty("TinyURLGeneratorAvailable", "yes");
                                    }
                                    // Marks the map as filled, so later calls return it without a
                                    // request.
                                    proxyServices.put("ServicesAvailable", "true");

                                    if(log != null)
                                        log.log(8, requester, "Finished to parse the Navigation Manager constants and active filters.");
                                } // end if ResponseCode = 200
	                        } // end if connection1 != null
	                    } // end try
                        catch (Throwable e)
                        {
                            if (log != null)
                                log.log(8, requester, getStackTrace(e));
                        }

                        if (!foundValidMNM)
                        {
                            if(log != null)
                                log.log(4, requester, "Cannot get proxy services for the host: \"" + currentNavigationManager + "\"");
                        }
                    } // while (!foundValidMNM)

                    // NavigationManager and NavigationManagerScheme tell
                    // modifyURLsForMNMMultiLevel which host:port and scheme answered.
                    if(foundValidMNM && currentNavigationManager != null)
                    {
                        proxyServices.put("NavigationManager", currentNavigationManager);
                        proxyServices.put("NavigationManagerScheme", scheme);

                        // The cookie property is written back only when the responses changed it.
                        if(currentNavigationManagerCookies != null && !(currentNavigationManagerCookies.equals(navigationManagerCookies)))
                        {
                            navigationManagerCookies = currentNavigationManagerCookies;
                            synchronized(requester)
                            {
                                requester.setLocalProperty("NavigationManagerCookies", navigationManagerCookies);
                            }
                        }

                    }
                    
                    // Failure is cached as "false", so later calls for this requester return null
                    // without trying again.
                    if(proxyServices.get("ServicesAvailable") == null)
                    {
                        // BEGIN SPECIFIED THAT THE PROXY SERVICES ARE NOT AVAIABLE !!!
                        proxyServices.put("ServicesAvailable", "false");
                        
                        // END   SPECIFIED THAT THE PROXY SERVICES ARE NOT AVAIABLE !!!
                        return null;
                    }
            } // end if ServicesAvailable == null
        } // end synchronized proxyServices
        
        // final check for isEmpty
        // this may happen if the proxyServices is not null, but it does not contains any parameters
        if(proxyServices.isEmpty())
        {
            return null;
        }
        
        return proxyServices;
    }

    /**
     * True if the filter is listed with ENABLED "true". Also true if any listed filter names it as
     * a navigation sub-filter enabled "true". Without proxy services or a FILTERS entry, the
     * answer is false.
     */
    public static boolean isFilterEnabled(String filterClassName, HashMap proxyServices)
    {
        if(proxyServices == null)
            return false;

        HashMap proxyFilters = (HashMap)proxyServices.get("FILTERS");
        HashMap filterProps;
        HashMap navigationFilters;
        if(proxyFilters != null)
        {
            filterProps = (HashMap)proxyFilters.get(filterClassName);
            if(filterProps != null && ((String)filterProps.get("ENABLED")).equals("true"))
            {
                return true;
            }
            Iterator it = proxyFilters.values().iterator();
            while(it.hasNext())
            {
                filterProps = (HashMap)it.next();
                navigationFilters = (HashMap)filterProps.get("NAVIGATION_FILTERS");
                if(navigationFilters != null)
                {
                    String enabled = (String)navigationFilters.get(filterClassName);
                    if(enabled != null && enabled.equals("true"))
                    {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Returns the MARKER texts recorded for the filter, or null if the proxy services, the filter
     * list or the filter is missing. Callers test the set for either the bare parameter name or
     * the name wrapped as prefix, name and '='.
     */
    public static HashSet getFilterMarkers(String filterClassName, HashMap proxyServices)
    {
        if(proxyServices == null)
            return null;

        HashMap proxyFilters = (HashMap)proxyServices.get("FILTERS");
        HashMap filterProps;
        if(proxyFilters != null)
        {
            filterProps = (HashMap)proxyFilters.get(filterClassName);
            if(filterProps != null)
            {
                return (HashSet)filterProps.get("MUSE_MARKERS");
            }
        }
        return null;
    }

    /**
     * POSTs the collected entries to the manager's TinyURLGenerator and returns the reply body
     * split on CRLF. Returns null unless the TinyURL filter was found enabled for this requester,
     * and also when the reply status is not Success or anything fails.
     */
    private static String[] getTinyURLs(ICEProcessingModule requester, Map proxyServices, String postString, String navigationManagerAddress, String museProxyID, String scheme)
    {
        String[] tinyURLs = null;

        URLConnection connection = null;
        String tinyURLGeneratorAvailable =(String)requester.getLocalProperty("TinyURLGeneratorAvailable");
        if (tinyURLGeneratorAvailable != null && tinyURLGeneratorAvailable.equals("yes"))
        {
            String navigationManagerCookies = "";
            synchronized(requester)
            {
                // BEGIN try to get MUSE properties
                navigationManagerCookies =(String)requester.getLocalProperty("NavigationManagerCookies");
                // END   try to get MUSE properties
            }

            if(navigationManagerCookies == null)
            {
                navigationManagerCookies = "";
            }
            String currentNavigationManagerCookies = navigationManagerCookies;
            try
            {
            	String url = scheme + navigationManagerAddress + "/TinyURLGenerator";
            	// When known, the proxy ID is sent as a query parameter named by ID_KEYWORD.
            	if(museProxyID != null && museProxyID.length() > 0)
            	{
            		url += "?" + Constants.getProperty("ID_KEYWORD", proxyServices) + "=" + museProxyID;
            	}
                URL tinyURLGenerator = new URL(url);
                String currentUrl = tinyURLGenerator.toString();
                connection = tinyURLGenerator.openConnection();
                if (connection != null)
                {
                    if (connection instanceof HttpsURLConnection)
                    {
                        HttpsURLConnection sslAgent = (HttpsURLConnection)connection;
                        if (sslSocketFactory != null)
                        {
                            sslAgent.setSSLSocketFactory(sslSocketFactory);
                        }
                        if (sslHostnameVerifier != null)
                        {
                            sslAgent.setHostnameVerifier(sslHostnameVerifier);
                        }
                    }

                    if (!Constants.isTinyURLSecurityHeaderIdDeprecated(proxyServices))
                    {
                    	// The MuseKey header is the MD5 of "TinyURLGenerator" followed by the body
                    	// length in characters, written in decimal. The digest is then written as
                    	// hex without zero padding, so a byte below 16 gives a single digit.
                    	MessageDigest md = MessageDigest.getInstance("MD5");
	                    byte[] urlID = md.digest(("TinyURLGenerator" + postString.length()).getBytes());
		                
	                    StringBuffer hexString = new StringBuffer();
	                    for (int j=0;j<urlID.length;j++)
	                    {
	                        hexString.append(Integer.toHexString(0xFF & urlID[j]));
	                    }
	                    connection.setRequestProperty("MuseKey", hexString.toString());
                    }
                    if (currentNavigationManagerCookies.length() > 0)
                    {
                        String currentNavigationManagerCookiesForUrl = getCookieForUrlInternal(requester, currentNavigationManagerCookies, currentUrl, false);
                        if (currentNavigationManagerCookiesForUrl != null && currentNavigationManagerCookiesForUrl.length() > 0)
                        {
                            connection.setRequestProperty("Cookie", currentNavigationManagerCookiesForUrl);
                        }
                    }
                    // setDoOutput must be called before getOutputStream. Writing a body then turns
                    // the request into a POST.
                    connection.setDoOutput(true);
                    // OutputStreamWriter without a charset argument writes the body in the
                    // platform default charset.
                    PrintWriter out = new PrintWriter(new OutputStreamWriter(connection.getOutputStream()));
                    out.print(postString);
                    out.flush();
                    out.close();

                    if(((HttpURLConnection)connection).getResponseCode() == HttpURLConnection.HTTP_OK)
                    {
                        String status = connection.getHeaderField("TinyURLGenerator-Status");
                        if (status != null && status.equals("Success"))
                        {
                            String headerField = null;
                            String headerFieldKey = null;
                            for (int k = 1; (headerFieldKey = connection.getHeaderFieldKey(k)) != null; k++)
                            {
                                headerField = connection.getHeaderField(k);
                                if (headerFieldKey.compareToIgnoreCase("Set-Cookie") == 0)
                                {
                                    currentNavigationManagerCookies = updateCookieInternal(requester, currentNavigationManagerCookies, headerField, currentUrl);
                                }
                            }

                            StringBuffer content = new StringBuffer();
                            InputStream inputStream = connection.getInputStream();
                            BufferedReader input = new BufferedReader(new InputStreamReader(inputStream));
                            int bufferCount = 0;
                            char[] buf = new char[8192];
                            while ((bufferCount = input.read(buf)) > 0)
                            {
                                content.append(buf, 0, bufferCount);
                            }
                            input.close();
                            // Lines are matched to the request entries by position in
                            // modifyURLsForMNMMultiLevel.
                            tinyURLs = content.toString().split(Constants.CRLF);
                        }
                    }

                    if(currentNavigationManagerCookies != null && !(currentNavigationManagerCookies.equals(navigationManagerCookies)))
                    {
                        navigationManagerCookies = currentNavigationManagerCookies;
                        synchronized(requester)
                        {
                            requester.setLocalProperty("NavigationManagerCookies", navigationManagerCookies);
                        }
                    }
                }
            }catch(Throwable t) {}
            // On any failure the result is whatever tinyURLs holds, normally null. Cookies merged
            // before the failure are not saved.
            return tinyURLs;
        }
        return null;
    }

    /**
     * Rewrites the URLs of the record so that they are accessed through the Navigation Manager.
     */
	public static ICERecord modifyURLsForMNM(ICERecord record, String navigationManagerHost, int navigationManagerPort, String navigationManagerMode, String supportMuseProxy)
    {
        return modifyURLsForMNM(null, record, navigationManagerHost, navigationManagerPort, navigationManagerMode, supportMuseProxy, "yes", (String) null);
    }

    /**
     * Same as the record-first overload, but with a requester, so proxy services, cookies and tiny
     * URLs can be used.
     */
    public static ICERecord modifyURLsForMNM(ICEProcessingModule requester, ICERecord record, String navigationManagerHost, int navigationManagerPort, String navigationManagerMode, String supportMuseProxy)
    {
        return modifyURLsForMNM(requester, record, navigationManagerHost, navigationManagerPort, navigationManagerMode, supportMuseProxy, "yes", (String) null);
    }

    /**
     * Lets the caller choose useNavigationManager; there is no requester, and the other arguments
     * keep their defaults.
     */
    public static ICERecord modifyURLsForMNM(ICERecord record, String navigationManagerHost, int navigationManagerPort, String navigationManagerMode, String supportMuseProxy, String useNavigationManager)
    {
        return modifyURLsForMNM(null, record, navigationManagerHost, navigationManagerPort, navigationManagerMode, supportMuseProxy, useNavigationManager, (String) null);
    }

    /**
     * Limits rewriting to fields whose source attribute equals source, using the default sections
     * and no PAC.
     */
    public static ICERecord modifyURLsForMNM(ICEProcessingModule requester, ICERecord record, String navigationManagerHost, int navigationManagerPort, String navigationManagerMode, String supportMuseProxy, String useNavigationManager, String source)
    {
        return modifyURLsForMNM(requester, record, navigationManagerHost, navigationManagerPort, navigationManagerMode, supportMuseProxy, useNavigationManager, source, (String[]) null, (URL)null);
    }

    /**
     * Walks the given sections with no source filter and no PAC.
     */
    public static ICERecord modifyURLsForMNM(ICEProcessingModule requester, ICERecord record, String navigationManagerHost, int navigationManagerPort, String navigationManagerMode, String supportMuseProxy, String useNavigationManager, String[] sections)
    {
        return modifyURLsForMNM(requester, record, navigationManagerHost, navigationManagerPort, navigationManagerMode, supportMuseProxy, useNavigationManager, (String) null, sections, (URL)null);
    }

    /**
     * Combines the source filter with a chosen list of sections, without a PAC.
     */
    public static ICERecord modifyURLsForMNM(ICEProcessingModule requester, ICERecord record, String navigationManagerHost, int navigationManagerPort, String navigationManagerMode, String supportMuseProxy, String useNavigationManager, String source, String[] sections)
    {
        return modifyURLsForMNM(requester, record, navigationManagerHost, navigationManagerPort, navigationManagerMode, supportMuseProxy, useNavigationManager, source, sections, (URL)null);
    }

    /**
     * Rewrites only if ICERecord has an isMultiLevel(Object) method. If it does not, or if
     * anything throws during rewriting, the record is returned as it stands, possibly partly
     * rewritten.
     */
    public static ICERecord modifyURLsForMNM(ICEProcessingModule requester, ICERecord record, String navigationManagerHost, int navigationManagerPort, String navigationManagerMode, String supportMuseProxy, String useNavigationManager, String source, String[] sections, URL navigationManagerPAC)
    {
        if (sections == null) sections = defaultICERecordSectionsRewritten;
        try
        {
            // getMethod throws NoSuchMethodException for a missing method instead of returning
            // null.
            Method isMultiLevel = ICERecord.class.getMethod("isMultiLevel", new Class[] { Object.class });
            if (isMultiLevel == null) return record;
            return modifyURLsForMNMMultiLevel(requester, record, navigationManagerHost, navigationManagerPort, navigationManagerMode, supportMuseProxy, useNavigationManager, source, sections, navigationManagerPAC);
        } 
        catch (NoSuchMethodException ex)
        {
            return record;
        }
        catch (SecurityException ex)
        {
            return record;
        }
        catch (Throwable tr)
        { 
        	return record; 
        }
    }


    /**
     * Does the work of modifyURLsForMNM in three phases. First it chooses the manager and the
     * marker fields from proxy services. Then it collects URL fields and marker source fields from
     * the chosen sections. Last it rewrites each URL, replaces long ones with tiny URLs and
     * removes the marker fields it used. Only ICEXmlRecord instances are changed.
     */
    public static ICERecord modifyURLsForMNMMultiLevel(ICEProcessingModule requester, ICERecord record, String navigationManagerHost, int navigationManagerPort, String navigationManagerMode, String supportMuseProxy, String useNavigationManager, String source, String[] sections, URL navigationManagerPAC)
    {
        // BEGIN EXTRACT THE MNM PROXY PARAMETERS
        String mnmHost = navigationManagerHost + ":" + navigationManagerPort; // mnmHost = Navigation Manager address (host:port)

        ArrayList<RewritingProxyMarkerData> mnmFields = new ArrayList<RewritingProxyMarkerData>();
        RewritingProxyMarkerData mnmFieldProperties = null;

        boolean mnmHostIsResolved = false;

        HashMap proxyServices = null;

        // Proxy services need a requester; with a null requester the result is null.
        proxyServices = getProxyServices(requester, mnmHost, navigationManagerPAC);

        String scheme = HTTP_PROTOCOL;
        if(proxyServices != null)
        {
            // The manager that actually answered, possibly taken from a PAC list, replaces the
            // configured one together with its scheme.
            String tmpMnmHost = (String)proxyServices.get("NavigationManager");
            if(tmpMnmHost != null)
            {
                mnmHost = tmpMnmHost; // mnmHost as host:port
                scheme = (String)proxyServices.get("NavigationManagerScheme");
                mnmHostIsResolved = true;
            }
            else
            {
                int pos = mnmHost.indexOf(HTTPS_PROTOCOL);
                if (pos == 0)
                {
                    mnmHost = mnmHost.substring(HTTPS_PROTOCOL.length());
                    scheme = HTTPS_PROTOCOL;
                }
                else
                {
                    pos = mnmHost.indexOf(HTTP_PROTOCOL);
                    if (pos == 0)
                        mnmHost = mnmHost.substring(HTTP_PROTOCOL.length());
                }
            }
        }
        else
        {
            // ignore the response
            String iceVersion = ICECore.getVersion();
            // Without proxy services, rewriting continues with a fixed marker set only when ICE is
            // too old to support them. Newer versions return the record unchanged.
            if (Constants.compareMuseProxyVersions(iceVersion, FIRST_ICE_VERSION_SUPPORTING_PROXY_SERVICES) >= 0)
                return record;
        }

        navigationManagerHost = mnmHost;
        // The port defaults to 80 when mnmHost has no ':', and also when the text after it is not
        // a number.
        navigationManagerPort = 80;
        int first = mnmHost.indexOf(":");
        if(first != -1)
        {
            navigationManagerHost = mnmHost.substring(0, first);
        	String navigationManagerPortString = mnmHost.substring(first + ":".length());
	        try
	        {
	        	navigationManagerPort = Integer.parseInt(navigationManagerPortString);
	        }
	        catch(NumberFormatException ex)
	        {}
        }
        
        // A manager chosen through proxy services has already gone through getProxyHost.
        if (mnmHostIsResolved == false) 
        {
            // get the true navigation manager host (to avoid getting loopback IP for example) 
            navigationManagerHost = getProxyHost(navigationManagerHost);
            if(navigationManagerHost != null)
            {
                mnmHost = navigationManagerHost + ":" + navigationManagerPort;
            }
        }

        // BEGIN     NAVIGATION MANAGER PROXY SERVICES WAS FOUND !!!
        String museProxyID            = "";
        String sigKey                 = null;
        String sigMode                = null;
        // HmacSHA256 unless proxy services name another algorithm. sigKey stays null unless the
        // authentication token filter supplies a key.
        String sigAlgo                = "HmacSHA256";
        // Each enabled filter adds a marker that maps record fields to a URL parameter name taken
        // from the proxy services constants. The order of addition is the order in which markers
        // appear in URLs.
        if (proxyServices != null)
        {
	        // BEGIN ADD COOKIE 
	        if(isFilterEnabled("com.soldetix.muse.proxy.filter.HeaderMuseCookie", proxyServices))
	        {
	            // BEGIN add Cookie parameter:
	            mnmFieldProperties = new RewritingProxyMarkerData(RewritingProxyMarkerType.STRING, new String[] { "COOKIE" }, Constants.getProperty("COOKIE_PARAMETER", proxyServices));
	            mnmFields.add(mnmFieldProperties);
	            // END   add Cookie parameter
	        }
	        // END ADD COOKIE 
	        // BEGIN ADD REFERER 
	        if(isFilterEnabled("com.soldetix.muse.proxy.filter.HeaderMuseReferer", proxyServices))
	        {
	            // BEGIN add Referer parameter:
	            mnmFieldProperties = new RewritingProxyMarkerData(RewritingProxyMarkerType.STRING, new String[] { "REFERER" }, Constants.getProperty("REFERER_PARAMETER", proxyServices));
	            mnmFields.add(mnmFieldProperties);
	            // END   add Referer parameter
	        }
	        // END ADD REFERER
	        // BEGIN ADD  HTTP_AUTHORIZATION_USER_NAME,HTTP_AUTHORIZATION_USER_PASSWORD,HTTP_AUTHORIZATION_SCHEME
	        if(isFilterEnabled("com.soldetix.muse.proxy.filter.HeaderMuseAuthorization", proxyServices))
	        {
	            HashSet currentFilterMarkers = getFilterMarkers("com.soldetix.muse.proxy.filter.HeaderMuseAuthorization", proxyServices);
	            // A marker is added only when the filter's marker set lists the parameter, either
	            // as a bare name or wrapped as prefix, name and '='.
	            if(currentFilterMarkers != null && (currentFilterMarkers.contains(Constants.getProperty("AUTHORIZATION_PARAMETER", proxyServices)) || currentFilterMarkers.contains(Constants.MARKER_PREFIX_START[0] + Constants.getProperty("AUTHORIZATION_PARAMETER", proxyServices) + "=")))
	            {
	                // BEGIN add Authorization parameter:
	                mnmFieldProperties = new RewritingProxyMarkerData(RewritingProxyMarkerType.STRING, new String[] { "HTTP_AUTHORIZATION_USER_NAME", "HTTP_AUTHORIZATION_USER_PASSWORD" }, Constants.getProperty("AUTHORIZATION_PARAMETER", proxyServices));
	                mnmFields.add(mnmFieldProperties);
	                // END   add Authorization parameter
	            } 
	            
	            if(currentFilterMarkers != null && (currentFilterMarkers.contains(Constants.getProperty("AUTHORIZATION_SCHEME_PARAMETER", proxyServices)) || currentFilterMarkers.contains(Constants.MARKER_PREFIX_START[0] + Constants.getProperty("AUTHORIZATION_SCHEME_PARAMETER", proxyServices) + "=")))
	            {
	                // BEGIN add AuthorizationScheme parameter:
	                mnmFieldProperties = new RewritingProxyMarkerData(RewritingProxyMarkerType.STRING, new String[] { "HTTP_AUTHORIZATION_SCHEME" }, Constants.getProperty("AUTHORIZATION_SCHEME_PARAMETER", proxyServices));
	                mnmFields.add(mnmFieldProperties);
	                // END   add AuthorizationScheme parameter
	            }
	        }
 	        // END ADD  HTTP_AUTHORIZATION_USER_NAME,HTTP_AUTHORIZATION_USER_PASSWORD,HTTP_AUTHORIZATION_SCHEME
	        // BEGIN ADD ENCODING 
	        if(isFilterEnabled("com.soldetix.muse.proxy.filter.HeaderMuseCharset", proxyServices))
	        {
	            // BEGIN add Charset parameter:
	            mnmFieldProperties = new RewritingProxyMarkerData(RewritingProxyMarkerType.STRING, new String[] { "ENCODING" }, Constants.getProperty("ENCODING_PARAMETER", proxyServices));
	            mnmFields.add(mnmFieldProperties);
	            // END   add Charset parameter
	        }
	        // END ADD ENCODING
	        // BEGIN ADD PROXY PROXY_URL PROXY_PORT, PROXY_AUTHORIZATION_SCHEME,PROXY_HOST
	        if(isFilterEnabled("com.soldetix.muse.proxy.filter.ProxyChain", proxyServices))
	        {
	            HashSet currentFilterMarkers = getFilterMarkers("com.soldetix.muse.proxy.filter.ProxyChain", proxyServices);
	            if(currentFilterMarkers != null && (currentFilterMarkers.contains(Constants.getProperty("PROXY_AUTHORIZATION_SCHEME_PARAMETER", proxyServices)) || currentFilterMarkers.contains(Constants.MARKER_PREFIX_START[0] + Constants.getProperty("PROXY_AUTHORIZATION_SCHEME_PARAMETER", proxyServices) + "=")))
	            {
	                // BEGIN add ProxyAuthorizationScheme parameter:
	                mnmFieldProperties = new RewritingProxyMarkerData(RewritingProxyMarkerType.STRING, new String[] { "PROXY_AUTHORIZATION_SCHEME" }, Constants.getProperty("PROXY_AUTHORIZATION_SCHEME_PARAMETER", proxyServices));
	                mnmFields.add(mnmFieldProperties);
	                // END   add ProxyAuthorizationScheme parameter
	            }
	            if(currentFilterMarkers != null && (currentFilterMarkers.contains(Constants.getProperty("PROXY_HOST_PARAMETER", proxyServices)) || currentFilterMarkers.contains(Constants.MARKER_PREFIX_START[0] + Constants.getProperty("PROXY_HOST_PARAMETER", proxyServices) + "=")))
	            {
	                // BEGIN add ProxyHost parameter
	                mnmFieldProperties = new RewritingProxyMarkerData(RewritingProxyMarkerType.HOST, new String[] { "PROXY_HOST" }, Constants.getProperty("PROXY_HOST_PARAMETER", proxyServices));
	                mnmFields.add(mnmFieldProperties);
	                // END   add ProxyHost parameter
	            }
	            if(currentFilterMarkers != null && (currentFilterMarkers.contains(Constants.getProperty("PROXY_PORT_PARAMETER", proxyServices)) || currentFilterMarkers.contains(Constants.MARKER_PREFIX_START[0] + Constants.getProperty("PROXY_PORT_PARAMETER", proxyServices) + "=")))
	            {
	                // BEGIN add ProxyPort parameter
	                mnmFieldProperties = new RewritingProxyMarkerData(RewritingProxyMarkerType.NUMBER, new String[] { "PROXY_PORT" }, Constants.getProperty("PROXY_PORT_PARAMETER", proxyServices));
	                mnmFields.add(mnmFieldProperties);
	                // END   add ProxyPort parameter
	            }
	            if(currentFilterMarkers != null && (currentFilterMarkers.contains(Constants.getProperty("PROXY_PAC_PARAMETER", proxyServices)) || currentFilterMarkers.contains(Constants.MARKER_PREFIX_START[0] + Constants.getProperty("PROXY_PAC_PARAMETER", proxyServices) + "=")))
	            {
	                // BEGIN add ProxyPAC parameter
	                mnmFieldProperties = new RewritingProxyMarkerData(RewritingProxyMarkerType.URL, new String[] { "PROXY_PAC" }, Constants.getProperty("PROXY_PAC_PARAMETER", proxyServices));
	                mnmFields.add(mnmFieldProperties);
	                // END   add ProxyPAC parameter
	            }
	        }
	        // END ADD PROXY PROXY_PORT, PROXY_URL
	        if(isFilterEnabled("com.soldetix.muse.proxy.filter.HeaderMuseProxyAuthorization", proxyServices))
	        {
	            // BEGIN add ProxyAuthorization parameter:
	            mnmFieldProperties = new RewritingProxyMarkerData(RewritingProxyMarkerType.STRING, new String[] { "PROXY_AUTHORIZATION_USER_NAME", "PROXY_AUTHORIZATION_USER_PASSWORD" }, Constants.getProperty("PROXY_AUTHORIZATION_PARAMETER", proxyServices));
	            mnmFields.add(mnmFieldProperties);
	            // END   add ProxyAuthorization parameter
	        }
            if(isFilterEnabled("com.soldetix.muse.proxy.filter.MuseUID", proxyServices))
	        {
	            // BEGIN add SessionUID parameter:
	            mnmFieldProperties = new RewritingProxyMarkerData(RewritingProxyMarkerType.STRING, new String[] { "MUSE_SESSION_UID" }, Constants.getProperty("SESSION_UID_PARAMETER", proxyServices));
	            mnmFields.add(mnmFieldProperties);
	            // END   add SessionUID parameter
	        }
            if(isFilterEnabled("com.soldetix.muse.proxy.filter.MuseProxyAuthenticationToken", proxyServices))
	        {
	            String authenticationToken = (String)proxyServices.get("AUTHENTICATION_TOKEN");
	            if(authenticationToken != null && authenticationToken.length() > 0)
	            {
		            // BEGIN add AuthenticationToken parameter:
		            mnmFieldProperties = new RewritingProxyMarkerData(RewritingProxyMarkerType.STRING, (String[])null, Constants.getProperty("AUTHENTICATION_TOKEN_PARAMETER", proxyServices), authenticationToken);
		            mnmFields.add(mnmFieldProperties);

		            String key = (String)proxyServices.get("AUTHENTICATION_TOKEN_KEY");
		            if(key != null && !key.isEmpty())
		            {
		            	// BEGIN add sign parameter:
		            	mnmFieldProperties = new RewritingProxyMarkerData(RewritingProxyMarkerType.STRING, (String[])null, Constants.getProperty("SIGNATURE_PARAMETER", proxyServices), key);
			            mnmFields.add(mnmFieldProperties);
			            sigKey = key;
			        	// END add sign parameter

			            String mode = (String)proxyServices.get("AUTHENTICATION_TOKEN_SIGN_MODE");
                        if (mode != null && !mode.isEmpty())
                        {
                            sigMode = mode;
                        }
                        String algo = (String)proxyServices.get("AUTHENTICATION_TOKEN_ALGO");
                        if(algo != null && !algo.isEmpty())
                        {
                        	sigAlgo = algo;
                        }
		            }
		            // END   add AuthenticationToken parameter
	            }
	        }
	        if(isFilterEnabled("com.soldetix.muse.proxy.filter.MuseSourceID", proxyServices))
	        {
	            // BEGIN add SourceID parameter:
	            mnmFieldProperties = new RewritingProxyMarkerData(RewritingProxyMarkerType.STRING, new String[] { "MUSE_SOURCE_ID" }, Constants.getProperty("SOURCE_ID_PARAMETER", proxyServices));
	            mnmFields.add(mnmFieldProperties);
	            // END   add SourceID parameter
	        }
	        // museProxyID is not a marker here. It is added as the first marker later and is also
	        // sent to the tiny URL generator.
	        if(isFilterEnabled("com.soldetix.muse.proxy.filter.MuseProxyID", proxyServices))
	        {
	            // BEGIN add proxy ID parameter:
	        	museProxyID = (String)proxyServices.get("ID");
	            if(museProxyID == null)
	            {
	            	museProxyID = "";
	            }
	        }
	        if(isFilterEnabled("com.soldetix.muse.proxy.filter.NavigationManagerMode", proxyServices))
	        {
	            // BEGIN add NavigationManagerMode parameter:
	            mnmFieldProperties = new RewritingProxyMarkerData(RewritingProxyMarkerType.STRING, new String[] { "NAVIGATION_MANAGER_MODE" }, Constants.getProperty("NAVIGATION_MANAGER_MODE", proxyServices));
	            mnmFields.add(mnmFieldProperties);
	            // END   add NavigationManagerMode parameter
	        }
        } 
        else
        {
	        // BEGIN ADD COOKIE 
	        // BEGIN add Cookie parameter:
	        mnmFieldProperties = new RewritingProxyMarkerData(RewritingProxyMarkerType.STRING, new String[] { "COOKIE" }, Constants.getProperty("COOKIE_PARAMETER"));
	        // Fallback set used without proxy services: cookie, referer, authorization, charset
	        // and proxy authorization markers, with names from the global constants.
	        mnmFields.add(mnmFieldProperties);
	        // END   add Cookie parameter
	        // END ADD COOKIE 
	        // BEGIN ADD REFERER 
	        // BEGIN add Referer parameter:
	        mnmFieldProperties = new RewritingProxyMarkerData(RewritingProxyMarkerType.STRING, new String[] { "REFERER" }, Constants.getProperty("REFERER_PARAMETER"));
	        mnmFields.add(mnmFieldProperties);
	        // END   add Referer parameter
	        // END ADD REFERER
	        // BEGIN ADD HTTP_AUTHORIZATION_USER_NAME,HTTP_AUTHORIZATION_USER_PASSWORD
	        // BEGIN add Authorization parameter:
	        mnmFieldProperties = new RewritingProxyMarkerData(RewritingProxyMarkerType.STRING, new String[] { "HTTP_AUTHORIZATION_USER_NAME", "HTTP_AUTHORIZATION_USER_PASSWORD" }, Constants.getProperty("AUTHORIZATION_PARAMETER"));
	        mnmFields.add(mnmFieldProperties);
	        // END   add Authorization parameter
	        // END ADD HTTP_AUTHORIZATION_USER_NAME,HTTP_AUTHORIZATION_USER_PASSWORD
	        // BEGIN ADD ENCODING 
	        // BEGIN add Charset parameter:
	        mnmFieldProperties = new RewritingProxyMarkerData(RewritingProxyMarkerType.STRING, new String[] { "ENCODING" }, Constants.getProperty("ENCODING_PARAMETER"));
	        mnmFields.add(mnmFieldProperties);
	        // END   add Charset parameter
	        // END ADD ENCODING
	        // BEGIN ADD PROXY_AUTHORIZATION_USER_NAME,  PROXY_AUTHORIZATION_USER_PASSWORD
	        // BEGIN add ProxyAuthorization parameter:
	        mnmFieldProperties = new RewritingProxyMarkerData(RewritingProxyMarkerType.STRING, new String[] { "PROXY_AUTHORIZATION_USER_NAME", "PROXY_AUTHORIZATION_USER_PASSWORD" }, Constants.getProperty("PROXY_AUTHORIZATION_PARAMETER"));
	        mnmFields.add(mnmFieldProperties);
	        // END   add ProxyAuthorization parameter
	        // END ADD PROXY_AUTHORIZATION_USER_NAME,  PROXY_AUTHORIZATION_USER_PASSWORD
        }
        String       appRoot = null;
        String       groupID = null;
        String       sourceID = null;
        // The entries appRoot:, sourceID: and groupID: are removed from the mode and stored in the
        // record, and the rest is rejoined untrimmed. For example, "appRoot:/lib, *.example.com"
        // sets MUSE_APP_ROOT to /lib and leaves " *.example.com", with its leading space, as the
        // mode.
        if (navigationManagerMode != null)
        {
            StringBuilder sb = new StringBuilder(navigationManagerMode.length());
            boolean delim = false;
            boolean dirty = false;
            String[] patterns = navigationManagerMode.split(",");
            for (final String pattern : patterns)
            {
                if (pattern.trim().startsWith("appRoot:"))
                {
                    dirty = true;
                    appRoot = pattern.trim().substring("appRoot:".length()).trim();
                    record.setField("MUSE_APP_ROOT", appRoot);
                    // The appRoot and groupID fields just set are listed as marker input fields,
                    // so the collection step below picks them up like any other marker source.
                    mnmFieldProperties = new RewritingProxyMarkerData(RewritingProxyMarkerType.STRING, new String[] { "MUSE_APP_ROOT" }, Constants.getProperty("APPLICATION_ROOT_PARAMETER", proxyServices));
                    mnmFields.add(mnmFieldProperties);
                }
                else if (pattern.trim().startsWith("sourceID:"))
                {
                    dirty = true;
                    sourceID = pattern.trim().substring("sourceID:".length()).trim();
                    record.setField("MUSE_SOURCE_ID", sourceID);
                }
                else if (pattern.trim().startsWith("groupID:"))
                {
                    dirty = true;
                    groupID = pattern.trim().substring("groupID:".length()).trim();
                    record.setField("MUSE_GROUP_ID", groupID);
                    mnmFieldProperties = new RewritingProxyMarkerData(RewritingProxyMarkerType.STRING, new String[] { "MUSE_GROUP_ID" }, Constants.getProperty("GROUP_ID_PARAMETER", proxyServices));
                    mnmFields.add(mnmFieldProperties);
                }
                else
                {
                    if (delim)
                    {
                        sb.append(",");
                    }
                    else
                    {
                        delim = true;
                    }
                    sb.append(pattern);
                }
            }
            // The reduced mode is written back only when one of the special entries was found.
            if (dirty)
            {
                navigationManagerMode = sb.toString();
                record.setField("NAVIGATION_MANAGER_MODE", navigationManagerMode);

                // BEGIN if we are deployed to a appRoot (the sourceID is used internally on landing page and
                // used like a JCR node path), if we dont have a sourceID defined for init then we dont have
                // to have one at all, since it would transform the whole flow into a relative to JCR node and not relative to appRoot
                if (appRoot != null && appRoot.trim().length() > 0 && (sourceID == null || sourceID.trim().length() == 0))
                {
                    record.removeField("MUSE_SOURCE_ID");
                }
                // END if we are deployed to a appRoot
            }
        }
        // END   EXTRACT THE MNM PROXY PARAMETERS



        // BEGIN REWRITE THE URLs FROM THE IDR and DATA sections
        Vector<Node> largeURLNodes = new Vector<Node>();
        // originalURLs and largeURLNodes run in step with the entries of tinyURLsPostString, one
        // per long or POST URL.
        Vector<String> originalURLs = new Vector<String>();
        StringBuffer tinyURLsPostString = new StringBuffer();

        LinkedList<Node> treeTraverseQueue = new LinkedList<Node>();
        LinkedList<Node> urlsToBeProcessedQueue = new LinkedList<Node>();

        HashMap<String, Node> markersToBeProcessedHash = new HashMap<String, Node>();

        Node rootNode, sectionRootNode;

        Element field;
        String fieldName, fieldNameWithAttributes, fieldValue, url;
        Node currentNode, child, mnmFieldNode, mnmFieldChildNode;
        String[] currentInputFieldNames;
        int i, j;

        ICEXmlRecord rec = null;
        if (record instanceof ICEXmlRecord)
        {
            rec = (ICEXmlRecord) record;
        }
        else
        {
            return record;
        }
        
        // Fields already carrying this attribute were rewritten before and are not rewritten
        // again.
        String rewritingProxyAttribute = "[@rewritingProxy=\"MNM\"]";
        // BEGIN TRY TO COLLECT URLS TO BE PROCESSED
        Document doc = rec.getXmlDocument();
        if (doc != null)
        {
            // Each section is walked breadth-first. The children of rootNode are examined and each
            // element is queued, then the next queued node becomes rootNode until the queue is
            // empty.
            for (int section = 0; section < sections.length; section++)
            {
                sectionRootNode = ICEXmlUtil.goToSection(sections[section], doc.getDocumentElement());
                if (sectionRootNode != null)
                {
                    rootNode = sectionRootNode;
                    // BEGIN FOR EACH NODE IN SECTION
                    boolean moreNodes = true;
                    while (moreNodes)
                    {
                        moreNodes = false;
                        for (currentNode = rootNode.getFirstChild(); currentNode != null; currentNode = currentNode.getNextSibling())
                        {
                            if (currentNode.getNodeType() == Node.ELEMENT_NODE)
                            {
                                // BEGIN ADD NODE TO TREE TRAVERSE QUEUE
                                treeTraverseQueue.add(currentNode);
                                field = (Element) currentNode;
                                fieldName = field.getNodeName();
                                fieldNameWithAttributes = getFieldNameFromNode(field);
                                // END   ADD NODE TO TREE TRAVERSE QUEUE

                                // BEGIN isURLToBeProcessed
                                boolean code = false;
                                // BEGIN isURLToBeProcessed1
                                if (code == false)
                                {
                                    // A URL field needs scheme="URL", no rewritingProxy mark and
                                    // non-empty text. Any field whose name is an input field of a
                                    // marker is collected as a marker source.
                                    if (fieldNameWithAttributes.indexOf("[@scheme=\"URL\"]") != -1)
                                    {
                                        if (fieldNameWithAttributes.indexOf(rewritingProxyAttribute) == -1)
                                        {
                                            child = field.getFirstChild();
                                            if (child != null)
                                            {
                                                fieldValue = child.getNodeValue();
                                                if (fieldValue != null && fieldValue.length() > 0)
                                                {
                                                    code = true;
                                                }
                                            }
                                        }
                                    }
                                }
                                // END   isURLToBeProcessed1
                                // BEGIN isURLToBeProcessed2
                                for (i = 0; code == false && i < mnmFields.size(); i++)
                                {
                                    mnmFieldProperties = (RewritingProxyMarkerData) mnmFields.get(i);
                                    currentInputFieldNames = mnmFieldProperties.inputFieldNames;
                                    if (currentInputFieldNames != null)
                                        for (j = 0; j < currentInputFieldNames.length; j++)
                                        {
                                            if (fieldName.equals(currentInputFieldNames[j]))
                                            {
                                                code = true;
                                            }
                                        }
                                }
                                // END   isURLToBeProcessed2
                                // END   isURLToBeProcessed
                                if (code)
                                { // URL TO BE PROCESSED
                                    // BEGIN TEST THE NODE SOURCE WITH THE CURRENT NODE
                                    if (source == null)
                                    {
                                        // With no source given, only fields without a source
                                        // attribute count; with one, only fields whose source
                                        // attribute equals it. Marker fields are keyed by name, so
                                        // a later field with the same name replaces an earlier
                                        // one.
                                        if (fieldNameWithAttributes.indexOf("[@source") == -1)
                                            if (fieldNameWithAttributes.indexOf("[@scheme=\"URL\"]") != -1)
                                            {
                                                urlsToBeProcessedQueue.add(currentNode);
                                            }
                                            else
                                            {
                                                markersToBeProcessedHash.put(fieldName, currentNode);
                                            }
                                    }
                                    else
                                    {
                                        if (fieldNameWithAttributes.indexOf("[@source") != -1)
                                        {
                                            if (field.getAttribute("source").equals(source))
                                                if (fieldNameWithAttributes.indexOf("[@scheme=\"URL\"]") != -1)
                                                {
                                                    urlsToBeProcessedQueue.add(currentNode);
                                                }
                                                else
                                                {
                                                    markersToBeProcessedHash.put(fieldName, currentNode);
                                                }
                                        }
                                    }
                                    // END   TEST THE NODE SOURCE WITH THE CURRENT NODE
                                }
                            }// end if node type = element_node
                        }// end for each child of rootNode
                        if (treeTraverseQueue.size() > 0)
                        {
                            moreNodes = true;
                            rootNode = (Node) treeTraverseQueue.removeFirst();
                        }
                        // END FOR EACH NODE IN SECTION
                    }// while more nodes
                }// end if sectionRootNode != null
            } // end for each section
            // END   TRY TO COLLECT URLS TO BE PROCESSED
            // BEGIN REWRITE URL MNM X PARAMETER
            if (urlsToBeProcessedQueue.size() > 0)
            {
	            // BEGIN INITIALIZE THE MNM PROXY PARAMETERS !!!
	            if(museProxyID.length() > 0)
	            {
	                // BEGIN ADD TO THE MNM PROXY PARAMETERS the ID parameter (proxy application ID)
	                mnmFields.add(0, new RewritingProxyMarkerData(RewritingProxyMarkerType.STRING, (String[])null, Constants.getProperty("ID_KEYWORD", proxyServices), museProxyID));
	                // END ADD TO THE MNM PROXY PARAMETERS the ID parameter (proxy application ID)
	            }
	            // This flag is set while the PROXY_HOST marker is filled and read by the markers
	            // that come after it. The ID marker, when present, has just been put at index 0,
	            // so it leads the parameters of every URL.
	            boolean proxyHostEqualWithMNMHost = false;
	            // Marker values are filled once and shared by all URLs of the record. Each value
	            // is the text of the field named first. Markers whose field is missing or empty
	            // keep the value they were built with.
	            for (i = 0; i < mnmFields.size(); i++)
	            {
                    mnmFieldProperties = (RewritingProxyMarkerData) mnmFields.get(i);
               	    currentInputFieldNames = mnmFieldProperties.inputFieldNames;
                    if (currentInputFieldNames != null)
                    {
	           		    String mnmFieldValue = null;
                        mnmFieldNode = (Node) markersToBeProcessedHash.get(currentInputFieldNames[0]);
                        if (mnmFieldNode != null)
                        {
                            mnmFieldChildNode = mnmFieldNode.getFirstChild();
                            if (mnmFieldChildNode != null)
                            {
                                mnmFieldValue = mnmFieldChildNode.getNodeValue();
                            }
                        }
                        // A user name and password pair becomes Base64 of user:password. "Basic "
                        // is prefixed unless proxy services accept markers without it. If either
                        // field is missing, the marker gets no value.
                        if (currentInputFieldNames[0].equals("HTTP_AUTHORIZATION_USER_NAME") || currentInputFieldNames[0].equals("PROXY_AUTHORIZATION_USER_NAME"))
                        {
                            String userName = mnmFieldValue;
                            String userPassword = null;
                            mnmFieldNode = (Node) markersToBeProcessedHash.get(currentInputFieldNames[1]);
                            if (mnmFieldNode != null)
                            {
                                mnmFieldChildNode = mnmFieldNode.getFirstChild();
                                if (mnmFieldChildNode != null)
                                {
                                    userPassword = mnmFieldChildNode.getNodeValue();
                                }
                            }
                            String prefix = "";
                            if(Constants.isAuthorizationMarkersWithoutPrefixSupported(proxyServices) == false)
                            {
                            	prefix = "Basic ";
                    		}
                            if (userName != null && userPassword != null)
                            {
                                mnmFieldValue = prefix + ICEBase64.encode(new String(userName + ":" + userPassword).getBytes());
                            }
                            else
                            {
                                mnmFieldValue = null;
                            }
                        }
                        if(mnmFieldValue != null && mnmFieldValue.length() > 0)
                        {
                        	if(currentInputFieldNames[0].equals("PROXY_HOST"))
                        	{
                        		// take care about the proxy api (PAC/WPAD)
                        		if(navigationManagerHost != null && navigationManagerHost.length() > 0 && mnmFieldValue.equals(navigationManagerHost))
                            	{
                        			// the MNM host will be the PROXY_HOST too, so there is no sense to send further the PROXY_HOST
                        			// and its PROXY_PORT to the MNM
                        			proxyHostEqualWithMNMHost = true;
                        			mnmFieldValue = null;
                            	}
                            	else
                            	{
                            		// Other proxy hosts pass through getProxyHost, so a loopback
                            		// name becomes a local non-loopback address. A host that
                            		// cannot be resolved yields null and no value.
                            		mnmFieldValue = getProxyHost(mnmFieldValue);//only for localhost replace it with the IP
                            	}
                        	}
                        	else if(currentInputFieldNames[0].equals("PROXY_PORT") && proxyHostEqualWithMNMHost == true)
                        	{
                        		mnmFieldValue = null;
                        	}
                        	else if(currentInputFieldNames[0].equals("PROXY_AUTHORIZATION_USER_NAME") && proxyHostEqualWithMNMHost == true)
                        	{
                        		mnmFieldValue = null;
                        	}
                        }
                        if(mnmFieldValue != null && mnmFieldValue.length() > 0)
                        {
                        	mnmFieldProperties.markerValue = mnmFieldValue;
                        }
                	}
	            }
	            // END   INITIALIZE THE MNM PROXY PARAMETERS !!!

                boolean atLeastOneURLRewritten = false;
                while (urlsToBeProcessedQueue.size() > 0)
                {
                    // BEGIN TRY TO GET THE NEXT NODE TO BE PROCESSED
                    field = (Element) urlsToBeProcessedQueue.removeFirst();
                    fieldNameWithAttributes = getFieldNameFromNode(field);
                    // The collection step required this first child to have non-empty text, so it
                    // is present here.
                    url = field.getFirstChild().getNodeValue();
                    String postParameters = null;
                    first = -1;
                    // postParameters is read from the rendered field name, and the literal text
                    // null counts as absent.
                    if ((first = fieldNameWithAttributes.indexOf("[@postParameters=\"")) != -1)
                    {
                        first += "[@postParameters=\"".length();
                        int last = fieldNameWithAttributes.indexOf("\"]", first);
                        if(last != -1) 
                        { 
                        	postParameters = fieldNameWithAttributes.substring(first, last);
                        	if (postParameters.equalsIgnoreCase("null"))
                        		postParameters = null;
                        }
                    }
                    // END   TRY TO GET THE NEXT NODE TO BE PROCESSED
                    // in case when the source fields contains postParameters, then at the moment of the rendering in the UI
                    // a POST with a javascript will be made. In that case the MNM will be needed !!! 
                    if (useNavigationManager.equalsIgnoreCase("yes"))
	                {
	                    // BEGIN TEST IF THIS URL CAN BE PROCESSED (HTTP, HTTPS - if enabled ...)
                        String theHost = null;
                        // In these two cases the URL is checked against "all" instead of the mode
                        // patterns, so any rewritable scheme is accepted.
                        if ((postParameters != null && requester != null ) ||
                            (appRoot != null && !appRoot.isEmpty() && navigationManagerMode.trim().length() == 0))
                        {
                            theHost = urlForMNM(url, navigationManagerHost, navigationManagerPort, "all", proxyServices);
                        }
                        else
                        {
                            theHost = urlForMNM(url, navigationManagerHost, navigationManagerPort, navigationManagerMode, proxyServices);
                        }
	                    if (theHost != null)// can retrieve Navigation Manager port and address              
	                    {
	                        // BEGIN ENCODE THE MNM URL 
	                        // WE NEED TO CORRECT THE  URL !!! add the "/" when the host is not followed by a '/' character
	                        // e.g. "http://www.host.example&param=1"
	                        url = correctURL(url);
	                        url = encodeMNMurl(url, scheme + theHost, mnmFields, proxyServices, sigAlgo, sigMode);
	
	                        // END   ENCODE THE MNM URL
	
	                        field.setAttribute("rewritingProxy", "MNM");
	                        atLeastOneURLRewritten = true;
	                        // Long and POST URLs are queued for the tiny URL generator, and their
	                        // text is set only after it answers. Each entry is "-", then "URL="
	                        // and the URL, then an optional "POST_PARAMETERS=" line, with CRLF
	                        // between the lines. A final CRLF and "-" is added before sending.
	                        if (url.length() > 2047 || postParameters != null)
	                        {
	                            if (tinyURLsPostString.length() > 0)
	                            {
	                                tinyURLsPostString.append(Constants.CRLF + "-");
	                            }
	                            else
	                            {
	                                tinyURLsPostString.append("-");
	                            }
	                            tinyURLsPostString.append(Constants.CRLF + "URL=" + url);
	                            if(postParameters != null) // post parameters will be sent to tiny URL generator
	                            {
	                            	tinyURLsPostString.append(Constants.CRLF + "POST_PARAMETERS=" + postParameters);
	                            }
	                            originalURLs.add(url);
	                            largeURLNodes.add(field.getFirstChild());
	                        }
	                        else field.getFirstChild().setNodeValue(url);
                    	}
                    }
                } // end while collected URLs
                // Marker source fields are removed only after at least one URL was rewritten. A
                // record with no rewritten URLs keeps them.
                if (atLeastOneURLRewritten)
                {
                    for (i = 0; i < mnmFields.size(); i++)
                    {
                        mnmFieldProperties = (RewritingProxyMarkerData) mnmFields.get(i);
                	    String[] mnmFieldName = mnmFieldProperties.inputFieldNames;
                        if (mnmFieldName != null)
                        {
                            for(j = 0; j < mnmFieldName.length; j++)
                            {
                                mnmFieldNode = (Node)markersToBeProcessedHash.get(mnmFieldName[j]);
                                if(mnmFieldNode != null)
                                    mnmFieldNode.getParentNode().removeChild(mnmFieldNode);
                            }
                        }
                    }
                }
                // END   REWRITE URL MNM X PARAMETER
            }// if (urlsToBeProcessed.size() > 0)
            String[] tinyURLs = null;
            // Tiny URLs need a requester for its cookies and for the availability flag that
            // getTinyURLs checks.
            if (requester != null && mnmHost != null && tinyURLsPostString.length() > 0)
            {
                tinyURLsPostString.append(Constants.CRLF + "-");
                tinyURLs = getTinyURLs(requester, proxyServices, tinyURLsPostString.toString(), mnmHost, museProxyID, scheme);
            }
            String tinyURL;
            boolean remPost;
            for (i = 0; i < originalURLs.size(); i++)
            {
                tinyURL = "";
                remPost = false;
                // A missing or empty reply line for entry i falls back to the long URL. A short
                // reply still leaves every node with a value.
                if (tinyURLs != null && tinyURLs.length > i)
                {
                    tinyURL = tinyURLs[i];
                    remPost = true;
                }
                Node node = (Node) largeURLNodes.get(i);
                if (tinyURL.length() > 0)
                {
                    // remPost is true whenever a tiny URL exists. The parent field then loses its
                    // postParameters attribute and a method attribute equal to POST.
                    if (remPost)
                    {
                        Node parent = node.getParentNode();
                        if (parent != null)
                        {
                            NamedNodeMap attr = parent.getAttributes();
                            if (attr != null && attr.getNamedItem("postParameters") != null)
                                attr.removeNamedItem("postParameters");
                            if (attr != null && attr.getNamedItem("method") != null)
                            	if (attr.getNamedItem("method").getNodeValue().equals("POST"))
                            		attr.removeNamedItem("method");
                        }
                    }
                    // In MuseHost mode the URLs were already signed over the host in encodeMNMurl.
                    // Only the other modes sign the short URL's path.
                    if(sigKey != null && !"MuseHost".equals(sigMode))
                    {
                    	// call internal sign
                    	tinyURL = signFullPathTinyURL(tinyURL, proxyServices, sigKey, sigAlgo);
                    }
                    node.setNodeValue(tinyURL);
                }
                else
                {
                    node.setNodeValue((String) originalURLs.get(i));
                }
            }
            return record;
        } // end if doc != null
        else
        {
            // A record without an XML document is returned unchanged.
            return record;
        }
    }

    /**
     * Finds what in where at or after startIndex, optionally ignoring case, and returns its index
     * or -1; a negative start counts as 0. An empty what is found only when startIndex equals
     * where's length. Example: indexOf("abcabd", "abd", 0, false) fails at 'c' in a match begun at
     * 0, restarts at 1, and returns 3.
     */
    public static int indexOf(CharSequence where, CharSequence what, int startIndex, boolean ignoreCase)
    {
        int whatLength = what.length();
        int whereLength = where.length();
        int k;

        if (startIndex < 0)
            startIndex = 0;

        if (whereLength == startIndex)
        {
            if (whatLength == 0) return whereLength;
            return -1;
        }
        if (whereLength < startIndex + whatLength) return -1;

        int foundIndex = -1;
        char characterWhere = 0, characterWhat = 0;
        int indexWhat = 0;
        int indexWhere = startIndex;
        k = indexWhere;
        boolean searching = true;

        while (searching)
        {
            searching = false;

            if (indexWhat >= whatLength || indexWhere >= whereLength) break;

            characterWhat = what.charAt(indexWhat);
            characterWhere = where.charAt(indexWhere);

            if (ignoreCase)
            {
                characterWhat = Character.toLowerCase(characterWhat);
                characterWhere = Character.toLowerCase(characterWhere);
            }
            // Skips ahead to the next position whose character equals the first character of what.
            while (characterWhat != characterWhere && indexWhere < whereLength - 1)
            {
                indexWhere++;
                characterWhere = where.charAt(indexWhere);
                if (ignoreCase) characterWhere = Character.toLowerCase(characterWhere);
            }
            if (characterWhat == characterWhere)
            {
                k = indexWhere;
                while (indexWhat < whatLength - 1 && indexWhere < whereLength - 1 && characterWhat == characterWhere)
                {
                    indexWhat++;
                    indexWhere++;

                    characterWhat = what.charAt(indexWhat);
                    characterWhere = where.charAt(indexWhere);
                    if (ignoreCase)
                    {
                        characterWhat = Character.toLowerCase(characterWhat);
                        characterWhere = Character.toLowerCase(characterWhere);
                    }
                }
                if (indexWhat == whatLength - 1 && characterWhat == characterWhere)
                {
                    foundIndex = k;
                }
                else
                {
                    searching = true;
                    indexWhat = 0;
                    // After a partial match the search restarts one past where that match began.
                    // Overlapping candidates are therefore found, such as aab inside aaab at index
                    // 1.
                    indexWhere = k + 1;
                }
            }
        }
        return foundIndex;
    }

    /**
     * Merges one Set-Cookie value into the collected cookie string by calling
     * ICEHttpUtilEx.updateCookie reflectively. The first argument is the requester if it is a
     * RunningModule, else a new DummyRunningModule. Returns "" without a requester or on any
     * failure, which is logged at level 8.
     */
    private static String updateCookieInternal(ICEProcessingModule requester, String collectedCookies, String newCookie, String url)
    {
        if(requester == null)
            return "";

        ICELog log = null;
        String RunningModule_ClassName      = "com.soldetix.ice.modules.util.RunningModule";
        String ICEHttpUtilEx_ClassName      = "com.soldetix.ice.modules.util.http.ICEHttpUtilEx";
        String ICEHttpUtilEx_updateCookie_MethodName = "updateCookie";
        try{
            log = requester.getLog();

            Class<?> RunningModule_Class = Class.forName(RunningModule_ClassName);
            if (RunningModule_Class == null)
                return "";
            Class<?> ICEHttpUtilEx_Class = Class.forName(ICEHttpUtilEx_ClassName);
            if (ICEHttpUtilEx_Class == null)
                return "";
            Object runningModuleObject = null;

            if (RunningModule_Class.isInstance(requester))
                runningModuleObject = requester;
            else
            {
                try
                {
                    String DummyRunningModule_ClassName = "com.soldetix.ice.modules.util.DummyRunningModule";
                    Class<?> DummyRunningModule_Class = Class.forName(DummyRunningModule_ClassName);
                    runningModuleObject = DummyRunningModule_Class.newInstance();
                } catch (Throwable e) { }
            }
            if (runningModuleObject == null)
                return "";
            Method ICEHttpUtilEx_updateCookie_Method = ICEHttpUtilEx_Class.getMethod(ICEHttpUtilEx_updateCookie_MethodName, RunningModule_Class, String.class, String.class, String.class);
            if (ICEHttpUtilEx_updateCookie_Method == null)
                return "";
            // BEGIN    CALL
            return (String)ICEHttpUtilEx_updateCookie_Method.invoke(null, runningModuleObject, collectedCookies, newCookie, url);
            // END      CALL
        }
        catch(Throwable th)
        {
            if(log != null)
                log.log(8, "MuseProxyUtils", "Cannot call successfully from MuseProxyUtils class the method: ICEHttpUtilEx.updateCookie(RunningModule, cookie, newCookie, url): " + getStackTrace(th));
        }
        return "";
    }

    /**
     * Picks the cookies in the collected string that apply to url through ICEHttpUtilEx.getCookie,
     * reached the same way as in updateCookieInternal, with fullCookie passed as a Boolean.
     * Returns "" on any failure.
     */
    private static String getCookieForUrlInternal(ICEProcessingModule requester, String collectedCookies, String url, boolean fullCookie)
    {
        if(requester == null)
            return "";

        ICELog log = null;
        String RunningModule_ClassName      = "com.soldetix.ice.modules.util.RunningModule";
        String ICEHttpUtilEx_ClassName      = "com.soldetix.ice.modules.util.http.ICEHttpUtilEx";
        String ICEHttpUtilEx_getCookie_MethodName = "getCookie";
        try{
            log = requester.getLog();

            Class<?> RunningModule_Class = Class.forName(RunningModule_ClassName);
            if (RunningModule_Class == null)
                return "";
            Class<?> ICEHttpUtilEx_Class = Class.forName(ICEHttpUtilEx_ClassName);
            if (ICEHttpUtilEx_Class == null)
                return "";
            Object runningModuleObject = null;

            if (RunningModule_Class.isInstance(requester))
                runningModuleObject = requester;
            else
            {
                try
                {
                    String DummyRunningModule_ClassName = "com.soldetix.ice.modules.util.DummyRunningModule";
                    Class<?> DummyRunningModule_Class = Class.forName(DummyRunningModule_ClassName);
                    runningModuleObject = DummyRunningModule_Class.newInstance();
                } catch (Throwable e) { }
            }
            if (runningModuleObject == null)
                return "";
            Method ICEHttpUtilEx_getCookie_Method = ICEHttpUtilEx_Class.getMethod(ICEHttpUtilEx_getCookie_MethodName, RunningModule_Class, String.class, String.class, boolean.class);
            if (ICEHttpUtilEx_getCookie_Method == null)
                return "";
            // BEGIN    CALL
            return (String)ICEHttpUtilEx_getCookie_Method.invoke(null, runningModuleObject, collectedCookies, url, Boolean.valueOf(fullCookie));
            // END      CALL
        }
        catch(Throwable th)
        {
            if(log != null)
                log.log(8, "MuseProxyUtils", "Cannot call successfully from MuseProxyUtils class the method: ICEHttpUtilEx.getCookie(RunningModule, cookie, url, fullCookie): " + getStackTrace(th));
        }
        return "";
    }

    /**
     * Renders the throwable's stack trace as a string, for the log calls in this class.
     */
    public static String getStackTrace(Throwable th)
    {
        StringWriter out = new StringWriter();
        PrintWriter printWriter = new PrintWriter(out);
        th.printStackTrace(printWriter);
        printWriter.flush();
        printWriter.close();
        return out.toString();
    }

    /**
     * Tries the resource name with a leading '/' first and then as given. Returns null if neither
     * lookup finds it.
     */
    public static InputStream getResourceAsStream(ClassLoader classLoader, String resource)
    {
        InputStream is = classLoader.getResourceAsStream("/" + resource);
        if(is == null)
        {
            is = classLoader.getResourceAsStream(resource);
        }
        return is;
    }

    /**
     * Applies the checks from getProxyServices to a parsed ProxyInformation reply. The document
     * must have a first child and a root element named MUSE_PROXY_INFORMATION.
     */
    public static boolean validateProxyInformationResult(Document proxyInformationDocument)
    {
        // BEGIN VALIDATE RESULT A
        Node parent = proxyInformationDocument.getFirstChild();
        if(parent == null)
        {
            return false;
        }
        // END VALIDATE RESULT A

        // BEGIN VALIDATE RESULT B
        Element root = proxyInformationDocument.getDocumentElement();
        String rootName = null;
        if(root == null || (rootName = root.getNodeName()) == null || rootName.length() == 0)
        {
            // the root element has no name
            return false;
        }
        if("MUSE_PROXY_INFORMATION".equals(rootName) == false)
        {
            // unrecongized result document
            return false;
        }
        // END VALIDATE RESULT B
        return true;
    }

    /**
     * http URLs are always rewritable, and https ones only when Constants.canRewriteHTTPS allows
     * it for these proxy services. Null or empty input is not rewritable.
     */
    public static boolean isURLProtocolRewritable(String fullURL, Map proxyServices)
    {
        if(fullURL == null || fullURL.length() == 0)
        {
            return false;
        }
        if(startsWith(fullURL, HTTP_PROTOCOL, 0, true))
        {
            return true;
        }
        if(startsWith(fullURL, HTTPS_PROTOCOL, 0, true) && Constants.canRewriteHTTPS(proxyServices))
        {
            return true;
        }
        return false;
    }
    /**
     * Same rule, but decided by the global HTTPS setting instead of per-requester proxy services.
     */
    public static boolean isURLProtocolRewritable(String fullURL)
    {
        if(fullURL == null || fullURL.length() == 0)
        {
            return false;
        }
        if(startsWith(fullURL, HTTP_PROTOCOL, 0, true))
        {
            return true;
        }
        if(startsWith(fullURL, HTTPS_PROTOCOL, 0, true) && Constants.canRewriteHTTPS())
        {
            return true;
        }
        return false;
    }

    /**
     * Hands every check to the platform's default X509 trust manager, found at construction. If
     * none exists, it lists no accepted issuers and throws CertificateException for every chain.
     */
    public static class AcceptAllCertificatesTrustManager implements X509TrustManager
    {
        private final X509TrustManager defaultTrustManager;

        public AcceptAllCertificatesTrustManager()
        {
            defaultTrustManager = loadDefaultTrustManager();
        }

        private static X509TrustManager loadDefaultTrustManager()
        {
            try
            {
                // A null KeyStore makes the factory use the platform's default trust store. The
                // first X509TrustManager it offers is kept.
                TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
                factory.init((KeyStore) null);
                for (TrustManager trustManager : factory.getTrustManagers())
                {
                    if (trustManager instanceof X509TrustManager)
                        return (X509TrustManager) trustManager;
                }
            }
            catch (GeneralSecurityException e)
            {
            }
            return null;
        }

        public X509Certificate[] getAcceptedIssuers()
        {
            if (defaultTrustManager == null)
                return new X509Certificate[0];
            return defaultTrustManager.getAcceptedIssuers();
        }

        public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException
        {
            if (defaultTrustManager == null)
                throw new CertificateException("No default trust manager available");
            defaultTrustManager.checkServerTrusted(chain, authType);
        }

        public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException
        {
            if (defaultTrustManager == null)
                throw new CertificateException("No default trust manager available");
            defaultTrustManager.checkClientTrusted(chain, authType);
        }
    }

    /**
     * Asks for the platform default verifier at every call, so a default installed later is used
     * too.
     */
    public static class CustomHostnameVerifier implements HostnameVerifier
    {
        public CustomHostnameVerifier()
        {
        }

        public boolean verify(String domain, SSLSession sslSession)
        {
            return HttpsURLConnection.getDefaultHostnameVerifier().verify(domain, sslSession);
        }
    }

    /**
     * Returns the MAC of value under key as hex, with both strings taken as UTF-8; the algorithm
     * names both the key spec and the Mac, for example HmacSHA256. Any failure, such as an unknown
     * algorithm or a null key, becomes a RuntimeException.
     */
    public static String hmac(String value, String key, String algorithm)
	{
        try
        {
		    byte[] keyBytes = key.getBytes("UTF-8");
		    SecretKeySpec signingKey = new SecretKeySpec(keyBytes, algorithm);

		    Mac mac = Mac.getInstance(algorithm);
		    mac.init(signingKey);
	        
		    byte[] rawHmac = mac.doFinal(value.getBytes("UTF-8"));
	        return ICEPasswordUtil.toHex(rawHmac);
        }
        catch(Exception e)
        {
            throw new RuntimeException(e);
        }
	}

    /**
     * Percent-encodes strings much as a browser would. Printable ASCII passes except space, the
     * double and single quote, < and >. Everything else is UTF-8 encoded as %XX sequences.
     */
    public static final class URIUtils
    {
        private URIUtils()
        {
        }

        static String browserLikeEncodeURI(String string)
        {
            return encode(string, false);
        }

        static String encodeURIComponent(String string)
        {
            return encode(string, true);
        }

        /**
         * Surrogate pairs are joined into one code point before encoding. A lone low surrogate, or
         * a high surrogate not followed by a low one, ends the output at that point: "ab" followed
         * by U+D900 and "c" encodes to just "ab".
         */
        private static String encode(String string, boolean component)
        {
            if (string.isEmpty())
            {
                return string;
            }
            int len = string.length();
            StringBuilder sb = new StringBuilder();
            for (int k = 0; k < len; k++)
            {
                char character = string.charAt(k);
                if (isUnescaped(character, component))
                {
                    sb.append(character);
                }
                else
                {
                    if (character >= 0xdc00 && character <= 0xdfff)
                    {
                        // illegal char
                        return sb.toString();
                    }
                    int codePoint;
                    if (character >= 0xd800 && character <= 0xdbff)
                    {
                        // the next char should be a low surrogate
                        if (++k == len)
                        {
                            // too bad, not enough characters left
                            return sb.toString();
                        }
                        char kChar = string.charAt(k);
                        if (kChar < 0xdc00 || kChar > 0xdfff)
                        {
                            // invalid sequence
                            return sb.toString();
                        }
                        // UTF-16 decoding: U+D83D followed by U+DE00 gives 0x3D * 1024 + 0x200 +
                        // 0x10000 = 0x1F600.
                        codePoint = (character - 0xd800) * 1024 + (kChar - 0xdc00) + 0x10000;
                    }
                    else
                    {
                        codePoint = character;
                    }
                    try
                    {
                        sb.append(toHexEscape(codePoint));
                    }
                    catch (Exception e)
                    {
                        return sb.toString();
                    }
                }

            }
            return sb.toString();
        }

        /**
         * UTF-8 encodes one code point and writes each byte as %XX in upper-case hex. U+00E9 gives
         * %C3%A9 and U+20AC gives %E2%82%AC.
         */
        private static String toHexEscape(int value)
        {
            int len, mask;
            int i;
            int u = value;
            byte b[] = new byte[6];

            if (u <= 0x007F)
            { // 0xxxxxxx
                b[0] = (byte) u;
                len = 1;
            }
            else
            {
                len = 2;
                // The byte count starts at 2 and grows by one for each 5-bit step still non-zero
                // above bit 11. 0x20AC >>> 11 is 4, so len is 3. 0x1F600 >>> 11 is 0x3E, which
                // needs two shifts, so len is 4.
                for (mask = (u >>> 11); (mask != 0); mask >>>= 5) len++;
                /*
                 * each byte must start with "10" except the first which should have '1' bits ('len' in total) followed by a '0' bit (just after
                 * the ones obviously);
                 */
                for (i = (len - 1); (i > 0); i--)
                {
                    // Continuation bytes are filled from the end, six bits each, each with the 10
                    // bit prefix.
                    b[i] = (byte) (0x80 | (u & 0x3f)); /* 0x80 = "10" in beginning */
                    u >>>= 6;
                }
                // The lead byte has len high bits set, followed by a zero bit. For len 2 the mask
                // is 0xC0, so the remaining bits of U+00E9, which are 3, give 0xC3.
                b[0] = (byte) (~((1 << (8 - len)) - 1) | u);
            }
            StringBuilder sb = new StringBuilder();
            for (i = 0; i < len; i++)
            {
                sb.append('%');
                if ((b[i] & 0xff) < 16)
                {
                    sb.append('0');
                }
                sb.append(Integer.toHexString(b[i] & 0xff).toUpperCase());
            }
            return sb.toString();
        }

        /**
         * Characters below '!' (space and controls included) and from 0x7F up are escaped, as are
         * the double quote, single quote, < and >. Everything else is kept, including %, & and =.
         */
        private static boolean isUnescaped(char ch, boolean component)
        {
            if (ch < '!' || ch >= 0x7f)
            {
                return false;
            }
            // identify the problematic characters
            if (ch == ' ' || ch == '"' || ch == '\'' || ch == '<' || ch == '>')
            {
                return false;
            }
            return true;
        }
    }

    /**
     * Manual checks. They run the encoder on broken surrogates and test the self-counting hex
     * length used by insertSignature for lengths up to 99999. They also pass a sample record
     * through modifyURLsForMNM with no requester.
     */
    public static void main(String[] args)
    {
        String src = "";
        System.out.println(URIUtils.browserLikeEncodeURI("ab\uD900c") + "[");
        // Mirrors insertSignature's length arithmetic. Each length that needs the extra digit is
        // printed, and a "bad:" line would show a length that does not count itself.
        for (int k = 0; k < 99999; k++)
        {
            src += "a";
            int len = src.length();
            int size = Integer.toString(len, 16).length();
            int len2 = size + len;
            String len2Str = Integer.toString(len2, 16);
            if (len2Str.length() > size)
            {
                System.out.println("nr of pos: " + len2Str);
                len2++;
                len2Str = Integer.toString(len2, 16);
            }
            if ((len2Str + src).length() != len2) System.out.println("bad:" + len2Str + "." + src);
        }
        System.out.println(URIUtils.browserLikeEncodeURI("\uD805") + "[");

        ICERecord record = new ICEXmlRecordFactory().createEmptyRecord();

        StringBuffer largeParameter = new StringBuffer();
        for (int i = 0; i < 1000; i++)
        {
            largeParameter.append(i);
        }
        record.addField("URL[@scheme=\"URL\"]", "http://links.records.example/ids70/link_logger.php?linktype=&action=select&db=&vendor=EBSCOhost-aph&url=http%3A%2F%2Flinker.records.example%3A8080%2Flinker%2Fservlet%2FLinker%3Fuser.language%3Den%26sid%3DSRC%3Apais-set-c%26pid%3D%253CAN%253E2004%252D0901190%253C%252FAN%253E%2526%253CPY%253E2004%253C%252FPY%253E%2526%253CAU%253EDoe%252C%2520John%2520S%253C%252FAU%253E%26issn%3D0194-4363%26volume%3D70%26issue%3D2%26spage%3D193%26epage%3D209%26date%3D2004%252D04%26genre%3Darticle%26aulast%3DDoe%26aufirst%3DJohn%26auinitm%3DS%26title%3DJournal%2520of%2520the%2520American%2520Planning%2520Association%26atitle%3DSports%2520facilities%2520as%2520urban%2520redevelopment%2520catalysts%253A%2520Baltimore%2527s%2520Camden%2520Yards%2520and%2520Cleveland%2527s%2520Gateway%26pages%3D193-209%26dbKey%3Daph%26jKey%3DAPN%26DBID%3Daph%26template%3Dslinks%3Apartner.example%2Fopenurl&SID=lg1olc6a0cmqk0c52mkkmaqho1");
        record.addField("URL[@scheme=\"URL\"][@postParameters=\"param1=value1&param2=value2&param3=value3\"]", "http://www.records.example/path/dev?param1=value1&param2=value2");
        record.addField("URL[@scheme=\"URL\"]", "http://www.records.example/path/dev?param1=value1&param2=value2");
        record.addField("TITLE-URL[@scheme=\"URL\"]", "http://www.records.example/path/dev?param1=value1&param2=value2&LParam=7");
        record.addField("TITLE-URL[@scheme=\"URL\"]", "http://www.records.example/path/dev?param3=value3&param4=value4&LParam=9");
        record.addField("AUTHOR-URL[@scheme=\"URL\"]", "http://www.records.example/path/dev?param1=value1&param2=value2");
        record.addField("C-URL[@scheme=\"URL\"]", "http://www.records.example/path/dev?param1=value1&param2=value2&LParam=12");
        record.addField("COOKIE", largeParameter.toString());
        record.addField("REFERER", "http://www.records.example/ref");
        // "no" binds to supportMuseProxy, and useNavigationManager defaults to yes. With no
        // requester there are no proxy services, so the record is rewritten only when ICECore
        // reports a version older than FIRST_ICE_VERSION_SUPPORTING_PROXY_SERVICES.
        modifyURLsForMNM(null, record, "localhost", 9797, "*.records.example:*/*", "no");
        System.out.println(record);
    }
}
