/*
 * Holds the latest connection quality estimate for subclasses to update, and passes every change
 * on to the registered listeners on the thread that made it. The quality field is volatile, so
 * readers on other threads see the latest value. Listeners live in a copy-on-write list, so a
 * listener may add or remove listeners during a callback: the loop in progress runs over a
 * snapshot and is not disturbed.
 */
package ru.pelraro;

import android.content.Context;
import android.net.NetworkInfo;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.facebook.network.connectionclass.ConnectionQuality;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import unnamed.BandwidthManager;
import unnamed.NetworkInfoProvider;

/**
 * Base of the app's bandwidth estimators: keeps the current quality and tells the listeners when
 * it changes. Subclasses decide where the quality comes from.
 */
public abstract class MailRuConnectionClassManager implements BandwidthManager {

    private final Context mContext;
    private final NetworkInfoProvider mNetworkInfoProvider;
    private final List<BandwidthManager.Listener> mListeners = new CopyOnWriteArrayList<>();
    /**
     * Stays UNKNOWN until a subclass reports an estimate.
     */
    private volatile ConnectionQuality mCurrentQuality = ConnectionQuality.UNKNOWN;

    protected MailRuConnectionClassManager(@NonNull Context context, @NonNull NetworkInfoProvider networkInfoProvider) {
        mContext = context;
        mNetworkInfoProvider = networkInfoProvider;
    }

    protected Context getContext() {
        return mContext;
    }

    protected NetworkInfoProvider getNetworkInfoProvider() {
        return mNetworkInfoProvider;
    }

    @Nullable
    protected NetworkInfo getActiveNetworkInfo() {
        return mNetworkInfoProvider.getActiveNetworkInfo();
    }

    @Override
    public void addListener(BandwidthManager.Listener listener) {
        mListeners.add(listener);
    }

    @Override
    public void removeListener(BandwidthManager.Listener listener) {
        mListeners.remove(listener);
    }

    /**
     * Forgets the estimate; listeners hear of the next known quality.
     */
    @Override
    public void reset() {
        mCurrentQuality = ConnectionQuality.UNKNOWN;
    }

    @NonNull
    @Override
    public ConnectionQuality getCurrentQuality() {
        return mCurrentQuality;
    }

    /**
     * Sets the quality and tells the listeners, if it differs from the current one.
     */
    protected void setConnectionQuality(@NonNull ConnectionQuality quality) {
        // Repeats are dropped: from GOOD, reporting GOOD notifies nobody, while reporting POOR
        // sets POOR and notifies each listener once.
        if (quality != mCurrentQuality) {
            setCurrentQuality(quality);
        }
    }

    protected void setCurrentQuality(@NonNull ConnectionQuality quality) {
        // Unlike setConnectionQuality, this always notifies, even when the value is unchanged.
        mCurrentQuality = quality;
        for (BandwidthManager.Listener listener : mListeners) {
            listener.onConnectionClassChanged(quality);
        }
    }
}
