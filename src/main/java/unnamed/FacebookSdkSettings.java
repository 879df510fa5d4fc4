package unnamed;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/**
 * App-wide settings of the Facebook requests: the executor they run on and how many bytes an
 * upload sends between two progress reports.
 */
public class FacebookSdkSettings {

    private static final long DEFAULT_ON_PROGRESS_THRESHOLD = 8192;

    private static volatile Executor sExecutor;
    private static volatile long sOnProgressThreshold = DEFAULT_ON_PROGRESS_THRESHOLD;

    private FacebookSdkSettings() {
    }

    public static void setExecutor(Executor executor) {
        if (executor == null) {
            throw new NullPointerException("executor");
        }
        sExecutor = executor;
    }

    public static Executor getExecutor() {
        if (sExecutor == null) {
            synchronized (FacebookSdkSettings.class) {
                if (sExecutor == null) {
                    sExecutor = Executors.newCachedThreadPool();
                }
            }
        }
        return sExecutor;
    }

    public static long getOnProgressThreshold() {
        return sOnProgressThreshold;
    }
}
