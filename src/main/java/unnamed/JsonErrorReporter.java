/*
 * Lazily created singleton that logs an AdJsonReceive_Error event with status wrongformat on each
 * report, skipped for a DetachedContext. It carries no ad identity, so every report it sends is
 * the same.
 */
package unnamed;

import android.content.Context;

import java.util.LinkedHashMap;
import java.util.Map;

import ru.pelraro.analytics.Analytics;

public class JsonErrorReporter implements AdReporter {

    private static JsonErrorReporter sInstance = null;

    public static JsonErrorReporter getInstance() {
        // Locking on the class ensures concurrent first callers all receive one instance.
        synchronized (JsonErrorReporter.class) {
            if (sInstance == null) {
                sInstance = new JsonErrorReporter();
            }
        }
        return sInstance;
    }

    private JsonErrorReporter() {
    }

    @Override
    @Analytics
    public void report(Context context) {
        Map<String, String> eventLog = new LinkedHashMap<>();
        eventLog.put("status", String.valueOf("wrongformat"));
        if (!(context instanceof DetachedContext)) {
            AnalyticsLoggerProvider.getAnalyticsLogger(context).logEvent("AdJsonReceive_Error", eventLog);
        }
    }
}
