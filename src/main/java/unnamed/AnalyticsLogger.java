package unnamed;

import android.content.Context;

import java.util.Map;

/**
 * Event logging with an init/release pair tied to a context.
 */
public interface AnalyticsLogger {
    void logEvent(String eventName, Map<String, String> dimensions);

    /**
     * Same as logEvent; used where an error or action is reported.
     */
    void log(String eventName, Map<String, String> dimensions);

    /**
     * Reports that a step of a use case is reached, with one parameter of it (e.g. the message id).
     */
    void logUseCase(AnalyticsEventSource useCaseStep, String param);

    void logEvent(AnalyticsEventSource useCaseStep, String param);

    void logEventSource(AnalyticsEventSource eventSource, String eventName);

    void init(Context context);

    void release(Context context);

    static AnalyticsLogger from(Context context) {
        return AnalyticsLoggerProvider.getAnalyticsLogger(context);
    }

    static AnalyticsLogger getAnalyticsLogger(Context context) {
        return AnalyticsLoggerProvider.getAnalyticsLogger(context);
    }
}
