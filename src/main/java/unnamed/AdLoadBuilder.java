/*
 * Picks a Callable from the current connection quality and runs it on the calling thread. Builder
 * stores the quality threshold, the task and the optional fallback. execute reads the estimate
 * fresh on each call, so one built object can choose differently over time.
 */
package unnamed;

import android.content.Context;

import com.facebook.network.connectionclass.ConnectionQuality;

import java.util.concurrent.Callable;

import ru.pelraro.Locator;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.Log;
import ru.pelraro.util.log.LogConfig;

/**
 * Runs one task when the connection is at least of a given quality, and another one (if set)
 * otherwise. The quality is the app's {@link BandwidthManager} estimate at the time of execute.
 */
@LogConfig(logLevel = Level.D, logTag = "AdLoadBuilder")
public class AdLoadBuilder<T> {

    private static final Log LOG = Log.getLog(AdLoadBuilder.class);

    private final Context mContext;
    private final ConnectionQuality mMinQuality;
    private final Callable<T> mTask;
    private final Callable<T> mOtherwise;

    private AdLoadBuilder(Builder<T> builder) {
        mContext = builder.mContext;
        mMinQuality = builder.mMinQuality;
        mTask = builder.mTask;
        mOtherwise = builder.mOtherwise;
    }

    /**
     * @return what the task that ran returned; null when none ran or it failed
     */
    public T execute() {
        // Read at every call, not at build time, so the choice follows the estimate as it changes.
        ConnectionQuality current = Locator.from(mContext).locate(BandwidthManager.class).getCurrentQuality();
        // Example: required MODERATE with current GOOD runs mTask; current UNKNOWN runs
        // mOtherwise, or nothing when none was set.
        Callable<T> task = isAtLeast(current, mMinQuality) ? mTask : mOtherwise;
        if (task == null) {
            return null;
        }
        try {
            return task.call();
        } catch (Exception e) {
            LOG.e("task failed", e);
            return null;
        }
    }

    /**
     * UNKNOWN meets no requirement.
     */
    private static boolean isAtLeast(ConnectionQuality current, ConnectionQuality required) {
        // compareTo follows the enum's declaration order, so UNKNOWN is ruled out here before any
        // ordering comparison.
        if (current == null || current == ConnectionQuality.UNKNOWN) {
            return false;
        }
        // With no threshold set, any known quality counts as enough.
        return required == null || current.compareTo(required) >= 0;
    }

    public static class Builder<T> {
        private final Context mContext;
        private ConnectionQuality mMinQuality;
        private Callable<T> mTask;
        private Callable<T> mOtherwise;

        public Builder(Context context) {
            // Keeps the application context when there is one, so the built object does not hold
            // on to a screen's context.
            mContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        }

        public Builder<T> whenQuality(ConnectionQuality minQuality, Callable<T> task) {
            mMinQuality = minQuality;
            mTask = task;
            return this;
        }

        public Builder<T> otherwise(Callable<T> task) {
            mOtherwise = task;
            return this;
        }

        public AdLoadBuilder<T> build() {
            return new AdLoadBuilder<>(this);
        }
    }
}
