/*
 * Logging pool for network requests. Every finished loggable command is reported as a
 * Network_Request_Event, since shouldReport keeps the base default. Commands whose class carries
 * @TrackedRequest are also counted in a ConcurrentRequestCounter while they run: incremented
 * before execution and decremented after. Event parameters match the database pool, but use
 * request_name.
 */
package unnamed;

import android.content.Context;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import ru.pelraro.analytics.Analytics;
import ru.pelraro.mailbox.serverapi.request.ControllableFutureTask;

public class NetworkRequestThreadPool extends EventLoggingThreadPool {

    /**
     * Taken from ConcurrentRequestCounter.getInstance() when the pool is constructed.
     */
    private final ConcurrentRequestCounter mCounter = ConcurrentRequestCounter.getInstance();

    public NetworkRequestThreadPool(Context context, int corePoolSize, int maximumPoolSize, long keepAliveTime, TimeUnit unit, BlockingQueue<Runnable> workQueue, String namePrefix) {
        super(context, corePoolSize, maximumPoolSize, keepAliveTime, unit, workQueue, namePrefix);
    }

    @Override
    @Analytics
    protected void fillEventParams(Map<String, String> eventLog) {
        super.fillEventParams(eventLog);
        Context context = getAppContext();
        Map<String, String> params = new LinkedHashMap<>();
        params.put("request_name", String.valueOf(getEventName()));
        NetworkMetrics networkMetrics = new NetworkMetrics("100");
        // The time value is what NetworkMetrics.measure returns, and the event is dropped when its
        // shouldSkip is true.
        params.put("time", String.valueOf(networkMetrics.measure(getDuration())));
        boolean skipByMetrics = networkMetrics.shouldSkip();
        params.put("Network class", String.valueOf(getNetworkClass()));
        params.put("Device Age", String.valueOf(getDeviceAge()));
        // Command parameters go in last and replace any computed value with the same key.
        params.putAll(eventLog);
        if (!(context instanceof DetachedContext) && !skipByMetrics) {
            AnalyticsLoggerProvider.getAnalyticsLogger(context).logEvent("Network_Request_Event", params);
        }
    }

    @Override
    protected void beforeExecute(Thread t, Runnable r) {
        if (r instanceof ControllableFutureTask && isTracked((ControllableFutureTask) r)) {
            // The increment happens before super.beforeExecute stamps the start time.
            mCounter.increment();
        }
        super.beforeExecute(t, r);
    }

    @Override
    protected void afterExecute(Runnable r, Throwable t) {
        if (r instanceof ControllableFutureTask && isTracked((ControllableFutureTask) r)) {
            // The decrement happens before the base afterExecute logs, so the count has already
            // dropped while the event is filled.
            mCounter.decrement();
        }
        super.afterExecute(r, t);
    }

    private boolean isTracked(ControllableFutureTask<?> r) {
        // Checks the annotation on the wrapped command's runtime class, not on the task.
        return r.getCommand().getClass().getAnnotation(TrackedRequest.class) != null;
    }

}
