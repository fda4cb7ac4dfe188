/*
 * Static helpers shared across the proxy. They read HTTP bodies from raw streams, convert proxied
 * URLs to native target URLs and back in three rewritten forms (markers in the query string, in
 * path segments, or in the host name), and evaluate rewriting patterns, IP and port rules. They
 * also choose the protocol and port the client sees. Several methods first look up a same-named
 * public static method on the navigation utilities class through the filter manager's class loader
 * and return its result; when that lookup or call fails, most of them fall back to the local code
 * that follows. Marker names come from Constants.getProperty and settings from
 * MuseProxy.getOptions(), so results depend on that configuration. Shared state is limited to
 * tables filled once by the static initializer and the decodePath function it creates.
 */
package com.soldetix.muse.proxy.util;

import com.soldetix.ice.core.loader.ICEClassLoader;
import com.soldetix.ice.util.ICEBase64;
import com.soldetix.ice.util.ICEPasswordUtil;
import com.soldetix.ice.util.ICEXmlUtil;
import com.soldetix.ice.util.configuration.ICEConfiguration;
import com.soldetix.muse.openurl.centralindex.utils.security.IPAddress;
import com.soldetix.muse.openurl.centralindex.utils.security.RegExpUtil;
import com.soldetix.muse.proxy.Constants;
import com.soldetix.muse.proxy.application.sources.model.SourceData;
import com.soldetix.muse.proxy.cookie.SecondaryCookieConfig;
import com.soldetix.muse.proxy.core.FilterFactory;
import com.soldetix.muse.proxy.core.MuseProxy;
import com.soldetix.muse.proxy.core.Options;
import com.soldetix.muse.proxy.core.Reply;
import com.soldetix.muse.proxy.core.Request;
import com.soldetix.muse.proxy.filter.tinyurl.TinyURLManager;
import com.soldetix.muse.proxy.handler.web.ApplicationsRefresher;
import com.soldetix.muse.proxy.handler.web.context.IPRule;
import com.soldetix.muse.proxy.handler.web.context.WebModule;
import com.soldetix.muse.proxy.handler.web.context.application.WebContextApplication;
import com.soldetix.muse.proxy.handler.web.context.application.WebModuleApplication;
import com.soldetix.muse.proxy.session.ClientSession;
import com.soldetix.muse.proxy.session.NavigationSession;

import freemarker.template.utility.HtmlEscape;

import com.soldetix.muse.proxy.util.location.IPLocationService;
import com.soldetix.muse.proxy.util.location.IPLocationServiceManager;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.lang.reflect.Method;
import java.math.BigInteger;
import java.net.IDN;
import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.NetworkInterface;
import java.net.Socket;
import java.net.SocketException;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.Vector;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Function;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import org.apache.regexp.RE;
import org.apache.regexp.RESyntaxException;
import org.w3c.dom.Document;

public class MuseProxyServerUtils
{

    // ASCII carriage characters
    public static final char CR   = (char)13;
    public static final char LF   = (char)10;

    // paths (relative to the MUSE jar files)
    public static final String JOURNAL_PATH  = "META-INF/journal.txt";
    /**
     * Both paths are relative to a jar's root. getJarVersion reads JOURNAL_PATH through a class
     * loader, and getJarManifest opens MANIFEST_PATH as a jar entry and parses it as XML.
     */
    public static final String MANIFEST_PATH = "META-INF/manifest.xml";
    private static final String MNM_JAR_PATH = "${MUSE_HOME}/proxy/lib/mnm.jar";
    /**
     * Resolved once, when the class loads, by ICEConfiguration.resolveVariables. getJarVersion
     * uses the path only in its "not found" log message; the journal itself is located through the
     * class loader, not through this file path.
     */
    public static final String MNM_JAR_LOCATION = ICEConfiguration.resolveVariables(MNM_JAR_PATH);

    /**
     * Fully qualified name that getMethodFromMNMClass loads on each reflective delegation. Every
     * delegating method in this class looks up its same-named counterpart here, so renaming or
     * moving that class turns all of them into their local fallbacks.
     */
    public static final String NAVIGATION_UTILS_CLASS = "com.soldetix.muse.proxy.util.navigation.MuseNavigationUtils";

    public static final String HTTP_PROTOCOL = "http://";
    public static final String HTTPS_PROTOCOL = "https://";
    public static final String FTP_PROTOCOL = "ftp://";

    /**
     * Public and mutable. Every URLDecoder and URLEncoder call on marker keys and values in this
     * class reads it, so changing it changes how all markers are encoded and decoded. With
     * ISO-8859-1, "%E9" decodes to the single character 'é'.
     */
    public static String DEFAULT_ENCODING = "ISO-8859-1";

    // used for converting an array of bytes into a hex string
    private static final char[] toHex = {'0','1','2','3','4','5','6','7',
    '8','9','a','b','c','d','e','f'};

    // content type markers used in type 3 URLs
    public static final char[] Type3CT = {'y','m','j','x','s','c','b','n'};

    /**
     * Matched by substring in isGzipable, so a Content-Type such as "text/html; charset=UTF-8"
     * still counts as "text/html". The double-brace initializer creates an anonymous ArrayList
     * subclass. The list stays mutable, so entries added at run time affect every later gzip
     * decision.
     */
    public static final List<String> GZIP_COMPRESSIBLE_CONTENT_TYPES = new ArrayList<String>(){{
        add("text/plain");
        add("text/html");
        add("text/css");
        add("application/x-javascript"); // commonly used for JavaScript
        add("application/javascript"); // commonly used for JavaScript
        add("application/json");
        add("text/json");
        add("text/json-comment-filtered");
        add("text/javascript");
        add("text/x-js");
        add("text/xml"); // commonly used for XML files, even SVG files 
        add("application/xml"); // used for XML files 
    }
    };

	/**
	 * Indexed by ASCII code. isHostSafe rejects a host holding any character flagged true here;
	 * characters at or above 128 are never looked up. ':' and the square brackets are not flagged,
	 * so "host:port" and bracketed IPv6 literals pass.
	 */
	private static boolean []unsafeHostChars = new boolean[128];
	/**
	 * isHostSafe rejects any host longer than this many characters before it scans the characters.
	 */
	private static int MAX_HOST_SIZE = 270;
    
    /**
     * Used by all threads. Should be thread-safe.
     */
    public static Function<String, String> decodePath = null;

    /**
     * matchAddress splits a pattern at the first occurrence of this string to read an "start -
     * end" address range. Spaces around it are trimmed.
     */
    private static final String IP_RANGE_SEPARATOR = "-";
    
    /**
     * Runs once, when the class is loaded. A failure to create the decoder is logged and printed
     * but does not stop class loading; decodePath then stays null, and any apply call on it throws
     * NullPointerException.
     */
    static
    {
        try
        {
            // Class.newInstance needs an accessible no-argument constructor. An instance that does
            // not implement Function fails the cast here with ClassCastException, which the
            // Throwable catch below reports.
            decodePath = (Function<String, String>)Class.forName("com.soldetix.muse.proxy.util.DecodePath").newInstance();
        }
        catch (Throwable ex)
        {
            MuseProxy.log(1,  MuseProxyServerUtils.class.getSimpleName(), "Unexpected exception while initializing the URL Decoder used for local paths: " + getStackTrace(ex));
            System.err.println("Unexpected exception while initializing the URL Decoder used for local paths: " + getStackTrace(ex));
        }

		// Flags markup, quoting, whitespace and shell or script punctuation that isHostSafe must
		// not let through in a host value. Letters, digits, '.', '-', ':', '[' and ']' stay
		// unflagged.
		unsafeHostChars['&'] = true;
		unsafeHostChars['<'] = true;
		unsafeHostChars['>'] = true;
		unsafeHostChars['\"'] = true;
		unsafeHostChars['\''] = true;
		unsafeHostChars['\\'] = true;
		unsafeHostChars[' '] = true;
		unsafeHostChars['`'] = true;
		unsafeHostChars['!'] = true;
		unsafeHostChars['$'] = true;
		unsafeHostChars['('] = true;
		unsafeHostChars[')'] = true;
		unsafeHostChars['='] = true;
		unsafeHostChars['+'] = true;
		unsafeHostChars['{'] = true;
		unsafeHostChars['}'] = true;
		unsafeHostChars[';'] = true;
    }

    /**
     * Read all content
     */
    public static ByteArrayOutputStream readAllContent( InputStream i ) throws IOException
    {
        // Reads one byte per read() call until end of stream and does not close the stream.
        // Wrapping an unbuffered socket or file stream in a BufferedInputStream before calling
        // avoids one system read per byte.
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        int crtChar;
        while ((crtChar = i.read()) != -1)
            baos.write(crtChar);
        return baos;
    }

    /**
     * Read content.
     */
    public static ByteArrayOutputStream readContent( InputStream i, int length ) throws IOException
    {
        // Stops after length bytes or at end of stream, whichever comes first, so the result can
        // be shorter than length. Callers can compare size() with the length they asked for. A
        // zero or negative length returns an empty buffer without reading.
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        int crtChar;
        for (int j=0;j<length;j++)
        {
            if ((crtChar = i.read()) == -1)
                break;
            baos.write(crtChar);
        }
        return baos;
    }

    /**
     * Read one line from input stream. The CR char is discarded from the result.
     */
    public static ByteArrayOutputStream readLine( InputStream i ) throws IOException
    {
        // Returns the bytes before the first LF, without the LF. A CR anywhere in the line is
        // dropped, not only one just before the LF. At end of stream it returns whatever was read,
        // so an empty result means either a blank line or no more input.
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        int crtChar;
        int iCR = CR;
        int endLine = LF;
        while ((crtChar = i.read()) != -1)
            if (crtChar == endLine)
                return baos;
            else
                if (crtChar != iCR)
                    baos.write(crtChar);
        return baos;
    }

    /**
     * Read chunked content.
     */
    public static ByteArrayOutputStream readChunkedContent( InputStream i, ByteArrayOutputStream header ) throws IOException
    {
        // Decodes an HTTP chunked body. Each chunk is a hexadecimal size line, that many data
        // bytes, then a line break, and the body ends with a zero-size chunk followed by optional
        // trailer lines and a blank line. Chunk data is concatenated into the returned buffer, and
        // trailers are merged into the header buffer the caller passed in.
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        ByteArrayOutputStream line = new ByteArrayOutputStream();

        for (;;)
        {
            line = readLine(i);
            // A blank line or end of stream where a size line is expected ends the body with what
            // has been read so far.
            if (line.size() == 0)
                return baos;
            String newLine = line.toString();
            int chunkLength = 0;
            try
            {
                // The size is hexadecimal, so "1A" means 26 data bytes. A size line that does not
                // parse, for example one carrying a ";name=value" extension, leaves chunkLength at
                // 0 and is handled like the last chunk.
                chunkLength = Integer.parseInt(newLine.trim(), 16);
            }
            catch (NumberFormatException nfe)
            {
            }
            // Zero-size chunk: collect every trailer line up to the blank line, each followed by
            // CR LF, for insertion into the caller's header.
            if (chunkLength == 0)
            {
                String addHeader = "";
                for (;;)
                {
                    line = readLine(i);
                    if (line.size() == 0)
                        break;
                    addHeader += line.toString() + CR + LF;
                }
                if (addHeader.length() > 0)
                {
                    String newHeader = header.toString();
                    // The header is expected to end with the CR LF of its terminating blank line,
                    // so trailers go in front of its last two characters. Example: "HTTP/1.1 200
                    // OK\r\nA: b\r\n\r\n" with trailer "X: y\r\n" becomes "HTTP/1.1 200 OK\r\nA:
                    // b\r\nX: y\r\n\r\n". A header shorter than two characters makes substring
                    // throw.
                    newHeader = newHeader.substring(0, newHeader.length()-2) + addHeader + newHeader.substring(newHeader.length() - 2);
                    header.reset();
                    // Written back one char at a time through write(int), which keeps only the low
                    // eight bits of each char. This matches the one-byte-per-char form that
                    // readLine produced.
                    for (int j=0;j<newHeader.length();j++)
                        header.write(newHeader.charAt(j));
                }
                return baos;
            }
            int crtChar;
            // Copies the chunk data byte by byte. An early end of stream stops the copy, and the
            // next readLine then sees end of stream and ends the loop.
            for (int j=0;j<chunkLength;j++)
            {
                if ((crtChar = i.read()) == -1)
                    break;
                baos.write(crtChar);
            }
            // Consumes the line break that follows each chunk's data, so the next iteration starts
            // on a size line.
            line = readLine(i);
        }
    }

    /**
     * Gets the host used to access the proxy - if available. Returns null otherwise.
     */
    public static String getRequestHost(Request request)
    {
        if (request == null)
            return null;
        
        // Delegation pattern: the navigation utilities class is loaded through the filter
        // manager's class loader. If it supplies getRequestHost(Request), its result is returned
        // as is, even when null. Lookup failures are logged, any other failure of the call is
        // ignored, and both fall through to the Host header below.
        String methodNameFromNavigationUtils = "getRequestHost";
        try
        {
            Method method = getMethodFromMNMClass(NAVIGATION_UTILS_CLASS, methodNameFromNavigationUtils, new Class[]{Request.class});
			if (method != null)
            {
                String result = (String)method.invoke(null, new Object[]{request});

				return result;
            }
        }
        catch (ClassNotFoundException ex)
        {
            MuseProxy.log(1, "MuseProxyServerUtils", "Unable to invoke method "+methodNameFromNavigationUtils+" from class "+NAVIGATION_UTILS_CLASS+": "+ex.getMessage());
        }
        catch (SecurityException ex)
        {
            MuseProxy.log(1, "MuseProxyServerUtils", "Unable to invoke method "+methodNameFromNavigationUtils+" from class "+NAVIGATION_UTILS_CLASS+": "+ex.getMessage());
        }
        catch (NoSuchMethodException ex)
        {
            MuseProxy.log(1, "MuseProxyServerUtils", "Unable to invoke method "+methodNameFromNavigationUtils+" from class "+NAVIGATION_UTILS_CLASS+": "+ex.getMessage());
        }
        catch (Exception ex)
        {
        }
        
        // Fallback is the raw Host header, trimmed, so it can include a port such as
        // "proxy.example:9797". When the header is absent the result is null.
        String requestHost = request.getHeaderField("Host");
        if (requestHost != null && requestHost.length() > 0)
            requestHost = requestHost.trim();
        
        return requestHost;
    }

    /**
     * Unrewrites an URL to its canonical form.
     * The URL will be decoded. The markers will be put in a map passed as parameter.
     * After the call the map will contain at least the markers required to be sent in request entities.
     */
    public static String unrewriteURLFromType1(String url, Map<String, String> extractedMarkers, Map<String, Object> additionalParameters)
    {
        // Turns a Type 1 URL, "path?markers&native query&markers", back into the native URL. The
        // query is split at '&'. The leading run of parameters named by prepend markers and the
        // trailing run named by append markers are decoded into extractedMarkers, and the
        // parameters between them are kept, undecoded, as the native query. When the caller passes
        // no map, the default marker lists from Constants are used.
        if (additionalParameters == null)
        {
            additionalParameters = new HashMap<String, Object>();
            additionalParameters.put("CONSTANTS_PREPEND_PARAMETERS", Constants.PREPEND_PARAMETERS);
            additionalParameters.put("CONSTANTS_APPEND_PARAMETERS", Constants.APPEND_PARAMETERS);
        }

        int startIndex;
        int index;
        String currentKey;
        String currentValue;
        boolean hasMoreTokens;
        
        // The caller's map is emptied first, so markers from an earlier call with the same map
        // never leak into this result.
        extractedMarkers.clear();
        
        // Without a '?' there are no markers; the URL is returned unchanged and the map stays
        // empty.
        startIndex = url.indexOf("?");
        if (startIndex == -1)
        {
            return url;
        }
        startIndex += "?".length();
        
        String nativeHost = "";
        String nativePath = "";
        StringBuffer result = new StringBuffer();
        Vector<String[]> markersVector = new Vector<String[]>();
        String anchor = "";

        String parameters = url.substring(startIndex);
        // StringTokenizer skips empty tokens, so "a=1&&b=2" yields two pairs and no empty one.
        StringTokenizer tokenizer = new StringTokenizer(parameters, "&");
        
        String currentToken = null;
        index = -1;
        hasMoreTokens = tokenizer.hasMoreTokens();
        while (hasMoreTokens)
        {
            currentToken = tokenizer.nextToken();
            hasMoreTokens = tokenizer.hasMoreTokens();
            
            index = currentToken.indexOf("=");
            // A parameter without '=' is kept with a null value. It can still match a marker name
            // and extend a marker run, but it is never stored because it has no value. In the
            // native query it is written back as the bare name.
            if (index == -1)
            {
                markersVector.add(new String[] {currentToken, null});
                continue;
            }
            currentKey = currentToken.substring(0, index);
            currentValue = currentToken.substring(index + "=".length());

            /**
             * Check if there is an anchor specified in the last parameter.
             * If this is the case, then save it apart.
             */
            if (!hasMoreTokens)
            {
                // Only the last parameter can carry an anchor, and only when neither '/' nor "%2F"
                // follows the '#'. Example: "MusePath=%2Fa#top" yields the value "%2Fa" and the
                // anchor "top", while "x=a#b/c" keeps "#b/c" inside the value.
                index = currentValue.indexOf("#");
                if (index != -1)
                {
                    int falseAnchor = currentValue.indexOf("/", index);
                    int falseAnchor1 = currentValue.indexOf("%2F", index);
                    
                    if (falseAnchor == -1 && falseAnchor1 == -1)
                    {
                        anchor = currentValue.substring(index + "#".length());
                        currentValue = currentValue.substring(0, index);
                    }
                }
            }

            markersVector.add(new String[] {currentKey, currentValue});
        }

        // These bounds mark the native parameters. Both scans below move them inward from the ends
        // of the list. Every index from first to last inclusive is copied into the rebuilt query.
        int firstNativeParameterPosition = 0;
        int lastNativeParameterPosition = markersVector.size() - 1;

        String[] currentPair;
        // Parse markers from the beginning.
        for (int i=0;i<markersVector.size();i++)
        {
            boolean foundMarker = false;
            currentPair = (String[])markersVector.elementAt(i);
            currentKey = currentPair[0];
            currentValue = currentPair[1];
            
            String[] prependParametersArray = null;
            // A caller-supplied map can override the prepend marker names. The defaults reach this
            // line through the map created at the top when the caller passed null; the Constants
            // branch is taken only when a caller's map lacks the key.
            if (additionalParameters != null && additionalParameters.get("CONSTANTS_PREPEND_PARAMETERS") != null)
                prependParametersArray = (String[])((String[])additionalParameters.get("CONSTANTS_PREPEND_PARAMETERS"));
            else
                prependParametersArray = Constants.PREPEND_PARAMETERS;

            // Each listed entry is a property name. The actual parameter name is
            // Constants.getProperty of that entry, compared case-sensitively with the raw,
            // still-encoded key.
            for (int j=0;!foundMarker && j<prependParametersArray.length;j++)
                if (Constants.getProperty(prependParametersArray[j]).equals(currentKey))
                    foundMarker = true;

            // The first parameter that is not a prepend marker starts the native part. The scan
            // stops there even if later parameters carry marker names.
            if (!foundMarker)
            {
                firstNativeParameterPosition = i;
                break;
            }

            // A marker with an empty name or no value still belongs to the marker run, so it is
            // not copied to the native query, but nothing is stored for it.
            if (currentKey == null || currentKey.length() == 0 || currentValue == null)
                continue;

            try
            {
                // Decoding failures, such as a lone '%' followed by non-hex text, are swallowed
                // and the raw text is stored instead.
                currentKey = URLDecoder.decode(currentKey, DEFAULT_ENCODING);
            }
            catch (Throwable exception)
            {
            }

            try
            {
                currentValue = URLDecoder.decode(currentValue, DEFAULT_ENCODING);
            }
            catch (Throwable exception)
            {
            }

            extractedMarkers.put(currentKey, currentValue);
        }

        // Parse markers from the end.
        for (int i=markersVector.size()-1;i>=0;i--)
        {
            // Mirror of the prepend scan, moving backwards from the last parameter. The first
            // parameter from the end that is not an append marker fixes the last native position.
            boolean foundMarker = false;
            currentPair = markersVector.elementAt(i);
            currentKey = currentPair[0];
            currentValue = currentPair[1];

            String[] appendParametersArray = null;
            if (additionalParameters != null && additionalParameters.get("CONSTANTS_APPEND_PARAMETERS") != null)
                appendParametersArray = (String[])((String[])additionalParameters.get("CONSTANTS_APPEND_PARAMETERS"));
            else
                appendParametersArray = Constants.APPEND_PARAMETERS;

            for (int j=0;!foundMarker && j<appendParametersArray.length;j++)
                if (Constants.getProperty(appendParametersArray[j]).equals(currentKey))
                    foundMarker = true;

            // When the same parameter is both a prepend and an append marker, both scans store it;
            // the value from the end scan is written last and wins.
            if (!foundMarker)
            {
                lastNativeParameterPosition = i;
                break;
            }

            if (currentKey == null || currentKey.length() == 0 || currentValue == null)
                continue;

            try
            {
                currentKey = URLDecoder.decode(currentKey, DEFAULT_ENCODING);
            }
            catch (Throwable exception)
            {
            }

            try
            {
                currentValue = URLDecoder.decode(currentValue, DEFAULT_ENCODING);
            }
            catch (Throwable exception)
            {
            }

            extractedMarkers.put(currentKey, currentValue);
        }

        // No marker was recognised, so the URL is not treated as rewritten and is returned
        // unchanged.
        if (extractedMarkers.size() == 0)
            return url;

        // Host and path markers are read after decoding. A missing marker is taken as empty so the
        // tests below can treat it uniformly.
        nativeHost = (String)extractedMarkers.get(Constants.getProperty("MUSE_HOST_KEYWORD"));
        if (nativeHost == null)
            nativeHost = "";
        
        nativePath = (String)extractedMarkers.get(Constants.getProperty("MUSE_PATH_KEYWORD"));
        if (nativePath == null)
            nativePath = "";
        
        // Check if the path is really void or if the keyword was always void.
        if (nativeHost.length() == 0 && nativePath.length() == 0)
        {
            String urlWithoutQuery = url.substring(0, startIndex - "?".length());

            index = -1;
            String[] supportedProtocols = new String[] {HTTP_PROTOCOL, HTTPS_PROTOCOL};

            for (int i=0;i<supportedProtocols.length;i++)
            {
                String currentSupportedProtocol = supportedProtocols[i];
                if (startsWith(urlWithoutQuery, currentSupportedProtocol, 0, true))
                {
                    index = currentSupportedProtocol.length();
                    break;
                }
            }
            if (index != -1)
            {
                // No '/' after the authority means the URL has no path part, so the whole string
                // is skipped and nativePath becomes empty.
                index = urlWithoutQuery.indexOf("/", index);
                if (index == -1)
                {
                    index = urlWithoutQuery.length();
                }
            }
            else
            {
                index = 0;
            }
            
            nativePath = urlWithoutQuery.substring(index);
        }
        
        // The scheme and host are added only when a host marker exists. Otherwise the result
        // starts with the path, giving a relative URL.
        if (nativeHost.length() > 0)
        {
            String targetSiteProtocol = (String)extractedMarkers.get(Constants.getProperty("MUSE_PROTOCOL_KEYWORD"));
            if (targetSiteProtocol == null || targetSiteProtocol.length() == 0)
            {
                // In case the protocol was not specified, we'll use the default one.
                targetSiteProtocol = "http";
            }

            result.append(targetSiteProtocol + "://");
            result.append(nativeHost);
        }
        
        if (nativePath.length() == 0)
        {
            nativePath = "/";
        }
        result.append(nativePath);
        
        boolean code = true;
        for (int i=firstNativeParameterPosition;i<=lastNativeParameterPosition;i++)
        {
            currentPair = (String[])markersVector.elementAt(i);
            currentKey = currentPair[0];
            currentValue = currentPair[1];

            // A pair with an empty name, as produced by a token such as "=x", is dropped from the
            // rebuilt query.
            if (currentKey.length() > 0)
            {
                if (code)
                {
                    result.append("?");
                    code = false;
                }
                else
                {
                    result.append("&");
                }
                result.append(currentKey);
                
                if (currentValue != null)
                {
                    result.append("=" + currentValue);
                }
            }
        }
        if (anchor.length() > 0)
        {
            result.append("#");
            result.append(anchor);
        }
        return result.toString();
    }

    /**
     * Unrewrite an URL from Type3
     */
    public static String unrewriteURLFromType3(String url, Map<String, String> extractedMarkers, Map<String, Object> additionalParameters, String proxyFQDN)
    {
        // The navigation utilities version is tried first with the same four arguments and its
        // result returned as is. Lookup failures are logged; any other failure falls through to
        // the local parsing below.
        String methodNameFromNavigationUtils = "unrewriteURLFromType3";
        try
        {
            Method method = getMethodFromMNMClass(NAVIGATION_UTILS_CLASS, methodNameFromNavigationUtils, new Class[]{String.class, Map.class, Map.class, String.class});
			if (method != null)
            {
                String result = (String)method.invoke(null, new Object[]{url, extractedMarkers, additionalParameters, proxyFQDN});

				return result;
            }
        }
        catch (ClassNotFoundException ex)
        {
            MuseProxy.log(1, "MuseProxyServerUtils", "Unable to invoke method "+methodNameFromNavigationUtils+" from class "+NAVIGATION_UTILS_CLASS+": "+ex.getMessage());
        }
        catch (SecurityException ex)
        {
            MuseProxy.log(1, "MuseProxyServerUtils", "Unable to invoke method "+methodNameFromNavigationUtils+" from class "+NAVIGATION_UTILS_CLASS+": "+ex.getMessage());
        }
        catch (NoSuchMethodException ex)
        {
            MuseProxy.log(1, "MuseProxyServerUtils", "Unable to invoke method "+methodNameFromNavigationUtils+" from class "+NAVIGATION_UTILS_CLASS+": "+ex.getMessage());
        }
        catch (Exception ex)
        {
        }

        // A URL that java.net.URL cannot parse is returned unchanged, and the markers map is left
        // as the caller passed it, not cleared.
        URL fullURL = null;
        try
        {
            // Parse the URL
            fullURL = new URL(url);
        }
        catch (MalformedURLException ex) 
        {
            return url;
        }
        
        // The port is added only when the URL states one explicitly, so the host text matches how
        // it appears in the raw URL.
        String host = fullURL.getHost();
        int port = fullURL.getPort();
        if (port != -1)
        {
            host += ":" + port;
        }
        // The first occurrence of the host text marks where the relative part starts. If the host
        // is not found verbatim, the URL is returned unchanged.
        int hostInd = url.indexOf(host);
        if(hostInd == -1)
        {
            return url;
        }
        String relative = url.substring(hostInd + host.length());
        return unrewriteURLFromType3(fullURL.getProtocol(), host, relative, extractedMarkers, additionalParameters, proxyFQDN);
    }

    public static String unrewriteURLFromType3(String proto, String host, String relative, Map<String, String> extractedMarkers, Map<String, Object> additionalParameters, String proxyFQDN)
    {
        // Read before the map is cleared: a caller that presets "rwpm" in the map turns off the
        // host-mapping lookup below. getNavigationSessionID uses this.
        Object rwpm = extractedMarkers.get("rwpm");
        extractedMarkers.clear();
        // The last occurrence is used, so a proxy name that also appears inside the markers does
        // not cut the host short. Everything before ".proxyFQDN" is the marker text.
        int phIndex = host.lastIndexOf("."+proxyFQDN);
        String origHost = "";
        String origProto = "";
        String sessionID = "";
        String result = "";
        if(phIndex != -1)
        {
            String markers = host.substring(0, phIndex);
            if ("https".equals(proto))
                markers = revertPeriods(markers);
            if(markers.length() > 0)
            {
                int ynIndex = -1;
                String ct = Type3CT[0] + "";
                // Each content type letter is tried in Type3CT order, and the first one found
                // surrounded by dots wins. ynIndex must be above 0 so the session part before it
                // is not empty. When no letter is found, ct keeps its initial value but ynIndex
                // stays negative and nothing further is parsed.
                for (int i=0;i<Type3CT.length;i++)
                {
                    ynIndex = markers.indexOf("."+Type3CT[i] + ".");
                    if (ynIndex > 0)
                    {
                        ct = Type3CT[i] + "";
                        extractedMarkers.put(Constants.getProperty("MUSE_CONTENT_TYPE_KEYWORD"), ct);
                        break;
                    }
                }
                if(ynIndex > 0)
                {
                    String origHostProto = markers.substring(ynIndex + ("."+ct+".").length());
                    if(origHostProto.startsWith("http."))
                    {
                        origProto = "http";
                        origHost = origHostProto.substring("http.".length());
                    }
                    else if(origHostProto.startsWith("h."))
                    {
                        origProto = "http";
                        origHost = origHostProto.substring("h.".length());
                    }
                    else if(origHostProto.startsWith("https."))
                    {
                        origProto = "https";
                        origHost = origHostProto.substring("https.".length());
                    }
                    else if(origHostProto.startsWith("s."))
                    {
                        origProto = "https";
                        origHost = origHostProto.substring("s.".length());
                    }
                    if(origHost.length() > 0)
                    {
                        // The text before the content type is "session" or "session.proxyID",
                        // split at its first dot. Example: "s1.p1" gives session "s1" and proxy ID
                        // "p1".
                        String sesAppSrc = markers.substring(0, ynIndex);
                        if(sesAppSrc.length() > 0)
                        {
                            int dot = sesAppSrc.indexOf(".");
                            if (dot == -1)
                            {
                                sessionID = sesAppSrc;
                            }
                            else
                            {
                                sessionID = sesAppSrc.substring(0, dot);
                                String proxyID = sesAppSrc.substring(dot+1);
                                extractedMarkers.put(Constants.getProperty("ID_KEYWORD"), proxyID);
                            }
                            // Without a session ID the host is not considered Type 3 and falls
                            // through to the plain rebuild at the end.
                            if(sessionID.length() > 0)
                            {
                                extractedMarkers.put(Constants.getProperty("MNM_SESSION_KEYWORD"), sessionID);
                                extractedMarkers.put(Constants.getProperty("MUSE_PROTOCOL_KEYWORD"), origProto);
                                // add port to the host if any
                                int portIndex = origHost.lastIndexOf(".p");
                                String origPort = "";
                                if (portIndex != -1)
                                {
                                    origPort = origHost.substring(portIndex + ".p".length());
                                    try {
                                        Integer.valueOf(origPort);
                                        origPort = ":" + origPort;
                                        origHost = origHost.substring(0, portIndex);
                                    } catch (NumberFormatException e) {
                                        origPort = "";
                                    }
                                }
                                
                                // _map_ any possible host mappings
                                if (rwpm == null && origHost.startsWith("rwpm"))
                                {
                                    // Hosts starting with "rwpm" may be aliases. The inverse of
                                    // the web module's host mapping turns the alias back into the
                                    // real host. The source configuration is found from the
                                    // session ID by getMinConfigBySessionID.
                                    WebModuleApplication.MinConfig cfg = MuseProxyServerUtils.getMinConfigBySessionID(sessionID, null);
                                    if(cfg != null && cfg.hostMappings != null && cfg.hostMappings.inverseBidiMap().containsKey(origHost)) {
                                        origHost = (String)cfg.hostMappings.inverseBidiMap().get(origHost);
                                    }
                                }
                                
                                // The host marker includes the port suffix, if any, so later
                                // consumers see "host:port".
                                extractedMarkers.put(Constants.getProperty("MUSE_HOST_KEYWORD"), origHost + origPort);
                                try
                                {
                                    // A relative part starting with "//" would be read by
                                    // java.net.URL as a new authority and replace the host, so it
                                    // is appended to the origin by plain concatenation instead.
                                    if (relative.trim().startsWith("//"))
                                    {
                                        result = origProto + "://" + origHost + relative;
                                    }
                                    else
                                    {
                                        result = (new URL(new URL(origProto + "://" + origHost + origPort), relative)).toString();
                                    }
                                }
                                catch (MalformedURLException ex)
                                {
                                    // Fallback when URL rejects the pieces: plain concatenation,
                                    // logged at level 2.
                                    result = origProto + "://" + origHost + relative;
                                    MuseProxy.log(2, "MuseProxyServerUtils", "Using a string concatenation approach as JDK URL issues MalformedURLException in unrewriteURLFromType3: " + MuseProxyServerUtils.getStackTrace(ex));
                                }
                                return result;
                            }
                        }
                    }
                }
            }
        }
        // Reached whenever the host is not a complete Type 3 host. The URL is rebuilt from its own
        // protocol, host and relative part, and extractedMarkers stays empty because it was
        // cleared above.
        try
        {
            if (relative.trim().startsWith("//"))
            {
                result = proto + "://" + host + relative;
            }
            else
            {
                result = (new URL(new URL(proto + "://" + host), relative)).toString();
            }
        }
        catch (MalformedURLException ex)
        {
            result = proto + "://" + host + relative;
            MuseProxy.log(2, "MuseProxyServerUtils", "Using a string concatenation approach as JDK URL issues MalformedURLException in unrewriteURLFromType3: " + MuseProxyServerUtils.getStackTrace(ex));
        }
        return result;
    }

    /**
     * Request form: the protocol comes from getProtocolForRequest, so forwarded headers can count,
     * the host from the Host header (port included), and the relative part from the request's URL.
     * A missing Host header gives a null host, and the lastIndexOf call then throws
     * NullPointerException.
     */
    public static String unrewriteURLFromType3(Request request, Map<String, String> extractedMarkers, Map<String, Object> additionalParameters, String proxyFQDN)
    {
        String proto = getProtocolForRequest(request);  
        String host = request.getHeaderField("Host");  
        String relative = request.getURL();
        return unrewriteURLFromType3(proto, host, relative, extractedMarkers, additionalParameters, proxyFQDN);
    }

    public static String postMapHost(WebModuleApplication.MinConfig cfg, String host, String targetURL) {
        if(cfg == null || cfg.hostMappings == null)
        {
            return targetURL;
        }
        int col = host.indexOf(':');
        String shortMuseHost = null;
        if(col != -1)
            shortMuseHost = host.substring(0, col);
        else
            shortMuseHost = host;

        // The host parameter is reused to hold the mapped value, so from here on it no longer
        // carries the caller's text.
        if((host = (String)cfg.hostMappings.inverseBidiMap().get(shortMuseHost)) != null)
        {
            // \Q and \E quote the alias, so its dots are matched literally rather than as any
            // character.
            targetURL = targetURL.replaceFirst("\\Q://" + shortMuseHost + "\\E", "://"+host);
        }
        return targetURL;
    }

    /**
     * Same replacement as postMapHost, but the lookup is a direct get on the caller's map from
     * proxied host to real host, with no inverse view. A null map returns targetURL unchanged.
     */
    public static String postMapHostGlobal(Map<String, String> replaceHost, String host, String targetURL) {
        if(replaceHost == null)
        {
            return targetURL;
        }
        int col = host.indexOf(':');
        String shortMuseHost = null;
        if(col != -1)
            shortMuseHost = host.substring(0, col);
        else
            shortMuseHost = host;

        if((host = replaceHost.get(shortMuseHost)) != null)
        {
            targetURL = targetURL.replaceFirst("\\Q://" + shortMuseHost + "\\E", "://"+host);
        }
        return targetURL;
    }
    /**
     * Unrewrites an URL in type2 format to its canonical form.
     * The URL will be decoded. The markers will be put in a map passed as parameter.
     * After the call the map will contain at least the markers required to be sent in request entities.
     */
    public static String unrewriteURLFromType2(String url, Map<String, String> extractedMarkers, Map<String, Object> additionalParameters)
    {
        if (additionalParameters == null)
        {
            additionalParameters = new HashMap<String, Object>();
            additionalParameters.put("CONSTANTS_KEYWORDS", Constants.KEYWORDS);
        }

        int startIndex;
        int index;
        
        extractedMarkers.clear();
        
        // endIndex marks where the tail that is copied verbatim begins. A '/' just before the
        // query, or at the very end, is moved into that tail.
        int endIndex = url.indexOf("?");
        if (endIndex == -1)
        {
            endIndex = url.length();
        }
        if (endIndex > 0 && url.charAt(endIndex - 1) == '/')
        {
            endIndex--;
        }
        String urlWithoutParameters = url.substring(0, endIndex);
        
        startIndex = -1;
        String[] supportedProtocols = new String[] {HTTP_PROTOCOL, HTTPS_PROTOCOL};

        for (int i=0;i<supportedProtocols.length;i++)
        {
            String currentSupportedProtocol = supportedProtocols[i];
            // The scheme test reads url rather than urlWithoutParameters; both share the same
            // prefix. With no http or https scheme startIndex stays -1, and indexOf then searches
            // from position 0.
            if (startsWith(url, currentSupportedProtocol, 0, true))
            {
                startIndex = currentSupportedProtocol.length();
                break;
            }
        }
        
        // The first '/' after the authority starts the marker segments. No such slash means there
        // are no markers, and the URL is returned unchanged.
        startIndex = urlWithoutParameters.indexOf("/", startIndex);
        
        if (startIndex == -1)
        {
            return url;
        }
        startIndex += "/".length();
        
        StringBuffer result = new StringBuffer();
        String nativeHost = "";
        StringBuffer nativePath = new StringBuffer();

        String keywords = urlWithoutParameters.substring(startIndex);
        // split keeps empty segments between doubled slashes and drops only an empty final one.
        List<String> tokenizer = split(keywords, "/");
        
        String currentToken = null;
        String currentKey = "";
        String currentValue = "";
        int currentParameterIndex = -1;
        
        index = -1;
        boolean finishedProcessingMarkers = false;
        for (Iterator<String> iterator = tokenizer.iterator(); iterator.hasNext();)
        {
            currentParameterIndex++;
            currentToken = (String)iterator.next();
            
            // After the first segment that looks like "name=value" with an unknown name, every
            // later non-empty segment is treated as native path, even if it looks like a marker.
            if (finishedProcessingMarkers)
            {
                if (currentToken.length() > 0)
                {
                    nativePath.append("/");
                    nativePath.append(currentToken);
                }
                continue;
            }
            
            index = currentToken.indexOf("=");
            // A segment without '=' is a path segment, except the MUSE_PATH keyword, which only
            // separates markers from the path. Segments after it are still examined for markers.
            if (index == -1)
            {
                if (!currentToken.equals(Constants.getProperty("MUSE_PATH_KEYWORD")))
                {
                    nativePath.append("/");
                    nativePath.append(currentToken);
                }
                continue;
            }
            
            currentKey = currentToken.substring(0, index);
            currentValue = currentToken.substring(index + "=".length());
            
            boolean foundMarker = false;

            String[] constantsKeywordsArray = null;
            if (additionalParameters != null && additionalParameters.get("CONSTANTS_KEYWORDS") != null)
                constantsKeywordsArray = (String[])((String[])additionalParameters.get("CONSTANTS_KEYWORDS"));
            else
                constantsKeywordsArray = Constants.KEYWORDS;

            for (int i=0;!foundMarker && i<constantsKeywordsArray.length;i++)
                if (Constants.getProperty(constantsKeywordsArray[i]).equals(currentKey))
                    foundMarker = true;
            
            // An unknown "name=value" segment is kept in the path and ends marker processing, so
            // native paths containing '=' survive as long as they follow a non-keyword segment.
            if (!foundMarker)
            {
                nativePath.append("/");
                nativePath.append(currentToken);
                finishedProcessingMarkers = true;
                continue;
            }

            try
            {
                currentKey = URLDecoder.decode(currentKey, DEFAULT_ENCODING);
            }
            catch (Throwable exception)
            {
            }

            try
            {
                currentValue = URLDecoder.decode(currentValue, DEFAULT_ENCODING);
            }
            catch (Throwable exception)
            {
            }

            extractedMarkers.put(currentKey, currentValue);
            
            // The last host marker seen sets the native host, and the map keeps its decoded value
            // as well.
            if (currentKey.equals(Constants.getProperty("MUSE_HOST_KEYWORD")))
            {
                nativeHost = currentValue;
            }
        }

        // No keyword segments at all means this is not a Type 2 URL, so it is returned unchanged.
        if (extractedMarkers.size() == 0)
            return url;
        
        if (nativeHost.length() > 0)
        {
            String targetSiteProtocol = (String)extractedMarkers.get(Constants.getProperty("MUSE_PROTOCOL_KEYWORD"));
            if (targetSiteProtocol == null || targetSiteProtocol.length() == 0)
            {
                // In case the protocol was not specified, we'll use the default one.
                targetSiteProtocol = "http";
            }
            
            result.append(targetSiteProtocol + "://");
            result.append(nativeHost);
        }
        
        // Without a host marker the result starts with the path alone, giving a relative URL.
        result.append(nativePath);
        
        // Re-attaches everything from endIndex on: the '?' and query, and the trailing slash that
        // was held back.
        result.append(url.substring(endIndex));
        
        return result.toString();
    }

    /**
     * Replaces all the occurances of <code>what</code> in <code>source</code> with <code>with</code>.
     */
    public static String replace(String source, String what, String with)
    {
        // Literal replacement of every non-overlapping occurrence, scanning left to right. Null
        // source or what returns source unchanged. Example: replace("a<b<c", "<", "&lt;") gives
        // "a&lt;b&lt;c".
        int i, j;

        if (source == null || what == null)
        {
            return source;
        }

        StringBuffer resultBuffer = new StringBuffer();

        i = 0;
        j = source.indexOf(what);

        while (j != -1)
        {
            resultBuffer.append(source.substring(i, j) + with);
            i = j + what.length();
            j = source.indexOf(what, i);
        }
        resultBuffer.append(source.substring(i));

        return resultBuffer.toString();
    }
    
    /**
     * Computes the md5 sum for the given string.
     * */
    public static String md5sum(String string){
        // Hashes the platform-default bytes of the string (an empty string for null) with MD5.
        // Each of the eight byte pairs is combined as first*16+second, using the signed byte
        // values, and printed with Integer.toHexString; the result is upper-cased. Example: bytes
        // 0x01 and 0x02 give 18, printed "12". A negative combination prints as eight hex digits,
        // so the output length varies.
        MessageDigest digest = null;
        try
        {
            digest = MessageDigest.getInstance("MD5");
        }
        catch (NoSuchAlgorithmException e)
        {
            return "";
        }
        byte[] b = digest.digest(string != null ? string.getBytes():"".getBytes());
        StringBuffer returnValue = new StringBuffer("");
        // Both b[i++] in the expression advance the index, so each iteration consumes two bytes
        // and the loop runs eight times.
        for (int i = 0; i < 16; ){
            returnValue.append(Integer.toHexString(b[i++] * 16 + b[i++]));
        }
        return returnValue.toString().toUpperCase();
    }


    /**
     * Shorter MD5 form: each byte pair is summed into a byte, which wraps within -128..127. Adding
     * 128 brings it into 0..255, and it is printed in hex without padding. Example: bytes 0x10 and
     * 0x20 sum to 48, and 48+128=176 prints as "B0". Eight values of one or two digits give
     * between 8 and 16 characters. An empty string is returned if MD5 is unavailable.
     */
    public static String shortMD5sum(String string){
        MessageDigest digest = null;
        try
        {
            digest = MessageDigest.getInstance("MD5");
        }
        catch (NoSuchAlgorithmException e)
        {
            return "";
        }
        byte[] b = digest.digest(string != null ? string.getBytes():"".getBytes());
        StringBuffer returnValue = new StringBuffer("");
        for (int i = 0; i < 16; ){
            byte buff = (byte) (b[i++] + b[i++]);
            returnValue.append(Integer.toHexString(buff + 128));
        }
        return returnValue.toString().toUpperCase();
    }
    
    /**
     * Computes the version of the mnm.jar.
     *
     * */
    public static String getMNMVersion(ClassLoader classLoader) throws IOException
    {
        // Only the journal found through the given class loader is read; MNM_JAR_LOCATION is
        // passed only for the log message.
        return(getJarVersion(classLoader, MNM_JAR_LOCATION));
    }

    /** Computes the version of a jar that is on the classpath.
     *
     * */
    public static String getJarVersion(ClassLoader classLoader, String jarPath) throws IOException
    {
        // The journal is found through the class loader, so the first jar on its path holding
        // META-INF/journal.txt decides the version. A missing resource is logged and gives "".
        InputStream stream = getResourceAsStream(classLoader, JOURNAL_PATH);
        if (stream == null){
            MuseProxy.log(1, "MuseProxyServerUtils", "Unable to find \"" + JOURNAL_PATH + "\" resource in \"" + jarPath + "\".");
            return "";
        }
        
        String version = "";
        
        BufferedReader bufferedReader = null;
        String line = "";
        bufferedReader = new BufferedReader(new InputStreamReader(stream));
        int pos = -1;
        
        while((line = bufferedReader.readLine()) != null) // first locate the line with the revision
        {
            if (line.indexOf("$Revision:") == -1) 
            {
                continue;
            }
            // The version is the second-to-last space-separated word of the first line containing
            // "$Revision:". Example: "$Revision: 1.42 $" loses " $", then the word after the last
            // remaining space is "1.42". A line without spaces gives the line's text with nothing
            // cut, or "" if the second cut finds no space.
            pos = line.lastIndexOf(' ');
            if (pos != -1)
            {
                line = line.substring(0, pos);
            }
            
            pos = line.lastIndexOf(' ');
            if (pos != -1)
            {
                version = line.substring(pos + 1);
            }
            break;
        }
        stream.close();
        bufferedReader.close();
        return version;
    }
        
    /**
     * Used to load resources from jars. The resource is first searched with a leading slash, then as given.
     * */
    public static InputStream getResourceAsStream(ClassLoader classLoader, String resource){
        // The leading-slash name is tried first and the plain name second. Class loaders that
        // reject the slash form simply return null and the second lookup decides.
        InputStream is = classLoader.getResourceAsStream("/" + resource);
        if (is == null)
            is = classLoader.getResourceAsStream(resource);
        return is;
    }
    
    /**
     * Used to get the id of the application used on the MUSE Proxy side.
     * */
    public static String getMuseProxyID(Request request){
        // The proxy ID comes from the "ID" property of the request's navigation session. When that
        // yields nothing, the request URL is parsed as a Type 2 URL and its ID marker is used. The
        // result is never null; "" means no ID was found.
        String museProxyID = "";
        if (request != null){
            ClientSession clientSession = request.getSession();
            if (clientSession != null){
                String navigationSessionID = request.getNavigationSessionID();
                if (navigationSessionID != null && navigationSessionID.length() > 0){
                    NavigationSession navigationSession = clientSession.getNavigationSession(navigationSessionID);
                    if (navigationSession != null){
                        museProxyID = (String)navigationSession.getProperty("ID", true);
                        if (museProxyID == null)
                            museProxyID = "";
                    }
                }
            }
            // The URL fallback runs even when the request has no client session, since museProxyID
            // is still "" here.
            if (museProxyID.length() == 0)
            {
                String url = request.getURL();
                if (url != null)
                {
                    HashMap markers = new HashMap();
                    unrewriteURLFromType2(request.getURL(), markers, null);
                    museProxyID = (String)markers.get(Constants.getProperty("ID_KEYWORD"));
                    if (museProxyID == null)
                        museProxyID = "";
                }
            }
        }
        return museProxyID;
    }

    /**
     * Reply form: only the navigation session property is consulted. There is no URL fallback, so
     * a reply without a session yields "".
     */
    public static String getMuseProxyID(Reply reply){
        String museProxyID = "";
        if (reply != null){
            ClientSession clientSession = reply.getSession();
            if (clientSession != null){
                String navigationSessionID = reply.getNavigationSessionID();
                if (navigationSessionID != null && navigationSessionID.length() > 0){
                    NavigationSession navigationSession = clientSession.getNavigationSession(navigationSessionID);
                    if (navigationSession != null){
                        museProxyID = (String)navigationSession.getProperty("ID", true);
                        if (museProxyID == null)
                            museProxyID = "";
                    }
                }
            }
        }
        return museProxyID;
    }

    /**
     * Returns the navigation session id. 
     * */
    public static String getNavigationSessionID(Request request){
        // Prefers the ID the request reports while it has a client session, then a Type 2 session
        // marker in the URL. As a last resort, when a navigation manager address is known, the
        // Host header is parsed as a Type 3 host with that address as the proxy name. The result
        // is never null.
        String navigationSessionID = "";
        if (request != null){
            ClientSession clientSession = request.getSession();
            if (clientSession != null){
                navigationSessionID = request.getNavigationSessionID();
                if (navigationSessionID == null)
                    navigationSessionID = "";
            }
            if (navigationSessionID.length() == 0)
            {
                String url = request.getURL();
                if (url != null)
                {
                    HashMap markers = new HashMap();
                    unrewriteURLFromType2(request.getURL(), markers, null);
                    navigationSessionID = (String)markers.get(Constants.getProperty("MNM_SESSION_KEYWORD"));
                    // Type 3 is tried only when the NavigationManagerAddress attribute is set,
                    // since that address is the proxy name the host must end with.
                    if (navigationSessionID == null && request.getAttribute("NavigationManagerAddress") != null)
                    {
                        markers.clear();
                        // Presetting "rwpm" makes unrewriteURLFromType3 skip the host-mapping
                        // lookup, so recovering the session ID does not itself look up a
                        // configuration by session ID.
                        markers.put("rwpm", "");
                        unrewriteURLFromType3(request, markers, null, (String) request.getAttribute("NavigationManagerAddress"));
                        navigationSessionID = (String)markers.get(Constants.getProperty("MNM_SESSION_KEYWORD"));
                    }
                    if (navigationSessionID == null)
                        navigationSessionID = "";
                }
            }
        }
        return navigationSessionID;
    }

    /**
     * Returns the navigation session id. 
     * */
    public static String getNavigationSessionID(Reply reply){
        // Reply form: the ID is whatever the reply reports when it has a client session, without
        // the Type 2 and Type 3 fallbacks or the null-to-"" conversion of the Request form.
        String navigationSessionID = "";
        if (reply != null){
            ClientSession clientSession = reply.getSession();
            if (clientSession != null){
                navigationSessionID = reply.getNavigationSessionID();
            }
        }
        return navigationSessionID;
    }
    
    
    
    
    /**
     * Used for MNM2.
     * 
     * */
    public static String rewriteMNMUrl(String requestURL, HashMap markers, String proxyDomain, String proxyProto, String ifHttp, String ifHttps){
        
        // The navigation utilities version is looked up with six parameters and called through the
        // same delegation pattern. Any failure of the reflective call falls through to the local
        // Type 2 builder below.
        String methodNameFromNavigationUtils = "rewriteMNMUrl";
        try
        {
        	Method method = getMethodFromMNMClass(NAVIGATION_UTILS_CLASS, methodNameFromNavigationUtils, new Class[]{String.class, HashMap.class, String.class, String.class, String.class, String.class});
			if (method != null)
            {
                String result = (String)method.invoke(null, new Object[]{requestURL, markers, proxyDomain, proxyProto, ifHttp, ifHttps, "dummyTesting"});

				return result;
            }
        }

        catch (ClassNotFoundException ex)
        {
            MuseProxy.log(1, "MuseProxyServerUtils", "Unable to invoke method "+methodNameFromNavigationUtils+" from class "+NAVIGATION_UTILS_CLASS+": "+ex.getMessage());
        }
        catch (SecurityException ex)
        {
            MuseProxy.log(1, "MuseProxyServerUtils", "Unable to invoke method "+methodNameFromNavigationUtils+" from class "+NAVIGATION_UTILS_CLASS+": "+ex.getMessage());
        }
        catch (NoSuchMethodException ex)
        {
            MuseProxy.log(1, "MuseProxyServerUtils", "Unable to invoke method "+methodNameFromNavigationUtils+" from class "+NAVIGATION_UTILS_CLASS+": "+ex.getMessage());
        }
        catch (Exception ex)
        {
        }

        if (requestURL == null)
        {
            return null;
        }
        if (proxyDomain == null)
        {
            return requestURL;
        }

        // Linear algorithm.
        StringBuffer result = new StringBuffer();
        
        // Backslashes are turned into '/' only before the query, so query values containing '\'
        // are left as they are.
        int pos = requestURL.indexOf("?");
        if (pos != -1)
        {
            String requestURLPart = requestURL.substring(0, pos);
            requestURL = requestURLPart.replace('\\', '/') + requestURL.substring(pos);
        }
        else
        {
            requestURL = requestURL.replace('\\', '/');
        }

        String museProtocol = "http";
        String host = null;
        String[] supportedProtocols = new String[] {HTTP_PROTOCOL, HTTPS_PROTOCOL};

        for (int i=0;i<supportedProtocols.length;i++)
        {
            String currentSupportedProtocol = supportedProtocols[i];
            // The host is cut between the scheme and the path start reported by
            // MuseProxyUtils.startOfPath. The rest becomes the native path, and an https scheme
            // switches the target protocol marker to "https".
            if (startsWith(requestURL, currentSupportedProtocol, 0, true))
            {
                int startPath = MuseProxyUtils.startOfPath(requestURL);
                host = requestURL.substring(currentSupportedProtocol.length(), startPath);
                requestURL = requestURL.substring(startPath);
                if (currentSupportedProtocol.equals(HTTPS_PROTOCOL))
                    museProtocol = "https";
                break;
            }
        }

        // The protocol marker is added only when Constants reports that the protocol keyword is
        // supported.
        if (Constants.isProtocolKeywordSupported())
            markers.put(Constants.getProperty("MUSE_PROTOCOL_KEYWORD"), museProtocol);

        // The proxy's own protocol may be replaced by the target's, according to the ifHttp and
        // ifHttps settings (see adjustProtocol).
        proxyProto = adjustProtocol(proxyProto, museProtocol, ifHttp, ifHttps);
        result.append(proxyProto);
        result.append("://");

        // The host is stored lower-cased. A relative request URL leaves host null, and no host
        // marker is added.
        if (host != null && host.length() > 0)
        {
            host = host.toLowerCase();
            markers.put(Constants.getProperty("MUSE_HOST_KEYWORD"), host);
        }
        
        // The proxy authority gets its port adjusted to the externally published port for the
        // chosen protocol (see adjustPort).
        result.append(adjustPort(proxyDomain, proxyProto));

        // Markers are written in Constants.KEYWORDS order, each as the segment prefix plus
        // name=value with both parts URL-encoded in DEFAULT_ENCODING. Keywords whose value in the
        // map is absent or empty are skipped.
        for (int i=0;i<Constants.KEYWORDS.length;i++){
            String key = Constants.getProperty(Constants.KEYWORDS[i]);
            String value = (String)markers.get(key);
            if (value == null || value.length() <= 0)
                continue;
            result.append(Constants.KEYWORD_PREFIX_START[0]);
            try
            {
                key = URLEncoder.encode(key, DEFAULT_ENCODING);
            }
            catch (Throwable exception)
            {
            }
            result.append(key);
            result.append("=");
            try
            {
                value = URLEncoder.encode(value, DEFAULT_ENCODING);
            }
            catch (Throwable exception)
            {
            }
            result.append(value);
        }
        // The native path gets the segment prefix if it lacks one, so the MUSE_PATH segment and
        // the path stay separated.
        if (!requestURL.startsWith(Constants.KEYWORD_PREFIX_START[0]))
            requestURL = Constants.KEYWORD_PREFIX_START[0] + requestURL;

        result.append(Constants.KEYWORD_PREFIX_START[0]);
        result.append(Constants.getProperty("MUSE_PATH_KEYWORD"));
        result.append(requestURL);

        return result.toString();
    }

    /**
     * @param minCfg WebModuleApplication.MinConfig type parameter
     * */
    public static String rewriteMNMUrl3(String requestURL, HashMap markers, String proxyDomain, String proxyProto, String ifHttp, String ifHttps, Object minCfg){
        
        // No local fallback here: the result is whatever the navigation utilities method returns,
        // and null when it cannot be found or its call fails.
        String methodNameFromNavigationUtils = "rewriteMNMUrl3";
        try
        {
        	Method method = getMethodFromMNMClass(NAVIGATION_UTILS_CLASS, methodNameFromNavigationUtils, new Class[]{String.class, HashMap.class, String.class, String.class, String.class, String.class, Object.class});
			if (method == null)
			{
                return null;
			}
			
			String result = (String)method.invoke(null, new Object[]{requestURL, markers, proxyDomain, proxyProto, ifHttp, ifHttps, minCfg});

			return result;
        }
        catch (ClassNotFoundException ex)
        {
            MuseProxy.log(1, "MuseProxyServerUtils", "Unable to invoke method "+methodNameFromNavigationUtils+" from class "+NAVIGATION_UTILS_CLASS+": "+ex.getMessage());
        }
        catch (SecurityException ex)
        {
            MuseProxy.log(1, "MuseProxyServerUtils", "Unable to invoke method "+methodNameFromNavigationUtils+" from class "+NAVIGATION_UTILS_CLASS+": "+ex.getMessage());
        }
        catch (NoSuchMethodException ex)
        {
            MuseProxy.log(1, "MuseProxyServerUtils", "Unable to invoke method "+methodNameFromNavigationUtils+" from class "+NAVIGATION_UTILS_CLASS+": "+ex.getMessage());
        }
        catch (Exception ex)
        {
        }

        return null;
    }

    /**
     * Returns the stack trace of the passed exception in a string.
     * */
    public static String getStackTrace(Throwable th) {

        // printStackTrace writes the trace with its "Caused by" chain into the StringWriter.
        // Flushing and closing the PrintWriter finishes the text before it is read.
        StringWriter out = new StringWriter();
        PrintWriter printWriter = new PrintWriter(out);

        th.printStackTrace(printWriter);

        printWriter.flush();
        printWriter.close();

        return out.toString();
    }

    /**
     * Formats the date according to the ISO-8601 format.
     * */
    public static String formatDateToISO8601(Date date){
        // A new SimpleDateFormat on each call, because SimpleDateFormat instances are not
        // thread-safe. The pattern has no zone designator, so the text is in the JVM's default
        // time zone and carries no offset. A null date throws NullPointerException from format.
        String format = "yyyy-MM-dd'T'HH:mm:ss.SSS";
        DateFormat df = new SimpleDateFormat(format);
        return df.format(date);
    }

    /**
     * Encodes an URL. This method uses URLEncoder.encode to do the work for the characters
     * '"', '<', '>', '\', '^', '[', ']', '`', '$', ',', '{', '|', '}', for the space and control characters
     * (codes up to 20 hex) and for the characters with codes of 7f hex or greater.
     * The character '#' is not escaped.
     * All other characters are added unchanged to the final string.
     * ------------
     * @param location - the initial string representing an URL
     * @param encoding - the encoding format
     * @return - the encoded URL
     * */
    public static String encodeURL(String location, String encoding){
        // Each character is tested on its own. Only listed unsafe characters, control characters
        // and space (code 32 and below), and codes 127 and above are encoded. '%', '#', '?', '&'
        // and '/' are left alone, so existing escapes and the URL structure survive.
        String result = "";
        String unsafeString = "\"<>\\^[]`$,{|}";
        for (int i = 0; i < location.length(); i++){
            char c = location.charAt(i);
            if (unsafeString.indexOf(c) != -1 || c <= 32 || c >= 127){
                try
                {
                    // URLEncoder turns a space into "+" and '<' into "%3C". A character at or
                    // above 127 becomes its bytes in the given encoding, for example "%C3%A9" for
                    // 'é' in UTF-8. An unsupported encoding name leaves the character as it is.
                    result += URLEncoder.encode(c + "", encoding);
                }
                catch (UnsupportedEncodingException e)
                {
                    result += c;
                }
            }
            else{
                result += c;
            }
        }

        return result;
    }

    /**
     * Copies the given file.
     * */
    public static boolean copyFile(File inputFile, File outputFile){
        // Any failure returns false, including a missing input file. The output is opened only
        // after the input opens, so a missing input leaves outputFile untouched; a failure during
        // the copy can leave it partly written. Both streams are closed in the finally block.
        BufferedInputStream br = null;
        BufferedOutputStream bw = null;
        try{
            br = new BufferedInputStream(new FileInputStream(inputFile));
            bw = new BufferedOutputStream(new FileOutputStream(outputFile));
            // The copy moves 8 KB blocks, and bw.write uses only len bytes so the final partial
            // block is not padded.
            byte[] buff = new byte[8192];
            int len = -1;
            while ((len = br.read(buff)) != -1){
                bw.write(buff, 0, len );
            }
            bw.flush();
        }catch(Exception e){
            return false;
        }finally{
            try{
                if (br != null)
                    br.close();
                if (bw != null)
                    bw.close();
            }catch(IOException e){
            }
        }
        return true;
    }

    /**
     * Tries to write the content to the file.
     * */
    private static boolean writeToFile(File file, String content, String encoding){
        // The FileOutputStream truncates the file before anything is written, so a failure here
        // can leave it empty or partial. twoStageSaveToDisk keeps a backup for that reason.
        Writer bw = null;
        try{
            bw = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(file), encoding));
            bw.write(content);
            bw.flush();
        }catch(Exception e){
            return false;
        }finally{
            try{
                if (bw != null)
                    bw.close();
            }catch(IOException e){
            }
        }
        return true;
    }

    /**
     * Tries to save the content to disk in a two stage logic: it first creates a backup of the file, then tries to write; if it unsuccesfull, it will
     * try to restore from the backup.
     * */
    public static boolean twoStageSaveToDisk(File file, File tmpDirectory, String content, String encoding){
        // The backup goes into tmpDirectory as a temp file named "<name>.<random>". If
        // createTempFile fails with IOException, the name "<name>.<current millis>" is used
        // instead.
        File backupFile = null;
        try{
            backupFile = File.createTempFile(file.getName() + ".", null, tmpDirectory);
        }catch(IOException e1){
            backupFile = new File(tmpDirectory, file.getName() + "." + System.currentTimeMillis());
        }

        boolean backupSaved = false;
        // A failed backup, for example because the file does not exist yet, is only logged; the
        // write is still attempted, but then nothing can be restored if it fails.
        if (copyFile(file, backupFile)){
            backupSaved = true;
        }
        else{
            MuseProxy.log(1, "MuseProxyServerUtils", "Cannot create the backup file " + backupFile.getName() + ".");
        }

        boolean saved = false;
        // The content is written as UTF-8 unless the caller names another charset.
        if (encoding == null)
            encoding = "UTF-8";
        saved = writeToFile(file, content, encoding);
        // After a successful write the backup is deleted; a failed delete is logged at level 8 and
        // does not change the result.
        if (saved){
            if (!backupFile.delete()){
                MuseProxy.log(8, "MuseProxyServerUtils", "Could not delete " + backupFile.getName() + ".");
            }
        }
        else{
            // On failure the backup, if one was made, is copied back over the partly written file,
            // and false is returned even when the restore succeeds.
            MuseProxy.log(1, "MuseProxyServerUtils", "Could not save to configuration file " + file.getName() + ".");
            // writing unsuccesful; let's copy from the backup if we succeeded to create the backup.
            if (backupSaved && !copyFile(backupFile, file)){
                MuseProxy.log(1, "MuseProxyServerUtils", "Cannot restore the backup file " + backupFile.getName() + ".");
            }
        }
        return saved;
    }

    /**
     * Extended version of the String.startsWith method.
     *
     */
    
    public static boolean startsWith(CharSequence where, CharSequence what, int startIndex, boolean ignoreCase)
    {
        boolean result = true;
        
        int whereLength = where.length();
        int whatLength = what.length();
        
        // Too few characters left after startIndex means no match; this check also keeps charAt
        // below from running past the end.
        if (whereLength < startIndex + whatLength)
        {
            result = false;
        }
        else
        {
            int indexWhere = startIndex;
            int indexWhat = 0;
            
            int end = startIndex+whatLength;

            char characterWhere;
            char characterWhat;
            
            while (result && indexWhere<end)
            {
                characterWhere = where.charAt(indexWhere);
                characterWhat = what.charAt(indexWhat);
                
                // The lower-case comparison is made only after an exact mismatch, so equal
                // characters never pay for the case conversion.
                if (characterWhere != characterWhat)
                {
                    if (ignoreCase)
                    {
                        characterWhere = Character.toLowerCase(characterWhere);
                        characterWhat = Character.toLowerCase(characterWhat);
                        
                        if (characterWhere != characterWhat)
                        {
                            result = false;
                        }
                    }
                    else
                    {
                        result = false;
                    }
                }
                indexWhere++;
                indexWhat++;
            }
        }
        return result;
    }

    /**
     * Extended version of the String.endsWith method.
     *
     */
    
    public static boolean endsWith(CharSequence where, CharSequence what, boolean ignoreCase)
    {
        boolean result = true;
        
        int whereLength = where.length();
        int whatLength = what.length();
        
        if (whereLength < whatLength)
        {
            result = false;
        }
        else
        {
            int indexWhere = whereLength-whatLength;
            int indexWhat = 0;
            
            char characterWhere;
            char characterWhat;
            
            while (result && indexWhere<whereLength)
            {
                characterWhere = where.charAt(indexWhere);
                characterWhat = what.charAt(indexWhat);
                
                if (characterWhere != characterWhat)
                {
                    if (ignoreCase)
                    {
                        characterWhere = Character.toLowerCase(characterWhere);
                        characterWhat = Character.toLowerCase(characterWhat);
                        
                        if (characterWhere != characterWhat)
                        {
                            result = false;
                        }
                    }
                    else
                    {
                        result = false;
                    }
                }
                indexWhere++;
                indexWhat++;
            }
        }
        return result;
    }

    /**
     * Extended version of the String.equals method.
     *
     */
    
    public static boolean equals(String where, String what, boolean ignoreCase)
    {
        // Length check first, then the same per-character comparison as startsWith. Null arguments
        // throw NullPointerException.
        boolean result = true;
        
        int whereLength = where.length();
        int whatLength = what.length();
        
        if (whereLength != whatLength)
        {
            result = false;
        }
        else
        {
            char characterWhere;
            char characterWhat;
            
            for (int i=0;result && i<whereLength;i++)
            {
                characterWhere = where.charAt(i);
                characterWhat = what.charAt(i);
                
                if (characterWhere != characterWhat)
                {
                    if (ignoreCase)
                    {
                        characterWhere = Character.toLowerCase(characterWhere);
                        characterWhat = Character.toLowerCase(characterWhat);
                        
                        if (characterWhere != characterWhat)
                        {
                            result = false;
                        }
                    }
                    else
                    {
                        result = false;
                    }
                }
            }
        }
        return result;
    }
    
    /**
     * Get the manifest of the jar path specified.
     * */
    public static Document getJarManifest(File jarFile){
        // Returns the XML document parsed from META-INF/manifest.xml inside the jar, or null when
        // the entry is missing. Any exception is logged with its stack trace and also gives null.
        InputStream inputStream = null;
        Document document = null;
        try{
            JarFile jarFileObject = new JarFile(jarFile);
            JarEntry jarEntry = jarFileObject.getJarEntry(MANIFEST_PATH);
            if (jarEntry != null){
                inputStream = jarFileObject.getInputStream(jarEntry);
                document = ICEXmlUtil.createXmlDocument(inputStream, false);
                inputStream.close();
            }
            jarFileObject.close();
        }catch (Exception e){
            MuseProxy.log(1, "MuseProxyServerUtils", MuseProxyServerUtils.getStackTrace(e));
        }
        return document;
    }

    /**
     * This method is used to split the string passed as parameter in distinct pieces that are separated by the delimiter char.
     * The delimiter char is discared when the parts are counted.
     *
     */
    
    public static List<String> split(String string, String delimiter)
    {
        // Splits on a literal delimiter, not a regular expression. Empty leading and middle pieces
        // are kept and only an empty last piece is dropped. Example: split("a//b/", "/") gives
        // ["a", "", "b"]. A null or empty string gives an empty list, and a null or empty
        // delimiter gives the whole string as one element.
        List<String> result = new ArrayList<String>();

        if (string == null || string.length() == 0)
            return result;

        int delimiterLength = 0;
        if (delimiter == null || (delimiterLength = delimiter.length()) == 0)
        {
            result.add(string);
            return result;
        }

        int i = 0;
        int j = string.indexOf(delimiter);

        // Each piece runs from the end of the previous delimiter to the start of the next one; i
        // always points just past the last delimiter found.
        while (j != -1)
        {
            result.add(string.substring(i, j));
            i = j + delimiterLength;
            j = string.indexOf(delimiter, i);
        }

        String token = string.substring(i);
        
        if (token.length() > 0)
        {
            result.add(token);
        }

        return result;
    }

    /**
     * Extended version of the String.indexOf method.
     *
     */
    public static int indexOf(CharSequence where, CharSequence what, int startIndex, boolean ignoreCase)
    {
        // Searches for what in where from startIndex and returns the first match position or -1.
        // With ignoreCase, both sides are lower-cased per character. Example: indexOf("aab", "ab",
        // 0, false) first tries at 0, fails at the second character, restarts at 1, and returns 1.
        int whatLength = what.length();
        int whereLength = where.length();
        
        // A negative start is treated as 0.
        if (startIndex < 0)
        {
            startIndex = 0;
        }
        
        // Searching exactly at the end finds only an empty pattern, and reports the end position
        // for it.
        if (whereLength == startIndex)
        {
            return (whatLength == 0) ? whereLength :-1;
        }
        
        // Not enough characters remain for the pattern, so there can be no match.
        if (whereLength < startIndex+whatLength)
        {
            return -1;
        }
            
        int foundIndex = -1;
        int indexWhat = 0;
        int indexWhere = startIndex;
        int k = indexWhere;
        
        boolean searching = true;
        int step = 0;
        
        char characterWhat;
        char characterWhere;
        
        while (searching)
        {
            searching = false;
            
            if (indexWhat >= whatLength || indexWhere >= whereLength)
                break;
            
            characterWhat = what.charAt(indexWhat);
            characterWhere = where.charAt(indexWhere);

            if (ignoreCase)
            {
                characterWhat = Character.toLowerCase(characterWhat);
                characterWhere = Character.toLowerCase(characterWhere);
            }

            // First match pattern start character.
            while (characterWhat != characterWhere && indexWhere < whereLength-1)
            {
                ++indexWhere;
                characterWhere = where.charAt(indexWhere);

                if (ignoreCase)
                    characterWhere = Character.toLowerCase(characterWhere);
            }

            // When the first pattern character is found at k, the loop extends the match while
            // both sides keep agreeing.
            if (characterWhat == characterWhere)
            {
                k = indexWhere;

                while (indexWhat < whatLength-1 && indexWhere < whereLength-1 && characterWhat == characterWhere)
                {
                    ++indexWhat;
                    ++indexWhere;
                    characterWhat = what.charAt(indexWhat);
                    characterWhere = where.charAt(indexWhere);

                    if (ignoreCase)
                    {
                        characterWhat = Character.toLowerCase(characterWhat);
                        characterWhere = Character.toLowerCase(characterWhere);
                    }
                }

                // A full match leaves indexWhat on the pattern's last character with both
                // characters equal, and k is the answer. Otherwise the search restarts one
                // position after k, with the pattern index reset to 0.
                if (indexWhat == whatLength-1 && characterWhat == characterWhere)
                    foundIndex = k;
                else
                {
                    searching = true;
                    indexWhat = 0;
                    indexWhere = k + 1;
                }
            }
        }

        return foundIndex;
    }
    
    /**
     * Removes characters at or below ' ' (spaces and control characters) from both ends, in place,
     * so the pattern parser below can reuse the same builder.
     */
    public static void trim(StringBuilder text)
    {
        while (text.length() > 0 && text.charAt(0) <= ' ')
            text.deleteCharAt(0);
        while (text.length() > 0 && text.charAt(text.length()-1) <= ' ')
            text.deleteCharAt(text.length()-1);
    }
    
    /**
     * Verifies if the requested URL contains any occurrence of the rewriting pattern entries passed as parameter.
     *
     */
    public static boolean matchRewritingPatterns(Request request, String url, String rewritingPatterns)
    {
        // Local fallback semantics: rewritingPatterns is a comma-separated list of entries read
        // left to right. "all" and "none" set the state directly. "include:" or bare entries,
        // "exclude:" and "excludeLocal:" entries each hold ';'-separated "domain[:port][/file]"
        // patterns, and a matching entry sets the state to its kind. The URL is rewritten when the
        // final state is include.
        String methodNameFromNavigationUtils = "matchRewritingPatterns";
        try
        {
        	Method method = getMethodFromMNMClass(NAVIGATION_UTILS_CLASS, methodNameFromNavigationUtils, new Class[]{Request.class, String.class, String.class});
			if (method != null)
            {
                boolean result = ((Boolean)method.invoke(null, new Object[]{request, url, rewritingPatterns})).booleanValue();

				return result;
            }
        }
        catch (ClassNotFoundException ex)
        {
            MuseProxy.log(1, "MuseProxyServerUtils", "Unable to invoke method "+methodNameFromNavigationUtils+" from class "+NAVIGATION_UTILS_CLASS+": "+ex.getMessage());
        }
        catch (SecurityException ex)
        {
            MuseProxy.log(1, "MuseProxyServerUtils", "Unable to invoke method "+methodNameFromNavigationUtils+" from class "+NAVIGATION_UTILS_CLASS+": "+ex.getMessage());
        }
        catch (NoSuchMethodException ex)
        {
            MuseProxy.log(1, "MuseProxyServerUtils", "Unable to invoke method "+methodNameFromNavigationUtils+" from class "+NAVIGATION_UTILS_CLASS+": "+ex.getMessage());
        }
        catch (Exception ex)
        {
        }

        // Match states. Only MATCHED_INCLUDE is positive, so exclude and excludeLocal both end as
        // false in the returned value.
        int NOT_MATCHED = 0;
        int MATCHED_INCLUDE = 1;
        int MATCHED_EXCLUDE = -1;
        int MATCHED_EXCLUDE_LOCAL = -2;

        int i;
        char c;
        int matched = NOT_MATCHED;
        String trimmedURL;

        String[] supportedProtocols;
        boolean equalWithSupportedProtocol;

        // Set the protocol used for the current URL.
        if (url == null || url.length() == 0)
            return false;

        // Only http and https URLs are matched; any other scheme, or no scheme, returns false.
        if (!isURLProtocolRewritable(url))
        {
            // The MUSE proxy will never rewrite a specific protocol URL.
            return false;
        }
        
        trimmedURL = url.trim();

        supportedProtocols = new String[] {HTTP_PROTOCOL, HTTPS_PROTOCOL};
        equalWithSupportedProtocol = false;

        for (i=0;i<supportedProtocols.length;i++)
        {
            String currentSupportedProtocol = supportedProtocols[i];
            if (trimmedURL.equalsIgnoreCase(currentSupportedProtocol))
            {
                equalWithSupportedProtocol = true;
                break;
            }
        }
        
        if (equalWithSupportedProtocol)
        {
            // The MUSE proxy will never rewrite an URL with only the protocol.
            return false;
        }
        
        String urlHost = "";
        String urlFile = "";
        String urlPort = "";
        
        int startHost = indexOf(url, "://", 0, false);
        if (startHost == -1)
        {
            return false;
        }
        startHost += "://".length();
        
        int endHost = indexOf(url, "/", startHost, false);
        int questionMarkIndex = indexOf(url, "?", startHost, false);
        if (questionMarkIndex != -1)
        {
            if (endHost == -1)
                endHost = questionMarkIndex;
            else if (questionMarkIndex < endHost)
                endHost = questionMarkIndex;
        }
        if (endHost == -1)
        {
            endHost = url.length();
            urlFile = "/";                
        }
        else
        {
            urlFile = url.substring(endHost);
        }
        
        urlHost = url.substring(startHost, endHost);
        // The first ':' separates the port, and a trailing ':' with nothing after it leaves the
        // port empty. The host is lower-cased, although matchSinglePattern compares upper-cased
        // forms anyway.
        int portStart = indexOf(urlHost, ":", 0, false);
        if (portStart != -1)
        {
            if (portStart < urlHost.length() - 1)
            {
                urlPort = urlHost.substring(portStart+1, urlHost.length());
            }
            urlHost = urlHost.substring(0, portStart);
        }
        urlHost = urlHost.toLowerCase();
        
        // Entries are split at ',' and trimmed, and empty entries are dropped. Each kept builder
        // is stored as is, and a new builder is started for the next entry.
        Vector<StringBuilder> patternsList = new Vector<StringBuilder>();
        StringBuilder token = new StringBuilder();
        for (i=0;i<rewritingPatterns.length();i++)
        {
            c = rewritingPatterns.charAt(i);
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
            {
                token.append(c);
            }
        }
        if (token.length() > 0)
        {
            trim(token);
            if (token.length() > 0)
            {
                patternsList.add(token);
            }
        }
        
        boolean isExcludePattern;
        boolean isExcludeLocalPattern;

        boolean currentPatternMatched;
        StringBuilder urlPattern;

        String domainPattern;
        String filePattern;
        String portPattern;
        int filePatternStart;
        int portPatternStart;
        
        String tokenString;
        String patterns;
        
        for (i=0;i<patternsList.size();i++)
        {
            token = (StringBuilder) patternsList.get(i);
            tokenString = token.toString();
            // "all" and "none" override whatever earlier entries decided; later entries can change
            // the state again.
            if (tokenString.equals("all"))
            {
                matched = MATCHED_INCLUDE;
            }
            else
            {
                if (tokenString.equals("none"))
                {
                    matched = MATCHED_EXCLUDE;
                }
                else
                {
                    // A ';' is appended so the last sub-pattern of the entry is also completed by
                    // the character loop below.
                    patterns = tokenString + ";";

                    isExcludePattern = false;
                    isExcludeLocalPattern = false;

                    // Prefixes are case-sensitive. An entry is skipped when the state is already
                    // what it would set, so matching work is done only when it could change the
                    // result.
                    if (startsWith(patterns, "exclude:", 0, false))
                    {
                        isExcludePattern = true;
                        if (matched == MATCHED_EXCLUDE)
                            continue;
                        patterns = patterns.substring("exclude:".length());
                    }
                    else
                    {
                        if (startsWith(patterns, "excludeLocal:", 0, false))
                        {
                            isExcludePattern = true;
                            isExcludeLocalPattern = true;
                            if (matched == MATCHED_EXCLUDE_LOCAL)
                                continue;
                            patterns = patterns.substring("excludeLocal:".length());
                        }
                        else
                        {
                            // An entry without a prefix is treated as an include entry; the
                            // optional "include:" prefix is only stripped.
                            if (matched == MATCHED_INCLUDE)
                                continue;
                            if (startsWith(patterns, "include:", 0, false))
                            {
                                patterns = patterns.substring("include:".length());
                            }
                        }
                    }

                    currentPatternMatched = false;

                    urlPattern = new StringBuilder();

                    for (int j = 0; j < patterns.length(); j++)
                    {
                        c = patterns.charAt(j);
                        if (c == ';')
                        {
                            trim(urlPattern);
                            if (urlPattern.length() > 0)
                            {
                                domainPattern = "";
                                filePattern = "";
                                portPattern = "";

                                filePatternStart = urlPattern.indexOf("/");
                                if (filePatternStart != -1)
                                {
                                    domainPattern = urlPattern.substring(0, filePatternStart);
                                    filePattern = urlPattern.substring(filePatternStart, urlPattern.length());
                                }
                                else
                                {
                                    domainPattern = urlPattern.toString();
                                }

                                portPatternStart = domainPattern.indexOf(":");
                                if (portPatternStart != -1)
                                {
                                    if (portPatternStart < domainPattern.length() - 1)
                                    {
                                        portPattern = domainPattern.substring(portPatternStart + 1, domainPattern.length());
                                    }
                                    domainPattern = domainPattern.substring(0, portPatternStart);
                                }

                                // The host must match the domain pattern, then the port (when one
                                // is given), then the file pattern (when one is given). The file
                                // pattern is tested against the path including the query.
                                if (matchSinglePattern(urlHost, domainPattern))
                                {
                                    currentPatternMatched = true;
                                    if (currentPatternMatched && portPattern.length() > 0)
                                    {
                                        // A port pattern of "80" also accepts a URL that has no
                                        // explicit port.
                                        if (!matchSinglePattern(urlPort, portPattern)
                                           && !(portPattern.equals("80") && urlPort.length() <= 0))
                                                currentPatternMatched = false;
                                    }
                                    if (currentPatternMatched && filePattern.length() > 0)
                                    {
                                        if (!matchSinglePattern(urlFile, filePattern))
                                            currentPatternMatched = false;
                                    }
                                }
                                // The first matching sub-pattern is enough; the rest of the entry
                                // is not examined.
                                if (currentPatternMatched)
                                {
                                    break;
                                }
                            }
                            urlPattern.setLength(0);
                        }
                        else
                        {
                            urlPattern.append(c);
                        }
                    }
                    if (currentPatternMatched)
                    {
                        if (isExcludePattern)
                        {
                            if (isExcludeLocalPattern)
                            {
                                matched = MATCHED_EXCLUDE_LOCAL;
                            }
                            else
                            {
                                matched = MATCHED_EXCLUDE;
                            }
                        }
                        else
                        {
                            matched = MATCHED_INCLUDE;
                        }
                    }
                }
            }
        }
        return matched > 0;
    }

    /**
     * Checks if the requested URL contains any occurrence of the rewriting pattern entries passed as parameter.
     * Returns also the details of the match (pattern match is there is any)
     */
    public static int matchRewritingPatternsDetails(String url, String rewritingPatterns, boolean strict)
    {
        // Without the navigation utilities method, the local patterns matcher gives the details.
        String methodNameFromNavigationUtils = "matchRewritingPatternsDetails";
        try
        {
        	Method method = getMethodFromMNMClass(NAVIGATION_UTILS_CLASS, methodNameFromNavigationUtils, new Class[]{String.class, String.class, boolean.class});
			// Once the navigation utilities lookup returns, its Integer is the answer; 0 is
			// returned when the lookup yields null. The local matcher below runs only after a
			// lookup failure or a failed call, and reports through the AtomicInteger it fills.
			if (method == null)
			{
                return 0;
			}
			
			int result = ((Integer)method.invoke(null, new Object[]{url, rewritingPatterns, strict})).intValue();

			return result;
        }
        catch (ClassNotFoundException ex)
        {
            MuseProxy.log(1, "MuseProxyServerUtils", "Unable to invoke method "+methodNameFromNavigationUtils+" from class "+NAVIGATION_UTILS_CLASS+": "+ex.getMessage());
        }
        catch (SecurityException ex)
        {
            MuseProxy.log(1, "MuseProxyServerUtils", "Unable to invoke method "+methodNameFromNavigationUtils+" from class "+NAVIGATION_UTILS_CLASS+": "+ex.getMessage());
        }
        catch (NoSuchMethodException ex)
        {
            MuseProxy.log(1, "MuseProxyServerUtils", "Unable to invoke method "+methodNameFromNavigationUtils+" from class "+NAVIGATION_UTILS_CLASS+": "+ex.getMessage());
        }
        catch (Exception ex)
        {
        }

        AtomicInteger details = new AtomicInteger(0);
        MuseProxyUtils.matchRewritingPatterns(url, rewritingPatterns, strict, null, details);
        return details.get();
    }

	/**
     * return the shortcut to source, if this is a webmodule-based source and there is a roughly
     * matching source available
     */
    public static String getShortcut(String navigationSessionID, String applicationID, String sourceID, String nativeSiteURL, Object[] retVal)
    {
        // Looks up the application by ID and asks its web module for a shortcut source for the
        // native URL. A source ID is returned only when it differs from the requested one, with
        // that source's minimal configuration placed in retVal[0] when retVal has room. Missing
        // arguments, an unknown application or any Throwable, including a failed cast, give null.
        if(navigationSessionID == null || applicationID == null || sourceID == null)
        {
            // for this to work, we need MNM session & App Id & requestedSource ID
            return null;
        }
        try 
        {
            WebContextApplication wca = (WebContextApplication)ApplicationsRefresher.getInstance().
                getApplications().getApplicationContextByIdentifier(applicationID);
            if(wca == null)
                return null;
            Collection<WebModule> wmc = wca.getConfiguration().getWebModules().getWebModulesMap().values();
            for(WebModule webModule: wmc)
            {
                // A shortcut that is the requested source itself counts as no shortcut.
                String srcID = ((WebModuleApplication)webModule).getShortcutSourceID(nativeSiteURL);
                // only a srcID different from sourceID is returned
                if(srcID != null && sourceID.equals(srcID))
                {
                    srcID = null;
                }
                if(srcID != null)
                {
                    if (retVal != null && retVal.length > 0)
                    {
                        retVal[0] = ((WebModuleApplication)webModule).getMinSrcCfg().get(srcID);
                    }
                    return srcID;
                }
                return null; // only the first web module is checked
            }
        } 
        catch(Throwable t)
        {
           
        }
        return null;
    }

    /**
     * Checks if the string matches the pattern passed as parameter.
     * The following constructs are supported:
     * 1. ? (match any character).
     * 2. \? (match the character '?').
     * 3. * (match any sequence of characters).
     * 4. \* (match the character '*').
     * 5. \\ (match the character '\').
     *
     */
    public static boolean matchSinglePattern(String name, String pattern)
    {
        // Wildcard match, case-insensitive through upper-casing. A quick literal pass checks the
        // text before the first wildcard as a prefix of the name, each middle literal in order
        // with indexOf, and the final literal as a suffix, and fails fast on any mismatch.
        // Patterns that survive are confirmed with a regular expression built by
        // translateToRegExp. Null arguments give false.
        if (name == null || pattern == null)
        {
            return false;
        }
        
        int startPositionInName = 0;
        int first = 0;
        int last = 0;
        
        char c;
        String uppercaseName = name.toUpperCase();
        String uppercasePattern = pattern.toUpperCase();
        
        StringBuilder currentToken = new StringBuilder();
        boolean foundWildcardCharacters = false;
        
        boolean previousCharacterBackslash = false;
        
        int patternLength = pattern.length();

        // Literal characters collect in currentToken. At each '?' or '*' the token gathered since
        // the previous wildcard is checked and cleared.
        for (last = 0;last < patternLength;last++)
        {
            c = uppercasePattern.charAt(last);
            // After a backslash only '?', '*' and '\' may follow, taken literally; any other
            // character makes the pattern invalid, and the result is false.
            if (previousCharacterBackslash)
            {
                if (c == '?' || c == '*' || c == '\\')
                {
                    currentToken.append(c);
                    previousCharacterBackslash = false;
                }
                else
                {
                    return false;
                }
            }
            else
            {
                if (c == '\\')
                {
                    previousCharacterBackslash = true;
                }
                else
                {
                    if (c == '?' || c == '*')
                    {
                        foundWildcardCharacters = true;
                        if (first < last)
                        {
                            // The text before the first wildcard must be at the very start of the
                            // name, while later tokens may occur anywhere after the previous
                            // match.
                            if (first == 0)
                            {
                                if (startsWith(uppercaseName, currentToken.toString(), 0, false))
                                {
                                    startPositionInName += currentToken.length();
                                    currentToken = new StringBuilder();
                                }
                                else
                                {
                                    return false;
                                }
                            }
                            else
                            {
                                // Each middle literal must occur after the previous one. Example:
                                // "A*B*C" against "AXBYC" finds "B" at 2, so the search for "C"
                                // starts at 3.
                                startPositionInName = indexOf(uppercaseName, currentToken, startPositionInName, false);
                                if (startPositionInName != -1)
                                {
                                    startPositionInName += currentToken.length();
                                    currentToken = new StringBuilder();
                                }
                                else
                                {
                                    return false;
                                }
                            }
                        }
                        first = last+1;
                    }
                    else
                    {
                        currentToken.append(c);
                    }
                }
            }
        }
        // A trailing lone backslash is treated as a literal '\'.
        if (previousCharacterBackslash)
        {
            currentToken.append('\\');
            previousCharacterBackslash = false;
        }
        // When the pattern does not end with a wildcard, its last literal run must end the name.
        // For a pattern without wildcards this checks the whole pattern as a suffix.
        if (first < patternLength && !endsWith(uppercaseName, currentToken.toString(), false))
        {
            return false;
        }
        // Without wildcards, a suffix match of the same length is an exact match. Escaped
        // characters make the pattern longer than the name, so those cases go on to the regular
        // expression.
        if (!foundWildcardCharacters && patternLength == name.length())
        {
            return true;
        }
        
        try
        {
            String processedName = "\"" + uppercaseName + "\"";
            String regExpString = translateToRegExp(uppercasePattern);
            if (regExpString == null)
            {
                return false;
            }
            
            RE regExp = new RE("\\\""+regExpString+"\\\"");
            
            boolean matched = regExp.match(processedName);
            return matched;
        }
        catch (RESyntaxException e)
        {
            return false;
        }
    }

    public static String translateToRegExp(String pattern)
    {
        // Converts the wildcard syntax to an org.apache.regexp expression: '?' becomes '.', '*'
        // becomes '.*', and '.' and '+' are escaped. Escaped '?', '*' and '\' stay literal, and
        // any other escape returns null. Other characters are copied unchanged.
        StringBuffer regExp = new StringBuffer();
        
        boolean previousCharacterBackslash = false;

        char c;
        for (int i=0;i<pattern.length();i++)
        {
            c = pattern.charAt(i);
            if (previousCharacterBackslash)
            {
                if (c == '?' || c == '*' || c == '\\')
                {
                    regExp.append("\\");
                    regExp.append(c);
                    previousCharacterBackslash = false;
                }
                else
                {
                    return null;
                }
            }
            else
            {
                switch(c)
                {
                    case '.':
                        regExp.append("\\.");
                        break;

                    case '+':
                        regExp.append("\\+");
                        break;

                    case '?':
                        regExp.append('.');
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
                }
            }
        }
        // A final lone backslash becomes an escaped backslash, matching a literal '\'.
        if (previousCharacterBackslash)
        {
            regExp.append("\\\\");
            previousCharacterBackslash = false;
        }
        return regExp.toString();
    }
    
    public static boolean rewritingPatternContains(String patterns, String singlePattern)
    {
        // Reports whether the comma-separated list holds an entry of the same kind (include or
        // exclude) whose pattern text equals singlePattern after trimming and removing a final
        // ';'. Example: the list "include:a.example;, exclude:b.example" contains "a.example" as
        // an include, so the result is true; "exclude:a.example" is not found.
        String methodNameFromNavigationUtils = "rewritingPatternContains";
        try
        {
        	Method method = getMethodFromMNMClass(NAVIGATION_UTILS_CLASS, methodNameFromNavigationUtils, new Class[]{String.class, String.class});
			if (method != null)
            {
                boolean result = ((Boolean)method.invoke(null, new Object[]{patterns, singlePattern})).booleanValue();

				return result;
            }
        }
        catch (ClassNotFoundException ex)
        {
            MuseProxy.log(1, "MuseProxyServerUtils", "Unable to invoke method "+methodNameFromNavigationUtils+" from class "+NAVIGATION_UTILS_CLASS+": "+ex.getMessage());
        }
        catch (SecurityException ex)
        {
            MuseProxy.log(1, "MuseProxyServerUtils", "Unable to invoke method "+methodNameFromNavigationUtils+" from class "+NAVIGATION_UTILS_CLASS+": "+ex.getMessage());
        }
        catch (NoSuchMethodException ex)
        {
            MuseProxy.log(1, "MuseProxyServerUtils", "Unable to invoke method "+methodNameFromNavigationUtils+" from class "+NAVIGATION_UTILS_CLASS+": "+ex.getMessage());
        }
        catch (Exception ex)
        {
        }

        if (patterns == null || singlePattern == null)
        {
            return false;
        }

        int INCLUDE_PATTERN = 1;
        int EXCLUDE_PATTERN = 2;

        String currentPattern;
        List<String> patternsList;

        // Clear the single pattern.
        String actualSinglePattern = singlePattern.trim();
        if (actualSinglePattern.endsWith(";"))
        {
            actualSinglePattern = actualSinglePattern.substring(0, actualSinglePattern.length() - 1);
        }

        int singlePatternType = -1;
        // The prefix test reads the untrimmed singlePattern, while the text compared later has
        // been trimmed.
        if (singlePattern.startsWith("exclude:"))
        {
            singlePatternType = EXCLUDE_PATTERN;
            actualSinglePattern = actualSinglePattern.substring("exclude:".length()).trim();
        }
        else
        {
            singlePatternType = INCLUDE_PATTERN;
            if (singlePattern.startsWith("include:"))
            {
                actualSinglePattern = actualSinglePattern.substring("include:".length());
            }
            actualSinglePattern = actualSinglePattern.trim();
        }

        boolean patternFound = false;
        // List entries are split on ',' and trimmed; empty entries are skipped.
        patternsList = split(patterns, ",");
        for (int i=0;i<patternsList.size();i++)
        {
            currentPattern = ((String)patternsList.get(i)).trim();
            if (currentPattern.length() == 0)
                continue;
            // Clear the current pattern entry.
            if (currentPattern.endsWith(";"))
            {
                currentPattern = currentPattern.substring(0, currentPattern.length() - 1);
            }

            int currentPatternType = -1;
            if (currentPattern.startsWith("exclude:"))
            {
                currentPatternType = EXCLUDE_PATTERN;
                currentPattern = currentPattern.substring("exclude:".length()).trim();
            }
            else
            {
                currentPatternType = INCLUDE_PATTERN;
                if (currentPattern.startsWith("include:"))
                {
                    currentPattern = currentPattern.substring("include:".length());
                }
                currentPattern = currentPattern.trim();
            }

            // Patterns of different kinds never match, even with identical text.
            if (currentPatternType != singlePatternType)
                continue;

            if (currentPattern.equals(actualSinglePattern))
            {
                patternFound = true;
                break;
            }
        }
        return patternFound;
    }
    
    /**
     * The same default pattern as for a request, derived from the host of a URL such as the one a
     * navigation session was started for. A null or unparsable URL gives null.
     */
    public static String getRewritingPatternDefaultValue(String url)
    {
        String host = null;
        try
        {
            host = (url == null) ? null : new URL(url).getHost();
        }
        catch (MalformedURLException ex)
        {
        }
        if (host == null || host.length() == 0)
        {
            return null;
        }
        // MuseProxyUtils.getDomain reduces the host. When the result starts with '.', a leading
        // '*' turns it into a wildcard pattern, for example ".site.example" becomes
        // "*.site.example".
        String domainPattern = MuseProxyUtils.getDomain(host);
        if (startsWith(domainPattern, ".", 0, false))
        {
            domainPattern = "*" + domainPattern;
        }
        return domainPattern;
    }

    public static String getRewritingPatternDefaultValue(Request request)
    {
        
        // Delegates through the navigation utilities class first. Otherwise the host stored in the
        // request's "MUSE_HOST_KEYWORD" attribute is used, without its port, and reduced the same
        // way as in the URL overload.
        String methodNameFromNavigationUtils = "getRewritingPatternDefaultValue";
        try
        {
        	Method method = getMethodFromMNMClass(NAVIGATION_UTILS_CLASS, methodNameFromNavigationUtils, new Class[]{Request.class});
			if (method != null)
            {
                String result = (String)method.invoke(null, new Object[]{request});

				return result;
            }
        }
        catch (ClassNotFoundException ex)
        {
            MuseProxy.log(1, "MuseProxyServerUtils", "Unable to invoke method "+methodNameFromNavigationUtils+" from class "+NAVIGATION_UTILS_CLASS+": "+ex.getMessage());
        }
        catch (SecurityException ex)
        {
            MuseProxy.log(1, "MuseProxyServerUtils", "Unable to invoke method "+methodNameFromNavigationUtils+" from class "+NAVIGATION_UTILS_CLASS+": "+ex.getMessage());
        }
        catch (NoSuchMethodException ex)
        {
            MuseProxy.log(1, "MuseProxyServerUtils", "Unable to invoke method "+methodNameFromNavigationUtils+" from class "+NAVIGATION_UTILS_CLASS+": "+ex.getMessage());
        }
        catch (Exception ex)
        {
        }

        if (request == null)
        {
            return null;
        }
        String currentDomain = (String)request.getAttribute("MUSE_HOST_KEYWORD");
        if (currentDomain == null || currentDomain.length() == 0)
        {
            return null;
        }
        // A port suffix such as ":8080" is removed before the domain is derived.
        int colonPos = currentDomain.indexOf(":");
        if (colonPos != -1)
        {
            currentDomain = currentDomain.substring(0, colonPos);
        }
        String domainPattern = MuseProxyUtils.getDomain(currentDomain);
        if (startsWith(domainPattern, ".", 0, false))
        {
            domainPattern = "*" + domainPattern;
        }
        return domainPattern;
    }

    public static String rewriteURLToType1(HashMap<String, String> fields, String navigationManagerHost, int navigationManagerPort, String navigationManagerProtocol, boolean forceGeneratingTinyURL) throws Exception
    {
        // use the filters from the proxy into the web interface
        HashMap<String, Object> proxyServices = new HashMap<String, Object>();
        
        // Describes the running proxy the way the six-argument overload expects: its "ID" option,
        // and a "FILTERS" map from each enabled filter factory's class name to its "ENABLED" flag
        // and its set of marker names.
        proxyServices.put("ID", MuseProxy.getOptions().get("ID"));

        // When the filter manager reports null, no "FILTERS" entry is made, so every
        // isFilterEnabled test in the main overload sees no filters.
        List<FilterFactory> enabledFilters = MuseProxy.getFilterManager().getEnabledFilters();
        if (enabledFilters != null)
        {
            HashMap filters = new HashMap();
            proxyServices.put("FILTERS", filters);

            for (FilterFactory currentEnabledFilterFactory : enabledFilters)
            {
                String filterClassName = currentEnabledFilterFactory.getClass().getName();
                HashMap filterProps = new HashMap();
                filters.put(filterClassName, filterProps);
                filterProps.put("ENABLED", "true");
                HashSet museMarkers = new HashSet();
                String markers[] = currentEnabledFilterFactory.getMuseMarkers();
                if (markers != null)
                {
                    for (int j = 0; j < markers.length; j++)
                        museMarkers.add(markers[j]);
                }
                filterProps.put("MUSE_MARKERS", museMarkers);
            }
        }
        return rewriteURLToType1(fields, navigationManagerHost, navigationManagerPort, navigationManagerProtocol, proxyServices, forceGeneratingTinyURL);
    }

    public static String rewriteURLToType1(HashMap<String, String> fields, String navigationManagerHost, int navigationManagerPort, String navigationManagerProtocol, HashMap<String, Object> proxyServices) throws Exception
    {
        return rewriteURLToType1(fields, navigationManagerHost, navigationManagerPort, navigationManagerProtocol, proxyServices, false);
    }

    /**
     * This method is used to rewrite an URL to Type1 format. The URL will look like this:
     * http://<servername:port>/<URL>?MuseProxyAuthository=<settings>&MuseSourceID=<sourceid>&MuseCookie=<museCookie>&MuseProxyAuthenticationToken=<token>&MuseSessionID=<session_id>&MuseHost=<host>&MuseProtocol=<protocol>&MusePath=<path>
     * ------------
     * @param fields - passes here the names and values of the parameters used for building the URL
     * @param navigationManagerHost - navigation manager host
     * @param navigationManagerPort - navigation manager port
     * @return - the rewritten URL to Type1 format
     */
    public static String rewriteURLToType1(HashMap<String, String> fields, String navigationManagerHost, int navigationManagerPort, String navigationManagerProtocol, HashMap<String, Object> proxyServices, boolean forceGeneratingTinyURL) throws Exception
    {
        // Builds a proxied URL for the "URL" field. The list of markers to carry is chosen from
        // the enabled filters in proxyServices, or a default set when it is null. Their values are
        // filled from fields, and encodeMNMurl then produces the Type 1 URL. When forced or
        // suitable, the result is replaced by a tiny URL. Entries in fields for
        // NAVIGATION_MANAGER_MODE, MUSE_APP_ROOT, MUSE_SOURCE_ID and MUSE_GROUP_ID are changed in
        // place.
        String url = fields.get("URL");
        ArrayList<RewritingProxyMarkerData> mnmFields = new ArrayList<RewritingProxyMarkerData>();
        RewritingProxyMarkerData mnmFieldProperties = null;
        String museProxyID = "";
        String sigKey = null;
        String sigMode = null;
        // The signature algorithm defaults to HmacSHA256 unless the AUTHENTICATION_TOKEN_ALGO
        // option names another.
        String sigAlgo = "HmacSHA256";
        if (proxyServices != null)
        {
            if (MuseProxyUtils.isFilterEnabled("com.soldetix.muse.proxy.filter.HeaderMuseCookie", proxyServices))
            {
                mnmFieldProperties = new RewritingProxyMarkerData(RewritingProxyMarkerType.STRING, new String[]{"COOKIE"}, Constants.getProperty("COOKIE_PARAMETER"));
                mnmFields.add(mnmFieldProperties);
            }
            if (MuseProxyUtils.isFilterEnabled("com.soldetix.muse.proxy.filter.HeaderMuseReferer", proxyServices))
            {
                mnmFieldProperties = new RewritingProxyMarkerData(RewritingProxyMarkerType.STRING, new String[]{"REFERER"}, Constants.getProperty("REFERER_PARAMETER"));
                mnmFields.add(mnmFieldProperties);
            }
            if (MuseProxyUtils.isFilterEnabled("com.soldetix.muse.proxy.filter.HeaderMuseAuthorization", proxyServices))
            {
                HashSet currentFilterMarkers = MuseProxyUtils.getFilterMarkers("com.soldetix.muse.proxy.filter.HeaderMuseAuthorization", proxyServices);
                if (currentFilterMarkers != null && currentFilterMarkers.contains(Constants.getProperty("AUTHORIZATION_PARAMETER")))
                {
                    mnmFieldProperties = new RewritingProxyMarkerData(RewritingProxyMarkerType.STRING, new String[]{"HTTP_AUTHORIZATION_USER_NAME", "HTTP_AUTHORIZATION_USER_PASSWORD"}, Constants.getProperty("AUTHORIZATION_PARAMETER"));
                    mnmFields.add(mnmFieldProperties);
                }
                if (currentFilterMarkers != null && currentFilterMarkers.contains(Constants.getProperty("AUTHORIZATION_SCHEME_PARAMETER")))
                {
                    mnmFieldProperties = new RewritingProxyMarkerData(RewritingProxyMarkerType.STRING, new String[]{"HTTP_AUTHORIZATION_SCHEME"}, Constants.getProperty("AUTHORIZATION_SCHEME_PARAMETER"));
                    mnmFields.add(mnmFieldProperties);
                }
            }
            if (MuseProxyUtils.isFilterEnabled("com.soldetix.muse.proxy.filter.HeaderMuseCharset", proxyServices))
            {
                mnmFieldProperties = new RewritingProxyMarkerData(RewritingProxyMarkerType.STRING, new String[]{"ENCODING"}, Constants.getProperty("ENCODING_PARAMETER"));
                mnmFields.add(mnmFieldProperties);
            }
            if (MuseProxyUtils.isFilterEnabled("com.soldetix.muse.proxy.filter.ProxyChain", proxyServices))
            {
                HashSet currentFilterMarkers = MuseProxyUtils.getFilterMarkers("com.soldetix.muse.proxy.filter.ProxyChain", proxyServices);
                if (currentFilterMarkers != null && currentFilterMarkers.contains(Constants.getProperty("PROXY_AUTHORIZATION_SCHEME_PARAMETER")))
                {
                    mnmFieldProperties = new RewritingProxyMarkerData(RewritingProxyMarkerType.STRING, new String[]{"PROXY_AUTHORIZATION_SCHEME"}, Constants.getProperty("PROXY_AUTHORIZATION_SCHEME_PARAMETER"));
                    mnmFields.add(mnmFieldProperties);
                }
                if (currentFilterMarkers != null && currentFilterMarkers.contains(Constants.getProperty("PROXY_HOST_PARAMETER")))
                {
                    mnmFieldProperties = new RewritingProxyMarkerData(RewritingProxyMarkerType.HOST,  new String[]{"PROXY_HOST"}, Constants.getProperty("PROXY_HOST_PARAMETER"));
                    mnmFields.add(mnmFieldProperties);
                }
                if (currentFilterMarkers != null && currentFilterMarkers.contains(Constants.getProperty("PROXY_PORT_PARAMETER")))
                {
                    mnmFieldProperties = new RewritingProxyMarkerData(RewritingProxyMarkerType.NUMBER,  new String[]{"PROXY_PORT"}, Constants.getProperty("PROXY_PORT_PARAMETER"));
                    mnmFields.add(mnmFieldProperties);
                }
                if (currentFilterMarkers != null && currentFilterMarkers.contains(Constants.getProperty("PROXY_PAC_PARAMETER")))
                {
                    mnmFieldProperties = new RewritingProxyMarkerData(RewritingProxyMarkerType.URL,  new String[]{"PROXY_PAC"}, Constants.getProperty("PROXY_PAC_PARAMETER"));
                    mnmFields.add(mnmFieldProperties);
                }
            }
            if (MuseProxyUtils.isFilterEnabled("com.soldetix.muse.proxy.filter.HeaderMuseProxyAuthorization", proxyServices))
            {
                mnmFieldProperties = new RewritingProxyMarkerData(RewritingProxyMarkerType.STRING, new String[]{"PROXY_AUTHORIZATION_USER_NAME", "PROXY_AUTHORIZATION_USER_PASSWORD"}, Constants.getProperty("PROXY_AUTHORIZATION_PARAMETER"));
                mnmFields.add(mnmFieldProperties);
            }
            if (MuseProxyUtils.isFilterEnabled("com.soldetix.muse.proxy.filter.MuseUID", proxyServices))
            {
                mnmFieldProperties = new RewritingProxyMarkerData(RewritingProxyMarkerType.STRING, new String[]{"MUSE_SESSION_UID"}, Constants.getProperty("SESSION_UID_PARAMETER"));
                mnmFields.add(mnmFieldProperties);
            }
            if (MuseProxyUtils.isFilterEnabled("com.soldetix.muse.proxy.filter.MuseProxyAuthenticationToken", proxyServices))
            {
                mnmFieldProperties = new RewritingProxyMarkerData(RewritingProxyMarkerType.STRING, new String[]{"MUSE_PROXY_AUTHENTICATION_TOKEN"}, Constants.getProperty("AUTHENTICATION_TOKEN_PARAMETER"));
                mnmFields.add(mnmFieldProperties);

                // Signing needs both the AUTHENTICATION_TOKEN_SIGN option set to "true" and a
                // non-empty key. The key is carried as the value of the signature marker entry,
                // which has no input field; encodeMNMurl later uses that value as the key when it
                // inserts the signature.
                if (Boolean.valueOf(MuseProxy.getOptions().getRawString("AUTHENTICATION_TOKEN_SIGN")))
                {
                    String key = MuseProxy.getOptions().getRawString("AUTHENTICATION_TOKEN_KEY");
                    if (key != null && !key.isEmpty())
                    {
                        mnmFieldProperties = new RewritingProxyMarkerData(RewritingProxyMarkerType.STRING, (String[])null,
                            Constants.getProperty("SIGNATURE_PARAMETER"), key);
                        mnmFields.add(mnmFieldProperties);
                        sigKey = key;
                    }
                    String mode = MuseProxy.getOptions().getRawString("AUTHENTICATION_TOKEN_SIGN_MODE");
                    if (mode != null && !mode.isEmpty())
                    {
                        sigMode = mode;
                    }
                    String algo = MuseProxy.getOptions().getRawString("AUTHENTICATION_TOKEN_ALGO");
                    if (algo != null && !algo.isEmpty())
                    {
                        sigAlgo = algo;
                    }
                }
            }
            if (MuseProxyUtils.isFilterEnabled("com.soldetix.muse.proxy.filter.MuseSourceID", proxyServices))
            {
                mnmFieldProperties = new RewritingProxyMarkerData(RewritingProxyMarkerType.STRING, new String[]{"MUSE_SOURCE_ID"}, Constants.getProperty("SOURCE_ID_PARAMETER"));
                mnmFields.add(mnmFieldProperties);
            }
            // the MUSE proxy identifier is added separately, as the first marker
            if (MuseProxyUtils.isFilterEnabled("com.soldetix.muse.proxy.filter.MuseProxyID", proxyServices))
            {
                // The proxy ID is not added here: it is inserted at position 0 below, so it
                // becomes the first marker in the URL.
                museProxyID = (String)proxyServices.get("ID");
                if (museProxyID == null)
                    museProxyID = "";
            }
            if (MuseProxyUtils.isFilterEnabled("com.soldetix.muse.proxy.filter.NavigationManagerMode", proxyServices))
            {
                mnmFieldProperties = new RewritingProxyMarkerData(RewritingProxyMarkerType.STRING, new String[]{"NAVIGATION_MANAGER_MODE"}, Constants.getProperty("NAVIGATION_MANAGER_MODE"));
                mnmFields.add(mnmFieldProperties);
            }
        }
        else
        { // without proxy services information, a default set of markers is used
            // Without proxy service information, cookie, referer, authorization, encoding and
            // proxy authorization markers are always carried.
            mnmFieldProperties = new RewritingProxyMarkerData(RewritingProxyMarkerType.STRING, new String[]{"COOKIE"},
                    Constants.getProperty("COOKIE_PARAMETER"));
            mnmFields.add(mnmFieldProperties);
            mnmFieldProperties = new RewritingProxyMarkerData(RewritingProxyMarkerType.STRING, new String[]{"REFERER"},
                    Constants.getProperty("REFERER_PARAMETER"));
            mnmFields.add(mnmFieldProperties);
            mnmFieldProperties = new RewritingProxyMarkerData(RewritingProxyMarkerType.STRING,
                    new String[]{"HTTP_AUTHORIZATION_USER_NAME", "HTTP_AUTHORIZATION_USER_PASSWORD"}, Constants.getProperty("AUTHORIZATION_PARAMETER"));
            mnmFields.add(mnmFieldProperties);
            mnmFieldProperties = new RewritingProxyMarkerData(RewritingProxyMarkerType.STRING, new String[]{"ENCODING"},
                    Constants.getProperty("ENCODING_PARAMETER"));
            mnmFields.add(mnmFieldProperties);
            mnmFieldProperties = new RewritingProxyMarkerData(RewritingProxyMarkerType.STRING,
                    new String[]{"PROXY_AUTHORIZATION_USER_NAME", "PROXY_AUTHORIZATION_USER_PASSWORD"}, Constants.getProperty("PROXY_AUTHORIZATION_PARAMETER"));
            mnmFields.add(mnmFieldProperties);
        }

        StringBuffer tinyURLsPostString = new StringBuffer();
        
        // The ID marker is prefilled with its value and has no input fields, so the filling loop
        // below leaves it alone.
        if (museProxyID.length() > 0)
        {
            mnmFields.add(0, new RewritingProxyMarkerData(RewritingProxyMarkerType.STRING, (String[])null,
                Constants.getProperty("ID_KEYWORD"), museProxyID));
        }

        boolean proxyHostEqualWithMNMHost = false;
        
        // The navigation manager mode can embed "appRoot:", "sourceID:" and "groupID:" entries
        // among its comma-separated patterns. They are moved into fields, appRoot and groupID also
        // become markers, and the remaining patterns are written back as the mode. Example:
        // "appRoot:/a, *.site.example" leaves the mode " *.site.example" with MUSE_APP_ROOT "/a".
        String navigationManagerMod = fields.get("NAVIGATION_MANAGER_MODE");
        if (navigationManagerMod != null)
        {
            // extract the appRoot, sourceID and groupID entries from the navigation manager mode
            String appRoot = null; 
            String groupID = null;
            String sourceID = null;
            StringBuilder sb = new StringBuilder(navigationManagerMod.length());
            boolean delim = false;
            boolean dirty = false;
            String patterns[] = navigationManagerMod.split(",");
            for (String pattern : patterns)
            {
                if (pattern.trim().startsWith("appRoot:"))
                {
                    dirty = true;
                    appRoot = pattern.trim().substring("appRoot:".length()).trim(); 
                    fields.put("MUSE_APP_ROOT", appRoot);
                    mnmFieldProperties = new RewritingProxyMarkerData(RewritingProxyMarkerType.STRING, new String[]{"MUSE_APP_ROOT"},Constants.getProperty("APPLICATION_ROOT_PARAMETER"));
                    mnmFields.add(mnmFieldProperties);
                }
                else if (pattern.trim().startsWith("sourceID:"))
                {
                    dirty = true;
                    sourceID = pattern.trim().substring("sourceID:".length()).trim();
                    fields.put("MUSE_SOURCE_ID", sourceID);
                }
                else if (pattern.trim().startsWith("groupID:"))
                {
                    dirty = true;
                    groupID = pattern.trim().substring("groupID:".length()).trim();
                    fields.put("MUSE_GROUP_ID", groupID);
                    mnmFieldProperties = new RewritingProxyMarkerData(RewritingProxyMarkerType.STRING, new String[]{"MUSE_GROUP_ID"}, Constants.getProperty("GROUP_ID_PARAMETER"));
                    mnmFields.add(mnmFieldProperties);
                }
                else
                {
                    // The other patterns are re-joined with ',' untrimmed, so their original
                    // spacing is kept.
                    if (delim)
                        sb.append(",");
                    else
                        delim = true;
                    sb.append(pattern);
                }
            }
            if (dirty)
            {
                navigationManagerMod = sb.toString();
                fields.put("NAVIGATION_MANAGER_MODE", navigationManagerMod);
                // An application root given without a source ID drops any MUSE_SOURCE_ID already
                // in fields, so no source marker is derived from it.
                if (appRoot != null && appRoot.trim().length() > 0 && (sourceID == null || sourceID.trim().length() == 0))
                    fields.remove("MUSE_SOURCE_ID");
            }
        }

        // Fills each marker entry from the field named by its first input name. A value that ends
        // up null or empty leaves the entry without a value, and encodeMNMurl then skips it.
        for (int i=0;i<mnmFields.size();i++)
        {
            RewritingProxyMarkerData fieldProps = mnmFields.get(i);
            String mnmFieldName[] = fieldProps.inputFieldNames;
            if (mnmFieldName != null)
            {
                String mnmFieldValue = null;
                for (Iterator<String> itr = fields.keySet().iterator(); itr.hasNext(); )
                {
                    String fieldName = itr.next();
                    String fieldValue = (String)fields.get(fieldName);
                    if (fieldName.equals("URL") || !mnmFieldName[0].equals(fieldName))
                        continue;

                    mnmFieldValue = fieldValue;

                    // User name and password fields are combined as Base64 of "user:password" in
                    // the platform default charset. Both must be present, or the marker gets no
                    // value.
                    if (mnmFieldName[0].equals("HTTP_AUTHORIZATION_USER_NAME"))
                    {
                        String httpAuthorizationUserName = fieldValue;
                        String httpAuthorizationUserPassword = (String)fields.get(mnmFieldName[1]);

                        if (httpAuthorizationUserName != null && httpAuthorizationUserPassword != null)
                        {
                            mnmFieldValue = ICEBase64.encode(new String(httpAuthorizationUserName + ":" + httpAuthorizationUserPassword).getBytes());
                        }
                        else
                        {
                            mnmFieldValue = null;
                        }
                    }
                    else
                    {
                        if (mnmFieldName[0].equals("PROXY_AUTHORIZATION_USER_NAME"))
                        {
                            String proxyAuthorizationUserName = fieldValue;
                            String proxyAuthorizationUserPassword = (String)fields.get(mnmFieldName[1]);

                            if (proxyAuthorizationUserName != null && proxyAuthorizationUserPassword != null)
                            {
                                mnmFieldValue = ICEBase64.encode(new String(proxyAuthorizationUserName + ":" + proxyAuthorizationUserPassword).getBytes());
                            }
                            else
                            {
                                mnmFieldValue = null;
                            }
                        }
                        else
                        {
                            if (mnmFieldName[0].equals("PROXY_HOST"))
                            {
                                // A proxy chain host equal to the navigation manager host is
                                // dropped. The flag set here also drops the proxy port entry,
                                // which is always added to the list after the host entry.
                                if (navigationManagerHost != null && navigationManagerHost.length() > 0 && mnmFieldValue.equals(navigationManagerHost))
                                {
                                    proxyHostEqualWithMNMHost = true;
                                    mnmFieldValue = null;
                                }
                                else
                                {
                                    mnmFieldValue = MuseProxyUtils.getProxyHost(mnmFieldValue);
                                }
                            }
                            else
                            {
                                if (mnmFieldName[0].equals("PROXY_PORT"))
                                {
                                    if (proxyHostEqualWithMNMHost)
                                    {
                                        mnmFieldValue = null;
                                    }
                                }
                                else
                                {
                                    if (mnmFieldName[0].equals("PROXY_AUTHORIZATION_USER_NAME"))
                                    {
                                        if (proxyHostEqualWithMNMHost)
                                        {
                                            mnmFieldValue = null;
                                        }
                                    }
                                }
                            }
                        }
                    }
                    
                    // Only non-empty values are stored, so an empty field does not override a
                    // prefilled value.
                    if (mnmFieldValue != null && mnmFieldValue.length() > 0)
                    {
                        fieldProps.markerValue = mnmFieldValue;
                    }
                }
            }
        }

        if (url != null && url.length() > 0)
        {
            String postParameters = (String) fields.get("POST_DATA");
            String navigationManagerMode = (String) fields.get("NAVIGATION_MANAGER_MODE");
            if(navigationManagerMode == null)
                navigationManagerMode = "";
            String theHost =  null;
            // When POST data is present, the host is chosen with mode "all" instead of the
            // navigation manager mode.
            if(postParameters != null)
            {
                theHost = MuseProxyUtils.urlForMNM(url, navigationManagerHost, navigationManagerPort, "all", null);
            }
            else
                theHost = MuseProxyUtils.urlForMNM(url, navigationManagerHost, navigationManagerPort, navigationManagerMode, null);
            // urlForMNM returns the navigation manager address to use. When it returns null, the
            // URL is left unrewritten and no tiny URL is made.
            if (theHost != null)
            {
                url = MuseProxyUtils.correctURL(url);
                url = encodeMNMurl(url, theHost, navigationManagerProtocol, mnmFields, sigAlgo, sigMode);
                
                // A tiny URL is prepared when the caller forces it or TinyURLManager judges the
                // URL and POST data suitable.
                if (forceGeneratingTinyURL || TinyURLManager.isTinyURLSuitable(url, postParameters))
                {
                    tinyURLsPostString = TinyURLManager.createTinyURLPostString(url, postParameters);
                }
            }
        }

        if (tinyURLsPostString.length() > 0)
        {
            String navigationManagerAddress = navigationManagerHost + ":" + navigationManagerPort;
            String nonProxyHost = navigationManagerProtocol + "://" + navigationManagerAddress;

            String tinyURL = null;
            try
            {
                tinyURL = MuseProxy.getTinyURLManager().createTinyURL(tinyURLsPostString.toString(), nonProxyHost, navigationManagerProtocol);
                // The tiny URL gets a full-path signature unless the sign mode is "MuseHost", in
                // which case encodeMNMurl already signed against the host.
                if (sigKey != null && !"MuseHost".equals(sigMode))
                {
                    tinyURL = MuseProxyUtils.signFullPathTinyURL(tinyURL, null, sigKey, sigAlgo);
                }
            }
            catch (Exception e)
            {
                // Any failure to create the tiny URL is rethrown as one Exception carrying the
                // stack trace text, so the caller never gets the untiny URL in that case.
                throw new Exception("Cannot create Tiny URL: " + MuseProxyServerUtils.getStackTrace(e));
            }
            
            url = tinyURL;
        }
        
        return url;
    }

    /**
     * Encode a MNM url.
     * */
    public static String encodeMNMurl(String url, String navigationManagerAddress, String navigationManagerProtocol, List<RewritingProxyMarkerData> mnmMarkerFields, String sigAlgo, String sigMode)
    {
        // Only http and https URLs are encoded; anything else is returned unchanged.
        if (!isURLProtocolRewritable(url))
        {
            // The MUSE proxy will never rewrite a specific protocol URL.
            return url;
        }

        // The caller's marker list is copied so the path marker appended below does not change it.
        List<RewritingProxyMarkerData> currentMNMMarkerFields = new ArrayList<RewritingProxyMarkerData>();
        if (mnmMarkerFields != null)
            currentMNMMarkerFields.addAll(mnmMarkerFields);

        String urlHost = "";
        int index;
        int startAnchorIndex;
        int startParamsIndex;
        String urlPath;
        String urlParams;
        String urlAnchor;
        
        StringBuilder firstParametersBuilder;
        int i;
        
        String markerName;
        String markerValue;
        RewritingProxyMarkerData mnmFieldProperties;
        StringBuilder newPath;
        StringBuilder newUrl;
        String museProtocol = "http";
        boolean addParametersSeparator;
        
        boolean foundSupportedProtocol = false;

        String[] supportedProtocols = new String[] {HTTP_PROTOCOL, HTTPS_PROTOCOL};

        // The host is cut from the scheme to the path start and lower-cased. The rest of the URL,
        // from the path on, is kept, and an https scheme sets the protocol marker to "https".
        for (i=0;i<supportedProtocols.length;i++)
        {
            String currentSupportedProtocol = supportedProtocols[i];
            if (startsWith(url, currentSupportedProtocol, 0, true))
            {
                foundSupportedProtocol = true;
                int startPathIndex = MuseProxyUtils.startOfPath(url, 0);
                urlHost = url.substring(currentSupportedProtocol.length(), startPathIndex);
                urlHost = urlHost.toLowerCase();
                url = url.substring(startPathIndex);
                if (currentSupportedProtocol.equals(HTTPS_PROTOCOL))
                {
                    museProtocol = "https";
                }
                break;
            }
        }
        if (!foundSupportedProtocol)
        {
            if (url.startsWith("//"))
            {
                // Protocol-relative URL: extract the host after the double slash.
                int startPathIndex = MuseProxyUtils.startOfPath(url, 0);
                urlHost = url.substring("//".length(), startPathIndex);
                urlHost = urlHost.toLowerCase();
                url = url.substring(startPathIndex);
            }
        }

        // urlHost can be converted to Punycode.
        if (MuseProxyUtils.mightBeIDN(urlHost))
        {
            // Internationalised hosts become ASCII with IDN.toASCII, for example "bücher.example"
            // becomes "xn--bcher-kva.example". Conversion failures keep the host as it was.
            try
            {
                String tmp = IDN.toASCII(urlHost, IDN.ALLOW_UNASSIGNED);

                if (tmp != null && !urlHost.equals(tmp))
                {
                    urlHost = tmp;
                }
            }
            catch (Throwable ignore)
            {
            }
        }

        urlAnchor = "";
        
        /**
         * Check if there is an anchor specified in the URL.
         * If this is the case, then save it apart.
         */
        startAnchorIndex = MuseProxyUtils.findAnchor(url, 0);
        // An anchor is cut off and re-appended at the very end, but only when no '/' follows the
        // '#' that MuseProxyUtils.findAnchor reports.
        if (startAnchorIndex != -1)
        {
            index = url.indexOf("/", startAnchorIndex);
                
            if (index == -1)
            {
                urlAnchor = url.substring(startAnchorIndex);
                url = url.substring(0, startAnchorIndex);
            }
        }
        
        urlPath = url;
        urlParams = "";
        // The path is split from the query at the first '?'. The path travels later as the
        // MUSE_PATH marker, while the query stays visible in the new URL.
        startParamsIndex = url.indexOf("?");
        if (startParamsIndex != -1)
        {
            urlPath = url.substring(0, startParamsIndex);
            urlParams = url.substring(startParamsIndex);
        }
        
        // The first parameters begin with Constants.MARKER_PREFIX_START[2], then carry the
        // protocol marker when it is supported, and always the host marker.
        firstParametersBuilder = new StringBuilder();
        firstParametersBuilder.append(Constants.MARKER_PREFIX_START[2]);

        addParametersSeparator = false;

        if (Constants.isProtocolKeywordSupported())
        {
            if (addParametersSeparator)
            {
                firstParametersBuilder.append(Constants.MARKER_PREFIX_START[0]);
            }
            addParametersSeparator = true;
            firstParametersBuilder.append(Constants.getProperty("MUSE_PROTOCOL_KEYWORD") + "=" + museProtocol);
        }

        if (addParametersSeparator)
        {
            firstParametersBuilder.append(Constants.MARKER_PREFIX_START[0]);
        }
        
        firstParametersBuilder.append(Constants.getProperty("MUSE_HOST_KEYWORD") + "=" + urlHost);

        // Without a native query, the marker prefix alone forms the parameter part.
        if (urlParams.length() == 0)
        {
            urlParams = firstParametersBuilder.toString();
        }
        else
        {
            // Otherwise the native query loses its '?' and one leading '&'. It is encoded the way
            // a browser would, with failures ignored, and placed after the host marker.
            urlParams = urlParams.substring("?".length());
            if (urlParams.startsWith("&"))
            {
                urlParams = urlParams.substring("&".length());
            }

            try
            {
                urlParams = MuseProxyUtils.URIUtils.browserLikeEncodeURI(urlParams);
            }
            catch(Throwable ignore)
            {
            }

            urlParams = firstParametersBuilder.toString() + "&" + urlParams;
        }
        
        if(urlParams.indexOf("?") == -1)
        {
            // make sure a "?" is present
            urlParams += "?";
        }

        // The native path goes into a MUSE_PATH marker, normalised by
        // MuseProxyUtils.correctRelativePath with "/" as the base.
        currentMNMMarkerFields.add(new RewritingProxyMarkerData(RewritingProxyMarkerType.STRING, (String[])null, Constants.getProperty("MUSE_PATH_KEYWORD"), MuseProxyUtils.correctRelativePath(urlPath, "/")));

        // The visible path of the new URL is derived from the target host by
        // MuseProxyUtils.createPathFromHost.
        urlPath = MuseProxyUtils.createPathFromHost(urlHost);
        newPath = new StringBuilder();
        newUrl = new StringBuilder();
        
        // Without a navigation manager address the result has no scheme or authority and is only
        // the path and markers.
        if (navigationManagerAddress != null && navigationManagerAddress.length() > 0)
        {
            newUrl.append(navigationManagerProtocol);
            newUrl.append("://");
            newUrl.append(navigationManagerAddress);
        }
        
        newPath.append(urlPath);
        newPath.append(urlParams);
        // extra & cannot appear at end
        if(newPath.charAt(newPath.length()-1) == '&')
            newPath.setLength(newPath.length()-1);
        String sigName = Constants.getProperty("SIGNATURE_PARAMETER");
        String sigKeyValue = null;
        int insertPos = -1;
        // Markers are appended in list order, each as MARKER_PREFIX_START[0] followed by
        // name=value, with the value URL-encoded in DEFAULT_ENCODING and the name not encoded.
        // Entries with a missing name or value are skipped.
        for (i = 0; i < currentMNMMarkerFields.size(); i++)
        {
            mnmFieldProperties = (RewritingProxyMarkerData) currentMNMMarkerFields.get(i);
            if (mnmFieldProperties == null || mnmFieldProperties.markerValue == null)
                continue;
            
            markerName = mnmFieldProperties.markerName;
            if (markerName == null || markerName.length() == 0)
                continue;

            markerValue = mnmFieldProperties.markerValue;
            if (markerValue == null || markerValue.length() == 0)
                continue;

            // the signature marker is only remembered here; it is inserted after all markers are added
            if (markerName.equals(sigName))
            {
                // The signature's position is recorded and its key kept; nothing is appended for
                // it yet, so it is inserted only after every other marker is in place.
                insertPos = newPath.length();
                sigKeyValue = markerValue;
            }
            else{
                try
                {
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

        // In "MuseHost" mode the signature is computed together with the target host; in any other
        // mode no host is passed.
        if (insertPos >= 0)
            if ("MuseHost".equals(sigMode))
            {
                MuseProxyUtils.insertSignature(newPath, urlHost, insertPos, sigKeyValue, sigAlgo, sigName);
            }
            else
            {
                MuseProxyUtils.insertSignature(newPath, null, insertPos, sigKeyValue, sigAlgo, sigName);
            }

        // The anchor comes last, after all markers.
        newPath.append(urlAnchor);

        newUrl.append(newPath);
        
        return newUrl.toString();
    }

    /** 
     * Converts an array of bytes into a lowercase hex string.
     * */
    public static String toHexString(byte[] b) {
        int pos = 0;
        char[] c = new char[b.length*2];
        for (int i=0; i < b.length; i++) {
            // The high nibble is masked after the shift because Java bytes are signed. Example:
            // (byte)0xA0 >> 4 is -6, and -6 & 0x0F is 10, printed 'a'. So {0x0F, (byte)0xA0} gives
            // "0fa0".
            c[pos++] = toHex[(b[i] >> 4) & 0x0F];
            c[pos++] = toHex[b[i] & 0x0f];
        }
        return new String(c);
    }

    /**
     * Does the string comes from an IP? (as we cannot use the InetAddress from headers)
     * @param ipString String to introspect
     * @return true if it looks like an ip string; false otherwise
     */
    public static boolean couldBeIP(String ipString)
    {
        boolean hasColon = false;
        boolean hasDot = false;
        boolean hasSB = false;
        boolean hasEB = false;
        char c;

        if (ipString == null || ipString.length() == 0)
        {
            return false;
        }

        for(int i=0;i<ipString.length();i++)
        {
            c = ipString.charAt(i);

            if (c == '.')
            {
                hasDot = true;
            }
            else
            {
                if (c == ':')
                {
                    if (hasDot)
                    { // cannot mix IPv4 with IPv6
                        return false;
                    }
                    hasColon = true;
                }
                else
                {
                    if (c == '[')
                    {
                        if (i > 0)
                        { // [ must be at beginning
                            return false;
                        }
                        hasSB = true;
                    }
                    else
                    {
                        if (c == ']')
                        {
                            if (i < ipString.length() - 1 || ! hasSB)
                            { // ] must be at end and after [
                                return false;
                            }
                            hasEB = true;
                        }
                        else
                        {
                            // A '%' zone suffix, as in "fe80::1%11", accepts the rest without
                            // checking it.
                            if (c == '%')
                            {
                                return true;
                            }
                            if (Character.digit(c, 16) == -1)
                            { // must match any IPv4 or IPv6 character
                                return false;
                            }
                        }
                    }
                }
            }
        }

        // An opening bracket without a closing one fails.
        if (hasSB && !hasEB)
        { // [ must match ]
            return false;
        }

        return true;
    }

    /**
     * 
     * @param address - address string to match
     * @param addressPattern - the address can be a name, or an IP, or it can be given as an IP network address and a network mask.
        e.g.: (IPv4 and IPv6 rules can be mixed)
        145.23.67.123/24
        [2000::567]/8
        10.34.176.0 - 10.34.188.255 matches all IPs between 10.34.176.0 and 10.34.188.255
        2221:567::/48
     * @param computeHost - if it's a name and computeHost = true then we will try to make a reverse DNS
     * @return 
     * @throws Exception 
     * @throws UnknownHostException 
     */
    public static boolean matchAddress(String address, String addressPattern, boolean computeHost) throws UnknownHostException, Exception
    {
        // Matches an address against one pattern: a name or IP (wildcards allowed), an "start -
        // end" range, or "network/bits" or "network/mask". Both sides are resolved through
        // InetAddress, which can mean DNS lookups. Null arguments give false, and a bad mask
        // throws.
        if (address == null || addressPattern == null)
        {
            return false;
        }

        boolean result = false;

        InetAddress inetAddress = null;
        // The address is resolved first, so a name is compared by its IP text; an unresolvable
        // address throws UnknownHostException to the caller.
        inetAddress = InetAddress.getByName(address);
        String ipAddressString = inetAddress.getHostAddress();

        int index = 0;

        // if the pattern is not a network (no '/'), check ranges, names and IPs
        index = addressPattern.indexOf('/');
        if (index == -1)
        {
            String hostName = null;
            if (computeHost)
            {
                // The reverse lookup is done only when the caller asks for it, since it can be
                // slow.
                hostName = inetAddress.getHostName(); // if the pattern is simple then we should check the name too
            }

            int rangeSeparatorPosition = addressPattern.indexOf(IP_RANGE_SEPARATOR);
            if (rangeSeparatorPosition != -1)
            {
                // we have a network range here, e.g.: 10.34.176.0 - 10.34.188.255 matches all IPs between 10.34.176.0 and 10.34.188.255
                // we need to check if we have an IP range or a name range
                String ipStart = addressPattern.substring(0, rangeSeparatorPosition).trim();
                String ipEnd = addressPattern.substring(rangeSeparatorPosition + 1, addressPattern.length()).trim();

                try
                {
                    if (couldBeIP(ipEnd) && couldBeIP(ipStart))
                    {
                        InetAddress inetStart = InetAddress.getByName(ipStart);
                        InetAddress inetEnd = InetAddress.getByName(ipEnd);                        
                        if(inetStart.toString().startsWith("/") && inetEnd.toString().startsWith("/"))
                            return IPAddress.matchByNetworkRange(ipAddressString, inetStart, inetEnd);
                    }
                }
                catch (Exception ex)
                {                   
                    // nothing
                }
            }

            // A pattern without '*' is resolved, and its IP text replaces it, so a name pattern is
            // compared in the same form as the address. Unresolvable patterns are kept as written.
            if (addressPattern.indexOf('*') == -1)
            { // If there is no wildcard character (*) used.
                try
                {
                    InetAddress inetAddressTemplate = InetAddress.getByName(addressPattern);
                    addressPattern = inetAddressTemplate.getHostAddress(); // we have to change the template to match the input
                }
                catch (UnknownHostException ex)
                {
                }
            }
            // try matching first by name, if not found then try by IP
            if(hostName != null)
                result = IPAddress.matchByName(hostName, addressPattern);
            // The host name is tried first when known, then the IP text.
            if (!result)
                result = IPAddress.matchByName(ipAddressString, addressPattern);

        }
        else
        {
            int bitsMask = 0;
            IPAddress maskIP = null;

            String networkAddr = addressPattern.substring(0, index);
            String bitsMaskString = addressPattern.substring(index + 1);

            if (networkAddr.indexOf('*') == -1)
            { // If there is no wildcard character (*) used.
                try
                {
                    InetAddress inetNetworkAddr = InetAddress.getByName(networkAddr);
                    networkAddr = inetNetworkAddr.getHostAddress(); // we have to change the template to match the input
                }
                catch (UnknownHostException ex)
                {
                }
            }

            if (bitsMaskString.indexOf(".") == -1) // cannot be an IPv4 as it cannot contain a dot
            {
                try
                {
                    bitsMask = Integer.parseInt(bitsMaskString);
                    maskIP = new IPAddress(bitsMask);
                }
                catch (NumberFormatException ex)
                {
                    throw new NumberFormatException("Invalid pattern:"+addressPattern);
                }
                catch (Exception ex)
                {
                    throw new Exception(ex.getMessage() + " : "+MuseProxyServerUtils.getStackTrace(ex));
                }
            }
            else
            {
                try
                {
                    maskIP = new IPAddress(bitsMaskString);
                }
                catch (Exception ex)
                {
                    throw new Exception("Invalid pattern:" + addressPattern);
                }
            }

            try
            {   // the checks differ regarding if we have an IPv4 or IPv6 mask
                // Containment is decided by IPAddress.checkAddressInNetwork on the normalised
                // address, network and mask texts; any failure is rethrown with its stack trace.
                result = IPAddress.checkAddressInNetwork(ipAddressString, (new IPAddress(networkAddr)).toString(), maskIP.toString());
            }
            catch (Exception ex)
            {
                throw new Exception(ex.getMessage() + " : "+MuseProxyServerUtils.getStackTrace(ex));
            }
        }
        return result;
    }
        
    /**
     * Returns the method with the given name from a class found at the given class path.
     * */
    private static Method getMethodFromMNMClass(String className, String methodName, Class[] methodParameters) throws ClassNotFoundException, SecurityException, NoSuchMethodException{
        // Looks the class up through the filter manager's class loader on every call, with no
        // caching. Null only for missing names; a missing class or method throws, which the
        // callers catch and log. getMethod finds only public methods whose parameter types match
        // exactly.
        if (className == null || methodName == null || methodName.length() == 0)
            return null;
        ICEClassLoader classLoader = MuseProxy.getFilterManager().getClassLoader();
        Class c = classLoader.loadClass(className);
        Method method = c.getMethod(methodName, methodParameters);
        return method;
    }
    
    /**
     * Extracts the serching file relative to the path in url used to search the file.
     * */
    public static String getURLFileRelativeToURLPath(String urlFile, String urlPath) {
        // Strips urlPath from the start of urlFile, ignoring case, and ensures the result starts
        // with '/'. Example: ("/Docs/a.pdf", "/docs") gives "/a.pdf". A null or empty argument
        // returns urlFile unchanged.
        if (urlFile == null || urlFile.length() == 0 || urlPath == null || urlPath.length() == 0) {
            return urlFile;
        }
        String resultURL = urlFile;
        if (startsWith(urlFile, urlPath, 0, true)) {
            resultURL = urlFile.substring(urlPath.length());
        }
        if (!resultURL.startsWith("/")) {
            resultURL = "/" + resultURL;
        }
        return resultURL;
    }
        
    /**
     * Tries to save the document to the file.
     * */
    public static boolean saveFileToDisk(File fileToSave, org.w3c.dom.Document document){
        // Same backup, write and restore sequence as twoStageSaveToDisk, with the backup in the
        // TEMPORARY_DIRECTORY option's directory and the content being the serialized XML
        // document.
        File backupFile = null;
        try{
            backupFile = File.createTempFile(fileToSave.getName() + ".", null, new File(MuseProxy.getOptions().getString("TEMPORARY_DIRECTORY")));
        }catch(IOException e1){
            backupFile = new File(MuseProxy.getOptions().getString("TEMPORARY_DIRECTORY"), fileToSave.getName() + "." + System.currentTimeMillis());
        }
        
        boolean backupSaved = false;
        if (copyFile(fileToSave, backupFile)){
            backupSaved = true;
        }
        else{
            MuseProxy.log(1, "MuseProxyServerUtils", "Cannot create the backup file " + backupFile.getName() + ".");
        }
        
        Writer bw = null;
        boolean saved = false;
        // The charset comes from the document's XML declaration, so the bytes agree with what the
        // declaration states; UTF-8 is used when it names none.
        String encoding = document.getXmlEncoding();
        if (encoding == null)
            encoding = "UTF-8";
        try{
            bw = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(fileToSave), encoding));
            bw.write(ICEXmlUtil.documentToString(document, false));
            bw.flush();
            saved = true;
        }catch (Exception e){
            MuseProxy.log(1, "MuseProxyServerUtils", "Could not save to file " + fileToSave + ": " + e.getMessage());
        }finally{
            try{
                if (bw != null)
                    bw.close(); 
            }catch(IOException e){
                MuseProxy.log(8, "MuseProxyServerUtils", "Could not close " + fileToSave + ": " + e.getMessage());
            }
        }
        
        // saved is set only after the write and flush succeed. A failure while closing is logged
        // but does not undo it.
        if (saved){
            if (!backupFile.delete()){
                MuseProxy.log(8, "MuseProxyServerUtils", "Could not delete " + backupFile.getName() + ".");
            }
        }
        else{
            MuseProxy.log(1, "MuseProxyServerUtils", "Could not save to configuration file " + fileToSave.getName() + ".");
            // writing unsuccesful; let's copy from the backup if we succeeded to create the backup.
            if (backupSaved && !copyFile(backupFile, fileToSave)){
                MuseProxy.log(1, "MuseProxyServerUtils", "Cannot restore the backup file " + backupFile.getName() + ".");
            }
        }
        return saved;
    }

    /**
     * Returns the message of the throwable or the cause.
     * */
    public static String getMessage(Throwable throwable){
        // Falls back to the direct cause's message, one level only. Null when both are null.
        String message = throwable.getMessage();
        if (message == null){
            Throwable cause = throwable.getCause();
            if (cause != null){
                String causeString = cause.getMessage();
                if (causeString != null){
                    message = causeString;
                }
            }
        }
        return message;
    }

    /**
     * Returns the localized message of the throwable or the cause.
     * */
    public static String getLocalizedMessage(Throwable throwable){
        // Same one-level fallback as getMessage, using localized messages.
        String message = throwable.getLocalizedMessage();
        if (message == null){
            Throwable cause = throwable.getCause();
            if (cause != null){
                String causeString = cause.getLocalizedMessage();
                if (causeString != null){
                    message = causeString;
                }
            }
        }
        return message;
    }

    /**
     * Encodes the left string using the MD5 encryption scheme with BASE-64 encoding. 
     * */
    public static String encodeMessageMD5B64(String toEncode){
        MessageDigest messageDigest = null;
    	try{
    	    messageDigest = MessageDigest.getInstance("MD5");
    	} catch (NoSuchAlgorithmException e){
    	    return null;
    	}
    	// The MD5 digest of the platform-default bytes is 16 bytes, which Base64 renders as 24
    	// characters. Null when MD5 is unavailable.
    	byte[] encodedStringAsBytes = messageDigest.digest(toEncode.getBytes());
    	return ICEBase64.encode(encodedStringAsBytes);
    }

    /**
     * Encodes the given string using the MD5 encryption scheme.
     * */
    public static String encodeMessageMD5(String toEncode){
        MessageDigest messageDigest = null;
        try
        {
            messageDigest = MessageDigest.getInstance("MD5");
        }
        catch(NoSuchAlgorithmException e)
        {
            return null;
        }
        byte[] encodedStringAsBytes = messageDigest.digest(toEncode.getBytes());
        StringBuffer hexString = new StringBuffer();
        for (int i=0;i<encodedStringAsBytes.length;i++)
        {
            // Each byte is printed without zero padding, so a byte below 0x10 gives one digit
            // instead of two, and the result can be shorter than 32 characters.
            hexString.append(Integer.toHexString(0xFF & encodedStringAsBytes[i]));
        }

        return hexString.toString();
    }

    /**
     * Returns the address of the local socket. It is used when the proxy is accessed externally, rather than localhost. 
     * 
     * @param socket - the socket from the Handler
     * @return - the host name if socket's IP is IPv4 or [IP], if socket's IP is IPv6
     */
    public static String getSocketConnectionLocalAddress(Socket socket, Request request) {
        
        // prefer the host used by the request, if any
        String host = null;
        // A Host header (or the navigation utilities' answer) takes precedence over the socket's
        // local address.
        if (request != null && (host = getRequestHost(request)) != null && host.length() > 0)
        {
            return host;
        }
        
        // no host found in headers, get the address from the socket
        InetAddress socketLocalAddress = socket.getLocalAddress();
        // IPv4 uses the host name, which may need a reverse lookup, plus the port. IPv6 uses the
        // bracketed literal plus the port, as in "[::1]:9797". Any other address type gives "".
        if (socketLocalAddress instanceof Inet4Address){
            return socketLocalAddress.getHostName() + ":" + socket.getLocalPort();
        }else if (socketLocalAddress instanceof Inet6Address){
            return "[" + socketLocalAddress.getHostAddress() + "]" + ":" + socket.getLocalPort();
        }
        
        return "";
    }    

    /**
     * Encrypts the toEncrypt string using the MD5 or SHA-x algorithm.
     * */
    public static String encryptString(String toEncrypt, String algorithm) throws Exception{
        // Hashes only when the algorithm is "MD5" or starts with "SHA". A null or empty algorithm,
        // or any other name, returns the input unchanged. Encoding failures are logged at level 1
        // and rethrown.
        if (toEncrypt == null || algorithm == null)
            return toEncrypt;
        if (algorithm.length() == 0) // no encryption
            return toEncrypt;
        if (!"MD5".equals(algorithm))
            if (!algorithm.startsWith("SHA"))
                return toEncrypt;
                
        try{
            return ICEPasswordUtil.encodeToString(toEncrypt, algorithm, true);
        }catch(Exception e){
            MuseProxy.getLog().log(1, "MuseProxyServerUtils", "An error occurred while trying to encode a string using the \"" + algorithm + "\" algorithm: " + getStackTrace(e));
            throw e;
        }
    }   

    /**
     * Returns the IP address of all local network interfaces.
     * 
     * @return Vector
     * @throws SocketException
     */
    public static Vector<String> getLocalIPAddresses(boolean returnLocalhost) throws SocketException {
        // Collects the address text of every address on every network interface. With
        // returnLocalhost false, loopback addresses are skipped.
        String ip;
        Vector<String> localIPAddresses = new Vector<String>();
        NetworkInterface networkInterface = null;

        Enumeration<NetworkInterface> networkInterfaces = NetworkInterface.getNetworkInterfaces();
        while(networkInterfaces.hasMoreElements())
        {
            networkInterface = networkInterfaces.nextElement();
            InetAddress inetAddress = null;
            Enumeration<InetAddress> inetAddresses = networkInterface.getInetAddresses();
            while(inetAddresses.hasMoreElements())
            {
                inetAddress = inetAddresses.nextElement();
                if (!returnLocalhost && inetAddress.isLoopbackAddress())
                    continue;

                ip = inetAddress.getHostAddress();

                localIPAddresses.add(ip);
            }
        }
        return localIPAddresses;
    }

    /**
     * Only if the current port is the default service port, we will remove the port from the url
     * 
     * @param hostPort String - host:port
     * @param proto String - protocol http or https
     * @return the originale hostPort including port if set, otherwise without port if was not set
     */
    public static String adjustPort(String hostPort, String proto)
    {
        // Sets the port in "host[:port]" to the externally published port for the protocol:
        // PORT_EXTERNAL for http, SSL_PORT_EXTERNAL for https. A default port (80 or 443) is
        // removed. Example: "proxy.example:9797" with https and SSL_PORT_EXTERNAL "443" gives
        // "proxy.example". "[::1]" with http and PORT_EXTERNAL "8080" gives "[::1]:8080".
        if (proto == null || proto.trim().length() == 0)
            return hostPort;

        String p = "";
        if (proto.equals("http"))
        {
            p = MuseProxy.getOptions().getRawString("PORT_EXTERNAL");
            if ("80".equals(p))
                p = "";
        }
        else if (proto.equals("https"))
        {
            p = MuseProxy.getOptions().getRawString("SSL_PORT_EXTERNAL");
            if ("443".equals(p))
                p = "";
        }
        // The ':' search starts at the closing bracket, so colons inside an IPv6 literal are never
        // taken as the port separator. Without brackets brInd is -1 and the search starts at 0.
        int brInd = hostPort.indexOf(']');
        int pos = hostPort.indexOf(':', brInd);
        if (pos == -1)
        {
            if (p != "")
                hostPort += ":" + p;
        }
        else
        {
            // An existing port is replaced when it differs from the published one, or removed when
            // the published one is the default.
            String op = hostPort.substring(pos + 1);
            if (!op.equals(p))
            {

                if (p == "")
                {
                    hostPort = hostPort.substring(0, pos);
                }
                else
                {
                    hostPort = hostPort.substring(0, pos + 1) + p;
                }
            }

        }
        return hostPort;
    }

    public static boolean isPortAllowed(int port, IPRule[] remotePorts)
    {
        // Rules are tried in order, and the first whose value matches the port text, as
        // RegExpUtil.match decides, settles the answer: true for an "ALLOW" rule, false for any
        // other type. No matching rule gives false; a null rule array allows every port.
        String portStr = "" + port;
        boolean code = false;
        if (remotePorts != null)
        {

            for (int i = 0; i < remotePorts.length; i++)
            {

                boolean result = false;
                boolean isAllowRule = "ALLOW".equals(remotePorts[i].getType());
                if (remotePorts[i].getValue() != null)
                {
                    result = RegExpUtil.match(portStr, remotePorts[i].getValue());
                }
                if (result)
                {
                    code = isAllowRule;
                    break;
                }
            }
        }
        else
        {
            code = true;
        }
        return code;
    }

    /**
    * Returns the protocol used to access the proxy - if available. Returns http otherwise.
    * These are the possible options available for MNM:
    * -----------------------------
    * ifHttp=[source|http]
    *
    * The proxy can be configured to use the same protocol (http or https) for any URL
    * accessed through the proxy as the one used for the main URL accessed through the proxy.
    * -----------------------------
    * ifHttps=[source|http]
    *
    * In case the proxy needs to rewrite an https URL, this setting will allow whether to use
    * the same protocol as for the main page (https) or change it to http.
    * -----------------------------
    */
    public static String adjustProtocol(String protoProxy, String protoSource, String ifHttp, String ifHttps)
    {

        // Example: proxy "https", source "http" and ifHttp "source" give "http". With any other
        // setting, or a source protocol that is neither http nor https, the proxy's protocol is
        // kept.
        if ("http".equals(protoSource))
        {
            if ("source".equals(ifHttp))
            {
                protoProxy = protoSource;
            }
        }
        else
        {
            if ("https".equals(protoSource))
            {
                if ("source".equals(ifHttps))
                {
                    protoProxy = protoSource;
                }
            }
        }
        return protoProxy;
    }

    public static String getProtocolForNavigationManagerAddress(String navigationManagerAddress) {

        // "https" when the address ends with ":" plus the SSL_PORT option, or when it has no port
        // at all and SSL_PORT is "80"; otherwise "http". Example: "proxy.example:8443" with
        // SSL_PORT "8443" gives "https".
        String result = "http";

        if (navigationManagerAddress == null)
            return result;

        if (MuseProxy.getOptions() != null) {

            String sslPortString = MuseProxy.getOptions().getRawString("SSL_PORT");

            if (sslPortString != null && sslPortString.length() > 0) {

                if (navigationManagerAddress.endsWith(":" + sslPortString)) {
                    // The address ends with the ssl port.
                    result = "https";

                } else if (navigationManagerAddress.indexOf(":") == -1 && sslPortString.equals("80")) {
                    // There is no port specification and the used ssl port is the http one, so
                    // https will be used.
                    result = "https";
                }
            }

        }

        return result;
    }

    public static String getProtocolForRequest(Request request)
    {

        // Order of precedence: the client's scheme, then the "hdrScheme" request attribute, then
        // Forwarded and X-Forwarded-Proto headers (only when TRUST_X_FORWARDED_PROTO is "true"),
        // then whether the server uses SSL. A null request or handler gives "http".
        if (request == null || request.getHandler() == null)
        {
            return "http";
        }
        String proto = null;

        // use the scheme of the client, if known
        proto = request.getClient().scheme;
        if (proto != null)
        {
            return proto;
        }

        // then the "hdrScheme" attribute
        proto = (String) request.getAttribute("hdrScheme");
        if (proto != null)
        {
            return proto;
        }

        // parse the headers - and check if we are being served with a protocol forwarded header
        if (request.containsHeaderField("Forwarded") || request.containsRemovedHeaderField("Forwarded")
            || request.containsHeaderField("X-Forwarded-Proto") || request.containsRemovedHeaderField("X-Forwarded-Proto"))
        {
            // Forwarded headers are honoured only when the option is set. Headers removed from the
            // request still count, so stripping them does not hide the client's protocol here.
            String trustStr = MuseProxy.getOptions().getRawString("TRUST_X_FORWARDED_PROTO");
            if (Boolean.valueOf(trustStr))
            {
                // we then at least look at Forwarded, and then at X-Forwarded
                int n = request.getHeaderValueCount("Forwarded");
                int m = request.getRemovedHeaderValueCount("Forwarded");
                // Each position is read from the present headers first and from the removed ones
                // when empty there. The first empty position ends the scan.
                int max = Math.max(n, m);
                try
                {
                    for (int i = 0; i < max; i++)
                    {
                        String forwarded = null;
                        if (i < n)
                        {
                            forwarded = request.getHeaderField("Forwarded", i);
                        }
                        if ((forwarded == null || forwarded.trim().length() == 0) && i < m)
                        {
                            forwarded = request.getRemovedHeaderField("Forwarded", i);
                        }
                        if (forwarded == null || forwarded.trim().length() == 0)
                        {
                            break;
                        }
                        // look up if there is a proto defined
                        int pos = forwarded.indexOf("proto");
                        if (pos > -1)
                        {
                            forwarded = forwarded.substring(pos + "proto".length());
                            if (forwarded.startsWith("=https") || forwarded.startsWith("=\"https")) 
                            {
                                proto = "https";
                                break;
                            }
                            if (forwarded.startsWith("=http") || forwarded.startsWith("=\"http"))
                            {
                                proto = "http";
                                break;
                            }
                        }
                    }
                }
                catch (Exception ex)
                {
                    // there is a problem reading the headers - continue with the next step
                }

                // fallback to X-Forwarded-Proto
                if (proto == null)
                {
                    proto = request.getHeaderField("X-Forwarded-Proto");
                    if (proto == null)
                    {
                        proto = request.getRemovedHeaderField("X-Forwarded-Proto");
                    }
                    // X-Forwarded-Proto must be exactly "http" or "https", case-sensitive; any
                    // other value is ignored.
                    if (proto != null)
                    {
                        // only http and https are accepted
                        if (!proto.equals("http") && !proto.equals("https"))
                        {
                            proto = null;
                        }
                    }
                }
            }
        }

        // Nothing usable from the client, the attribute or the headers: the server's SSL setting
        // decides.
        if (proto == null)
        {
            // if the server uses SSL, "https" is used; otherwise "http"
            if (request.getHandler().getServer().isUsingSSL())
            {
                return "https";
            }
            else
            {
                return "http";
            }
        }
        return proto;
    }

    public static boolean isHTTPRequest(Request request)
    {
        String requestProtocol = MuseProxyServerUtils.getProtocolForRequest(request);
        return "http".equals(requestProtocol);
    }

    public static String getProtocolFromHeaders(Request request)
    {
        // Header-only variant: reads only present Forwarded and X-Forwarded-Proto headers, ignores
        // the trust option and removed headers, and returns null when they give nothing.
        if(request == null)
            return null;
        String proto = null;
        // we then at least look at Forwarded, and then at X-Forwarded
        if (request.containsHeaderField("Forwarded") || request.containsHeaderField("X-Forwarded-Proto"))
        {
            int n = request.getHeaderValueCount("Forwarded");
            try
            {
                for (int i = 0; i < n; i++)
                {
                    String forwarded = null;
                    forwarded = request.getHeaderField("Forwarded", i);
                    if (forwarded == null || forwarded.trim().length() == 0)
                    {
                        break;
                    }
                    // look up if there is a proto defined
                    int pos = forwarded.indexOf("proto");
                    if (pos > -1)
                    {
                        forwarded = forwarded.substring(pos + "proto".length());
                        if (forwarded.startsWith("=https") || forwarded.startsWith("=\"https")) 
                        {
                            proto = "https";
                            break;
                        }
                        if (forwarded.startsWith("=http") || forwarded.startsWith("=\"http")) 
                        {
                            proto = "http";
                            break;
                        }
                    }
                }
            }
            catch (Exception ex)
            {
                // there is a problem reading the headers - continue with the next step
            }

            // fallback to X-Forwarded-Proto
            if (proto == null)
            {
                proto = request.getHeaderField("X-Forwarded-Proto");
                if (proto != null)
                {
                    // only http and https are accepted
                    if (!proto.equals("http") && !proto.equals("https"))
                        proto = null;
                }
            }
        }
        return proto;
    }

    /**
     * Verifies if the URL's protocol is one that the MUSE proxy can rewrite or not.
     * The URLs that can be rewritten are those that start either with "http://" or "https://".
     * */
    public static boolean isURLProtocolRewritable(String fullURL)
    {
        if (fullURL == null || fullURL.length() == 0)
        {
            return false;
        }
        if (startsWith(fullURL, HTTP_PROTOCOL, 0, true))
        {
            return true;
        }
        if (startsWith(fullURL, HTTPS_PROTOCOL, 0, true))
        {
            return true;
        }
        
        return false;
    }

	 public static boolean isHostSafe(String host)
	 {
		try
		{
			// A null host counts as safe, and only ASCII characters are checked against the table.
			if (host != null) {
				// cannot have larger host at this moment
				if (host.length() > MAX_HOST_SIZE)
					return false;

				for (int i = 0;i < host.length();i ++)
				{
					// monitor just for the ASCII range
					char ch = host.charAt(i);
					if (ch < 128)
					{
						if (unsafeHostChars[ch])
							return false;
					}
				}
			}
		}catch(Exception ex)
		 {
			return true; // make sure we return true when exception occured
			 // not to broke the normal functionality
		 }
		return true; 
	  }

	/**
	 * Only http and https targets may be reached through rewritten URLs.
	 */
	public static boolean isProtocolSafe(String protocol)
	{
		// Exact, case-sensitive comparison: "HTTP" or null is not accepted.
		return "http".equals(protocol) || "https".equals(protocol);
	}

	/**
	 * Whether the country of the address, as the IP location service gives it, is one of the
	 * country codes of the pattern (separated by ',', ';' or spaces, case ignored). False without
	 * the service or a known country.
	 */
	public static boolean matchCountry(String address, String pattern)
	{
		// lockForRead must succeed before the lookup; the finally block unlocks only on that path,
		// because a failed lock returns before the try. A null service or pattern also gives false
		// without locking.
		IPLocationService service = IPLocationServiceManager.getInstance();
		if (service == null || pattern == null || !IPLocationServiceManager.lockForRead())
		{
			return false;
		}
		try
		{
			String country = service.getCountryCode(address);
			// Example: the pattern "us; DE,fr" splits into "us", "DE" and "fr", and an address
			// located in "de" matches. A null country never matches.
			for (String code : pattern.trim().split("[,;\\s]+"))
			{
				if (code.equalsIgnoreCase(country))
				{
					return true;
				}
			}
			return false;
		}
		catch (Exception e)
		{
			return false;
		}
		finally
		{
			IPLocationServiceManager.unlockForRead();
		}
	}

	/**
	 * A request must be allowed more time than a single read and than the keep-alive wait, so
	 * REQUEST_TIMEOUT has to be greater than both READ_TIMEOUT and KEEP_ALIVE_INTERVAL.
	 */
	public static boolean validateClientTimeouts(Options options)
	{
		// Example: REQUEST_TIMEOUT 60000, READ_TIMEOUT 30000 and KEEP_ALIVE_INTERVAL 60000 fail,
		// because the request timeout must be strictly greater than both.
		long requestTimeout = options.getLong("REQUEST_TIMEOUT");
		return requestTimeout > options.getLong("READ_TIMEOUT") && requestTimeout > options.getLong("KEEP_ALIVE_INTERVAL");
	}

	/**
	 * Whether the URL may be rewritten by host (Type 3): 1 when its host carries, in front of a
	 * proxy host name (SERVER_NAMES or the Host of the request), a content type marker between the
	 * separators of its protocol ('.' for http, '-' for https); -1 when the marker stands between
	 * the separators of the other protocol; 0 otherwise.
	 */
	public static int couldBeType3(String url, Request request)
	{
		URL fullURL;
		try
		{
			fullURL = new URL(url);
		}
		catch (MalformedURLException e)
		{
			return 0;
		}
		// The configured server names are copied so the request's Host, with any ":port" removed,
		// can be added without changing the shared option list.
		List<String> proxyFQDNs = new ArrayList<String>((List<String>) MuseProxy.getOptions().get("SERVER_NAMES_SPLIT"));
		String requestHost = request == null ? null : request.getHeaderField("Host");
		if (requestHost != null)
		{
			proxyFQDNs.add(requestHost.replaceFirst(":\\d+$", ""));
		}
		String host = fullURL.getHost();
		// https hosts were encoded with changePeriods, so their marker separator is '-'; http
		// hosts use '.'.
		char separator = "https".equals(fullURL.getProtocol()) ? '-' : '.';
		char otherSeparator = separator == '.' ? '-' : '.';
		int result = 0;
		for (String proxyFQDN : proxyFQDNs)
		{
			if (proxyFQDN.isEmpty() || !host.endsWith("." + proxyFQDN))
			{
				continue;
			}
			String markers = host.substring(0, host.length() - proxyFQDN.length() - 1);
			for (char contentType : Type3CT)
			{
				if (markers.indexOf(separator + "" + contentType + separator) > 0)
				{
					return 1;
				}
				// A marker with the other protocol's separators is noted as -1, but the loop
				// continues, because a proper match for another proxy name or letter still returns
				// 1.
				if (markers.indexOf(otherSeparator + "" + contentType + otherSeparator) > 0)
				{
					result = -1;
				}
			}
		}
		return result;
	}

  public static String escapeHTML(String htmlString)
  {
    // Null or empty input is returned as is. Otherwise FreeMarker's HtmlEscape writer escapes the
    // text into the StringWriter.
    if(htmlString == null || htmlString.length() == 0)
    {
      return htmlString;
    }
    HtmlEscape he = new HtmlEscape();
    StringWriter sw = new StringWriter();
    Writer w = he.getWriter(sw, null);

    try
    {
      w.write(htmlString.toCharArray());
    } catch (IOException e)
    { //fallback
    	// Fallback when writing fails: only '<' and '>' are escaped.
    	htmlString = replace(htmlString, "<","&lt;");
      htmlString = replace(htmlString, ">","&gt;");
      return htmlString;
    }
    return sw.getBuffer().toString();
  }

    /**
     * Escapes quotes and backslashes and replaces the EOL ("\r\n", "\n", "\r") in a string, so that it can be used as valid JavaScript code.
     * @param text The containing text, that will be escaped.
     * @return The valid equivalent text.
     */
    public static String escapeForJavaScriptString(String text)
    {
        // Escapes '"' and '\' with a backslash. Each run of CR and LF characters becomes a single
        // space, or nothing when the run ends the text. Single quotes are left as they are.
        // Example: "a\r\n\nb\n" gives "a b". Any Throwable returns the input unchanged.
        try
        {
            if (text == null || text.length() == 0)
                return text;

            char currentChar = 0;
            StringBuilder result = new StringBuilder();

            for (int currentPosition = 0; currentPosition < text.length(); currentPosition++)
            {
                currentChar = text.charAt(currentPosition);
                if (currentChar == '\"')
                {
                    result.append("\\\"");
                }
                else
                {
                    if (currentChar == '\\')
                    {
                        result.append("\\\\");
                    }
                    else
                    {
                        // The inner loop moves currentPosition to the last line-break character of
                        // the run, so the outer loop resumes after the whole run.
                        if (currentChar == '\r' || currentChar == '\n')
                        {
                            int tmpIndex = currentPosition + 1;
                            for (; tmpIndex < text.length(); tmpIndex++)
                            {
                                char nextChar = text.charAt(tmpIndex);
                                if (nextChar == '\r' || nextChar == '\n')
                                {
                                    currentPosition = tmpIndex;
                                }
                                else
                                {
                                    break;
                                }
                            }
                            if (tmpIndex < text.length())
                                result.append(" ");
                        }
                        else
                        {
                            result.append(currentChar);
                        }
                    }
                }
            }
            return result.toString();
        }
        catch (Throwable th)
        {
            return text;
        }
    }

    /**
     * Replace the periods that are in the host name with '-'. If '-' occurs in the host it will be replaced with "--", so that the host can be reverted.
     * @param host the host to be modified
     * @return the host with replaced periods
     */
    public static String changePeriods(String host)
    {
        // Reversible host encoding used for https Type 3 hosts: '.' becomes '-' and '-' becomes
        // "--". Example: "my-host.example" gives "my--host-example".
        try
        {
            int n = host.length();
            StringBuilder result = new StringBuilder();

            for (int i = 0; i < n; i++)
            {
                switch (host.charAt(i))
                {
                    case '.':
                        result.append('-');
                        break;
                    case '-':
                        result.append("--");
                        break;
                    default:
                        result.append(host.charAt(i));
                }
            }

            return result.toString();
        }

        catch (StringIndexOutOfBoundsException sioobe)
        {
            MuseProxy.log(2, "MuseProxyServerUtils", "Exception while converting periods into hyphens to cope with HTTPS: " + getStackTrace(sioobe));

            return host;
        }
    }

    /**
     * Revert back the host - all '-' are replaced with '.' and all "--"s are replaced with '-'. Done to support MUSE over HTTPS.
     * @param escapedHost - the relative host
     * @return - the original host
     */
    public static String revertPeriods(String escapedHost)
    {
        // Inverse of changePeriods: "--" becomes '-' and a single '-' becomes '.'. Example:
        // "my--host-example" gives "my-host.example". Pairs are read left to right, so "---"
        // becomes "-.".
        try
        {
            int n = escapedHost.length();
            StringBuilder result = new StringBuilder();
            char ch;

            for (int i = 0; i < n; i++)
            {
                ch = escapedHost.charAt(i);
                if (ch == '-')
                {
                    if (i + 1 < n && escapedHost.charAt(i + 1) == '-')
                    {
                        result.append('-');
                        i++;
                    }
                    else
                    {
                        result.append('.');
                    }
                }
                else
                {
                    result.append(ch);
                }
            }

            return result.toString();
        }
        catch (StringIndexOutOfBoundsException siooe)
        {
            MuseProxy.log(2, "MuseProxyServerUtils", "Exception while converting hyphens into periods to cope with HTTPS: " + getStackTrace(siooe));

            return escapedHost;
        }
    }

    /**
     * Replaces parameters (in the form ${VARIABLE_NAME}) from the stringWithParameters parameter of the string based on the parameters
     * names and values from parameters. If a variable is not found, depending on the value of ifMissUseVoid if the variable will be replaced
     * with a void string (if true) or the variable will be preserved as it is (i.e. reveretd back to ${VARIABLE_NAME}).
     * @param stringWithParameters the string from which the variables are replaced
     * @param parameters parameters map (names and values) of the variable substitution. If there are no parameters only the varibales
     *                   will be replaced with whitespace or not.
     * @param ifMissUseVoid if true variables not found in the parameters map will be substituted with empty string, otherwise, they will be
     *                      left untouched.
     * @return the substituted string
     */
    public static String replaceParameters(String stringWithParameters, Map<String, String> parameters, boolean ifMissUseVoid, Function<String, String> varProcess)
    {
        // Same as the five-argument form, without reporting misses.
        return replaceParameters(stringWithParameters, parameters, ifMissUseVoid, varProcess, null);
    }

    /**
     * Replaces parameters (in the form ${VARIABLE_NAME}) from the stringWithParameters parameter of the string based on the parameters
     * names and values from parameters. If a variable is not found, depending on the value of ifMissUseVoid if the variable will be replaced
     * with a void string (if true) or the variable will be preserved as it is (i.e. reveretd back to ${VARIABLE_NAME}).
     * @param stringWithParameters the string from which the variables are replaced
     * @param parameters parameters map (names and values) of the variable substitution. If there are no parameters only the varibales
     *                   will be replaced with whitespace or not.
     * @param ifMissUseVoid if true variables not found in the parameters map will be substituted with empty string, otherwise, they will be
     *                      left untouched.
     * @param gMiss optional flag, set when values for the variables could not be found
     * @return the substituted string
     */
    public static String replaceParameters(String stringWithParameters, Map<String, String> parameters, boolean ifMissUseVoid, Function<String, String> varProcess, boolean[] gMiss){
        // gMiss[0] starts true and is ANDed with each variable's miss flag, so it ends true only
        // when every variable found was missing, when there were none, or when an early return
        // below is taken. One found variable makes it false.
        if (gMiss != null && gMiss.length > 0) {
            gMiss[0] = true;
        }
        if (stringWithParameters == null || stringWithParameters.trim().length() == 0)
            return stringWithParameters;
        // When missing variables are to be kept and there are no parameters, nothing could change,
        // so the input is returned unchanged.
        if (ifMissUseVoid == false && (parameters == null || parameters.size() == 0))
            return stringWithParameters;

        StringBuilder tmpResult = new StringBuilder();
        StringBuilder variableBuffer = new StringBuilder();

        char[] charArray = stringWithParameters.toCharArray();
        boolean continueFlag = true;

        // The scan state is: after a '$' (isVariableDollar), inside "${...}" collecting a name
        // (isVariableContent), or plain text.
        boolean isVariableDollar = false;
        boolean isVariableContent = false;

        int size = charArray.length;
        int index = -1;

        while (continueFlag)
        {
            continueFlag = false;
            index++;

            // At the end of input an unfinished "$" or "${name" is written back literally, and the
            // loop then stops because continueFlag stays false.
            if (index >= size)
            {
                // analize what was written; maybe there are unwritten chars.
                if (isVariableDollar || isVariableContent)
                {
                    if (isVariableDollar)
                        tmpResult.append("$");
                    else
                        tmpResult.append("${");

                    tmpResult.append(variableBuffer);
                }
                continue;
            }

            continueFlag = true;

            char currentCharacter = charArray[index];


            if (currentCharacter == '$' && !isVariableDollar && ! isVariableContent)
            {
                isVariableDollar = true;
                continue;
            }

            if (isVariableDollar && currentCharacter == '{')
            {
                isVariableContent = true;
                isVariableDollar = false;
                continue;
            }

            // A '$' not followed by '{' is written as "$". When the next character is also '$',
            // that second '$' is consumed too, so "$$" acts as an escape. Example: "$${A}" gives
            // "${A}" and is not substituted.
            if (isVariableDollar && currentCharacter != '{')
            { // no ${ at begining
                tmpResult.append("$");
                isVariableDollar = false;
                if (currentCharacter == '$')
                    continue;
            }

            if (isVariableContent && currentCharacter != '}')
            { // got the parameter name
                variableBuffer.append(currentCharacter);
                continue;
            }

            // On '}' the collected name is looked up, the replacement appended, and the buffer
            // cleared for the next variable. Example: "${A}-${B}" with {A=1} and ifMissUseVoid
            // false gives "1-${B}".
            if (isVariableContent && currentCharacter == '}')
            {   // got ending
                boolean[] miss = new boolean[1];
                tmpResult.append(processVariable(variableBuffer.toString(), parameters, ifMissUseVoid, varProcess, miss));
                if (gMiss != null && gMiss.length > 0)
                    gMiss[0] = gMiss[0] && miss[0];
                variableBuffer.delete(0, variableBuffer.length());
                isVariableContent = false;
                continue;
            }
            // Plain characters are copied as they are.
            tmpResult.append(currentCharacter);
            isVariableDollar = false;
            isVariableContent = false;
        }
        return tmpResult.toString();
    }
    
    private static String processVariable(String variable, Map<String, String> parameters, boolean ifMissUseVoid, Function<String, String> varProcess, boolean[] miss)
    {
        // An empty or blank name is returned as it is, so "${}" disappears and "${ }" becomes a
        // single space.
        if (variable == null || variable.trim().length() == 0)
            return variable;

        if (ifMissUseVoid == false && (parameters == null || parameters.size() == 0))
            return variable;

        String value = null;

        if (parameters != null)
            value = parameters.get(variable);
        
        // A missing value is flagged as a miss and replaced by "" or by the original "${name}",
        // depending on ifMissUseVoid.
        if (value == null)
        {
            if (miss != null && miss.length > 0)
                miss[0] = true;
            if (ifMissUseVoid)
                return "";
            else
                return "${" + variable + "}";
        }
        
        // varProcess transforms found values only, never the "" or "${name}" placeholder.
        if (varProcess != null)   
        {
            value = varProcess.apply(value);            
        }
        
        return value;
    }

    public static int getTargetConnectTimeout()
    {
        // Default 3 * 60 * 1000 = 180000 ms, three minutes. A negative TARGET_CONNECT_TIMEOUT
        // keeps the default, and 0 is accepted as set.
        int targetConnectTimeout = 3 * 60 * 1000;
        if (MuseProxy.getOptions() != null)
        {
            int tmpTimeout  = MuseProxy.getOptions().getInteger("TARGET_CONNECT_TIMEOUT");
            if (tmpTimeout >= 0)
               targetConnectTimeout = tmpTimeout;
        }
        return targetConnectTimeout;        
    }

    public static int getTargetReadTimeout()
    {
        // Same rule as the connect timeout: 180000 ms unless TARGET_READ_TIMEOUT is zero or
        // positive.
        int targetReadTimeout = 3 * 60 * 1000; 
          if (MuseProxy.getOptions() != null)
          {
              int tmpTimeout = MuseProxy.getOptions().getInteger("TARGET_READ_TIMEOUT");
              if (tmpTimeout >= 0 )
              {
                  targetReadTimeout  = tmpTimeout;
              }
          }
          return targetReadTimeout;
    }
    
    public static boolean isGzipable(Request request, Reply reply) 
    {
    	// Gzip needs all of: USE_CONTENT_ENCODING set to "true", a "gzip" token in
    	// Accept-Encoding, no Content-Encoding already on the reply, a numeric Content-Length
    	// above 0, and a Content-Type containing one of GZIP_COMPRESSIBLE_CONTENT_TYPES.
    	if (!Boolean.valueOf(MuseProxy.getOptions().getRawString("USE_CONTENT_ENCODING")))
    		return false;
    	
        boolean gzip = false;
        // The labelled block lets the token scan leave with gzip still false when the header has
        // no "gzip" token.
        accEncoding:
        {
            if (request != null)
            {
                String ae = request.getHeaderField("Accept-Encoding");
                if (ae != null)
                {
                    // Tokens are split at ',' and compared to "gzip" ignoring case but without
                    // trimming, so the whole token between commas must read exactly "gzip".
                    StringTokenizer strTok = new StringTokenizer(ae, ",");
                    do
                    {
                        if (!strTok.hasMoreTokens())
                        {
                            break accEncoding;
                        }
                    }
                    while (!strTok.nextToken().equalsIgnoreCase("gzip"));
                    gzip = true;
                }
            }
        }
        // A reply that is already encoded is never compressed again.
        if (gzip && reply != null && reply.getHeaderField("Content-Encoding") != null)
        {
            gzip = false;
        }
        // Additional check for reply Content-Length. This hdr value is expected to be greater than 0 in order to perform the gzip action.
        if (gzip)
        {
            // A missing, non-numeric or zero Content-Length turns gzip off, so chunked or empty
            // replies are sent as they are.
            if (reply.containsHeaderField("Content-Length")) 
            {
                try
                {
                    long contLength = Long.parseLong(reply.getHeaderField("Content-Length"));
                    if (contLength <= 0)
                    {
                        gzip = false;
                    }
                }
                catch (NumberFormatException nfe)
                {
                    // We do not know the content length !
                    gzip = false;
                }
            }
            else
            {
               gzip = false;
            }
        }

        
        if (gzip)
        {
            if (reply.containsHeaderField("Content-Type"))
            {
                String replyHeaderContentType = reply.getHeaderField("Content-Type").trim();

                // we will not compress any content type we don't know already to be plain text
                gzip = false;
                // Substring test, so "text/html; charset=UTF-8" matches "text/html".
                for (Iterator<String> iterator = GZIP_COMPRESSIBLE_CONTENT_TYPES.iterator(); iterator.hasNext(); )
                {
                    String type = iterator.next();
                    if (replyHeaderContentType.indexOf(type) != -1)
                    {
                        gzip = true;
                        break;
                    }
                }
            }
            else
            {
                gzip = false; // we do not know the content type
            }
        }
        return gzip;
    }

    /**
     * 
     * @param sessionID mnm session id
     * @param wma single pointer , return param
     * @return
     */
    public static WebModuleApplication.MinConfig getMinConfigBySessionID(String sessionID, WebModuleApplication[] wma) 
    {
        // Session IDs encode the application and source in base 36. Characters 0 to 1 give the
        // application code. The source code is at 2 to 3 for an eight-character ID and at 3 to 4
        // for six- or nine-character IDs. Example: "ab12xxxx" gives application 10*36+11 = 371 and
        // source 1*36+2 = 38. The configuration of that source in the application's first web
        // module is returned.
        WebModuleApplication.MinConfig minCfg = null;

        // Lengths 7 and above 9 are rejected at once, and IDs of five characters or fewer fail the
        // next test and end as null.
        if(sessionID == null || sessionID.length() == 7 || sessionID.length() > 9)
            return minCfg;
        if (sessionID != null && sessionID.trim().length() > 5) 
        {
            String appCode = sessionID.substring(0, 2);
            int appCodeInt = Integer.valueOf(appCode, 36);
            String srcCode = null;
            if (sessionID.length() == 8) 
            {
                srcCode = sessionID.substring(2, 4);
            } 
            else 
            {
                srcCode = sessionID.substring(3, 5);
            }
            int srcCodeInt = Integer.valueOf(srcCode, 36);
            WebContextApplication wca = 
                    (WebContextApplication)ApplicationsRefresher.getInstance().getContextApplicationByCode(appCodeInt);
    
            SourceData srcData = ApplicationsRefresher.getSourceInAppByCode(wca, srcCodeInt);
                    
            // An unknown source, or one without an identifier, gives null.
            if (srcData == null || srcData.getIdentifier() == null) 
            {
                return null;
            }

            try
            {
                Collection<WebModule> wmc = wca.getConfiguration().getWebModules().getWebModulesMap().values();
                // Only the first web module is consulted. A module that is not a
                // WebModuleApplication gives null. Otherwise it is reported through wma[0] when
                // the caller passed room for it.
                for (WebModule webModule : wmc)
                {
                        if(!(webModule instanceof WebModuleApplication))
                        {
                            return null;
                        }
                        if(wma != null && wma.length > 0)
                        {
                            wma[0] = (WebModuleApplication)webModule;
                        }
                        minCfg = (WebModuleApplication.MinConfig)((WebModuleApplication)webModule).getMinSrcCfg().get(srcData.getIdentifier());
                        return minCfg;
                }
            }
            catch (Throwable t)
            {
    
            }
        }
        return null;
    }

    public static boolean matchIpRules(InetAddress ipAddress, List<IPRule> ipRules, boolean computeHost)
    {
        int NOT_MATCHED = 0;
        int MATCHED_ALLOW = 1;
        int MATCHED_DENY = -1;

        int matched = NOT_MATCHED;
        boolean result;
        IPRule currentRule;
        String currentRuleType;
        String currentUserHostTemplate;
        String ipAddressString = ipAddress.getHostAddress();
        String hostName = null;
        // With computeHost the reverse lookup is done once here and reused for every rule.
        if (computeHost)
        {
            hostName = ipAddress.getHostName();
        }

        for (int i = 0; i < ipRules.size(); i++)
        {
            currentRule = (IPRule) ipRules.get(i);

            currentRuleType = currentRule.getType();

            if ("ALLOW".equals(currentRuleType))
            {
                if (matched != MATCHED_ALLOW)
                {
                    currentUserHostTemplate = currentRule.getValue();
                    if (currentUserHostTemplate != null)
                    {
                        result = false;
                        try
                        {
                            // Each rule is tried against the IP text first and then against the
                            // host name. Exceptions from matchAddress, such as a bad pattern or a
                            // failed lookup, count as no match for that rule.
                            result = matchAddress(ipAddressString, currentUserHostTemplate, computeHost);
                        }
                        catch (UnknownHostException ex)
                        {
                        }
                        catch (Exception ex)
                        {
                        }
                        if (!result && hostName != null)
                        {
                            try
                            {
                                result = matchAddress(hostName, currentUserHostTemplate, computeHost);
                            }
                            catch (UnknownHostException ex)
                            {
                            }
                            catch (Exception ex)
                            {
                            }
                        }

                        if (result)
                        {
                            matched = MATCHED_ALLOW;
                            return true;
                        }
                    }
                }
            }
            else
            {
                if ("DENY".equals(currentRuleType))
                {
                    if (matched != MATCHED_DENY)
                    {
                        currentUserHostTemplate = currentRule.getValue();
                        if (currentUserHostTemplate != null)
                        {
                            result = false;
                            try
                            {
                                result = matchAddress(ipAddressString, currentUserHostTemplate, computeHost);
                            }
                            catch (UnknownHostException ex)
                            {
                            }
                            catch (Exception ex)
                            {
                            }
                            if (!result && hostName != null)
                            {
                                try
                                {
                                    result = matchAddress(hostName, currentUserHostTemplate, computeHost);
                                }
                                catch (UnknownHostException ex)
                                {
                                }
                                catch (Exception ex)
                                {
                                }
                            }

                            if (result)
                            {
                                matched = MATCHED_DENY;
                                return false;
                            }
                        }
                    }
                }
            }
        }
        return matched == MATCHED_ALLOW;
    }

    public static String hash(String input)
    {
        try
        {
            // The MD5 digest read as an unsigned 128-bit number is written in base 36, dropping
            // leading zeros. Since 36^25 is above 2^128, the text has at most 25 characters. Any
            // failure returns the input unchanged.
            byte[] b = ICEPasswordUtil.encode(input, "MD5", false);
            BigInteger bigNr = new BigInteger(1, b); // get the constructor doing the trick to always return unsigned
            String out = bigNr.toString(36); // base 36
            return out;
        }
        catch(Exception ex)
        {
            return input;
        }
    }

    public static boolean validateHmac(String sig, String source) {
        try
        {
            // Without a configured key there is nothing to check against, so every signature
            // fails.
            String key = MuseProxy.getOptions().getRawString("AUTHENTICATION_TOKEN_KEY");
            if (key == null || key.isEmpty())
            {
                return false; // no key, no test
            }

            String sigAlgo = MuseProxy.getOptions().getRawString("AUTHENTICATION_TOKEN_ALGO");
            if (sigAlgo == null || sigAlgo.isEmpty())
            {
                sigAlgo = "HmacSHA256";
            }

            // The signature is compared without regard to case against the HMAC of source, with
            // the configured algorithm (HmacSHA256 by default). A null sig or any other exception
            // gives false.
            String computedSig = MuseProxyUtils.hmac(source, key, sigAlgo);
            if (!sig.equalsIgnoreCase(computedSig))
            {
                return false;
            }
            return true;

        }
        catch (Throwable e)
        {
            return false;
        }

    }

    public static boolean validateEntireType1Hmac(String sig, String url)
    {
        try
        {
            // sig is "<begin>.<length>.<hmac>", with begin and length in hex. The HMAC is computed
            // over url with that range removed. Example: "1a.2c.<hmac>" cuts 44 characters
            // starting at index 26. Any parse or range error gives false. The range may hold only
            // the signature parameter and its separator.
            String seg[] = sig.split("\\.", 3);
            if (seg == null|| seg.length != 3 || seg[0] == null || seg[1] == null || seg[2] == null)
            {
                return false;
            }
            int begin = Integer.valueOf(seg[0], 16);
            int len = Integer.valueOf(seg[1], 16);
            // Indexes outside the URL make substring throw, which the Throwable catch turns into
            // false.
            String source = url.substring(0, begin) + url.substring(begin + len);
            String cut = url.substring(begin, begin + len);
            String sigMarker = Constants.getProperty("SIGNATURE_PARAMETER") + "=" + sig;
            // The removed range must contain "signatureName=sig" and nothing else except '&' and
            // '?'. A range that also swallows another parameter fails, so no other part of the URL
            // can be left out of the HMAC.
            if (cut.indexOf(sigMarker) == -1 || !cut.replace(sigMarker, "").replace("&", "").replace("?", "").isEmpty())
            {
                return false;
            }

            String key = MuseProxy.getOptions().getRawString("AUTHENTICATION_TOKEN_KEY");
            if (key == null || key.isEmpty())
            {
                return false; // no key, no test
            }

            String sigAlgo = MuseProxy.getOptions().getRawString("AUTHENTICATION_TOKEN_ALGO");
            if (sigAlgo == null || sigAlgo.isEmpty())
            {
                sigAlgo = "HmacSHA256";
            }

            // Only the third segment is the HMAC; the range segments are checked through the cut
            // above, not by the hash.
            String computedSig = MuseProxyUtils.hmac(source, key, sigAlgo);
            if (!seg[2].equalsIgnoreCase(computedSig))
            {
                return false;
            }
            return true;

        }
        catch (Throwable e)
        {
            return false;
        }

    }

    /**
     * If there is a secondary cookie configuration and the request is of https protocol while the location is an http URL, we'll set the ResendHTTPCookie attribute
     * 
     * @param location
     * @param webModule
     */
    public static void setResendCookieIfNeeded(String location, WebModule webModule)
    {
        // Resolves the request the web module handles and applies the rule below; a null module
        // does nothing.
        if(webModule != null)
        {
            setResendCookieIfNeeded(location, webModule.getHandledRequest());
        }
    }
    public static void setResendCookieIfNeeded(String location, Request request)
    {
        try
        {
            if (location != null && location.startsWith("http://"))
            {

                if ("https".equals(MuseProxyServerUtils.getProtocolForRequest(request)))
                {
                    if (SecondaryCookieConfig.getInstance() != null)
                    {
                        request.setAttribute("ResendHTTPCookie", "true");
                    }
                }
            }
        }
        catch (Exception ex)
        {
        }

    }

    /**
     * Prints timings and sample results of several helpers above to standard output, and returns
     * right after the URL query example below.
     */
    public static void main(String args[]) throws UnknownHostException, Exception
	{

		// test performance for string interning
		try
		{
			String val = "ALLOW";
			int cnt = 0;
			long st1 = System.nanoTime();
			for (int i = 0;i < 1000000;i ++)
			{	
				if ( "ALLOW".equals(val))
					cnt ++;
			}
			long en1 = System.nanoTime();
			System.out.println(en1 - st1);
		System.out.println( isHostSafe("adasa"));
		long st = System.nanoTime();
		System.out.println(isHostSafe("adasa"));
		System.out.println( isHostSafe("ada.sa"));
		System.out.println( isHostSafe("ada.s(alert"));
		System.out.println( isHostSafe("127.8.9.3"));
		System.out.println( isHostSafe("300<script>.8.9.3"));
		System.out.println( isHostSafe("www.alert).com"));
		System.out.println( isHostSafe("www.vendor.\"example"));
		System.out.println( isHostSafe("www.site.examplelon'g"));
        System.out.println( isHostSafe("[203.0.113.167]"));
        System.out.println( isHostSafe("localhostlocalhostlocalhostlocalhostlocalhostlocalhostlocalhostlocalhostlocalhostlocalhostlocalhostlocalhostlocalhostlocalhostlocalhostlocalhostlocalhostlocalhostlocalhostlocalhostlocalhostlocalhostlocalhostlocalhostlocalhostlocalhostlocalhostlocalhostlocalhostlocalhostlocalhostlocalhost"));
		long en = System.nanoTime();
		System.out.println("took:" +  (en - st));
		URL testUrl = new URL("http://<script>alert</script>");
		System.out.println(testUrl);

		System.out.println(escapeHTML("http'\"<://>"));
		HashMap hm = new java.util.HashMap();
		// Times unrewriteURLFromType1 on a path-style URL that has no query, so every call returns
		// the URL unchanged with an empty map.
		MuseProxyServerUtils.unrewriteURLFromType1("http://host1.example/MuseProxyID=1103/MuseSessionID=000020t/MuseProtocol=http/MuseHost=www.site.example/MusePath/", hm, null);
		long nst = System.currentTimeMillis();
		for (int i = 0;i < 10000;i ++)
		{
			MuseProxyServerUtils.unrewriteURLFromType1("http://host1.example/MuseProxyID=1103/MuseSessionID=000020t/MuseProtocol=http/MuseHost=www.site.example/MusePath/", hm, null);
		}
		long nd = System.currentTimeMillis();
		System.out.println("took:" + (nd - nst));
		System.out.print(">");
		for (int i = 33;i < 128;i ++)
		{
			System.out.print( ((char)i) );
		}
		System.out.println("<");
		System.out.println( MuseProxyUtils.URIUtils.browserLikeEncodeURI("x=&aici%:=\"'<>"));
		System.out.println( MuseProxyUtils.URIUtils.browserLikeEncodeURI("a=suro\uD801\uDC37gate~"+"\u007f"+"b&c=%25%22spa\u0499&tiu =d"));
		System.out.println( MuseProxyUtils.URIUtils.browserLikeEncodeURI(" .%^[]"));
		System.out.println( MuseProxyUtils.URIUtils.browserLikeEncodeURI("$opensearch=water&.pc=ekb&.pid=ekbkids&.ts=1553259164&.sig=SIGNATURE_PLACEHOLDER%3D"));
		testUrl = new URL("http://demo.example:9797?MuseTinyURLID=53cbc992b8a2e01677460122c8a6d3&MuseHost=[3ffe:2a00:100:7031::1]&MuseProxyID=p1&MuseProxyAuthenticationToken=AUTH_TOKEN_PLACEHOLDER&MusePath=%2F");
			System.out.println("test path" + testUrl.getPath() + "<");
			

		}
		catch (MalformedURLException e7) {
			e7.printStackTrace();
		}

		StringBuilder sbd = new StringBuilder("abc");
		sbd.insert(sbd.length(), "def");
		System.out.println("sbd=" +sbd);

		HashMap museParameters = new HashMap();
		String nativeSiteURL = MuseProxyServerUtils.unrewriteURLFromType1("http://host1.example:9797/com/soldetix/?MuseProtocol=http&MuseHost=www.site.example&MuseProxyID=1103&MuseProxyAuthenticationToken=AUTH_TOKEN_PLACEHOLDER&MuseNavigationManagerMode=*&MusePath=%2F", museParameters, null);
		long aa = System.currentTimeMillis();
		for(int i=0; i< 1000; i++)
		{
			museParameters = new HashMap();
			nativeSiteURL = MuseProxyServerUtils.unrewriteURLFromType1("http://host1.example:9797/com/soldetix/?MuseProtocol=http&MuseHost=www.site.example&x=y&z=t&m=9&x=y&z=t&m=9&MuseProxyID=1103&MuseProxyAuthenticationToken=AUTH_TOKEN_PLACEHOLDER&MuseNavigationManagerMode=*&MusePath=%2F", museParameters, null);
		}
		long bb = System.currentTimeMillis();
		System.out.println("nativeSiteURL=" + nativeSiteURL);
		System.out.println("time =" +(bb-aa));
            try {
                    String input = "https://www.uptodate.com/contents/search?the=one&a=two#simple";
                    if (input != null) {
                            URL asUrl = new URL(input);
                            if ("www.uptodate.com".equals(asUrl.getHost())) {
                                    String hash = asUrl.getRef();
                                    if (hash != null) {
                                            input = input.substring(0, input.length() - hash.length() - 1); // -1 for '#'
                                    }
                                    char sep = '?';
                                    if (asUrl.getQuery() !=null) {
                                            sep = '&';
                                    }
                                    input += sep + "unid=unidVal&srcsys=srcsysVal";
                                    if (hash != null) {
                                            input += '#' + hash;
                                    }

                            }
                    }
                    System.out.println("input=" + input + "<");
                    return;
                    } catch (MalformedURLException e) {
                            e.printStackTrace();
                    }

		System.out.println("www2.site.example".hashCode());
		String input = "www.site.example";
		try {
			ICEPasswordUtil.encode("zzzzz", "MD5", false);
		} catch (NoSuchAlgorithmException e5) {
			e5.printStackTrace();
		} catch (UnsupportedEncodingException e5) {
			e5.printStackTrace();
		}
		long start1 = System.nanoTime();
		for (int i = 0;i < 10;i ++)
		{
			try {
				byte[] b = ICEPasswordUtil.encode(input, "MD5", false);
				BigInteger bigNr = new BigInteger(1, b); // get the constructor doing the trick to always return unsigned
				String out = bigNr.toString(36); // base 36
				System.out.println("out=" +out);
			} catch (Exception e4) {
				e4.printStackTrace();
			}
		}
		long end1 = System.nanoTime();
		System.out.println("took:" + (end1 - start1 ));

		System.out.println( matchRewritingPatterns(null, "http://example.com", "*, exclude:*.example.com"));

		long start = System.nanoTime();
		for (int i = 0;i < 1000000;i ++)
		{
			try {
				decodePath.apply("/muse%3Bx=5%2Flogon/pdf/Muse%20Proxy.pdf");
			} catch (Exception e3) {
				e3.printStackTrace();
			}
		}
		long end = System.nanoTime();
		System.out.println("Took: " + (end - start ));

		java.util.List<String> list = split("include:www.site.example/a,b;, exclude:me", ",");
		for(String string : list) {
			System.out.println("string:" + string);
		}
		System.out.println("%" + couldBeIP("[20f2:cb00:7101::cb00:7101%11]"));
		System.out.println("vendor.example" + couldBeIP("www.vendor.example"));
		System.out.println("[2000::" + couldBeIP("[2000::]]"));
		System.out.println("2000:cb00:7101::cb00:7101 " +  couldBeIP("2000:cb00:7101::cb00:7101"));
		System.out.println(couldBeIP("123.4"));
		System.out.println(couldBeIP("123.4"));
		System.out.println(couldBeIP("[123.4]"));


		System.out.println(MuseProxyServerUtils.matchAddress("192.168.0.1","::192.168.0.1",false));
        System.out.println(matchAddress("2000:cb00:7101::cb00:7101", "2000:cb00::/32", false));
        System.out.println(matchAddress("[20f2:cb00:7101::cb00:7101%11]", "[2000::]/8", false));

        String[] ranges=new String[]{"[2002:cb00:7101::cb00:7101]-[2002:ffff:203::4]","203.0.113.1-203.0.113.254","10.34.176.0-10.34.188.255","203.0.113.10-203.0.113.20"};
        String[][] ipsToCheck=new String[][]{{"203.0.113.167"},{"203.0.113.1","203.0.113.254","203.0.113.204","203.0.113.253"}, {"10.34.176.0","10.34.188.255","10.34.185.255","10.34.189.252"},{"203.0.113.10","203.0.113.20","203.0.113.15","203.0.113.25"}};
        for(int i=0; i< ranges.length; i++)
        {
            for(int j=0; j< ipsToCheck[i].length; j++)
            {
                String range = ranges[i];
                String ipToCheck = ipsToCheck[i][j];
                int pos = range.indexOf(IP_RANGE_SEPARATOR);
                 String ipStart = range.substring(0, pos).trim();
                 String ipEnd = range.substring(pos + 1, range.length()).trim();
            }
                System.out.println("\n");
        }

        InetAddress inetAddress = null;
        inetAddress = InetAddress.getByName("203.0.113.100");
            System.out.println("toString()"+inetAddress.toString());
            String ipAddressString = new IPAddress(inetAddress).toString();
            System.out.println("ipAddressString:"+ipAddressString);
            System.out.println("direct ipAddressString:"+inetAddress.getHostAddress());
    }

}
