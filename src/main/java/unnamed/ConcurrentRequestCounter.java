/*
 * A process-wide count of in-flight requests kept in an AtomicInteger, so threads change it
 * without a lock. Every increment must be paired with one decrement, or the count stays off for
 * the life of the process.
 */
package unnamed;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Counts the network requests running at this moment, over all network pools of the app.
 */
public final class ConcurrentRequestCounter {

    private static final ConcurrentRequestCounter INSTANCE = new ConcurrentRequestCounter();

    private final AtomicInteger mCount = new AtomicInteger();

    private ConcurrentRequestCounter() {
    }

    public static ConcurrentRequestCounter getInstance() {
        return INSTANCE;
    }

    public void increment() {
        mCount.incrementAndGet();
    }

    public void decrement() {
        mCount.decrementAndGet();
    }

    public int getCount() {
        return mCount.get();
    }
}
