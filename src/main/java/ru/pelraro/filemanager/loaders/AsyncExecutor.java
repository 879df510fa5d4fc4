/*
 * Runs background tasks on a small pool of worker threads and orders waiting tasks by their own
 * priority. The constructor sizes the pool from a CPU count capped at 3, queues work in a
 * PriorityBlockingQueue that sorts tasks with their compareTo, and lets even core threads exit
 * after 60 idle seconds. execute submits a task, and remove withdraws one that is still waiting.
 * ThumbnailThreadFactory builds the workers, names them in sequence and applies the requested OS
 * priority inside each worker once it starts.
 */
package ru.pelraro.filemanager.loaders;

import android.os.Process;

import java.io.File;
import java.io.FilenameFilter;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.Log;
import ru.pelraro.util.log.LogConfig;

@LogConfig(logLevel = Level.D, logTag = "AsyncExecutor")
public class AsyncExecutor {
    private static final Log log = Log.getLog(AsyncExecutor.class);

    private final ThreadPoolExecutor executor;


    AsyncExecutor() {
        int cpuCount = countCpuCores();

        // Core and maximum sizes are equal, and the priority queue has no bound, so the pool never
        // grows past this count and extra tasks wait in priority order.
        int corePoolSize = cpuCount;
        int maxPoolSize = cpuCount;

        executor = new ThreadPoolExecutor(
                corePoolSize,
                maxPoolSize,
                60, TimeUnit.SECONDS,
                new PriorityBlockingQueue(),
                new ThumbnailThreadFactory(Process.THREAD_PRIORITY_BACKGROUND),
                new ThreadPoolExecutor.DiscardOldestPolicy()
        );
        // Without this, the core threads would stay alive forever; with it, every worker ends
        // after 60 seconds without work.
        executor.allowCoreThreadTimeOut(true);
    }

    public void execute(PriorityTask task) {
        executor.execute(task);
    }


    /**
     * Only a task still in the queue can be taken out; one a worker has already picked up keeps
     * running.
     */
    public void remove(PriorityTask task) {
    	log.d("mExecutor queue " + executor.getQueue().size());
        executor.remove(task);
    }


    /**
     * Takes the larger of the count of "cpuN" entries in sysfs, availableProcessors and 1, then
     * caps it at 3. For example, 8 sysfs entries and 4 available processors give max(4, 8) = 8,
     * then min(3, 8) = 3; if listing fails on a 2-processor device, the result is max(2, 0) = 2.
     */
    private int countCpuCores() {
        File[] files;
        try {
            File cpu = new File("/sys/devices/system/cpu/");
            final Pattern pattern = Pattern.compile("cpu[0-9]+");
            files = cpu.listFiles(new FilenameFilter() {
                public boolean accept(File dir, String filename) {
                    return pattern.matcher(filename).matches();
                }
            });
        } catch (Throwable th) {
            // Any failure falls back to a count of 0, so availableProcessors alone decides the
            // result.
            log.e("Failed to calculate accurate cpu count", th);
            files = null;
        }

        int cpuCount = 0;
        if (files == null) {
            cpuCount = 0;
        } else {
            cpuCount = files.length;
        }

        int minCpuCount = 1;
        return Math.min(3, Math.max(Math.max(minCpuCount, Runtime.getRuntime().availableProcessors()), cpuCount));
    }


    public static final class ThumbnailThreadFactory implements ThreadFactory {
        /**
         * Only read and incremented inside the synchronized newThread, so concurrent calls never
         * produce two threads with the same name.
         */
        private int threadNumber;

        private int priority;


        public ThumbnailThreadFactory(int priority) {
            this.priority = priority;
        }


        @Override
        public synchronized Thread newThread(Runnable r) {
            Thread t = new Thread(r, "thumbnail-thread-" + threadNumber) {
                @Override
                public void run() {
                    // Process.setThreadPriority affects the calling thread, so it has to run here,
                    // inside the new worker, not in newThread.
                    Process.setThreadPriority(priority);
                    try {
                        super.run();
                    } catch (Throwable th) {
                        // Whatever the task throws is logged here instead of reaching the thread's
                        // uncaught exception handler.
                        log.d("exception in thumbnail thread", th);
                    }
                }
            };
            threadNumber++;
            return t;
        }

    }


    /**
     * Extends Comparable so the executor's PriorityBlockingQueue can order tasks; the task that
     * compares smaller leaves the queue first.
     */
    interface PriorityTask extends Comparable<PriorityTask>, Runnable {

        /**
         * Get priority for the query.
         */
        int getPriority();


        /**
         * Cancel the query. Empties weak referenced view.
         */
        void cancel();


        Long getId();

    }
}
