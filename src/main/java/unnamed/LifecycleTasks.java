/*
 * Builds requests that run a Runnable only while an activity is visible. The runner reads the
 * lifecycle listener once from the application object and gives it, with the activity, to each
 * task; the visibility check happens at get() time, not when the request is created.
 */
package unnamed;

import android.app.Activity;

import ru.pelraro.MailApplication;

public class LifecycleTasks {
    public static LifecycleRunner create(Activity of) {
        return new ActivityLifecycleRunner(of);
    }

    public interface LifecycleRunner {
        Request<Void> runSafely(Runnable runnable);
    }

    abstract static class AbstractLifecycleTask<T> implements Request<T> {
        private final LifecycleListener lifecycleHandler;
        private final Activity activity;

        public AbstractLifecycleTask(LifecycleListener lifecycleListener, Activity of) {
            this.lifecycleHandler = lifecycleListener;
            this.activity = of;
        }

        /**
         * Error handlers and fallback values are ignored; an exception thrown by the task
         * propagates out of get().
         */
        @Override
        public Request<T> setErrorHandler(Function<Throwable, T> errorHandler) {
            return this;
        }

        @Override
        public Request<T> returnOnError(final T t) {
            return this;
        }

        @Override
        public T get() {
            // When the activity is not visible, compute never runs and null is returned.
            return lifecycleHandler.isVisibleActivity(activity) ? compute() : null;
        }

        protected abstract T compute();
    }

    static class ActivityLifecycleRunner implements LifecycleRunner {

        private final Activity activity;
        private final LifecycleListener lifecycleHandler;

        public ActivityLifecycleRunner(Activity activity) {
            this.activity = activity;
            this.lifecycleHandler = lifecycleHandlerOf(this.activity);
        }

        private LifecycleListener lifecycleHandlerOf(Activity activity) {
            // The application must be the app's own application subclass, or this cast throws
            // ClassCastException.
            return ((MailApplication) activity.getApplication()).getLifecycleHandler();
        }

        @Override
        public Request<Void> runSafely(final Runnable runnable) {
            return new AbstractLifecycleTask<Void>(lifecycleHandler, activity) {
                @Override
                protected Void compute() {
                    runnable.run();
                    return null;
                }
            };
        }
    }
}
