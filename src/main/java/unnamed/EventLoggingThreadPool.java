/*
 * ThreadPoolExecutor that names its threads from a prefix and times ControllableFutureTask runs
 * for subclasses to log. beforeExecute stamps the start time. afterExecute stamps the finish time
 * and, when the task's command is an EventLoggableCommand, stores its event name and duration,
 * then consults shouldReport and fillEventParams. Subclasses override those two hooks. eventName
 * and duration are pool-wide fields that each finishing command overwrites just before the hooks
 * read them.
 */
package unnamed;

import android.content.Context;

import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import ru.pelraro.mailbox.content.ConnectionClassManagerWrapper;
import ru.pelraro.mailbox.serverapi.request.ControllableFutureTask;

public class EventLoggingThreadPool extends ThreadPoolExecutor{

    private String eventName;
    private long duration;
    private final Context mAppContext;

    public EventLoggingThreadPool(Context context, int corePoolSize, int maximumPoolSize, long keepAliveTime, TimeUnit unit, BlockingQueue<Runnable> workQueue, String namePrefix) {
        super(corePoolSize, maximumPoolSize, keepAliveTime, unit, workQueue, new NamedThreadFactory(namePrefix));
        // Keeps the application context rather than the passed one, so the pool does not hold on
        // to an activity.
        mAppContext = context.getApplicationContext();
    }

    @Override
    protected void beforeExecute(Thread t, Runnable r) {
        DeviceAgeTracker.init(mAppContext);
        super.beforeExecute(t, r);
        if (r instanceof ControllableFutureTask){
            ((ControllableFutureTask) r).setStartTime(System.currentTimeMillis());
        }
    }

    @Override
    protected void afterExecute(Runnable r, Throwable t) {
        super.afterExecute(r, t);
        if (r instanceof ControllableFutureTask) {
            ControllableFutureTask task = (ControllableFutureTask) r;
            task.setFinishTime(System.currentTimeMillis());
            if (task.getCommand() instanceof EventLoggableCommand) {
                EventLoggableCommand command = (EventLoggableCommand) task.getCommand();
                this.eventName = command.getNameForEventLogger();
                // Duration in milliseconds from the two wall-clock stamps; for example, start 1000
                // and finish 2500 give 1500.
                this.duration = task.getFinishTime() - task.getStartTime();
                if (shouldReport()) {
                    fillEventParams(command.getParamsForLogger());
                }
            }
        }
    }

    /**
     * The default reports every loggable command; subclasses may narrow this, for example by
     * duration.
     */
    protected boolean shouldReport() {
        return true;
    }

    /**
     * No-op hook that subclasses override to build and send the event from the command's
     * parameters.
     */
    protected void fillEventParams(Map<String, String> eventLog) {

    }

    protected String getEventName(){
        return eventName;
    }

    protected Long getDuration(){
        return duration;
    }

    protected Context getAppContext() {
        return mAppContext;
    }

    protected String getDeviceAge() {
        // An age of -1 becomes an empty string, and any other value becomes its decimal text.
        return DeviceAgeTracker.getAge() == -1 ? "" : String.valueOf(DeviceAgeTracker.getAge());
    }

    protected String getNetworkClass() {
        return ConnectionClassManagerWrapper.getCurrentBandwidthQuality().name();
    }

    static class NamedThreadFactory implements ThreadFactory {

        private final AtomicInteger mThreadCounter = new AtomicInteger(0);
        private final String mNamePrefix;

        public NamedThreadFactory(String namePrefix) {
            mNamePrefix = namePrefix;
        }

        @Override
        public Thread newThread(Runnable r) {
            // Produces names prefix#0, prefix#1 and so on; the atomic counter keeps numbers unique
            // even when threads are created concurrently.
            return new Thread(r, mNamePrefix + "#" + mThreadCounter.getAndIncrement());
        }
    }


}
