/*
 * Implements every AnalyticsLogger method with an empty body, so events are dropped;
 * AnalyticsLoggerProvider returns it for contexts that supply no logger of their own.
 */
package unnamed;

import android.content.Context;

import java.util.Map;

public class NoOpAnalyticsLogger implements AnalyticsLogger {
    @Override
    public void logEvent(String eventName, Map<String, String> dimensions) {
    }

    @Override
    public void log(String eventName, Map<String, String> dimensions) {
    }

    @Override
    public void logUseCase(AnalyticsEventSource useCaseStep, String param) {
    }

    @Override
    public void logEvent(AnalyticsEventSource useCaseStep, String param) {
    }

    @Override
    public void logEventSource(AnalyticsEventSource eventSource, String eventName) {
    }

    @Override
    public void init(Context context) {
    }

    @Override
    public void release(Context context) {
    }
}
