package com.soldetix.ice.util;

import java.util.Hashtable;
import java.util.TimeZone;

/**
 * Holds the session state codes and shared format constants. The private constructor means it is
 * never instantiated.
 */
public class ICEConstants
{

	/**
	 *  Copyright
	 */
	public static final String COPYRIGHT = "Copyright (c) 1998-2022 Example Software Co. All Rights Reserved.";

	//session states
	/**
	 * client is connected and the interface is still running
	 */
	public static final int RUNNING = 0;

	/**
	 * user log off by press a logoff button in client or with logoff parameter in URL; default response parameter
	 */
	public static final int LOGOFF = 1;

	/**
	 * IdleTimer ends execution (think the session is not used)
	 */
	public static final int TIMEOUT_ICE = 10;

	/**
	 * PageTimer ends execution (think the bridge wait too long because session has no user)
	 */
	public static final int TIMEOUT_BRIDGE = 11;

	/**
	 * PageTimer ends execution (think the browser session had timed out)
	 */
	public static final int TIMEOUT_BROWSER = 12;

	/**
	 * the client has abruptly closed his connection
	 */
	public static final int CLIENT_CONNECTION_CLOSE = 20;

	/**
	 * the user(or application) forced the session to close
	 */
	public static final int FORCED_STOP = 30;

	/**
	 * internal use only (for default parameters)
	 */
	public static final int UNKNOWN = 80;

	/**
	 * Internal use only (for default parameters).
	 * This is set: when the engine (CatalogServlet) creation failed and when starting
	 */
	public static final int ERROR = 90;

	/**
	 * The separator that splits the elements of the session/user identifier.
	 */
	public static final String IDENTIFIER_SEPARATOR = "-";

	/**
	 * The date format used.
	 */
	public static final String DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ss'Z'";

	/**
	 * The GMT timezone.
	 */
	public static TimeZone timeZoneGMT = TimeZone.getTimeZone("GMT");

	public static final String DEFAULT_DATA_MODEL = "default";

	/**
	 * Maps each session state code to its name. It is filled once by the static block below and
	 * only read after that.
	 */
	private static final Hashtable<Integer,String> mapSessionStateToString = new Hashtable();

	/**
	 * Every session state constant must be registered here, or sessionStateToString returns null
	 * for it.
	 */
	static
	{
		mapSessionStateToString.put(RUNNING, "RUNNING");
		mapSessionStateToString.put(LOGOFF, "LOGOFF");
		mapSessionStateToString.put(TIMEOUT_ICE, "TIMEOUT_ICE");
		mapSessionStateToString.put(TIMEOUT_BRIDGE, "TIMEOUT_BRIDGE");
		mapSessionStateToString.put(TIMEOUT_BROWSER, "TIMEOUT_BROWSER");
		mapSessionStateToString.put(CLIENT_CONNECTION_CLOSE, "CLIENT_CONNECTION_CLOSE");
		mapSessionStateToString.put(FORCED_STOP, "FORCED_STOP");
		mapSessionStateToString.put(UNKNOWN, "UNKNOWN");
		mapSessionStateToString.put(ERROR, "ERROR");
	}

	/**
	 * Used for debug and display purposes.
	 * 
	 * @param sessionState - one of
	 * 		RUNNING, LOGOFF, CLIENT_CONNECTION_CLOSE, FORCED_STOP,
	 * 		TIMEOUT_ICE, TIMEOUT_BRIDGE, TIMEOUT_BROWSER, ERROR, UNKNOWN
	 * @return the String equivalent of the session state or null
	 */
	public static String sessionStateToString(final int sessionState)
	{
		// A code that was never registered, such as 2, yields null rather than an exception.
		// Integer keys compare by value, so a freshly boxed key finds the entry.
		return mapSessionStateToString.get(new Integer(sessionState));
	}

	/**
	 * This class cannot be instantiated.
	 */
	private ICEConstants()
	{
		//nothing to do
	}

}
