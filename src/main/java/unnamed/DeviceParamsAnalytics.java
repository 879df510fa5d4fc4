/*
 * Every public logging entry point funnels into track. track appends a timestamped Entry to a
 * bounded in-memory list, then forwards the event to the subclass's trackEvent. Use-case and
 * event-source calls first build a parameter map with step and param keys. The list is guarded by
 * this object's monitor and copied for getEntries, so readers get a snapshot. Subclasses supply
 * trackEvent and the start and stop hooks that init and release call.
 */
package unnamed;

import android.content.Context;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Base of the analytics loggers that report to a tracker: every call ends in trackEvent, and the
 * activity start and stop reach the tracker through init and release. The latest events are kept
 * as the log entries of the crash reports and the debug info.
 */
public abstract class DeviceParamsAnalytics implements AnalyticsLogger, CrashListener.LogProvider {

    static final String USE_CASE_STEP_KEY = "step";
    static final String USE_CASE_PARAM_KEY = "param";
    /** How many of the latest events are kept. */
    static final int MAX_ENTRIES = 100;

    /**
     * Oldest first. track drops the head once the size passes MAX_ENTRIES, so at most 100 entries
     * remain.
     */
    private final LinkedList<Entry> mEntries = new LinkedList<>();

    /** One event as it was reported: its time, name and parameters. */
    static class Entry implements CrashListener.LogEntry {
        private final long mTime;
        private final String mEventId;
        private final Map<String, String> mParams;

        Entry(long time, String eventId, Map<String, String> params) {
            mTime = time;
            mEventId = eventId;
            // The map is kept by reference, so later changes the caller makes to it show up in
            // this entry.
            mParams = params;
        }

        @Override
        public String toString() {
            // A new SimpleDateFormat is made per call, so no instance is shared between threads;
            // the US locale fixes the digits and separators.
            return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US).format(new Date(mTime)) + " " + mEventId + " " + mParams;
        }
    }

    public abstract void trackEvent(String eventId, Map<String, String> params);

    public abstract void onStart(Context context);

    public abstract void onStop(Context context);

    @Override
    public void logEvent(String eventName, Map<String, String> dimensions) {
        track(eventName, dimensions);
    }

    @Override
    public void log(String eventName, Map<String, String> dimensions) {
        track(eventName, dimensions);
    }

    @Override
    public void logUseCase(AnalyticsEventSource useCaseStep, String param) {
        // The event name is the use-case name; the step name and param go into the map under the
        // step and param keys.
        track(useCaseStep.getUseCaseName(), useCaseParams(useCaseStep, param));
    }

    @Override
    public void logEvent(AnalyticsEventSource useCaseStep, String param) {
        track(useCaseStep.getUseCaseName(), useCaseParams(useCaseStep, param));
    }

    @Override
    public void logEventSource(AnalyticsEventSource eventSource, String eventName) {
        Map<String, String> params = new HashMap<>();
        // Only the step is recorded here, with no param key.
        params.put(USE_CASE_STEP_KEY, eventSource.getStepName());
        track(eventName, params);
    }

    @Override
    public void init(Context context) {
        onStart(context);
    }

    @Override
    public void release(Context context) {
        onStop(context);
    }

    @Override
    public synchronized List<? extends CrashListener.LogEntry> getEntries() {
        return new ArrayList<>(mEntries);
    }

    private void track(String eventId, Map<String, String> params) {
        // Only the list update holds the lock; trackEvent is called outside it, so a slow tracker
        // does not block getEntries.
        synchronized (this) {
            mEntries.add(new Entry(System.currentTimeMillis(), eventId, params));
            // Example: the 101st event makes the size 101, so the first entry is removed and 100
            // remain.
            if (mEntries.size() > MAX_ENTRIES) {
                mEntries.removeFirst();
            }
        }
        trackEvent(eventId, params);
    }

    private static Map<String, String> useCaseParams(AnalyticsEventSource useCaseStep, String param) {
        Map<String, String> params = new HashMap<>();
        params.put(USE_CASE_STEP_KEY, useCaseStep.getStepName());
        // A null param is stored as a null value, which HashMap allows.
        params.put(USE_CASE_PARAM_KEY, param);
        return params;
    }
}
