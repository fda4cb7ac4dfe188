/*
 * Defines shared constants: integer session-state codes, an identifier separator, a UTC timestamp
 * pattern with its GMT zone, and a default data model name. A static lookup, filled once when the
 * class loads, turns a state code back into its constant name.
 */
package com.soldetix.ice.util;

import java.util.Hashtable;
import java.util.TimeZone;

public class ICEConstants {

	public static final String COPYRIGHT = "Copyright (c) 1998-2018 Example Vendor, Inc. All Rights Reserved.";
	
	/**
	 * Session-state codes are grouped by tens: timeouts in the 10s, connection close at 20, forced
	 * stop at 30.
	 */
	public static final int RUNNING = 0;
	public static final int LOGOFF = 1;
	public static final int TIMEOUT_ICE = 10;
	public static final int TIMEOUT_BRIDGE = 11;
	public static final int TIMEOUT_BROWSER = 12;
	public static final int CLIENT_CONNECTION_CLOSE = 20;
	public static final int FORCED_STOP = 30;
	public static final int UNKNOWN = 80;
	public static final int ERROR = 90;
	
	public static final String IDENTIFIER_SEPARATOR = "-";
	/**
	 * The 'Z' is a quoted literal, so the timestamp is only true UTC when formatted with
	 * timeZoneGMT.
	 */
	public static final String DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ss'Z'";

	public static TimeZone timeZoneGMT = TimeZone.getTimeZone("GMT");

	public static final String DEFAULT_DATA_MODEL = "default";

	private static final Hashtable<Integer , String> mapSessionStateToString;

	static {
		mapSessionStateToString = new Hashtable<Integer , String>();
		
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

	public static String sessionStateToString(int sessionState) {
		// The int is autoboxed to an Integer key, and a code with no entry, such as 2, yields
		// null.
		return mapSessionStateToString.get(sessionState);
	}

	/**
	 * A private constructor means the class is never instantiated.
	 */
	private ICEConstants() {
	}
}
