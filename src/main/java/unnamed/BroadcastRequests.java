/*
 * Wraps receiver registration and unregistration on an Android Context as Request objects that do
 * nothing until get() is called. The factory keeps the context it was created with and hands it to
 * each request as its payload; get() then runs the registerReceiver or unregisterReceiver call.
 * Unlike BaseRequest, these requests take no error handler and report failures by printing the
 * stack trace and returning null.
 */
package unnamed;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

public class BroadcastRequests {

    public interface BroadcastRequestFactory {

        Request<Intent> register(BroadcastReceiver broadcastReceiver, IntentFilter filter);
        Request<Void> unregister(BroadcastReceiver broadcastReceiver);
    }

    public static BroadcastRequestFactory create(Context context) {
        return new BroadcastRequestFactoryImpl(context);
    }

    static abstract class AbstractBroadcastRequest<T, V> implements Request<T>  {
        private final V payload;

        public AbstractBroadcastRequest(V payload) {
            this.payload = payload;
        }

        /**
         * The handler is discarded and this request is returned unchanged, so get() works without
         * one being set.
         */
        @Override
        public Request<T> setErrorHandler(Function<Throwable, T> errorHandler) {
            return this;
        }

        /**
         * The fallback value is ignored as well; failures still yield null.
         */
        @Override
        public Request<T> returnOnError(T t) {
            return this;
        }

        @Override
        public T get() {
            T result;
            try {
                result = execute(payload);
            } catch (RuntimeException e) {
                // A RuntimeException from the platform call, such as unregistering a receiver that
                // was never registered, is printed and turned into a null result.
                e.printStackTrace();
                result = null;
            }
            return result;
        }

        protected abstract T execute(V v);

    }

    static class BroadcastRequestFactoryImpl implements BroadcastRequestFactory {

        private final Context context;

        public BroadcastRequestFactoryImpl(Context context) {
            this.context = context;
        }

        protected Context getContext() {
            return context;
        }

        @Override
        public Request<Intent> register(final BroadcastReceiver broadcastReceiver, final IntentFilter filter) {
            return new AbstractBroadcastRequest<Intent, Context>(getContext()) {
                @Override
                protected Intent execute(Context v) {
                    return doRegister(v);
                }

                protected Intent doRegister(Context v) {
                    // Returns the first sticky broadcast matching the filter, or null when there
                    // is none.
                    return v.registerReceiver(broadcastReceiver, filter);
                }
            };
        }

        @Override
        public Request<Void> unregister(final BroadcastReceiver broadcastReceiver) {
            return new AbstractBroadcastRequest<Void, Context>(getContext()) {
                @Override
                protected Void execute(Context v) {
                    return doUnregister(v);
                }

                protected Void doUnregister(Context v) {
                    v.unregisterReceiver(broadcastReceiver);
                    return null;
                }
            };
        }
    }
}
