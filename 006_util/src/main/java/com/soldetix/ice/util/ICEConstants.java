/*
 * Holds shared session-state codes, a date pattern and a GMT time zone, and maps each state code
 * to its name. The static block fills the lookup table once, when the class loads, so
 * sessionStateToString works from the first call.
 */
package com.soldetix.ice.util;

import java.util.Hashtable;
import java.util.TimeZone;

public class ICEConstants
{

    public static final String COPYRIGHT = "Copyright (c) 1998-2021 Sample Vendor Ltd. All Rights Reserved.";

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
     * The Z is quoted as a literal, so a formatter writes the letter Z, not an offset; the zone
     * must be set separately.
     */
    public static final String DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ss'Z'";

	public static TimeZone timeZoneGMT = java.util.TimeZone.getTimeZone("GMT");


	public static final String DEFAULT_DATA_MODEL = "default";

    private static final Hashtable<Integer, String> mapSessionStateToString;

	static
	{
		mapSessionStateToString = new Hashtable<Integer, String>();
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
	 * Private, so the class cannot be instantiated.
	 */
	private ICEConstants()
	{
		
	}

	/**
	 * Returns null for any code without an entry, for example 5.
	 */
	public static String sessionStateToString(int sessionState)
	{
		return mapSessionStateToString.get(sessionState);
	}
}
