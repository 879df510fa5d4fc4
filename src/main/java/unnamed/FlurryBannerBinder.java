/*
 * Drives one Flurry native ad for a banner slot. It creates and fetches a FlurryAdNative and
 * receives SDK callbacks through a listener that holds only a weak reference back to this binder.
 * Once the ad is ready, it fills the banner view holder's content from the ad's named assets.
 * bindAdView chooses between showing the ad, retrying the binding while a load can still succeed,
 * and reporting a bind error. On an error the binder records it, logs an analytics event and
 * re-requests a limited number of times before telling the BannerLoadListener that loading failed.
 * Request and receive events go to analytics unless the context is a DetachedContext.
 */
package unnamed;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.flurry.android.ads.FlurryAdErrorType;
import com.flurry.android.ads.FlurryAdNative;
import com.flurry.android.ads.FlurryAdNativeAsset;
import com.flurry.android.ads.FlurryAdNativeListener;
import com.flurry.android.ads.FlurryAdTargeting;

import java.lang.ref.WeakReference;
import java.util.LinkedHashMap;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

import ru.pelraro.analytics.Analytics;
import ru.pelraro.mailbox.content.Advertising;
import ru.pelraro.mailbox.content.AdvertisingBanner;
import ru.pelraro.util.log.Level;

@ru.pelraro.util.log.LogConfig(logLevel = Level.D, logTag = "FlurryBannerBinder")
public class FlurryBannerBinder extends ExternalProviderBannerBinder {

    /**
     * Forwards each SDK callback to the binder only while the binder is still reachable. Because
     * the reference is weak, the SDK's hold on this listener does not keep a discarded binder
     * alive, and callbacks that arrive after the binder is collected are dropped.
     */
    final static class FlurryAdListener implements FlurryAdNativeListener {

        private final WeakReference<FlurryBannerBinder> owner;

        private FlurryAdListener(final FlurryBannerBinder owner) {
            this.owner = new WeakReference<FlurryBannerBinder>(owner);
        }

        @Override
        public void onFetched(final FlurryAdNative adNative) {
            final FlurryBannerBinder binder = owner.get();
            if (binder != null) {
                binder.onAdFetched(adNative);
            }
        }

        @Override
        public void onShowFullscreen(final FlurryAdNative adNative) {
            final FlurryBannerBinder binder = owner.get();
            if (binder != null) {
                binder.onFullscreenShown(adNative);
            }
        }

        @Override
        public void onCloseFullscreen(final FlurryAdNative adNative) {
            final FlurryBannerBinder binder = owner.get();
            if (binder != null) {
                binder.onFullscreenClosed(adNative);
            }
        }

        @Override
        public void onAppExit(final FlurryAdNative adNative) {
            final FlurryBannerBinder binder = owner.get();
            if (binder != null) {
                binder.onAppExit(adNative);
            }
        }

        @Override
        public void onClicked(final FlurryAdNative adNative) {
            final FlurryBannerBinder binder = owner.get();
            if (binder != null) {
                binder.onAdClicked(adNative);
            }
        }

        @Override
        public void onImpressionLogged(final FlurryAdNative adNative) {
            final FlurryBannerBinder binder = owner.get();
            if (binder != null) {
                binder.onImpressionLogged(adNative);
            }
        }

        @Override
        public void onExpanded(final FlurryAdNative adNative) {
            final FlurryBannerBinder binder = owner.get();
            if (binder != null) {
                binder.onExpanded(adNative);
            }
        }

        @Override
        public void onCollapsed(final FlurryAdNative adNative) {
            final FlurryBannerBinder binder = owner.get();
            if (binder != null) {
                binder.onCollapsed(adNative);
            }
        }

        @Override
        public void onError(final FlurryAdNative flurryAdNative, final FlurryAdErrorType errorType, final int errorCode) {
            final FlurryBannerBinder binder = owner.get();
            if (binder != null) {
                binder.onAdError(flurryAdNative, errorType, errorCode);
            }
        }
    }

    /**
     * The same listener is set on every FlurryAdNative this binder creates, so callbacks from a
     * replacement ad still reach this binder.
     */
    private final FlurryAdListener listener = new FlurryAdListener(this);
    /**
     * Field initializers run in declaration order, so listener is assigned before createNativeAd()
     * registers it on the first ad.
     */
    @NotNull
    private FlurryAdNative nativeAd = createNativeAd();


    /**
     * Stays non-null after the first error, which makes canStillLoad() return false from then on
     * and stops requestIfNeeded() and the rebinding path.
     */
    private FlurryAdErrorType lastError;
    /**
     * Counts errors handled by retryFetch. It is private and only ever incremented, so the retry
     * limit applies across the binder's whole life.
     */
    private int retryCount;

    public FlurryBannerBinder(@NotNull final Context context,
                              @NotNull final AdvertisingBanner advertisingBanner,
                              @NotNull final Advertising.Location location,
                              @NotNull final BannerLoadListener bannerListener) {
        super(context, advertisingBanner, location, bannerListener);
    }

    private FlurryAdNative createNativeAd() {
        final FlurryAdNative result = new FlurryAdNative(getContext(), getPlacementId());
        result.setListener(listener);
        // A boolean in the default shared preferences turns on Flurry test ads for this ad. When
        // the flag is off, no targeting is set.
        final SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getContext());
        if (sp.getBoolean("use_usa_location_secret_key", false)) {
            final FlurryAdTargeting targeting = new FlurryAdTargeting();
            targeting.setEnableTestAds(true);
            result.setTargeting(targeting);
        }
        return result;
    }

    @Override
    public <T extends BannersAdapter.BannerViewHolder> void bindAdView(final T viewHolder) {
        super.bindAdView(viewHolder);
        // Three outcomes: a ready ad is shown now; if a load is still possible and the slot has
        // not timed out, binding is handed to retryBinding; otherwise, including after any
        // recorded error, the bind fails with the reason "loading".
        if (isBannerValid()) {
            populateAdViews();
        } else if (canStillLoad() && !isTimedOut()) {
            retryBinding();
        } else {
            reportBindError("loading");
        }
    }

    @Analytics
    private <T extends BannersAdapter.BannerViewHolder> void populateAdViews() {
        // View population is skipped when there is no banner view or the slot has timed out, but
        // the receive event below is logged in either case.
        if (getBannerView() != null && !isTimedOut()) {
            attachView(getBannerView(), getBannerView().root);
            getBannerView().showContent();
            // The timeout is cancelled only after the content has been shown.
            cancelTimeout();

            // Clearing the click listener leaves click handling to the tracking view registered at
            // the end of this block. The enabled state follows the binder's visibility.
            getBannerView().contentView.setOnClickListener(null);
            getBannerView().contentView.setEnabled(isVisible());
            getBannerView().contentView.setEnabled(isVisible());

            // An asset the ad lacks comes back as null and is passed to bindContent as null.
            String headline = getAssetValue(nativeAd, "headline");
            String summary = getAssetValue(nativeAd, "summary");
            String callToAction = getAssetValue(nativeAd, "callToAction");
            String image = getAssetValue(nativeAd, "secHqImage");

            getBannerView().bindContent(
                    headline,
                    summary,
                    callToAction,
                    getCtaColor(),
                    getCtaBorderColor(),
                    isCtaVisible(),
                    getBorderDrawable(),
                    image,
                    getButtonBackgroundRes(),
                    getAdvertisingLabelRes());

            // The tracking view is registered after the content is bound, so Flurry tracks the
            // filled content view. onUnbind removes it again.
            nativeAd.setTrackingView(getBannerView().contentView);
        }
        final Context context = getContext();
        final Map<String, String> eventProps = new LinkedHashMap<>();
        eventProps.put("status", String.valueOf("ok"));
        eventProps.put("position",  String.valueOf(getBannerIndex()));
        eventProps.put("mediation",  String.valueOf(getMediationPosition()));
        if (!(context instanceof DetachedContext)) {
            AnalyticsLoggerProvider.getAnalyticsLogger(context).logEvent("Ad_Flu_Receive_Event", eventProps);
        }
    }

    /**
     * Returns null when the ad has no asset under the key, so callers never dereference a missing
     * asset object.
     */
    private static String getAssetValue(FlurryAdNative adNative, String key) {
        String result = null;
        final FlurryAdNativeAsset asset = adNative.getAsset(key);
        if (asset != null) {
            result = asset.getValue();
        }
        return result;
    }

    @Override
    public <T extends BannersAdapter.BannerViewHolder> void onUnbind(final T viewHolder) {
        // The tracking view is detached before the base unbinds the holder, so a recycled view is
        // no longer tracked for this ad.
        nativeAd.removeTrackingView();
        super.onUnbind(viewHolder);
    }

    @Override
    @Analytics
    protected void sendAdRequest() {
        // When no ad is ready, a new ad object replaces the old one and is fetched. A ready ad is
        // kept and no fetch is made, yet the request event is still logged.
        if (!isBannerValid()) {
            nativeAd = createNativeAd();
            nativeAd.fetchAd();
        }
        final Context context = getContext();
        final Map<String, String> eventProps = new LinkedHashMap<>();
        eventProps.put("position",  String.valueOf(getBannerIndex()));
        eventProps.put("mediation",  String.valueOf(getMediationPosition()));
        if (!(context instanceof DetachedContext)) {
            AnalyticsLoggerProvider.getAnalyticsLogger(context).logEvent("Ad_Flu_Request_Event", eventProps);
        }
    }

    @Override
    protected void requestIfNeeded() {
        // Once an error is recorded, canStillLoad is false and this path stops; after that, new
        // requests come only from retryFetch.
        if (canStillLoad() && !isBannerValid()) {
            requestOnce();
        }
    }

    @Override
    protected boolean isBannerValid() {
        return nativeAd.isReady();
    }

    /**
     * True only while nothing is loaded and no error has happened yet.
     */
    protected boolean canStillLoad() {
        return !isBannerValid() && lastError == null;
    }

    /**
     * sendAdRequest stores each new ad in nativeAd before fetching, so the fetched object is
     * normally that same ad. It is adopted and shown only if isBannerValid reports it ready;
     * otherwise this callback does nothing.
     */
    public void onAdFetched(final FlurryAdNative adNative) {
        if (isBannerValid()) {
            nativeAd = adNative;
            populateAdViews();
        }
    }

    /**
     * This callback and the ones below it are accepted and ignored.
     */
    public void onFullscreenShown(final FlurryAdNative adNative) {

    }

    public void onFullscreenClosed(final FlurryAdNative adNative) {

    }

    public void onAppExit(final FlurryAdNative adNative) {

    }

    public void onAdClicked(final FlurryAdNative adNative) {

    }

    public void onImpressionLogged(final FlurryAdNative adNative) {

    }

    public void onExpanded(final FlurryAdNative adNative) {

    }

    public void onCollapsed(final FlurryAdNative adNative) {

    }

    @Analytics
    private void reportError(final FlurryAdErrorType errorType) {
        final Context context = getContext();
        final Map<String, String> eventProps = new LinkedHashMap<>();
        eventProps.put("status", String.valueOf("error"));
        eventProps.put("position",  String.valueOf(getBannerIndex()));
        eventProps.put("mediation",  String.valueOf(getMediationPosition()));
        eventProps.put("error_msg",  String.valueOf(errorType));
        if (!(context instanceof DetachedContext)) {
            AnalyticsLoggerProvider.getAnalyticsLogger(context).logEvent("Ad_Flu_Receive_Event", eventProps);
        }
    }

    public void onAdError(final FlurryAdNative flurryAdNative, final FlurryAdErrorType errorType, final int errorCode) {
        reportError(errorType);
        // Recording the error before retrying makes canStillLoad false, so a later bindAdView
        // reports a bind error instead of waiting for this load.
        lastError = errorType;
        retryFetch();
    }

    private void retryFetch() {
        // retryCount is pre-incremented. Errors one to three give counts 1, 2 and 3, and each
        // sends a fresh request; the fourth gives 4, and the listener is told the load failed
        // unless the slot has timed out. An ad that is already ready also takes the failure
        // branch.
        if (!isBannerValid() && ++retryCount < 4) {
            sendAdRequest();
        } else {
            BannerLoadListener bannerListener = getBannerListener();
            if (bannerListener != null && !isTimedOut()) {
                bannerListener.onBannerLoadFailed();
            }
        }
    }

    private String getPlacementId() {
        final String value = getBanner().getCurrentProvider().getPlacementId();
        // TextUtils.isEmpty treats both null and "" as empty, and either falls back to a fixed
        // placement name.
        return TextUtils.isEmpty(value) ? "Android - Mail.Ru Message List Ad #1" : value;
    }

    @Override
    public String getProviderName() {
        // Builds a readable dump of the current ad's assets. StringBuilder appends a missing
        // asset's null value as the text "null".
        final StringBuilder result = new StringBuilder("mNativeAd{");
        result.append("headline=").append(getAssetValue(nativeAd, "headline"));
        result.append(", summary=").append(getAssetValue(nativeAd, "summary"));
        result.append(", source=").append(getAssetValue(nativeAd, "source"));
        result.append(", secHqBrandingLogo=").append(getAssetValue(nativeAd, "secHqBrandingLogo"));
        result.append(", secHqImage=").append(getAssetValue(nativeAd, "secHqImage"));
        result.append(", videoUrl=").append(getAssetValue(nativeAd, "videoUrl"));
        result.append(", callToAction=").append(getAssetValue(nativeAd, "callToAction"));
        result.append(", secHqImage=").append(getAssetValue(nativeAd, "secHqImage"));
        result.append(", secImage=").append(getAssetValue(nativeAd, "secImage"));
        result.append(", secOrigImg=").append(getAssetValue(nativeAd, "secOrigImg"));
        result.append(", secBrandingLogo=").append(getAssetValue(nativeAd, "secBrandingLogo"));
        result.append(", secHqBrandingLogo=").append(getAssetValue(nativeAd, "secHqBrandingLogo"));
        result.append(", downArrowImage=").append(getAssetValue(nativeAd, "downArrowImage"));
        result.append(", upArrowImage=").append(getAssetValue(nativeAd, "upArrowImage"));
        result.append('}');
        return result.toString();
    }
}
