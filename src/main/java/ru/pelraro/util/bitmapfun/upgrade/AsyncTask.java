/*
 * A base image task backed by a fixed pool of three low-priority threads, reached through
 * TASK_EXECUTOR.
 */
package ru.pelraro.util.bitmapfun.upgrade;

import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The platform AsyncTask with an executor of its own for image loading, so image tasks neither wait
 * behind nor hold up the app's other background tasks.
 */
public abstract class AsyncTask<Params, Progress, Result> extends android.os.AsyncTask<Params, Progress, Result> {

    private static final int CORE_POOL_SIZE = 3;
    /**
     * The core size equals the maximum and the queue is unbounded, so there are never more than
     * three threads; extra tasks wait in the queue.
     */
    private static final int MAXIMUM_POOL_SIZE = 3;
    private static final int KEEP_ALIVE_SECONDS = 1;

    private static final ThreadFactory THREAD_FACTORY = new ThreadFactory() {
        private final AtomicInteger mCount = new AtomicInteger(1);

        @Override
        public Thread newThread(Runnable r) {
            // Thread names run "ImageTask #1", "ImageTask #2" and so on.
            Thread thread = new Thread(r, "ImageTask #" + mCount.getAndIncrement());
            thread.setPriority(Thread.MIN_PRIORITY);
            return thread;
        }
    };

    /**
     * Used only by tasks started with executeOnExecutor(TASK_EXECUTOR, ...).
     */
    public static final Executor TASK_EXECUTOR = new ThreadPoolExecutor(CORE_POOL_SIZE, MAXIMUM_POOL_SIZE,
            KEEP_ALIVE_SECONDS, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>(), THREAD_FACTORY);
}
