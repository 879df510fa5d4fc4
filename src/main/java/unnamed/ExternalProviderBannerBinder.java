/*
 * Base for ad controllers whose ad is fetched from an outside network. When the ad is shown,
 * requestIfNeeded sends one request if no valid ad is present and posts a timeout taken from the
 * provider. A failure from the provider, the timeout or the unavailability check goes through
 * reportBindError, which logs it and passes it to the outside listener through a wrapper that
 * reports only once. The first failure or timeout ends all reporting for the instance.
 */
package unnamed;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.ColorInt;
import android.support.annotation.DrawableRes;
import android.text.TextUtils;
import android.view.ViewGroup;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

import ru.pelraro.analytics.Analytics;
import ru.pelraro.mailbox.content.AdsProvider;
import ru.pelraro.mailbox.content.Advertising;
import ru.pelraro.mailbox.content.AdvertisingBanner;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.LogConfig;

/**
 * Base of the controllers whose ad comes from an outside network: requests the ad once, waits
 * for it no longer than the provider's delay timeout, and tells the load listener whether it
 * arrived.
 */
@LogConfig(logLevel = Level.D, logTag = "ExternalProviderBannerBinder")
public abstract class ExternalProviderBannerBinder extends AdBannerController {

    /**
     * This is the outside listener, which may be null. Failures reach it only through
     * mOnceListener.
     */
    private final BannerLoadListener mBannerListener;
    /**
     * The handler is bound to the main looper, so the timeout always runs on the main thread.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final Runnable mTimeoutTask = new Runnable() {
        @Override
        public void run() {
            onTimeout();
        }
    };
    /**
     * The holder currently bound, or null after it is unbound.
     */
    private BannersAdapter.BannerViewHolder mBannerView;
    /**
     * Never reset in this class, so each instance sends at most one request.
     */
    private boolean mRequested;
    private boolean mTimeoutPosted;
    /**
     * Set once a timeout found no valid ad. After that, reportBindError stays silent.
     */
    private boolean mTimedOut;
    private boolean mFailureReported;
    /**
     * Hands the failure on to the listener only once, however many times a provider reports it.
     */
    private final BannerLoadListener mOnceListener = new BannerLoadListener() {
        @Override
        public void onBannerLoaded() {
            // Success is passed straight on. It is not limited to one report as failure is.
            notifyListenerShown();
        }

        @Override
        public void onBannerLoadFailed() {
            if (mFailureReported) {
                return;
            }
            mFailureReported = true;
            // Cancelling the pending timeout stops it from firing after a failure has already been
            // reported.
            cancelTimeout();
            if (mBannerListener != null) {
                mBannerListener.onBannerLoadFailed();
            }
        }
    };

    protected ExternalProviderBannerBinder(@NotNull Context context, @NotNull AdvertisingBanner banner,
                                           @NotNull Advertising.Location location, BannerLoadListener listener) {
        super(context, banner, location);
        mBannerListener = listener;
    }

    /**
     * Keeps the holder the ad is drawn into; subclasses draw the ad or retry after this.
     */
    @Override
    public <T extends BannersAdapter.BannerViewHolder> void bindAdView(T holder) {
        mBannerView = holder;
    }

    @Override
    public <T extends BannersAdapter.BannerViewHolder> void onUnbind(T holder) {
        // Only the holder this controller drew into is forgotten. An unbind of a different, older
        // holder leaves the current one in place.
        if (holder == mBannerView) {
            mBannerView = null;
        }
    }

    @Override
    public void onShown() {
        requestIfNeeded();
    }

    protected abstract boolean isBannerValid();

    /**
     * Sends the ad request; called once by requestOnce.
     */
    protected void sendAdRequest() {
        // requestAd does nothing here, so a subclass must override either this method or requestAd
        // for a request to go out.
        requestAd();
    }

    protected void requestAd() {
    }

    /**
     * Starts the request unless an ad is already there.
     */
    protected void requestIfNeeded() {
        if (!isBannerValid()) {
            requestOnce();
        }
    }

    /**
     * This default reports the provider as available. A subclass overrides it to rule out
     * providers that cannot work on the device.
     */
    protected boolean isProviderAvailable() {
        return true;
    }

    /**
     * The multi-provider controller skips a provider whose ad cannot be had on this device.
     */
    @Override
    public boolean isAdAvailable() {
        return isProviderAvailable();
    }

    /**
     * Starts the request and its timeout only the first time; later calls do nothing.
     */
    protected void requestOnce() {
        if (mRequested) {
            return;
        }
        // The flag is set before the availability check, so an unavailable provider is reported
        // once, not on every show.
        mRequested = true;
        if (!isProviderAvailable()) {
            reportBindError("unavailable");
            return;
        }
        // The timeout is posted before the request, so a request that fails synchronously can
        // still cancel it through the once listener.
        startTimeout();
        sendAdRequest();
    }

    /**
     * The ad is not there yet: the holder shows the progress while the request runs.
     */
    protected void retryBinding() {
        if (mBannerView != null) {
            mBannerView.showLoading();
        }
        requestIfNeeded();
    }

    private void startTimeout() {
        AdsProvider provider = getProvider();
        // With no provider, or a delay of zero or less, no timeout is posted. For example, a delay
        // of 3000 fires onTimeout after 3 s unless it is cancelled first.
        int delay = provider == null ? 0 : provider.getDelayTimeout();
        // The flag stops a second timeout from being posted while one is pending.
        if (delay > 0 && !mTimeoutPosted) {
            mTimeoutPosted = true;
            mHandler.postDelayed(mTimeoutTask, delay);
        }
    }

    protected void cancelTimeout() {
        mHandler.removeCallbacks(mTimeoutTask);
        mTimeoutPosted = false;
    }

    private void onTimeout() {
        mTimeoutPosted = false;
        // If a valid ad has arrived in the meantime, the timeout does nothing.
        if (!isBannerValid()) {
            // The report must come before mTimedOut is set, because reportBindError returns early
            // once mTimedOut is true; swapping these lines would drop the timeout report.
            reportBindError("timeout");
            mTimedOut = true;
        }
    }

    protected boolean isTimedOut() {
        return mTimedOut;
    }

    /**
     * Logs why the ad could not be shown and tells the listener, which moves on to the next
     * provider; nothing is reported once a failure or the timeout has already been reported.
     */
    @Analytics
    protected void reportBindError(String reason) {
        if (mTimedOut || mFailureReported) {
            return;
        }
        Context context = getContext();
        Map<String, String> params = new LinkedHashMap<>();
        // The provider is recorded as the runtime subclass name, so each network shows up under
        // its own name.
        params.put("provider", String.valueOf(getClass().getSimpleName()));
        params.put("reason", String.valueOf(reason));
        params.put("position", String.valueOf(getBannerIndex()));
        // With a DetachedContext no analytics event is logged, but the listener is still told
        // below.
        if (!(context instanceof DetachedContext)) {
            AnalyticsLoggerProvider.getAnalyticsLogger(context).logEvent("Ad_Bind_Error", params);
        }
        // Routing through the once wrapper marks the failure as reported, cancels the timeout and
        // reaches the outside listener exactly once.
        mOnceListener.onBannerLoadFailed();
    }

    protected void notifyListenerShown() {
        if (mBannerListener != null) {
            mBannerListener.onBannerLoaded();
        }
    }

    protected BannerLoadListener getBannerListener() {
        // Subclasses get the once wrapper, so repeated failures from a provider SDK reach the
        // outside listener only once.
        return mOnceListener;
    }

    protected BannersAdapter.BannerViewHolder getBannerView() {
        return mBannerView;
    }

    /**
     * Puts the ad's content view into the holder's root before it is drawn.
     */
    protected <T extends BannersAdapter.BannerViewHolder> void prepareBannerView(T holder, ViewGroup parent) {
        attachView(holder, parent);
    }

    protected <T extends BannersAdapter.BannerViewHolder> void bindContainer(T holder, ViewGroup container) {
        attachView(holder, container);
    }

    @Override
    public String getProviderName() {
        return getDebugInfo();
    }

    protected String getDebugInfo() {
        return getClass().getSimpleName();
    }

    /**
     * These accessors expose the base controller's values under this class's names and add no
     * logic.
     */
    public int getPosition() {
        return getBannerIndex();
    }

    public int getMediation() {
        return getMediationPosition();
    }

    protected Advertising.Location getBannerLocation() {
        return getLocation();
    }

    protected AdsProvider getAdsProvider() {
        return getProvider();
    }

    protected boolean isBannerEnabled() {
        return isVisible();
    }

    @ColorInt
    protected int getButtonTextColor() {
        return getCtaColor();
    }

    @ColorInt
    protected int getButtonStrokeColor() {
        return getCtaBorderColor();
    }

    protected boolean isActionVisible() {
        return isCtaVisible();
    }

    @DrawableRes
    protected int getBannerBackgroundRes() {
        return getBorderDrawable();
    }

    @DrawableRes
    protected int getActionBackgroundRes() {
        return getButtonBackgroundRes();
    }

    /**
     * Adds name when the value is there; the list tells which fields the ad brought.
     */
    protected void addIfPresent(List<String> fields, Object value, String name) {
        // Any non-null value counts as present when its text form is not empty; for example, an
        // empty string is skipped.
        if (value != null && !TextUtils.isEmpty(String.valueOf(value))) {
            fields.add(name);
        }
    }

    /**
     * Adds name when the value is missing; the list tells which fields the ad lacks.
     */
    protected void appendField(List<String> missing, String value, String name) {
        if (TextUtils.isEmpty(value)) {
            missing.add(name);
        }
    }

    /**
     * Reports the shown ad as bad when it lacks any field.
     */
    protected <T extends BannersAdapter.BannerViewHolder> void reportMissingFields(T holder, String providerName, String missingFields, String placementId) {
        // missingFields is the collected list of names in text form; an empty string means the ad
        // had every field and nothing is sent.
        if (!TextUtils.isEmpty(missingFields)) {
            sendBadAdReport(holder, providerName, missingFields, placementId);
        }
    }

    /**
     * Reports the shown ad as bad when it brought no field at all.
     */
    protected <T extends BannersAdapter.BannerViewHolder> void reportIfNoFields(T holder, String providerName, String presentFields, String placementId) {
        if (TextUtils.isEmpty(presentFields)) {
            // The report carries no missing-field list, since the ad brought no fields at all.
            sendBadAdReport(holder, providerName, null, placementId);
        }
    }
}
