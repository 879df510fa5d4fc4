package unnamed;

/**
 * How a failed job is retried: the first wait and the longest wait, in seconds; a linear policy
 * waits the first wait times the attempt number, an exponential one doubles it each attempt.
 */
public enum RetryPolicy {
    EXPONENTIAL(30, 3600),
    LINEAR(30, 3600);

    private final int mInitialBackoff;
    private final int mMaximumBackoff;

    RetryPolicy(int initialBackoff, int maximumBackoff) {
        mInitialBackoff = initialBackoff;
        mMaximumBackoff = maximumBackoff;
    }

    public int getInitialBackoff() {
        return mInitialBackoff;
    }

    public int getMaximumBackoff() {
        return mMaximumBackoff;
    }
}
