/*
 * Gives the Facebook SDK settings a bounded thread pool that never reports a failure.
 * SafeThreadPoolExecutor wraps each task in RunnableWrapper, which catches any Throwable the task
 * throws, and drops any RuntimeException raised while submitting. DiscardingRejectedHandler drops
 * tasks that exceed both the threads and the queue.
 */
package ru.pelraro;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.jetbrains.annotations.NotNull;

import unnamed.FacebookSdkSettings;

public class SetUpFacebookSdk implements MailApplication.SetUpStep {

    @Override
    public void setUp(MailApplication context) {
        FacebookSdkSettings.setExecutor(createExecutor());
    }

    private Executor createExecutor() {
        // With 4 processors there are 5 core threads and at most 9 threads. Threads above the core
        // count end after 1 second idle. 5 running, 128 queued and 4 extra threads accept 137
        // tasks, so a 138th concurrent task is dropped.
        int cpuCount = Runtime.getRuntime().availableProcessors();
        return new SafeThreadPoolExecutor(
                cpuCount + 1, cpuCount * 2 + 1,
                1, TimeUnit.SECONDS,
                new LinkedBlockingQueue<Runnable>(128), new DiscardingRejectedHandler());
    }

    /**
     * ThreadPoolExecutor that wraps tasks and ignores execution failures
     */
    static class SafeThreadPoolExecutor extends ThreadPoolExecutor {

        public SafeThreadPoolExecutor(int corePoolSize, int maximumPoolSize, long keepAliveTime, TimeUnit unit, BlockingQueue<Runnable> workQueue, RejectedExecutionHandler handler) {
            super(corePoolSize, maximumPoolSize, keepAliveTime, unit, workQueue, handler);
        }

        @Override
        public void execute(Runnable command) {
            // Any RuntimeException thrown while submitting is swallowed, so the caller sees no
            // failure and the task is lost.
            try {
                super.execute(new RunnableWrapper(command));
            } catch (RuntimeException ignored) {
                // ignore
            }
        }
    }

    /**
     * just ignores rejected tasks
     */
    static class DiscardingRejectedHandler implements RejectedExecutionHandler {
        private DiscardingRejectedHandler() {}

        @Override
        public void rejectedExecution(Runnable r, ThreadPoolExecutor executor) {}
    }

    static final class RunnableWrapper implements Runnable {
        @NotNull
        private final Runnable mWrapped;

        private RunnableWrapper(@NotNull Runnable wrapped) {
            mWrapped = wrapped;
        }

        @Override
        public void run() {
            // Catching Throwable stops an exception in a task from ending the pool's worker
            // thread, and the error is reported nowhere.
            try {
                mWrapped.run();
            } catch (Throwable ignored) {
            }
        }
    }
}
