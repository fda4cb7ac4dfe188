/*
 * Formats and parses dates with a new SimpleDateFormat for each call, so no formatter is shared
 * between threads, and compares timestamps without their milliseconds. The caller supplies the
 * time zone, as an object or an identifier. The only exception is the ISO-style string, which uses
 * the JVM default zone.
 */
package com.soldetix.muse.proxy.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Date formatting and parsing with explicit patterns, locales and time zones.
 */
public class MuseProxyDateUtils {

    public static final String UTC_TIMEZONE_IDENTIFIER = "UTC";

    public static final TimeZone UTC_TIMEZONE = TimeZone.getTimeZone(UTC_TIMEZONE_IDENTIFIER);

    /**
     * How the first of two dates compares with the second.
     */
    public enum DateComparisonResult {
        FIRST_IS_GREATER,
        ARE_EQUAL,
        SECOND_IS_GREATER
    }

    /**
     * Compares two timestamps to the whole second.
     */
    public static DateComparisonResult compareDatesAsTimestampsWithoutMilliseconds(long first, long second) {
        // Integer division truncates, so 1999 and 1500 both give second 1 and compare equal, while
        // 999 and 1000 give 0 and 1.
        long firstSeconds = first / 1000;
        long secondSeconds = second / 1000;
        if (firstSeconds == secondSeconds) {
            return DateComparisonResult.ARE_EQUAL;
        }
        return firstSeconds > secondSeconds ? DateComparisonResult.FIRST_IS_GREATER : DateComparisonResult.SECOND_IS_GREATER;
    }

    public static String formatDate(Date date, String pattern, TimeZone timeZone) {
        // Locale.US keeps month and day names in English whatever the JVM default locale is.
        SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
        format.setTimeZone(timeZone);
        return format.format(date);
    }

    public static String getDateString(long time, String pattern, Locale locale, String timeZone) {
        SimpleDateFormat format = new SimpleDateFormat(pattern, locale);
        // TimeZone.getTimeZone returns GMT for an identifier it does not recognize, rather than
        // failing.
        format.setTimeZone(TimeZone.getTimeZone(timeZone));
        return format.format(new Date(time));
    }

    public static String getDateString(Long time, String pattern, Locale locale, String timeZone) {
        // A null time gives a null string instead of failing on unboxing.
        return time == null ? null : getDateString(time.longValue(), pattern, locale, timeZone);
    }

    /**
     * The parsed date, or null when the text does not match the pattern.
     */
    public static Date getDateFromString(String text, String pattern, Locale locale, String timeZone) {
        SimpleDateFormat format = new SimpleDateFormat(pattern, locale);
        format.setTimeZone(TimeZone.getTimeZone(timeZone));
        // Strict parsing rejects out-of-range fields, such as month 13, instead of rolling them
        // over.
        format.setLenient(false);
        try {
            return format.parse(text);
        } catch (ParseException e) {
            return null;
        }
    }

    /**
     * Local date and time as "yyyy-MM-dd'T'HH:mm:ss.SSS".
     */
    public static String getISO8601Date(long time) {
        // No zone offset is written, so the text only makes sense together with the JVM's default
        // time zone.
        return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS").format(new Date(time));
    }
}
