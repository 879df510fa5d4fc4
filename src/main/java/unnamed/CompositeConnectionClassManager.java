/*
 * Combines up to four bandwidth sources into one published connection quality. Primary, secondary
 * and tertiary managers each get a RefreshListener that recomputes on any change. The timed
 * manager wraps a delegate and caches this composite's own published quality for a time window on
 * mobile networks. computeConnectionQuality snapshots every source under this object's monitor,
 * then applies a fixed precedence: known tertiary, full mode, primary and secondary, then mobile
 * adjustments from the timed value. A change reported by the timed delegate first resets the other
 * managers when the current quality is UNKNOWN or comes later in enum order than the new one.
 */
package unnamed;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.VisibleForTesting;

import com.facebook.network.connectionclass.ConnectionQuality;

import java.util.concurrent.TimeUnit;

import ru.pelraro.Locator;
import ru.pelraro.MailRuConnectionClassManager;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.LogConfig;

@LogConfig(logLevel = Level.D, logTag = "CompositeConnectionClassManager")
public class CompositeConnectionClassManager extends MailRuConnectionClassManager {
    @Nullable
    private BandwidthManager primaryManager;
    @Nullable
    private BandwidthManager secondaryManager;
    @Nullable
    private BandwidthManager tertiaryManager;
    @Nullable
    private TimedConnectionClassManager timedManager;

    public CompositeConnectionClassManager(@NonNull Context context) {
        this(context, new DefaultNetworkInfoProvider(context));
    }

    public CompositeConnectionClassManager(@NonNull Context context, @NonNull NetworkInfoProvider networkInfoProvider) {
        super(context, networkInfoProvider);
    }

    public void setPrimaryManager(@NonNull BandwidthManager manager) {
        synchronized (this) {
                this.primaryManager = manager;
                // From now on, any class change from this manager makes the composite recompute
                // and publish its quality.
                primaryManager.addListener(new RefreshListener());
        }
    }

    public BandwidthManager getPrimaryManager() {
        return primaryManager;
    }

    public void setTimedManager(@NonNull BandwidthManager manager) {
        // Default freshness window is 5 minutes, that is 300000 ms.
        setTimedManagerWithTimeout(manager, TimeUnit.MINUTES.toMillis(5));
    }

    public void setTimedManagerWithTimeout(@NonNull BandwidthManager manager, long timeoutMs) {
        synchronized (this) {
            // Built with this composite's context and network provider, so its mobile check sees
            // the same active network.
            this.timedManager = new TimedConnectionClassManager(getContext(), getNetworkInfoProvider(), manager, timeoutMs);
            // TimedConnectionClassManager.addListener forwards to its delegate, so UpdateListener
            // actually observes the delegate's changes.
            this.timedManager.addListener(new UpdateListener());
            // Subscribes the timed manager to this composite, so the composite's own changes
            // become its cached quality with a timestamp.
            addListener(timedManager);
        }
    }

    public BandwidthManager getTimedManager() {
        return timedManager;
    }

    public void setSecondaryManager(@NonNull BandwidthManager manager) {
        synchronized (this) {
            this.secondaryManager = manager;
            secondaryManager.addListener(new RefreshListener());
        }
    }

    public BandwidthManager getSecondaryManager() {
        return secondaryManager;
    }

    public void setTertiaryManager(@NonNull BandwidthManager manager) {
        synchronized (this) {
            this.tertiaryManager = manager;
            tertiaryManager.addListener(new RefreshListener());
        }
    }

    class RefreshListener implements BandwidthManager.Listener {

        private RefreshListener() {}

        @Override
        public void onConnectionClassChanged(ConnectionQuality connectionClass) {
            updateQuality();
        }
    }

    class UpdateListener implements BandwidthManager.Listener {

        private UpdateListener() {}

        @Override
        public void onConnectionClassChanged(ConnectionQuality connectionClass) {
            // compareTo follows the enum's declaration order, so a reset happens when the new
            // class is earlier in that order than the current one or the current is UNKNOWN.
            // Primary, secondary and timed managers are reset; the tertiary one is not.
            if (getCurrentQuality() == ConnectionQuality.UNKNOWN || getCurrentQuality().compareTo(connectionClass) > 0) {
                resetManagers();
            }
            updateQuality();
        }
    }

    private ConnectionQuality computeConnectionQuality() {
        ConnectionQuality quality = ConnectionQuality.UNKNOWN;
        ConnectionQuality timedQuality;
        ConnectionQuality primaryQuality;
        ConnectionQuality secondaryQuality;
        ConnectionQuality tertiaryQuality;
        // Reading all four under the monitor keeps the setters from swapping a manager mid-read;
        // the decision logic then runs outside the lock.
        synchronized (this) {
            timedQuality = qualityOf(timedManager);
            primaryQuality = qualityOf(primaryManager);
            secondaryQuality = qualityOf(secondaryManager);
            tertiaryQuality = qualityOf(tertiaryManager);
        }

        // a known tertiary value overrides everything else
        if (tertiaryQuality != ConnectionQuality.UNKNOWN) {
            return tertiaryQuality;
        }

        // Full mode means light mode is off in the configuration; the answer is then EXCELLENT
        // whatever the measurements say.
        if (isFullModeActive()) {
            return ConnectionQuality.EXCELLENT;
        }

        // With neither primary nor secondary known, the timed value is returned as is, UNKNOWN
        // included.
        if (primaryQuality == ConnectionQuality.UNKNOWN && secondaryQuality == ConnectionQuality.UNKNOWN) {
            return timedQuality;
        }

        if (primaryQuality == ConnectionQuality.UNKNOWN) {
            primaryQuality = quality;
        }

        // Keeps whichever of primary and secondary comes later in enum order, ignoring UNKNOWN; if
        // primary is UNKNOWN and secondary is known, secondary is used.
        if (secondaryQuality != ConnectionQuality.UNKNOWN && (primaryQuality == ConnectionQuality.UNKNOWN ||
                (primaryQuality != ConnectionQuality.UNKNOWN && primaryQuality.compareTo(secondaryQuality) < 0))) {
            primaryQuality = secondaryQuality;
        }

        final NetworkInfo networkInfo = getActiveNetworkInfo();
        // The adjustments below apply only when the active network is mobile.
        if (networkInfo != null && networkInfo.getType() == ConnectivityManager.TYPE_MOBILE) {

            if (timedQuality != ConnectionQuality.UNKNOWN) {
                // A known timed value replaces primary when it comes later in enum order.
                if (primaryQuality != ConnectionQuality.UNKNOWN && primaryQuality.compareTo(timedQuality) < 0) {
                    primaryQuality = timedQuality;
                }
            } else {
                // With no timed value, a primary earlier than GOOD in enum order takes the timed
                // value, so the result becomes UNKNOWN.
                if (primaryQuality != ConnectionQuality.UNKNOWN && primaryQuality.compareTo(ConnectionQuality.GOOD) < 0) {
                    primaryQuality = timedQuality;
                }
            }
        }

        return primaryQuality;
    }

    private ConnectionQuality qualityOf(BandwidthManager manager) {
        return (manager == null) ? ConnectionQuality.UNKNOWN : manager.getCurrentQuality();
    }

    boolean isFullModeActive() {
        // The configuration is looked up through Locator on every call, so changes in light mode
        // take effect at the next recompute.
        return !Locator.from(getContext()).locate(ConfigurationManager.class).getConfiguration().isLightModeEnabled();
    }

    @VisibleForTesting
    void updateQuality() {
        // Quality is rebuilt from scratch each time and handed to setConnectionQuality for
        // publishing.
        ConnectionQuality connectionQuality = computeConnectionQuality();
        setConnectionQuality(connectionQuality);
    }

    private void resetManagers() {
        synchronized (this) {
            if (primaryManager != null) {
                primaryManager.reset();
            }
            if (secondaryManager != null) {
                secondaryManager.reset();
            }
            if (timedManager != null) {
                timedManager.reset();
            }
        }
    }


    /**
     * Answers with the last known published quality while it is fresher than maxAgeMs on mobile,
     * and with the delegate's value otherwise.
     */
    static class TimedConnectionClassManager extends MailRuConnectionClassManager implements BandwidthManager.Listener {
        /**
         * Zero until the first known change; reset sets it back to zero, so the age exceeds any
         * window and the delegate answers.
         */
        private long lastChangeTime;
        private ConnectionQuality cachedQuality = ConnectionQuality.UNKNOWN;
        private long maxAgeMs;
        @NonNull
        private final BandwidthManager delegate;

        protected TimedConnectionClassManager(@NonNull Context context, @NonNull NetworkInfoProvider networkInfoProvider,
                                              @NonNull BandwidthManager delegate, long maxAgeMs) {
            super(context, networkInfoProvider);
            this.delegate = delegate;
            this.maxAgeMs = maxAgeMs;
        }

        @Override
        public void addListener(BandwidthManager.Listener listener) {
            // Listener registration is forwarded to the delegate, so this wrapper keeps no
            // listeners of its own.
            delegate.addListener(listener);
        }

        @Override
        public void removeListener(BandwidthManager.Listener listener) {
            delegate.removeListener(listener);
        }

        @Override
        public void reset() {
            delegate.reset();
            lastChangeTime = 0;
        }

        @NonNull
        @Override
        public ConnectionQuality getCurrentQuality() {
            final NetworkInfo networkInfo = getActiveNetworkInfo();
            if (networkInfo != null) {
                if (networkInfo.getType() != ConnectivityManager.TYPE_MOBILE) {
                    // A non-mobile active network is always reported as MODERATE, whatever the
                    // delegate holds.
                    return ConnectionQuality.MODERATE;
                } else {
                    // With a 300000 ms window and a change at 1000, a call at 200000 (age 199000)
                    // returns the cached value and a call at 400000 (age 399000) asks the
                    // delegate.
                    if (System.currentTimeMillis() - lastChangeTime > maxAgeMs) {
                        return delegate.getCurrentQuality();
                    }
                    return cachedQuality;
                }
            } else {
                // With no active network the delegate decides.
                return delegate.getCurrentQuality();
            }
        }

        @Override
        public void onConnectionClassChanged(ConnectionQuality quality) {
            // UNKNOWN is ignored, so the last known value and its time are kept.
            if (quality != ConnectionQuality.UNKNOWN) {
                lastChangeTime = System.currentTimeMillis();
                cachedQuality = quality;
            }
        }
    }
}
