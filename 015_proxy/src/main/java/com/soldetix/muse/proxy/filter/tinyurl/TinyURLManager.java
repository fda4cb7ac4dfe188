/*
 * Creates, finds and expires TinyURLs. parseRequest passes a request body to createTinyURL, which
 * decodes the URL and POST_DATA fields, writes a TinyURLContextWithoutUID to disk, keys it in a
 * concurrent map by a random hex ID and builds the short link. Expiry is enforced only in
 * getURLContext: on each lookup, and once for every entry during init. The file counters change
 * only through the synchronized onCreateCacheFile and onRemoveCacheFile.
 */
package com.soldetix.muse.proxy.filter.tinyurl;

import com.soldetix.muse.proxy.Constants;
import com.soldetix.muse.proxy.core.MuseProxy;
import com.soldetix.muse.proxy.core.Request;
import com.soldetix.muse.proxy.util.MuseProxyServerUtils;

import java.io.File;
import java.io.Serializable;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Keeps the TinyURLs: short URLs that stand for a long rewritten URL and its POST data, stored in
 * files under WEB_TINY_URLS_DIRECTORY. A TinyURL expires WEB_TINY_URLS_TIMEOUT milliseconds after
 * it was last used. The manager is persisted between runs.
 *
 * The request form of a TinyURL is "URL=<url>[&POST_DATA=<data>]", both values URL-encoded;
 * the TinyURL itself is "<host>/?<TinyURL ID marker>=<id>&<host marker>=<host of the URL>".
 */
public class TinyURLManager implements Serializable
{
	private static final long serialVersionUID = 1L;

	/**
	 * URLs longer than this are shortened even without POST data.
	 */
	public static final int MAX_URL_LENGTH = 2048;

	private static final SecureRandom RANDOM = new SecureRandom();

	/**
	 * ConcurrentHashMap lets lookups, removals and new entries come from different connections
	 * without the instance lock. It accepts no null keys or values.
	 */
	private Map<String, TinyURLContext> urlContexts = new ConcurrentHashMap<String, TinyURLContext>();

	/**
	 * The number and total size of the TinyURL files on disk.
	 */
	private long cacheFilesNumber = 0;
	private long cacheFilesSize = 0;

	/**
	 * Creates the TinyURLs directory and drops the TinyURLs that expired while the proxy was down.
	 */
	public void init()
	{
		new File(MuseProxy.getOptions().getString("WEB_TINY_URLS_DIRECTORY")).mkdirs();
		// Loops over a snapshot of the IDs, so removals made by getURLContext, or entries added
		// meanwhile, do not disturb the loop.
		for (String id : new ArrayList<String>(urlContexts.keySet()))
		{
			// The result is ignored; the call is made only for its side effect of dropping expired
			// entries together with their files.
			getURLContext(id);
		}
	}

	/**
	 * True when the URL needs a TinyURL: it has POST data or it is too long for a link.
	 */
	public static boolean isTinyURLSuitable(String url, String postParameters)
	{
		// Example: a 2048-character URL without POST data gives false and a 2049-character one
		// gives true. Any non-empty POST data gives true, and a null URL with no data gives false.
		return (postParameters != null && postParameters.length() > 0) || (url != null && url.length() > MAX_URL_LENGTH);
	}

	public static StringBuffer createTinyURLPostString(String url, String postParameters)
	{
		StringBuffer postString = new StringBuffer();
		postString.append("URL=").append(URLEncoder.encode(url, java.nio.charset.StandardCharsets.UTF_8));
		if (postParameters != null && postParameters.length() > 0)
		{
			postString.append("&POST_DATA=").append(URLEncoder.encode(postParameters, java.nio.charset.StandardCharsets.UTF_8));
		}
		return postString;
	}

	/**
	 * Stores the URL and POST data of the request form and returns the TinyURL on the given host.
	 */
	public String createTinyURL(String postString, String nonProxyHost, String protocol) throws Exception
	{
		Map<String, String> fields = new HashMap<String, String>();
		// A null body becomes a single empty field. Fields with no '=', or with an empty name (the
		// '=' at index 0), are skipped, and a repeated name keeps its last value.
		for (String field : (postString == null ? "" : postString).split("&"))
		{
			int equals = field.indexOf('=');
			if (equals > 0)
			{
				// URLDecoder turns '+' back into a space, matching how URLEncoder encoded spaces
				// in createTinyURLPostString.
				fields.put(field.substring(0, equals), URLDecoder.decode(field.substring(equals + 1), "UTF-8"));
			}
		}
		String url = fields.get("URL");
		if (url == null || url.length() == 0)
		{
			// A body without a non-empty URL field throws before any ID is generated or any file
			// is written.
			throw new Exception("The TinyURL request does not contain a URL.");
		}

		// Twelve random bytes, each printed as two lowercase hex digits, give a 24-character ID. A
		// byte of -1 prints as "ff" because the formatter treats a byte as unsigned.
		byte[] idBytes = new byte[12];
		RANDOM.nextBytes(idBytes);
		StringBuilder id = new StringBuilder();
		for (byte idByte : idBytes)
		{
			id.append(String.format("%02x", idByte));
		}

		TinyURLContext urlContext = new TinyURLContextWithoutUID(id.toString());
		urlContext.setURL(url);
		urlContext.setPostData(fields.get("POST_DATA"));
		// If writeToDisk throws, the ID is never put in the map, so lookups cannot find a context
		// whose write failed.
		urlContext.writeToDisk();
		urlContexts.put(id.toString(), urlContext);

		HashMap<String, String> markers = new HashMap<String, String>();
		// Only the host marker is taken from the rewritten URL. When the URL carries none, the
		// link holds just the ID.
		MuseProxyServerUtils.unrewriteURLFromType1(url, markers, null);
		String hostMarker = Constants.getProperty("MUSE_HOST_KEYWORD");
		String tinyURL = nonProxyHost + "/?" + Constants.getProperty("TINYURL_ID_PARAMETER") + "=" + id;
		if (markers.get(hostMarker) != null)
		{
			tinyURL += "&" + hostMarker + "=" + markers.get(hostMarker);
		}
		return tinyURL;
	}

	/**
	 * Creates a TinyURL from the body of a POST request to the TinyURL generator, on the host the
	 * request was sent to, and returns it.
	 */
	public String parseRequest(Request request) throws Exception
	{
		String protocol = MuseProxyServerUtils.getProtocolForRequest(request);
		// The link is built on the Host header this request arrived with, prefixed with the
		// protocol the request used.
		return createTinyURL(request.getData(), protocol + "://" + request.getHeaderField("Host"), protocol);
	}

	/**
	 * The TinyURL with the given ID, or null when it is unknown or expired; an expired one is
	 * removed with its file.
	 */
	public TinyURLContext getURLContext(String id)
	{
		if (id == null)
		{
			return null;
		}
		TinyURLContext urlContext = urlContexts.get(id);
		if (urlContext == null)
		{
			return null;
		}
		// Age is measured from the last access, and this method does not refresh it. With a
		// timeout of 60000, a context last used 60001 ms ago is dropped, while one used exactly
		// 60000 ms ago is kept.
		if (System.currentTimeMillis() - urlContext.getLastAccessedTime() > MuseProxy.getOptions().getLong("WEB_TINY_URLS_TIMEOUT"))
		{
			// The entry leaves the map before cleanup, so other lookups stop returning it while
			// its resources are released.
			urlContexts.remove(id);
			urlContext.cleanup();
			return null;
		}
		return urlContext;
	}

	public synchronized void onCreateCacheFile(long length)
	{
		// Synchronized so the count and the total size always change together.
		cacheFilesNumber++;
		cacheFilesSize += length;
	}

	public synchronized void onRemoveCacheFile(long length)
	{
		// The totals stay right only if the length passed here equals the one reported when the
		// file was created.
		cacheFilesNumber--;
		cacheFilesSize -= length;
	}
}
