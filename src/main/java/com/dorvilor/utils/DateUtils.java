package com.dorvilor.utils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Date text in the SDK's wire format, the same one DateTypeAdapter writes.
 */
public final class DateUtils {

    /** The pattern of every date the SDK writes, always in UTC. */
    public static final String DATE_FORMAT = "yyyy-MM-dd HH:mm:ss zzz";

    private DateUtils() {
    }

    /**
     * Formats a date in UTC as "yyyy-MM-dd HH:mm:ss zzz", for example "2024-05-01 13:45:00 UTC".
     *
     * @param date the date to format
     * @return the formatted text
     */
    public static String format(Date date) {
        // SimpleDateFormat is not thread-safe, so each call makes its own.
        SimpleDateFormat format = new SimpleDateFormat(DATE_FORMAT, Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(date);
    }
}
