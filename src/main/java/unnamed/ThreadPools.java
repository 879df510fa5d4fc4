/*
 * Factories for fixed-size executors that share one kind of priority queue and differ only in pool
 * class, size and name. Work taken from the queue follows priority, not the order it was submitted
 * in.
 */
package unnamed;

import android.content.Context;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

import ru.pelraro.util.PriorityRunnable;

/**
 * Builds the arbitor's pools. Their queues hand out the waiting tasks by priority, so the tasks
 * given to them must be PriorityRunnables (the arbitor's PrioritizedFutureTasks).
 */
public final class ThreadPools {

    /**
     * Thread count of the IMAP pool; the other pools take their size from the caller.
     */
    private static final int IMAP_POOL_SIZE = 4;

    private ThreadPools() {
    }

    /**
     * A pool for network requests, logging each request it runs.
     */
    public static ExecutorService createFixedPool(Context context, int size) {
        // The same number is passed for both pool sizes, with a zero keep-alive, so the pool's
        // size stays fixed.
        return new NetworkRequestThreadPool(context, size, size, 0L, TimeUnit.MILLISECONDS, createQueue(), "Network");
    }

    /**
     * A pool for database commands.
     */
    public static ExecutorService createPool(Context context, int size) {
        return new DatabaseThreadPool(context, size, size, 0L, TimeUnit.MILLISECONDS, createQueue(), "Database");
    }

    public static ExecutorService createNamedPool(Context context, int size, String name) {
        // The name given here labels the pool in place of a fixed one.
        return new EventLoggingThreadPool(context, size, size, 0L, TimeUnit.MILLISECONDS, createQueue(), name);
    }

    public static ExecutorService createImapPool(Context context) {
        return new EventLoggingThreadPool(context, IMAP_POOL_SIZE, IMAP_POOL_SIZE, 0L, TimeUnit.MILLISECONDS, createQueue(), "IMAP");
    }

    @SuppressWarnings("unchecked")
    private static BlockingQueue<Runnable> createQueue() {
        // Each pool gets its own new queue. The cast to a queue of Runnable is unchecked, because
        // the queue is typed for PriorityRunnable.
        return (BlockingQueue<Runnable>) new PriorityRunnableQueue(new PriorityQueueWrapper<PriorityRunnable>());
    }
}
