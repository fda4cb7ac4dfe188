/*
 * Key names for the structured statistics entries that the A-to-Z search writes. APPLICATION_ID
 * and CLIENT_NAME also name the session attributes those values are read from.
 */
package com.soldetix.muse.openurl.centralindex.constants;

/**
 * Statstics Constants
 */
public class StatisticsConstants {
    
	public static final String CLIENT_IP = "clientIP";
	
	public static final String CLIENT_NAME = "clientName";
	
	public static final String APPLICATION_ID = "applicationID";
	
	public static final String LOG_ENTRY_TYPE = "logEntryType";
	
	public static final String LOG_ENTRY_CODE = "logEntryCode";
	
	public static final String QUERY_PARAMETERS = "queryParameters";
	
	public static final String RECORDS_NO = "recordsNo";
	
	public static final String EXTERNAL_LINK = "externlLink";
}
