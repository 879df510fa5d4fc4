package unnamed;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

/**
 * Base of the analytics loggers that report to a tracker: every call ends in trackEvent, and the
 * activity start and stop reach the tracker through init and release.
 */
public abstract class DeviceParamsAnalytics implements AnalyticsLogger {

    static final String USE_CASE_STEP_KEY = "step";
    static final String USE_CASE_PARAM_KEY = "param";

    public abstract void trackEvent(String eventId, Map<String, String> params);

    public abstract void onStart(Context context);

    public abstract void onStop(Context context);

    @Override
    public void logEvent(String eventName, Map<String, String> dimensions) {
        trackEvent(eventName, dimensions);
    }

    @Override
    public void log(String eventName, Map<String, String> dimensions) {
        trackEvent(eventName, dimensions);
    }

    @Override
    public void logUseCase(AnalyticsEventSource useCaseStep, String param) {
        trackEvent(useCaseStep.getUseCaseName(), useCaseParams(useCaseStep, param));
    }

    @Override
    public void logEvent(AnalyticsEventSource useCaseStep, String param) {
        trackEvent(useCaseStep.getUseCaseName(), useCaseParams(useCaseStep, param));
    }

    @Override
    public void logEventSource(AnalyticsEventSource eventSource, String eventName) {
        Map<String, String> params = new HashMap<>();
        params.put(USE_CASE_STEP_KEY, eventSource.getStepName());
        trackEvent(eventName, params);
    }

    @Override
    public void init(Context context) {
        onStart(context);
    }

    @Override
    public void release(Context context) {
        onStop(context);
    }

    private static Map<String, String> useCaseParams(AnalyticsEventSource useCaseStep, String param) {
        Map<String, String> params = new HashMap<>();
        params.put(USE_CASE_STEP_KEY, useCaseStep.getStepName());
        params.put(USE_CASE_PARAM_KEY, param);
        return params;
    }
}
