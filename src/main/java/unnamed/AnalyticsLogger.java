package unnamed;

import android.content.Context;

import java.util.Map;

/**
 * Event logging with an init/release pair tied to a context.
 */
public interface AnalyticsLogger {
    void logEvent(String eventName, Map<String, String> dimensions);

    void logEventSource(AnalyticsEventSource eventSource, String eventName);

    void init(Context context);

    void release(Context context);
}
