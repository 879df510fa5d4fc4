/*
 * Formats only: turns a Date into an ISO 8601 string in the default time zone; nothing here
 * parses.
 */
package ru.pelraro.util.log.logger.utils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Formats dates as ISO 8601 with milliseconds and the zone offset, e.g.
 * 2017-03-05T14:02:11.042+0300.
 */
public class ISO8601DateParser {

    /**
     * Z writes the offset without a colon, as in +0300.
     */
    private static final String PATTERN = "yyyy-MM-dd'T'HH:mm:ss.SSSZ";

    private ISO8601DateParser() {
    }

    public static String toString(Date date) {
        // SimpleDateFormat is not thread safe, so each call takes its own
        return new SimpleDateFormat(PATTERN, Locale.US).format(date);
    }
}
