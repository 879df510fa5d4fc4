/*
 * Wraps a Callable so a failure becomes a fallback value instead of an exception. create binds the
 * activity, wrap makes a Task, onError attaches a handler, and get runs the callable
 * synchronously. When the call throws, the exception is logged with the activity and then either
 * rethrown wrapped or passed to the handler.
 */
package unnamed;

import android.support.v4.app.FragmentActivity;

import java.util.concurrent.Callable;

import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.Log;
import ru.pelraro.util.log.LogConfig;

/**
 * Runs a piece of work of a screen on the calling thread; when it throws, the error handler gives
 * the result instead.
 */
@LogConfig(logLevel = Level.W, logTag = "TaskManager")
public class TaskManager {

    private static final Log LOG = Log.getLog(TaskManager.class);

    /**
     * Used only in the warning logged when a task fails.
     */
    private final FragmentActivity mActivity;

    private TaskManager(FragmentActivity activity) {
        mActivity = activity;
    }

    public static TaskManager create(FragmentActivity activity) {
        return new TaskManager(activity);
    }

    /**
     * Nothing runs here; the callable runs only when get is called, and again on every call.
     */
    public <V> Task<V> wrap(Callable<V> callable) {
        return new Task<V>(callable);
    }

    public class Task<V> {

        private final Callable<V> mCallable;
        /**
         * Optional; when it is null, get rethrows instead of recovering.
         */
        private ErrorHandler mErrorHandler;

        Task(Callable<V> callable) {
            mCallable = callable;
        }

        public Task<V> onError(ErrorHandler errorHandler) {
            mErrorHandler = errorHandler;
            return this;
        }

        /**
         * Returns Object, not V, because the handler's value can be of another type than the
         * callable's.
         */
        public Object get() {
            try {
                return mCallable.call();
            } catch (Exception e) {
                LOG.w("Task failed in " + mActivity, e);
                // With no handler, the checked or unchecked exception is wrapped in a
                // RuntimeException and rethrown after logging.
                if (mErrorHandler == null) {
                    throw new RuntimeException(e);
                }
                // The handler's return value becomes the task's value.
                return mErrorHandler.call(e);
            }
        }
    }
}
