/*
 * Wraps a Google Mobile Ads InterstitialAd for one interstitial configuration. The constructor
 * sets the ad unit from the current provider and attaches a listener. load requests an ad only
 * when none is loading or loaded, and show displays the ad if it is loaded. The listener reports
 * load success and failure to the RefreshRequestListener unless this object is destroyed, and it
 * releases the ad when it closes. Failure, open and view events are logged to analytics unless the
 * context is a DetachedContext or the targeting info reports mock mode.
 */
package unnamed;

import android.content.Context;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

import java.util.LinkedHashMap;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

import ru.pelraro.analytics.Analytics;
import ru.pelraro.fragments.adapter.GoogleBannerBinder;
import ru.pelraro.mailbox.content.Interstitial;
import ru.pelraro.util.log.Level;

@ru.pelraro.util.log.LogConfig(logLevel = Level.D, logTag = "GoogleInterstitial")
public class GoogleInterstitialAd extends BaseInterstitial {

    @NotNull
    private final InterstitialAd interstitial;

    /**
     * An inner class, not a static one, so it can reach the outer object's listener, context and
     * destroyed state.
     */
    class GoogleInterstitialListener extends AdListener {
        private GoogleInterstitialListener() {}

        @Override
        public void onAdClosed() {
            super.onAdClosed();
            // Closing the ad releases it, and release also detaches this listener.
            release();
        }

        @Override
        @Analytics
        public void onAdFailedToLoad(final int i) {
            super.onAdFailedToLoad(i);
            final RefreshRequestListener listener = getListener();
            // A destroyed owner is not notified of the failure.
            if (listener != null && !isDestroyed()) {
                listener.onAdsFailed();
            }
            final Context context = getContext();
            final Map<String, String> eventProps = new LinkedHashMap<>();
            // A new AdTargetingInfo for each event supplies this interstitial's location and the
            // mock flag; no event is logged in mock mode.
            final AdTargetingInfo targetingInfo = new AdTargetingInfo();
            eventProps.put("adLocation", String.valueOf(targetingInfo.getLocation(getInterstitial())));
            boolean currentMockStatus = targetingInfo.isMock();
            eventProps.put("adSource", String.valueOf("GOOGLE"));
            // The reason logged is the raw SDK error code.
            eventProps.put("errorReason", String.valueOf(i));
            if (!(context instanceof DetachedContext) && !currentMockStatus) {
                AnalyticsLoggerProvider.getAnalyticsLogger(context).logEvent("Ad_Interstitial_Error", eventProps);
            }
        }

        @Override
        public void onAdLeftApplication() {
            super.onAdLeftApplication();
        }

        @Override
        @Analytics
        public void onAdOpened() {
            super.onAdOpened();
            final Context context = getContext();
            final Map<String, String> eventProps = new LinkedHashMap<>();
            final AdTargetingInfo targetingInfo = new AdTargetingInfo();
            eventProps.put("adLocation", String.valueOf(targetingInfo.getLocation(getInterstitial())));
            boolean currentMockStatus = targetingInfo.isMock();
            eventProps.put("adSource", String.valueOf("GOOGLE"));
            if (!(context instanceof DetachedContext) && !currentMockStatus) {
                // Opening the ad is logged under the click-action event name.
                AnalyticsLoggerProvider.getAnalyticsLogger(context).logEvent("Ad_Interstitial_Click_Action", eventProps);
            }
        }

        @Override
        public void onAdLoaded() {
            super.onAdLoaded();
            final RefreshRequestListener listener = getListener();
            if (listener != null && !isDestroyed()) {
                listener.onAdsLoaded();
            }
        }
    }

    public GoogleInterstitialAd(final Context context, final Interstitial interstitial, RefreshRequestListener listener) {
        super(context, interstitial, listener);
        this.interstitial = new InterstitialAd(context);
        this.interstitial.setAdUnitId(GoogleBannerBinder.getPlacementId(interstitial.getCurrent()));
        this.interstitial.setAdListener(new GoogleInterstitialListener());
    }

    @Override
    public void load() {
        // No new request is made while one is in flight or an ad is already waiting, so repeated
        // calls do not overlap.
        if (!interstitial.isLoading() && !interstitial.isLoaded()) {
            AdRequest adRequest = new AdRequest.Builder()
                    .addTestDevice("BF2961DBABAEACED629FA55550F9EBBC")
                    .build();
            interstitial.loadAd(adRequest);
        }
    }

    @Analytics
    @Override
    public void show() {
        // If nothing is loaded, nothing is shown, but the view event below is still logged.
        if (interstitial.isLoaded()) {
            interstitial.show();
        }
        final Context context = getContext();
        final Map<String, String> eventProps = new LinkedHashMap<String, String>();
        final AdTargetingInfo targetingInfo = new AdTargetingInfo();
        eventProps.put("adLocation", String.valueOf(targetingInfo.getLocation(getInterstitial())));
        boolean currentMockStatus = targetingInfo.isMock();
        eventProps.put("adSource", String.valueOf("GOOGLE"));
        if (!(context instanceof DetachedContext) && !currentMockStatus) {
            AnalyticsLoggerProvider.getAnalyticsLogger(context).logEvent("Ad_Interstitial_View", eventProps);
        }
    }

    @Override
    protected void release() {
        super.release();
        // Clearing the listener after the base release stops further SDK callbacks from reaching
        // this object.
        interstitial.setAdListener(null);
    }
}
