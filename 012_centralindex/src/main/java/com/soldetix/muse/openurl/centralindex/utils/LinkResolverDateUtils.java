package com.soldetix.muse.openurl.centralindex.utils;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.time.DateUtils;

public class LinkResolverDateUtils {

	private String mongoDateFormats;
	

	/**
	 * mongoDateFormats is a semicolon-separated list of parse patterns, e.g. "yyyy;yyyy-MM".
	 */
	public LinkResolverDateUtils(String mongoDateFormats) {
		super();
		this.mongoDateFormats = mongoDateFormats;
	}
	
	/**
	 * This method is used to format a date stored in a string 
	 * in one of the configured mongo date formats to the pattern indicated by pattern
	 * @param dateStr
	 * @param pattern
	 * @return the formatted date, or dateStr when it cannot be parsed
	 */
	public  String formatStringDate(String dateStr, String pattern){
		if(StringUtils.isEmpty(dateStr)){
			return null;
		}
		if(StringUtils.isEmpty(pattern)){
			return dateStr;
		}
		// Patterns are tried in list order, and the whole of dateStr must match one. If none
		// matches, dateStr is returned unchanged. Example: "2022-11" with pattern yyyy-MM-dd gives
		// "2022-11-01".
		String [] formats = StringUtils.split(mongoDateFormats, ";");
		String formatedDate = dateStr;
		try {
			Date date = DateUtils.parseDate(dateStr, formats);
			DateFormat formatter = new SimpleDateFormat(pattern);
	        formatedDate = formatter.format(date);
		} catch (ParseException e) {
			// nothing to do.
		}		
		return formatedDate;
	}
	
	public static void main(String[] args) {
		LinkResolverDateUtils dateUtils = new LinkResolverDateUtils("yyyy;yyyy-MM;yyyy-MM-dd;yyyy-MM-dd'T'hh:mm:ss'Z'");
		System.out.println(dateUtils.formatStringDate("2022-11", "yyyy-MM-dd'T'hh:mm:ss'Z'"));
	}
}
