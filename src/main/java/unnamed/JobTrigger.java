/*
 * The base class doubles as the run-now trigger. Outside the package NOW is its only plain
 * instance, because the constructors are package-private. Interval jobs get an IntervalTrigger
 * from interval().
 */
package unnamed;

/**
 * When a job runs: at once, or every interval (in seconds) for a recurring job.
 */
public class JobTrigger {

    public static final JobTrigger NOW = new JobTrigger();

    JobTrigger() {
    }

    public static IntervalTrigger interval(long intervalSeconds) {
        return new IntervalTrigger(intervalSeconds);
    }

    public static class IntervalTrigger extends JobTrigger {
        private final long mInterval;

        IntervalTrigger(long interval) {
            mInterval = interval;
        }

        /**
         * The interval in seconds.
         */
        public long getInterval() {
            return mInterval;
        }
    }
}
