package com.pelnemex.common.date;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Times in milliseconds to text and back, in the device's time zone.
 */
public class DateFormatter {
    public static final String DATE_TIME = "yyyy-MM-dd HH:mm:ss";
    public static final String DATE = "yyyy-MM-dd";

    /**
     * A null pattern gives DATE_TIME, e.g. 0 in UTC is "1970-01-01 00:00:00".
     */
    public static String format(long millis, String pattern) {
        // A new SimpleDateFormat is made for each call because one instance cannot be shared
        // between threads. Locale.US keeps the digits ASCII on any device.
        return new SimpleDateFormat(pattern == null ? DATE_TIME : pattern, Locale.US).format(new Date(millis));
    }

    public static String formatDate(long millis) {
        return format(millis, DATE);
    }

    public static String formatDateTime(long millis) {
        return format(millis, DATE_TIME);
    }

    /**
     * Hours appear only when there are any: 65000 gives "01:05", 3725000 gives "1:02:05".
     */
    public static String formatDuration(long millis) {
        // Part seconds are dropped, so 1999 gives "00:01".
        long seconds = millis / 1000;
        long hours = seconds / 3600;
        if (hours > 0) {
            return String.format(Locale.US, "%d:%02d:%02d", hours, seconds / 60 % 60, seconds % 60);
        }
        return String.format(Locale.US, "%02d:%02d", seconds / 60, seconds % 60);
    }

    /**
     * Returns the milliseconds of the text read with pattern, or 0 when it does not match.
     */
    public static long parse(String text, String pattern) {
        try {
            // Null text or pattern also gives 0, which is the same as midnight 1970-01-01 UTC.
            // Trailing text is ignored, so "2024-05-01x" read with DATE still parses.
            return new SimpleDateFormat(pattern, Locale.US).parse(text).getTime();
        } catch (ParseException | NullPointerException e) {
            return 0L;
        }
    }

    /**
     * Today's date as "yyyy-MM-dd", the name of the day's log folder.
     */
    public static String today() {
        return format(System.currentTimeMillis(), DATE);
    }
}
