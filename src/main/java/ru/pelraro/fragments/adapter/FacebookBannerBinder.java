/*
 * Binds a Facebook NativeAd to a BannersAdapter view holder, on top of the shared
 * ExternalProviderBannerBinder flow. requestAd creates the NativeAd for the resolved placement id
 * and registers AdListener2, which forwards SDK callbacks to this binder while holding it only
 * weakly. bindAdView and onAdLoaded both lead to renderAd, which fills the holder, registers its
 * clickable views with the ad and reports missing fields. A first load error is stored and
 * replayed when a view is bound later. Request, success and error events go to the analytics
 * logger unless the context is a DetachedContext.
 */
package ru.pelraro.fragments.adapter;

import android.app.Activity;
import android.content.Context;
import android.support.annotation.Keep;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.View;

import com.facebook.ads.NativeAd;
import com.facebook.ads.c;
import com.facebook.ads.d;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

import ru.pelraro.Distributors;
import ru.pelraro.Locator;
import ru.pelraro.MailApplication;
import ru.pelraro.analytics.Analytics;
import ru.pelraro.mailbox.content.AdsProvider;
import ru.pelraro.mailbox.content.Advertising;
import ru.pelraro.mailbox.content.AdvertisingBanner;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.LogConfig;

import tormail.mail.ru.R;

import unnamed.AnalyticsLoggerProvider;
import unnamed.BannersAdapter;
import unnamed.BannerLoadListener;
import unnamed.ConfigurationManager;
import unnamed.CustomTabsLauncher;
import unnamed.DetachedContext;
import unnamed.ExternalProviderBannerBinder;
import unnamed.FacebookAccountProvider;

@LogConfig(logLevel = Level.D, logTag = "FacebookBannerBinder")
public class FacebookBannerBinder extends ExternalProviderBannerBinder {
	/**
	 * Held weakly so this binder does not keep the activity alive; ChoicesLinkListener falls back
	 * to the binder's context once the activity is gone.
	 */
	private final WeakReference<Activity> activityRef;
    private final FacebookAccountProvider sdkState;
    /**
     * One listener per binder, created in the constructor and attached to each NativeAd that
     * requestAd makes.
     */
    private final AdListener2 adListener;
    /**
     * Null until requestAd runs. isAdLoaded, renderAd, getDebugInfo and ChoicesLinkListener read
     * it without a null check, so they rely on a request having been made.
     */
    private NativeAd nativeAd;
    /**
     * First non-null error passed to onError, never replaced once set. While set, bindAdView
     * replays it and getAdvertisingLabelRes returns the superclass label.
     */
    private c loadError;

    public FacebookBannerBinder(@NotNull Context context, @Nullable Activity activity, @NotNull AdvertisingBanner banner, @NotNull Advertising.Location location, BannerLoadListener loadListener) {
        super(context, banner, location, loadListener);
        activityRef = new WeakReference<>(activity);
        sdkState = Locator.from(context).locate(FacebookAccountProvider.class);
        adListener = new AdListener2(this);
    }

    /**
     * The null check comes first because isAdLoaded dereferences nativeAd. With no ad object it
     * retries; with a loaded ad that has not timed out it renders. Otherwise a stored error is
     * replayed through onError, which logs and reports a bind error again but skips the provider
     * error report because loadError is already set. A loaded ad after timeout with no error does
     * nothing here.
     */
    @Override
    public <T extends BannersAdapter.BannerViewHolder> void bindAdView(T bannerView) {
        super.bindAdView(bannerView);
        if (isAdMissing()) {
            retryBinding();
        } else if (isAdLoaded() && !isTimedOut()) {
            renderAd();
        } else if (hasLoadError()) {
            onError(nativeAd, loadError);
        }
    }

    private boolean hasLoadError() {
        return loadError != null;
    }

    boolean isAdLoaded() {
        return nativeAd.c();
    }

    private boolean isAdMissing() {
        return nativeAd == null;
    }
    
    /**
     * Logs an error event with position, mediation and the value of error.b(), or null when error
     * is null. The event is skipped for a DetachedContext.
     */
    @Analytics
    private void trackError(final c error) {
        final Context context = getContext();
        final Map<String, String> params = new LinkedHashMap<>();
        params.put("status", String.valueOf("error"));
        params.put("position", String.valueOf(getPosition()));
        params.put("mediation", String.valueOf(getMediation()));
        params.put("error_msg", String.valueOf(error != null ? error.b() : null));
        if (!(context instanceof DetachedContext)) {
            AnalyticsLoggerProvider.getAnalyticsLogger(context).logEvent("Ad_Fb_Receive_Event", params);
        }
    }

    /**
     * Every call is logged and reported as a bind error, but only the first non-null error is
     * stored and sent to the ads tracker. A null error leaves loadError unset, so a later call
     * still counts as first.
     */
    public void onError(final com.facebook.ads.a ad, final c error) {
        trackError(error);
        if (loadError == null) {
            loadError = error;
            reportProviderError();
        }
        // error may be null here; trackError above also handles a null error.
        reportBindError(error != null ? "loading" + error.b() : "loading");
    }

    private void reportProviderError() {
        ((MailApplication) getContext().getApplicationContext()).getDataManager().getAdsManager().tracker(getBannerLocation(), new AdsProvider[0]).externalProviderError();
    }

    /**
     * Renders before logging success. renderAd does nothing when no view is bound or the banner
     * has timed out, yet the ok event is logged in that case too.
     */
    @Analytics
    public void onAdLoaded(com.facebook.ads.a ad) {
        renderAd();
        final Context context = getContext();
        final Map<String, String> params = new LinkedHashMap<>();
        params.put("status", String.valueOf("ok"));
        params.put("position", String.valueOf(getPosition()));
        params.put("mediation", String.valueOf(getMediation()));
        if (!(context instanceof DetachedContext)) {
            AnalyticsLoggerProvider.getAnalyticsLogger(context).logEvent("Ad_Fb_Receive_Event", params);
        }
    }

    /**
     * Shows the content and cancels the timeout first, then fills the holder from the ad's fields
     * and the resource getters. The install button, snippet, subject and, for avatar holders, the
     * avatar are passed with contentView to nativeAd.a. The label instead opens the choices link
     * through ChoicesLinkListener.
     */
    private void renderAd() {
        if(getBannerView() != null && !isTimedOut()) {
            prepareBannerView(getBannerView(), getBannerView().root);
            getBannerView().showContent();
            cancelTimeout();
            String adTitle = nativeAd.f();
            String adBody = nativeAd.h();
            String adButtonTitle = nativeAd.i();
            int buttonTextColor = getButtonTextColor();
            int buttonStrokeColor = getButtonStrokeColor();
            String iconUrl = nativeAd.d() == null ? null : nativeAd.d().a();
            getBannerView().bindContent(adTitle, adBody, adButtonTitle, buttonTextColor, buttonStrokeColor, isActionVisible(), getBannerBackgroundRes(), iconUrl, getActionBackgroundRes(), getAdvertisingLabelRes());
            final List<View> clickableViews = new ArrayList<>();
            clickableViews.add(getBannerView().installButton);
            clickableViews.add(getBannerView().snippetView);
            clickableViews.add(getBannerView().subjectView);
            if (getBannerView() instanceof BannersAdapter.AvatarBannerViewHolder) {
                clickableViews.add(((BannersAdapter.AvatarBannerViewHolder) getBannerView()).avatarView);
            }
            nativeAd.a(getBannerView().contentView, clickableViews);
            getBannerView().root.setEnabled(isBannerEnabled());
            getBannerView().contentView.setEnabled(isBannerEnabled());
            getBannerView().labelView.setOnClickListener(new ChoicesLinkListener());
            reportMissingFields(getBannerView(), "Facebook", buildContentDescription(), getPlacementId());
        }
    }

    /**
     * Builds a comma-joined list for reportMissingFields from the title, body, button title, icon
     * URL and choices link, each passed to appendField with its tag. When the icon object is null,
     * the tag adIcon is added directly instead.
     */
    private String buildContentDescription() {
        final List<String> components = new ArrayList<>();
        appendField(components, nativeAd.f(), "title");
        appendField(components, nativeAd.h(), "body");
        appendField(components, nativeAd.i(), "btnTitle");
        if (nativeAd.d() == null) {
            components.add("adIcon");
        } else {
            appendField(components, nativeAd.d().a(), "iconUrl");
        }
        appendField(components, nativeAd.l(), "choicesLinkUrl");
        return TextUtils.join(",", components);
    }

    @Override
    public int getAdvertisingLabelRes() {
        return hasLoadError() ? super.getAdvertisingLabelRes() : R.string.fb_ad_choice;
    }

    public void onAdClicked(com.facebook.ads.a ad) {}

    /**
     * Passes the holder's contentView to nativeAd.a only when an ad object exists and isAdLoaded
     * is true.
     */
    @Override
    public <T extends BannersAdapter.BannerViewHolder> void onBind(T holder) {
        if (nativeAd != null && isAdLoaded()) {
            nativeAd.a(holder.contentView);
        }
    }

    /**
     * Calls nativeAd.n only when the holder being unbound is the one this binder currently uses,
     * so unbinding some other holder leaves the ad alone. The superclass unbind runs in every
     * case.
     */
    @Override
    public <T extends BannersAdapter.BannerViewHolder> void onUnbind(T holder) {
        if (holder.equals(getBannerView()) && nativeAd != null) {
            nativeAd.n();
        }
        super.onUnbind(holder);
    }

    @Override
    protected String getDebugInfo() {
        return "placementId: " + getPlacementId() +
                "\ntitle: " + nativeAd.f() +
                "\nbody: " + nativeAd.h() +
                "\nbtnTitle: " + nativeAd.i() +
                "\niconUrl: " + (nativeAd.d() != null ? nativeAd.d().a() : null) +
                "\nchoicesLinkUrl: " + nativeAd.l() +
                "\nid: " + nativeAd.k() +
                "\nsubtitle: " + nativeAd.g() +
                "\nsocialContext: " + nativeAd.j();
    }

    @Override
    @Analytics
    protected void requestAd() {
        nativeAd = new NativeAd(getContext(), getPlacementId());
        nativeAd.a(adListener);
        nativeAd.b();
        final Context context = getContext();
        final Map<String, String> params = new LinkedHashMap<>();
        params.put("position", String.valueOf(getPosition()));
        params.put("mediation", String.valueOf(getMediation()));
        if (!(context instanceof DetachedContext)) {
            AnalyticsLoggerProvider.getAnalyticsLogger(context).logEvent("Ad_Fb_Request_Event", params);
        }
    }

    /**
     * Valid only with an ad object whose isAdLoaded is true.
     */
    @Override
    protected boolean isBannerValid() {
        return nativeAd != null && isAdLoaded();
    }

    /**
     * Calls requestOnce only while no ad object exists; once nativeAd is set, showing again does
     * nothing.
     */
    @Override
    public void onShown() {
        if (nativeAd == null) {
            requestOnce();
        }
    }

    public void onAdImpression(com.facebook.ads.a ad) {}

    /**
     * Available when the configuration does not ask for the Facebook install check, or when
     * sdkState reports Facebook installed.
     */
    @Override
    protected boolean isProviderAvailable() {
        return !Locator.from(getContext()).locate(ConfigurationManager.class).getConfiguration().isCheckFacebookInstalled() || sdkState.isFacebookInstalled();
    }

    @Keep
    private String getPlacementId() {
        return resolvePlacementId(getContext(), getAdsProvider());
    }
    
    /**
     * A non-empty value from Distributors.a() takes precedence. Otherwise the provider's own
     * placement id is used, then the distributor fallback.
     */
    public static String resolvePlacementId(Context context, AdsProvider advertising) {
        final String distPlacementId = Distributors.a();
        return TextUtils.isEmpty(distPlacementId) ? resolveDefaultPlacementId(context, advertising) : distPlacementId;
    }

    /**
     * A null provider or an empty provider id falls through to
     * Distributors.a(context).getPlacementId(context).
     */
    @NotNull
    private static String resolveDefaultPlacementId(@NotNull Context context, @Nullable AdsProvider advertising) {
        if (advertising != null) {
            final String advPlacementId = advertising.getPlacementId();
            if (!TextUtils.isEmpty(advPlacementId)) {
                return advPlacementId;
            }
        }
        return Distributors.a(context).getPlacementId(context);
    }

    class ChoicesLinkListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            final Activity activity = activityRef.get();
            final String choicesLinkUrl = nativeAd.l();
            if (activity != null) {
                CustomTabsLauncher.openLink(activity, choicesLinkUrl);
            } else {//no activity
                CustomTabsLauncher.openLink(getContext(), choicesLinkUrl);
            }
        }
    }

    /**
     * Static with a weak reference, so the SDK holding this listener does not keep the binder
     * alive. Once the binder is collected, callbacks are dropped.
     */
    static class AdListener2 implements d {
        private final WeakReference<FacebookBannerBinder> binderRef;

        private AdListener2(FacebookBannerBinder binder) {
            binderRef = new WeakReference<>(binder);
        }

        @Override
        public void onError(com.facebook.ads.a ad, c error) {
            final FacebookBannerBinder binder = binderRef.get();
            if (binder != null) binder.onError(ad, error);
        }

        @Override
        public void onAdLoaded(com.facebook.ads.a ad) {
            final FacebookBannerBinder binder = binderRef.get();
            if (binder != null) binder.onAdLoaded(ad);
        }

        @Override
        public void onAdClicked(com.facebook.ads.a ad) {
            final FacebookBannerBinder binder = binderRef.get();
            if (binder != null) binder.onAdClicked(ad);
        }

        /**
         * Forwards to onAdImpression.
         */
        @Override
        public void a(com.facebook.ads.a ad) {
            final FacebookBannerBinder binder = binderRef.get();
            if (binder != null) binder.onAdImpression(ad);
        }
    }
}
