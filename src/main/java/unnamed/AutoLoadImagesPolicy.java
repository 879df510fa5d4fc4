/*
 * Decides whether images load automatically, using a mode read from shared preferences. NEVER and
 * ALWAYS give fixed answers. WIFI delegates to an AdLoadBuilder that runs one callable at GOOD
 * connection quality and another otherwise. The outer class caches the enabled flag when
 * constructed and relays changes from the inner policy to a single listener, passing on only real
 * on/off transitions. Adding a listener subscribes the inner policy to bandwidth changes, and
 * removing that same listener unsubscribes it.
 */
package unnamed;

import android.content.Context;
import android.content.SharedPreferences;
import android.support.annotation.NonNull;

import com.facebook.network.connectionclass.ConnectionQuality;

import java.util.concurrent.Callable;

import ru.pelraro.Locator;

public class AutoLoadImagesPolicy implements AutoLoadPolicy, AutoLoadPolicy.PolicyListener {
    private final PolicyImpl policy;
    /**
     * Set from the inner policy once at construction and afterwards changed only by the
     * onEnabled/onDisabled callbacks.
     */
    private boolean enabled;
    private PolicyListener listener;

    public AutoLoadImagesPolicy(@NonNull SharedPreferences prefs, @NonNull Context context) {
        policy = PolicyMode.from(prefs).createPolicy(context);
        enabled = policy.isEnabled();
    }

    @Override
    public boolean isEnabled() {
        return enabled;
    }

    @Override
    public void addListener(@NonNull PolicyListener listener) {
        // Only one listener is held, so a second add replaces the first. The inner policy always
        // reports to this object, never directly to the listener.
        this.listener = listener;
        policy.setListener(this);
    }

    @Override
    public void removeListener(@NonNull PolicyListener listener) {
        // Removing any listener other than the current one does nothing, and the inner policy
        // stays subscribed.
        if (this.listener == listener) {
            this.listener = null;
            policy.setListener(null);
        }
    }


    @Override
    public void onEnabled() {
        // Repeated onEnabled calls while already enabled are dropped, so the listener sees each
        // change once.
        if (!enabled) {
            enabled = true;
            if (listener != null) {
                listener.onEnabled();
            }
        }
    }

    @Override
    public void onDisabled() {
        if (enabled) {
            enabled = false;
            if (listener != null) {
                listener.onDisabled();
            }
        }
    }

    interface PolicyImpl {
        void setListener(PolicyListener listener);

        boolean isEnabled();
    }

    static class WifiConnectionPolicy implements BandwidthManager.Listener, PolicyImpl {
        public static final ConnectionQuality minQuality = ConnectionQuality.GOOD;

        /**
         * Bandwidth monitor located through Locator; this policy is registered with it only while
         * a listener is set.
         */
        private final BandwidthManager connectionMonitor;
        /**
         * On each run it calls back the listener as enabled at GOOD quality, or as disabled
         * otherwise.
         */
        private final AdLoadBuilder<Void> enableQueue;
        /**
         * Answers isEnabled with a fixed true or false, depending on which quality branch the
         * builder runs.
         */
        private final AdLoadBuilder<Boolean> stateQuery;
        private PolicyListener listener;

        public WifiConnectionPolicy(Context context) {
            connectionMonitor = Locator.from(context).locate(BandwidthManager.class);
            enableQueue = new AdLoadBuilder.Builder<Void>(context)
                    .whenQuality(minQuality, new NotifyEnabledCallable())
                    .otherwise(new NotifyDisabledCallable())
                    .build();
            stateQuery = new AdLoadBuilder.Builder<Boolean>(context)
                    .whenQuality(minQuality, new ValueCallable<>(true))
                    .otherwise(new ValueCallable<>(false))
                    .build();
        }

        @Override
        public void setListener(PolicyListener listener) {
            this.listener = listener;
            if (listener != null) {
                connectionMonitor.addListener(this);
            } else {
                connectionMonitor.removeListener(this);
            }
        }

        @Override
        public void onConnectionClassChanged(ConnectionQuality newValue) {
            // Every quality change re-evaluates and reports either enabled or disabled, even when
            // nothing changed. The outer class filters out those repeats.
            enableQueue.execute();
        }

        @Override
        public boolean isEnabled() {
            return stateQuery.execute();
        }

        /**
         * Callable that returns the value it was built with on every call.
         */
        static class ValueCallable<T> implements Callable<T> {
            private final T value;

            public ValueCallable(T value) {
                this.value = value;
            }

            @Override
            public T call() throws Exception {
                return value;
            }
        }

        class NotifyEnabledCallable implements Callable<Void> {
            @Override
            public Void call() throws Exception {
                // The listener field is read when the callable runs, not when it was built.
                return notifyEnabled();
            }

            public Void notifyEnabled() throws Exception {
                listener.onEnabled();
                return null;
            }
        }

        class NotifyDisabledCallable implements Callable<Void> {
            @Override
            public Void call() throws Exception {
                return notifyDisabled();
            }

            public Void notifyDisabled() throws Exception {
                listener.onDisabled();
                return null;
            }
        }
    }

    static class FixedPolicy implements PolicyImpl {
        private final boolean enabled;

        /**
         * Private constructor, so instances come only from the NEVER and ALWAYS modes below.
         */
        private FixedPolicy(boolean enabled) {
            this.enabled = enabled;
        }

        @Override
        public void setListener(PolicyListener listener) {
            // nothing to do
        }

        @Override
        public boolean isEnabled() {
            return enabled;
        }
    }

    /**
     * Each constant builds its own PolicyImpl, and the constant is chosen from the stored
     * preference string.
     */
    public enum PolicyMode {
        NEVER {
            @Override
            PolicyImpl createPolicy(Context context) {
                return new FixedPolicy(false);
            }
        },
        WIFI {
            @Override
            PolicyImpl createPolicy(Context context) {
                return new WifiConnectionPolicy(context);
            }
        },
        ALWAYS {
            @Override
            PolicyImpl createPolicy(Context context) {
                return new FixedPolicy(true);
            }
        };

        public static PolicyMode from(SharedPreferences sharedPreferences) {
            // Defaults to WIFI when the preference is absent. valueOf throws
            // IllegalArgumentException if the stored string is not exactly one of the constant
            // names.
            return PolicyMode.valueOf(sharedPreferences.getString("show_images_settings_pref", WIFI.name()));
        }

        abstract PolicyImpl createPolicy(Context context);
    }
}
