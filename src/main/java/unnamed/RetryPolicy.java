/*
 * Each constant carries a type number, a first wait and a cap, both in seconds; both policies
 * start at 30 and stop at 3600.
 */
package unnamed;

/**
 * How a failed job is retried: the first wait and the longest wait, in seconds; a linear policy
 * waits the first wait times the attempt number, an exponential one doubles it each attempt.
 */
public enum RetryPolicy {
    /**
     * By the class rule, exponential waits 30, 60, 120 s and linear waits 30, 60, 90 s, each
     * capped at 3600.
     */
    EXPONENTIAL(1, 30, 3600),
    LINEAR(2, 30, 3600);

    private final int mType;
    private final int mInitialBackoff;
    private final int mMaximumBackoff;

    RetryPolicy(int type, int initialBackoff, int maximumBackoff) {
        mType = type;
        mInitialBackoff = initialBackoff;
        mMaximumBackoff = maximumBackoff;
    }

    /**
     * The number DirectIntentReceiver reads back from the intent: 1 exponential, 2 linear.
     */
    public int getType() {
        return mType;
    }

    public int getInitialBackoff() {
        return mInitialBackoff;
    }

    public int getMaximumBackoff() {
        return mMaximumBackoff;
    }
}
