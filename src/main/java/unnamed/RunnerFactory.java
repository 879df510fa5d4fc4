/*
 * Wraps a Callable in a BaseRequest bound to a Context so it can run as a request. When the
 * callable throws, an analytics event is logged unless the stored context is a DetachedContext,
 * and the failure is rethrown as a RuntimeException carrying the original cause.
 */
package unnamed;

import android.content.Context;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.Callable;

import ru.pelraro.analytics.Analytics;

public class RunnerFactory {
    public static Runner create(Context context) {
        return new RunnerImpl(context);
    }

    public interface Runner {
        <T> Request<T> wrap(Callable<T> executable);
    }

    static class RunnerImpl implements Runner {
        private final Context context;

        public RunnerImpl(Context context) {
            this.context = context;
        }

        @Override
        public <T> Request<T> wrap(final Callable<T> executable) {
            // The request is built with the runner's stored context; error reporting reads that
            // stored context, not the compute parameter.
            return new BaseRequest<T, Context>(this.context) {
                @Override
                protected T compute(Context context) {
                    try {
                        return executable.call();
                    } catch (Throwable e) {
                        reportError();
                        throw new RuntimeException("Failed to perform action", e);
                    }
                }
            };
        }

        @Analytics
        private void reportError() {
            final Context context = getContext();
            final Map<String, String> params = new LinkedHashMap<>();
            // Detached contexts skip logging; otherwise the event is sent with an empty parameter
            // map.
            if (!(context instanceof DetachedContext)) {
                AnalyticsLoggerProvider.getAnalyticsLogger(context).logEvent("WebView_Inflate_Error", params);
            }
        }

        protected Context getContext() {
            return context;
        }
    }
}
