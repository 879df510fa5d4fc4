/*
 * Resolves the AnalyticsLogger for a Context: the context itself if it implements
 * HasAnalyticsLogger, else its application context, else one shared no-op logger. The remaining
 * static methods are aliases of that lookup, and a null context fails with NullPointerException.
 */
package unnamed;

import android.content.Context;

public class AnalyticsLoggerProvider {
    /**
     * Returned for every context that supplies no logger of its own.
     */
    private static AnalyticsLogger fallbackLogger = new NoOpAnalyticsLogger();

    public static AnalyticsLogger getAnalyticsLogger(final Context context) {
        if (context instanceof HasAnalyticsLogger) {
            return ((HasAnalyticsLogger) context).getAnalyticsLogger();
        } else if (context.getApplicationContext() instanceof HasAnalyticsLogger) {
            return ((HasAnalyticsLogger) context.getApplicationContext()).getAnalyticsLogger();
        } else {
            return fallbackLogger;
        }
    }

    public static AnalyticsLogger getInstance(final Context context) {
        return getAnalyticsLogger(context);
    }

    public static AnalyticsLogger getLogger(final Context context) {
        return getAnalyticsLogger(context);
    }

    public static AnalyticsLogger from(final Context context) {
        return getAnalyticsLogger(context);
    }

    public static AnalyticsLogger get(final Context context) {
        return getAnalyticsLogger(context);
    }
}
