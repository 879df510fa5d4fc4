/*
 * Reports a failed load for every request. load posts the failure onto the main thread, where the
 * listener is told and an error event is logged, and release drops any failure still queued.
 */
package unnamed;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.LinkedHashMap;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

import ru.pelraro.analytics.Analytics;
import ru.pelraro.mailbox.content.Interstitial;

/**
 * The full-screen ad of a network whose full-screen ad is not part of this build: every load ends
 * with no ad, and the listener moves on to the next provider.
 */
public abstract class NoFillInterstitial extends BaseInterstitial {

    /**
     * Bound to the main looper, so the failure reaches the listener on the main thread and only
     * after load has returned.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final String mSource;

    protected NoFillInterstitial(@NotNull Context context, @NotNull Interstitial interstitial, RefreshRequestListener listener, String source) {
        super(context, interstitial, listener);
        mSource = source;
    }

    @Override
    public void load() {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                onNoAd();
            }
        });
    }

    @Analytics
    private void onNoAd() {
        final RefreshRequestListener listener = getListener();
        // A destroyed ad or a missing listener gets no callback, but the analytics event below is
        // still built.
        if (listener != null && !isDestroyed()) {
            listener.onAdsFailed();
        }
        final android.content.Context context = getContext();
        final Map<String, String> eventProps = new LinkedHashMap<>();
        final AdTargetingInfo targetingInfo = new AdTargetingInfo();
        eventProps.put("adLocation", String.valueOf(targetingInfo.getLocation(getInterstitial())));
        boolean currentMockStatus = targetingInfo.isMock();
        eventProps.put("adSource", String.valueOf(mSource));
        eventProps.put("errorReason", String.valueOf("no fill"));
        // The event is logged only when the context is not a DetachedContext and targeting is not
        // a mock.
        if (!(context instanceof DetachedContext) && !currentMockStatus) {
            AnalyticsLoggerProvider.getAnalyticsLogger(context).logEvent("Ad_Interstitial_Error", eventProps);
        }
    }

    @Override
    public void show() {
        // No ad is ever loaded here, so there is nothing to show.
    }

    @Override
    protected void release() {
        super.release();
        // Removes every queued runnable, so a load posted just before release never reports
        // afterwards.
        mHandler.removeCallbacksAndMessages(null);
    }
}
