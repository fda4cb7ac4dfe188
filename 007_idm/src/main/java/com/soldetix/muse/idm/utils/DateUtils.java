/*
 * Checks whether strings parse as ISO or pattern-based dates, and converts date values to a text
 * form or to a UTC local date. The three canParse methods share one shape: they try a parse,
 * return true on success, and log and return false on a parse error or null input instead of
 * throwing. The conversion methods turn a null argument into null or an empty Optional rather than
 * failing.
 */
package com.soldetix.muse.idm.utils;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.Date;
import java.util.Objects;
import java.util.Optional;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public final class DateUtils {
    private final static Logger log = LogManager.getLogger(DateUtils.class);
    public static final int NUMBER_OF_DAYS_UNTIL_ABOUT_TO_EXPIRY = 30;
    /**
     * Formats to whole seconds with no fraction and no offset, so any nanoseconds in the value are
     * dropped.
     */
    private static final DateTimeFormatter ISO_DATE_TIME_NO_OFFSET_FORMATTER = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss");

    public static boolean canParseIsoDate(String dateString) {
        boolean result = false;
        try {
            // ISO_DATE also accepts an optional offset suffix, so a date with or without an offset
            // returns true.
            DateTimeFormatter.ISO_DATE.parse(dateString);
            result = true;
        } catch (DateTimeParseException | NullPointerException ignored) {
            log.error("Failed to parse date using ISO standard {}.", dateString, ignored);
        }
        return result;
    }

    public static boolean canParseIsoDateTime(String dateString) {
        boolean result = false;
        try {
            DateTimeFormatter.ISO_DATE_TIME.parse(dateString);
            result = true;
        } catch (DateTimeParseException | NullPointerException ignored) {
            log.error("Failed to parse date time using ISO standard {}.", dateString, ignored);
        }
        return result;
    }

    public static boolean canParseDate(String dateString, String pattern) {
        boolean result = false;
        try {
            // An invalid pattern makes ofPattern throw IllegalArgumentException, which this catch
            // does not cover, so that exception reaches the caller.
            DateTimeFormatter.ofPattern(pattern).parse(dateString);
            result = true;
        } catch (DateTimeParseException | NullPointerException ignored) {
            log.error("Failed to parse date using {} standard {}.", pattern, dateString, ignored);
        }
        return result;
    }

    public static String toIsoDateTimeNoOffset(LocalDateTime localDateTime) {
        if(Objects.isNull(localDateTime)) {
            return null;
        }
        return ISO_DATE_TIME_NO_OFFSET_FORMATTER.format(localDateTime);
    }

    public static Optional<LocalDate> toLocalDateUTC(Date date) {
        if(Objects.isNull(date)) {
            return Optional.empty();
        }
        // Reads the instant in UTC, so the resulting day does not depend on the JVM's default time
        // zone.
        LocalDate dateToLocalDateTimeUTC = date.toInstant()
                .atZone(ZoneOffset.UTC)
                .toLocalDate();
        return Optional.of(dateToLocalDateTimeUTC);
    }

    private DateUtils() {
        throw new IllegalStateException();
    }
}
