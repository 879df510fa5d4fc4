/*
 * A lazily created singleton that places a timestamp against cached start-of-today and
 * start-of-year boundaries, then formats it with a SimpleDateFormat from a per-pattern cache.
 * getInstance recomputes the boundaries once a full day has passed since the cached midnight.
 * refresh and clearCache handle outside changes of time zone or locale. Every formatter handed out
 * is a clone, so callers never share one SimpleDateFormat instance.
 */
package unnamed;

import android.content.Context;
import android.text.format.DateFormat;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Formats message dates the way the lists and the message view show them: the time for today,
 * day and month for this year, and the full date for older ones.
 */
public class DateFormatter {

    private static DateFormatter sInstance;

    private final Map<String, SimpleDateFormat> mFormats = new HashMap<>();
    /**
     * Midnight today in the default time zone, in epoch milliseconds; "today" is the half-open
     * range from here to 24 hours later.
     */
    private long mStartOfToday;
    /**
     * Midnight on January 1 of the current year, in epoch milliseconds.
     */
    private long mStartOfYear;

    private DateFormatter() {
        computeBoundaries();
    }

    public static synchronized DateFormatter getInstance() {
        if (sInstance == null) {
            sInstance = new DateFormatter();
        }
        // Checked on every access, so a long-lived instance does not keep treating yesterday's
        // times as today.
        sInstance.refreshIfDayChanged();
        return sInstance;
    }

    /**
     * Drops the formats made for the old time zone or locale.
     */
    public static synchronized void clearCache() {
        if (sInstance != null) {
            synchronized (sInstance.mFormats) {
                sInstance.mFormats.clear();
            }
        }
    }

    /**
     * Recomputes today and this year, e.g. after the time zone changed.
     */
    public static synchronized void refresh() {
        if (sInstance != null) {
            sInstance.computeBoundaries();
        }
    }

    /**
     * The full date and time, for headers of forwarded mail.
     */
    public static String format(long date) {
        // Unlike the instance methods, this uses no cache and formats with the JVM's default
        // locale, a long date style and a short time style.
        return java.text.DateFormat.getDateTimeInstance(java.text.DateFormat.LONG, java.text.DateFormat.SHORT)
                .format(new Date(date));
    }

    /**
     * For the message view: the date, when not today, and the time.
     */
    public String format(long date, Context context) {
        String time = formatter(timePattern(context)).format(new Date(date));
        // Example: with today starting at 1,700,000,000,000 ms, the date 1,700,050,000,000 lies
        // inside [start, start + 86,400,000) and gets only the time. A date one millisecond before
        // start falls through to the day part.
        if (date >= mStartOfToday && date < mStartOfToday + 24L * 60 * 60 * 1000) {
            return time;
        }
        // Dates before January 1 of this year get the year added, e.g. "5 March 2021, 14:30"
        // versus "5 March, 14:30" for this year.
        String day = date >= mStartOfYear ? formatter("d MMMM").format(new Date(date))
                : formatter("d MMMM yyyy").format(new Date(date));
        return day + ", " + time;
    }

    /**
     * For lists: the time for today, day and month for this year, else the short date.
     */
    public String formatDate(long date, Context context) {
        if (date >= mStartOfToday && date < mStartOfToday + 24L * 60 * 60 * 1000) {
            return formatter(timePattern(context)).format(new Date(date));
        }
        if (date >= mStartOfYear) {
            return formatter("d MMM").format(new Date(date));
        }
        // Anything older than this year gets a two-digit year, so 5 March 2021 becomes 05.03.21.
        return formatter("dd.MM.yy").format(new Date(date));
    }

    private static String timePattern(Context context) {
        return DateFormat.is24HourFormat(context) ? "HH:mm" : "h:mm a";
    }

    private SimpleDateFormat formatter(String pattern) {
        synchronized (mFormats) {
            SimpleDateFormat format = mFormats.get(pattern);
            if (format == null) {
                // Created with the locale current at the pattern's first use; after a locale
                // change, clearCache must run before new formats are made.
                format = new SimpleDateFormat(pattern, Locale.getDefault());
                mFormats.put(pattern, format);
            }
            // SimpleDateFormat is not thread safe; callers on other threads get a copy
            return (SimpleDateFormat) format.clone();
        }
    }

    private void refreshIfDayChanged() {
        // Compares against the cached midnight plus 24 hours, so the first call after midnight
        // triggers a recompute.
        if (System.currentTimeMillis() >= mStartOfToday + 24L * 60 * 60 * 1000) {
            computeBoundaries();
        }
    }

    private synchronized void computeBoundaries() {
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        mStartOfToday = calendar.getTimeInMillis();
        // The time fields are already zeroed, so setting DAY_OF_YEAR to 1 moves the same calendar
        // to midnight on January 1.
        calendar.set(Calendar.DAY_OF_YEAR, 1);
        mStartOfYear = calendar.getTimeInMillis();
    }
}
