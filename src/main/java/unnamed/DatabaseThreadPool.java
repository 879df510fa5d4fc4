/*
 * Thread pool that logs finished loggable commands as a Database_Event only when they ran longer
 * than one second. The base pool stores the event name and duration, then calls fillEventParams,
 * which this class fills with timing, network class and device age before merging the command's
 * own parameters.
 */
package unnamed;

import android.content.Context;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import ru.pelraro.analytics.Analytics;

public class DatabaseThreadPool extends EventLoggingThreadPool {

    public DatabaseThreadPool(Context context, int corePoolSize, int maximumPoolSize, long keepAliveTime, TimeUnit unit, BlockingQueue<Runnable> workQueue, String namePrefix) {
        super(context, corePoolSize, maximumPoolSize, keepAliveTime, unit, workQueue, namePrefix);
    }

    @Override
    @Analytics
    protected void fillEventParams(Map<String, String> eventLog) {
        super.fillEventParams(eventLog);
        Context context = getAppContext();
        Map<String, String> params = new LinkedHashMap<>();
        params.put("database_name", String.valueOf(getEventName()));
        // The time value is what NetworkMetrics.measure returns for the duration, and the event is
        // dropped when its shouldSkip is true.
        NetworkMetrics metrics = new NetworkMetrics("10");
        params.put("time", String.valueOf(metrics.measure(getDuration())));
        boolean skipByMetrics = metrics.shouldSkip();
        params.put("Network class", String.valueOf(getNetworkClass()));
        params.put("Device Age", String.valueOf(getDeviceAge()));
        // Command-supplied parameters go in last, so a command key such as time replaces the value
        // computed above.
        params.putAll(eventLog);
        if (!(context instanceof DetachedContext) && !skipByMetrics) {
            AnalyticsLoggerProvider.getAnalyticsLogger(context).logEvent("Database_Event", params);
        }
    }

    @Override
    protected boolean shouldReport() {
        // Strictly greater, so a task taking exactly 1000 ms is not reported.
        return getDuration() > 1000L;
    }

}
