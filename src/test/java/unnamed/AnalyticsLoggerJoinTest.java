/*
 * Checks that a context carrying an analytics logger hands out that same logger through every
 * lookup entry, and that the logger's logging and lifecycle calls land in the tracker hooks a
 * subclass can override. RecordingAnalytics replaces those hooks with lists and counters, and
 * LoggerContext is the Context the lookups are given; each test builds its own recorder, so no
 * state passes between tests.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.ContextWrapper;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Test;

import ru.pelraro.mailapp.analytics.MailListUseCase;
import ru.pelraro.mailapp.analytics.MailViewUseCase;

public class AnalyticsLoggerJoinTest {

    /** Records what reaches the tracker. */
    static class RecordingAnalytics extends DeviceParamsAnalytics {
        /**
         * events and params grow in step, one entry per trackEvent call, so the same index in both
         * describes one tracked event.
         */
        final List<String> events = new ArrayList<>();
        final List<Map<String, String>> params = new ArrayList<>();
        int starts;
        int stops;

        /**
         * Replaces the real tracker, so the test sees exactly the id and parameter map that each
         * logging method builds.
         */
        @Override
        public void trackEvent(String eventId, Map<String, String> eventParams) {
            events.add(eventId);
            params.add(eventParams);
        }

        @Override
        public void onStart(Context context) {
            starts++;
        }

        @Override
        public void onStop(Context context) {
            stops++;
        }
    }

    /**
     * The base context is null, so only the getAnalyticsLogger lookup may be used on it; any
     * Context call that delegates to the base would reach the missing base.
     */
    static class LoggerContext extends ContextWrapper implements HasAnalyticsLogger {
        private final AnalyticsLogger logger;

        LoggerContext(AnalyticsLogger logger) {
            super(null);
            this.logger = logger;
        }

        @Override
        public AnalyticsLogger getAnalyticsLogger() {
            return logger;
        }
    }

    @Test
    public void everyProviderEntryHandsOutTheContextsLogger() {
        RecordingAnalytics analytics = new RecordingAnalytics();
        Context context = new LoggerContext(analytics);
        // Asked twice to show that a repeated lookup keeps returning the context's own logger, not
        // a new one.
        assertSame(analytics, AnalyticsLoggerProvider.getAnalyticsLogger(context));
        assertSame(analytics, AnalyticsLoggerProvider.getAnalyticsLogger(context));
        assertSame(analytics, AnalyticsLoggerProvider.getInstance(context));
        assertSame(analytics, AnalyticsLoggerProvider.getLogger(context));
        assertSame(analytics, AnalyticsLoggerProvider.from(context));
        assertSame(analytics, AnalyticsLoggerProvider.get(context));
        assertSame(analytics, AnalyticsLogger.from(context));
    }

    @Test
    public void eventsAndUseCaseStepsReachTheTracker() {
        RecordingAnalytics analytics = new RecordingAnalytics();
        analytics.logEvent("Settings_About_View", new java.util.HashMap<String, String>());
        analytics.log("Sign_Out_Action", new java.util.HashMap<String, String>());
        analytics.logUseCase(MailListUseCase.SPLASHSCREEN_ONCREATE, "");
        analytics.logEvent(MailViewUseCase.CONTENT_IS_APPEARED, "42");

        assertEquals("Settings_About_View", analytics.events.get(0));
        assertEquals("Sign_Out_Action", analytics.events.get(1));
        // Index 2 comes from logUseCase: the event id is the use case's group name and the enum
        // constant's name goes in under "step"; the empty extra value is not checked.
        assertEquals("MailList_UseCase", analytics.events.get(2));
        assertEquals("SPLASHSCREEN_ONCREATE", analytics.params.get(2).get("step"));
        assertEquals("MailView_UseCase", analytics.events.get(3));
        assertEquals("CONTENT_IS_APPEARED", analytics.params.get(3).get("step"));
        // The string given with a step ends up under "param".
        assertEquals("42", analytics.params.get(3).get("param"));
    }

    @Test
    public void initAndReleaseStartAndStopTheTracker() {
        RecordingAnalytics analytics = new RecordingAnalytics();
        Context context = new LoggerContext(analytics);
        // init must call onStart exactly once and release must call onStop exactly once; the
        // single combined assertion needs both counts to match.
        analytics.init(context);
        analytics.release(context);
        assertTrue(analytics.starts == 1 && analytics.stops == 1);
    }
}
