/*
 * Loads one native ad through the Google Mobile Ads AdLoader and binds it into a banner list
 * item's view holder. sendAdRequest builds a loader that accepts both app-install and content ads.
 * AdLoadedListener wraps whichever ad arrives and stores it in adContent, while AdStatusListener
 * records a failed load and logs receive events. Both listeners reach the binder through weak
 * references, so a callback that arrives after the binder has been collected does nothing.
 * bindAdView then fills the holder from adContent or, with no ad yet, either reports a loading
 * error or retries, depending on the failure flag and the timeout.
 */
package ru.pelraro.fragments.adapter;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.net.Uri;
import android.support.annotation.DrawableRes;
import android.support.annotation.Keep;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.doubleclick.PublisherAdRequest;
import com.google.android.gms.ads.formats.NativeAd;
import com.google.android.gms.ads.formats.NativeAdOptions;
import com.google.android.gms.ads.formats.NativeAppInstallAd;
import com.google.android.gms.ads.formats.NativeAppInstallAdView;
import com.google.android.gms.ads.formats.NativeContentAd;
import com.google.android.gms.ads.formats.NativeContentAdView;

import java.lang.ref.WeakReference;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

import ru.pelraro.analytics.Analytics;
import ru.pelraro.mailbox.content.AdsProvider;
import ru.pelraro.mailbox.content.Advertising;
import ru.pelraro.mailbox.content.AdvertisingBanner;
import ru.pelraro.mailbox.content.DataManager;
import ru.pelraro.mailbox.content.impl.CommonDataManager;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.LogConfig;

import tormail.mail.ru.R;

import unnamed.AnalyticsLoggerProvider;
import unnamed.BannerLoadListener;
import unnamed.BannersAdapter;
import unnamed.CommonUtils;
import unnamed.DetachedContext;
import unnamed.ExternalProviderBannerBinder;

@LogConfig(logLevel = Level.D, logTag = "GoogleBannerBinder")
public class GoogleBannerBinder extends ExternalProviderBannerBinder {

    /**
     * One status listener is reused for every request from this binder. withPlacement overwrites
     * its position and mediation, and its loadFailed flag feeds canStillLoad.
     */
    private final AdStatusListener adListener = new AdStatusListener(this);
    private final AdLoadedListener adLoadedListener = new AdLoadedListener(this);
    /**
     * Null until a loader callback delivers an ad, and each later callback replaces it. Being
     * non-null is exactly what isBannerValid checks.
     */
    private NativeAdData adContent;

    protected GoogleBannerBinder(@NotNull Context context, @NotNull AdvertisingBanner banner, @NotNull Advertising.Location location, BannerLoadListener loadListener) {
        super(context, banner, location, loadListener);
    }

    @Keep
    public static String getPlacementId(@Nullable AdsProvider provider) {
        // TextUtils.isEmpty treats null and "" alike, so a null provider, a null id and an empty
        // id all give the same fixed default id. Any other id is returned unchanged.
        return provider == null ? "/6499/example/native" : (TextUtils.isEmpty(provider.getPlacementId()) ? "/6499/example/native" : provider.getPlacementId());
    }

    @Override
    public <T extends BannersAdapter.BannerViewHolder> void bindAdView(T holder) {
        super.bindAdView(holder);
        // With an ad present the views are filled. Without one, a recorded load failure or an
        // expired timeout ends in a loading error, and otherwise another bind attempt is
        // scheduled.
        if (isBannerValid()) {
            updateViews();
        } else {
            if (!canStillLoad() || isTimedOut()) {
                reportBindError("loading");
            } else {
                retryBinding();
            }
        }
    }

    private <T extends BannersAdapter.BannerViewHolder> void updateViews() {
        // Once the timeout has passed nothing is shown, even if the ad has arrived in the
        // meantime. The timeout is cancelled only after the content is made visible.
        if (getBannerView() == null || isTimedOut()) return;
        getBannerView().showContent();
        cancelTimeout();
        // Clears any click listener left on the content view by an earlier binding of this holder.
        getBannerView().contentView.setOnClickListener(null);
        // Shows the ad view that matches the ad's format and hides the other one before any
        // content is bound into it.
        adContent.updateVisibility(getBannerView());
        // Both views are enabled or disabled together, following isVisible at the moment of
        // binding.
        getBannerView().backgroundView.setEnabled(isVisible());
        getBannerView().contentView.setEnabled(isVisible());
        bindBannerView(getBannerView());
    }

    @Override
    @Analytics
    protected void sendAdRequest() {
        // The same listener receives both ad formats. Image assets are requested as URLs rather
        // than downloaded images, which is what getImageUri and the tracking string read.
        AdLoader adLoader = new AdLoader.Builder(getContext(), getPlacementId(getProvider()))
                .forAppInstallAd(adLoadedListener)
                .withNativeAdOptions(new NativeAdOptions.Builder()
                        .setReturnUrlsForImageAssets(true)
                        .build())
                .forContentAd(adLoadedListener)
                .withAdListener(createAdListener(getBannerIndex(), getMediationPosition()))
                .build();

        // loadAd returns at once and the result arrives through the listeners. The request event
        // is logged straight after, with the parameters in insertion order: position first, then
        // mediation.
        adLoader.loadAd(new PublisherAdRequest.Builder().build());
        Context context = getContext();
        Map<String, String> params = new LinkedHashMap<>();
        params.put("position", String.valueOf(this.getBannerIndex()));
        params.put("mediation", String.valueOf(this.getMediationPosition()));
        // A DetachedContext marks a context with no real app behind it, so no analytics event is
        // sent for it.
        if (!(context instanceof DetachedContext)) {
            AnalyticsLoggerProvider.getAnalyticsLogger(context).logEvent("Ad_Goo_Request_Event", params);
        }
    }

    @Override
    protected boolean isBannerValid() {
        return adContent != null;
    }

    protected boolean canStillLoad() {
        // True only while no ad is stored and the last load callback was not a failure. A later
        // successful onAdLoaded resets the flag and allows loading again.
        return !isBannerValid() && !adListener.loadFailed;
    }

    @NonNull
    private AdListener createAdListener(int position, int mediation) {
        // Returns the shared listener after stamping it, so a second request overwrites the
        // position and mediation that the first request's callbacks will log.
        return adListener.withPlacement(position, mediation);
    }

    private <T extends BannersAdapter.BannerViewHolder> void bindBannerView(T holder) {
        // Text and image go to the view from getBannerView, while labels, margins, the ad
        // container and the backgrounds go to the holder argument; callers pass the same holder.
        BannersAdapter.BannerViewHolder bannerView = getBannerView();
        CharSequence headline = adContent.getHeadline();
        CharSequence body = adContent.getBody();
        CharSequence callToAction = adContent.getCallToAction();
        int ctaColor = getCtaColor();
        int ctaBorderColor = getCtaBorderColor();
        boolean ctaVisible = isCtaVisible();
        int borderDrawable = getBorderDrawable();
        Uri imageUri = adContent.getImageUri();
        // A missing image yields a null URL, not the string "null".
        bannerView.bindContent(headline, body, callToAction, ctaColor, ctaBorderColor, ctaVisible, borderDrawable, imageUri == null ? null : imageUri.toString(), getButtonBackgroundRes(), getAdvertisingLabelRes());
        holder.labelView.setVisibility(View.GONE);
        holder.googleAdLabel.setVisibility(View.VISIBLE);
        // Margins are applied only after bindContent, so they act on the already-bound subject and
        // snippet views.
        applyMargins(holder);
        // The container is the ad view for the ad's format. adContent.bindAdView then registers
        // the holder's text, button and image views with it and attaches the ad.
        bindContainer(holder, adContent.getContainer(holder));
        adContent.bindAdView(holder);
        // Both helpers cast the backgrounds: the item background must be a LayerDrawable with the
        // expected nested layers, and the button background a GradientDrawable, or a
        // ClassCastException is thrown.
        applyStroke(getContext(), holder.backgroundView.getBackground(), getStrokeColor(), getBgColor());
        applyBackgroundStyle(getContext(), holder.installButton.getBackground());
        trackAdShown(adContent);
    }

    private void trackAdShown(@NotNull NativeAdData nativeAdData) {
        // Hands reportIfNoFields the banner view, a provider label, the comma-joined field names
        // and the placement id.
        reportIfNoFields(getBannerView(), "Google", buildTrackingParams(), getPlacementId(getProvider()));
    }

    @Override
    public String getProviderName() {
        // Dereferences adContent without a check, so an ad must already be loaded. The result is
        // the placement id line followed by the ad's multi-line description.
        return "placementId: " + getPlacementId(getProvider()) + '\n' + adContent.describe();
    }

    private int getStrokeColor() {
        return getProvider().getStrokeColor();
    }

    private int getBgColor() {
        return getProvider().getBgColor();
    }

    private String buildTrackingParams() {
        // An empty image list is passed as null, the same value a missing text field may carry, so
        // images count as a field only when at least one URI exists.
        ArrayList<String> params = new ArrayList<>();
        addIfPresent(params, adContent.getHeadline(), "title");
        addIfPresent(params, adContent.getBody(), "snippet");
        addIfPresent(params, adContent.getCallToAction(), "btnTitle");
        addIfPresent(params, adContent.getImageUris().isEmpty() ? null : adContent.getImageUris(), "icon");

        // Names are joined in the order added (title, snippet, btnTitle, icon) with bare commas.
        // For example, a headline and a body with nothing else give "title,snippet" if absent
        // fields are left out.
        return TextUtils.join(",", params);
    }

    protected static int getMarginTopDelta(Context context) {
        return context.getResources().getDimensionPixelSize(R.dimen.google_banner_margin_top_delta);
    }

    protected static int getMarginBottomDelta(Context context) {
        return context.getResources().getDimensionPixelSize(R.dimen.google_banner_margin_bottom_delta);
    }

    private int getTopMarginOffset() {
        // Without a loaded ad both offsets are 0, so the layout keeps its base margins.
        return isBannerValid() ? getMarginTopDelta(getContext()) : 0;
    }

    private int getBottomMarginOffset() {
        return isBannerValid() ? getMarginBottomDelta(getContext()) : 0;
    }

    private <T extends BannersAdapter.BannerViewHolder> void applyMargins(T holder) {
        // The dimension deltas are multiplied by the holder's image mode. For example, a 4px delta
        // with mode 2 gives an 8px top margin, and mode 0 adds nothing.
        int marginTopOffset = getTopMarginOffset() * holder.getImageMode();
        int marginBottomOffset = getBottomMarginOffset() * holder.getImageMode();

        View subjectView = holder.subjectView;
        // A copy is made because the parent's layout params type may not be MarginLayoutParams;
        // the copy keeps only the size, so the offset replaces any earlier margin and a rebind
        // doesn't add it twice.
        ViewGroup.MarginLayoutParams subjectLayoutParams = new ViewGroup.MarginLayoutParams(subjectView.getLayoutParams());
        subjectLayoutParams.topMargin = marginTopOffset + subjectLayoutParams.topMargin;
        subjectView.setLayoutParams(subjectLayoutParams);

        TextView snippetView = holder.snippetView;
        // The snippet gets the same copy-and-set treatment as the subject, applied to its bottom
        // margin instead.
        ViewGroup.MarginLayoutParams snippetLayoutParams = new ViewGroup.MarginLayoutParams(snippetView.getLayoutParams());
        snippetLayoutParams.bottomMargin = marginBottomOffset + snippetLayoutParams.bottomMargin;
        snippetView.setLayoutParams(snippetLayoutParams);

        // The snippet's line count comes from the holder's text mode.
        snippetView.setLines(holder.getTextMode());
    }

    public void setAppInstallAd(final NativeAppInstallAd nativeAppInstallAd) {
        // Wrapping the ad lets the rest of the binder use it through NativeAdData without
        // branching on its format. The listener is notified right after adContent is set.
        adContent = new AppInstallAdBinder(nativeAppInstallAd);
        notifyListenerShown();
    }

    public void setContentAd(NativeContentAd nativeContentAd) {
        adContent = new ContentAdBinder(nativeContentAd);
        notifyListenerShown();
    }

    @Override
    @DrawableRes
    public int getBorderDrawable() {
        // The Google-specific border is used only once an ad has loaded.
        return isBannerValid() ? R.drawable.google_banner_list_item_bg : super.getBorderDrawable();
    }

    /**
     * Common view over the two native ad formats. getContainer, bindAdView and updateVisibility
     * each choose between the holder's app-install and content ad views.
     */
    interface NativeAdData {
        String describe();

        CharSequence getHeadline();

        CharSequence getBody();

        CharSequence getCallToAction();

        List<Uri> getImageUris();

        @Nullable
        Uri getImageUri();

        ViewGroup getContainer(BannersAdapter.BannerViewHolder holder);

        void bindAdView(BannersAdapter.BannerViewHolder holder);

        void updateVisibility(BannersAdapter.BannerViewHolder holder);
    }

    abstract static class AdDataBase implements NativeAdData {
        /**
         * Filled on the first getImageUris call and then returned as is. If collection yields
         * nothing, the list stays empty and collection runs again on the next call.
         */
        private final List<Uri> imageUris = new ArrayList<>();

        protected AdDataBase() {
        }

        @Override
        public List<Uri> getImageUris() {
            if (imageUris.isEmpty()) {
                imageUris.addAll(collectImageUris());
            }
            return imageUris;
        }

        protected List<Uri> toUris(List<NativeAd.Image> images) {
            List<Uri> result = new ArrayList<>();
            for (NativeAd.Image image : images) {
                result.add(image.getUri());
            }
            return result;
        }

        protected abstract List<Uri> collectImageUris();

        @Override
        public Uri getImageUri() {
            // Copies the URIs into a deque and peeks at it, giving the first URI or null when
            // there are none.
            return new ArrayDeque<>(getImageUris()).peek();
        }
    }

    /**
     * Adapts a content ad: its logo serves as the image, and it binds into the holder's content ad
     * view.
     */
    static class ContentAdBinder extends AdDataBase {
        @NotNull
        private final NativeContentAd contentAd;


        ContentAdBinder(@NotNull NativeContentAd contentAd) {
            this.contentAd = contentAd;
        }

        @Override
        public CharSequence getHeadline() {
            return contentAd.getHeadline();
        }

        @Override
        public CharSequence getBody() {
            return contentAd.getBody();
        }

        @Override
        public CharSequence getCallToAction() {
            return contentAd.getCallToAction();
        }

        @Override
        public ViewGroup getContainer(BannersAdapter.BannerViewHolder holder) {
            return holder.contentAdView;
        }

        @Override
        public List<Uri> collectImageUris() {
            // The logo comes first, followed by the ad's images, and a null image list contributes
            // nothing. For example, a logo L and images A and B give URIs in the order L, A, B.
            List<NativeAd.Image> images = new ArrayList<>(Arrays.asList(CommonUtils.concatArrays(
                    new NativeAd.Image[]{contentAd.getLogo()},
                    contentAd.getImages() == null ? new NativeAd.Image[]{} : contentAd.getImages().toArray(new NativeAd.Image[contentAd.getImages().size()])
            )));
            // Removes every null entry, such as a missing logo, before toUris calls getUri on each
            // image.
            images.removeAll(Collections.singletonList(null));
            return toUris(images);
        }

        @Override
        public void bindAdView(BannersAdapter.BannerViewHolder holder) {
            NativeContentAdView adView = holder.contentAdView;
            adView.setHeadlineView(holder.subjectView);
            adView.setBodyView(holder.snippetView);
            adView.setCallToActionView(holder.installButton);
            // The logo is registered against the view with id checkbox inside contentView. The
            // app-install binder uses the same view for its icon.
            adView.setLogoView(holder.contentView.findViewById(R.id.checkbox));
            // The ad is attached only after every asset view has been registered with the ad view.
            attachNativeAd(holder);
        }

        protected void attachNativeAd(BannersAdapter.BannerViewHolder holder) {
            NativeContentAdView adView = holder.contentAdView;
            adView.setNativeAd(contentAd);
        }

        @Override
        public void updateVisibility(BannersAdapter.BannerViewHolder holder) {
            holder.appInstallAdView.setVisibility(View.GONE);
            holder.contentAdView.setVisibility(View.VISIBLE);
        }

        @Override
        public String describe() {
            // Debug text for getProviderName; any absent value shows as "null" through string
            // concatenation.
            return "subject: " + getHeadline() + '\n' + "body: " + getBody() + '\n' + "btnTitle: " + getCallToAction() + '\n' +
                    "iconUrl: " + getImageUri() + '\n' +
                    "headline: " + contentAd.getHeadline() + '\n' +
                    "body: " + contentAd.getBody() + '\n' +
                    "advertiser: " + contentAd.getAdvertiser();
        }
    }

    /**
     * Adapts an app-install ad: its icon takes the place of the logo, and it binds into the
     * holder's app-install ad view.
     */
    static class AppInstallAdBinder extends AdDataBase {
        @NotNull
        private final NativeAppInstallAd appInstallAd;

        AppInstallAdBinder(@NotNull NativeAppInstallAd appInstallAd) {
            this.appInstallAd = appInstallAd;
        }

        @Override
        public CharSequence getHeadline() {
            return appInstallAd.getHeadline();
        }

        @Override
        public CharSequence getBody() {
            return appInstallAd.getBody();
        }

        @Override
        public CharSequence getCallToAction() {
            return appInstallAd.getCallToAction();
        }

        @Override
        public void bindAdView(BannersAdapter.BannerViewHolder holder) {
            NativeAppInstallAdView adView = holder.appInstallAdView;
            adView.setHeadlineView(holder.subjectView);
            adView.setBodyView(holder.snippetView);
            adView.setCallToActionView(holder.installButton);
            adView.setIconView(holder.contentView.findViewById(R.id.checkbox));
            attachNativeAd(holder);
        }

        protected void attachNativeAd(BannersAdapter.BannerViewHolder holder) {
            NativeAppInstallAdView adView = holder.appInstallAdView;
            adView.setNativeAd(appInstallAd);
        }

        @Override
        public void updateVisibility(BannersAdapter.BannerViewHolder holder) {
            holder.appInstallAdView.setVisibility(View.VISIBLE);
            holder.contentAdView.setVisibility(View.GONE);
        }

        @Override
        public String describe() {
            return "subject: " + getHeadline() + '\n' + "body: " + getBody() + '\n' + "btnTitle: " + getCallToAction() + '\n' +
                    "iconUrl: " + getImageUri() + '\n' +
                    "headline: " + appInstallAd.getHeadline() + '\n' +
                    "body: " + appInstallAd.getBody() + '\n' +
                    "starRating: " + appInstallAd.getStarRating() + '\n' +
                    "price: " + appInstallAd.getPrice() + '\n' +
                    "store: " + appInstallAd.getStore();
        }

        @Override
        public ViewGroup getContainer(BannersAdapter.BannerViewHolder holder) {
            return holder.appInstallAdView;
        }

        @Override
        public List<Uri> collectImageUris() {
            // The icon comes first, then the images, and nulls are removed afterwards just as for
            // the logo in content ads.
            List<NativeAd.Image> images = new ArrayList<>(Arrays.asList(CommonUtils.concatArrays(
                    new NativeAd.Image[]{appInstallAd.getIcon()},
                    appInstallAd.getImages() == null ? new NativeAd.Image[]{} : appInstallAd.getImages().toArray(new NativeAd.Image[appInstallAd.getImages().size()])
            )));
            images.removeAll(Collections.singletonList(null));
            return toUris(images);
        }
    }

    /**
     * Receives both kinds of loaded-ad callbacks and forwards each to the matching setter, as long
     * as the binder still exists.
     */
    static final class AdLoadedListener implements NativeAppInstallAd.OnAppInstallAdLoadedListener, NativeContentAd.OnContentAdLoadedListener {
        private final WeakReference<GoogleBannerBinder> binderRef;

        private AdLoadedListener(GoogleBannerBinder binder) {
            binderRef = new WeakReference<>(binder);
        }

        @Override
        public void onAppInstallAdLoaded(NativeAppInstallAd nativeAppInstallAd) {
            GoogleBannerBinder binder = binderRef.get();
            if (binder != null) {
                binder.setAppInstallAd(nativeAppInstallAd);
            }
        }

        @Override
        public void onContentAdLoaded(NativeContentAd nativeContentAd) {
            GoogleBannerBinder binder = binderRef.get();
            if (binder != null) {
                binder.setContentAd(nativeContentAd);
            }
        }
    }

    private static void applyStroke(Context context, Drawable background, int strokeColor, int fillColor) {
        // Expects a layered background whose child-layer entry is itself layered and holds a
        // GradientDrawable with id stroke. That drawable gets a stroke width from resources and
        // has its fill replaced.
        LayerDrawable layerDrawable = (LayerDrawable) background;
        LayerDrawable scaleDrawable = (LayerDrawable) layerDrawable.findDrawableByLayerId(R.id.child);
        GradientDrawable drawable = (GradientDrawable) scaleDrawable.findDrawableByLayerId(R.id.stroke);
        drawable.setStroke(context.getResources().getDimensionPixelSize(R.dimen.google_banner_stroke), strokeColor);
        drawable.setColor(fillColor);
    }

    private static void applyBackgroundStyle(Context context, Drawable background) {
        // Gives the install button's GradientDrawable background a resource-sized stroke and
        // corner radius.
        final GradientDrawable outerRect = (GradientDrawable) background;
        final int stroke = context.getResources().getDimensionPixelSize(R.dimen.action_bar_divider_top_margin);
        final int strokeColor = context.getResources().getColor(R.color.text_secondary_inverse_normal);
        final int radius = context.getResources().getDimensionPixelSize(R.dimen.top_bar_counter_stroke_thickness);
        outerRect.setStroke(stroke, strokeColor);
        outerRect.setCornerRadius(radius);
        // A transparent fill gives a button with only the stroke drawn.
        outerRect.setColor(Color.TRANSPARENT);
    }

    /**
     * Load-status callbacks for the ad loader. They keep the placement values for analytics and a
     * failure flag that the binder reads.
     */
    static class AdStatusListener extends AdListener {
        private final WeakReference<GoogleBannerBinder> binderRef;
        private int position;
        private int mediation;
        /**
         * Set on failure and cleared on success; the outer canStillLoad reads it directly.
         */
        private boolean loadFailed;


        private AdStatusListener(GoogleBannerBinder binder) {
            binderRef = new WeakReference<>(binder);
        }

        public AdStatusListener withPlacement(int position, int mediation) {
            this.position = position;
            this.mediation = mediation;
            return this;
        }

        public int getPosition() {
            return position;
        }

        public int getMediation() {
            return mediation;
        }

        @Override
        @Analytics
        public void onAdLoaded() {
            super.onAdLoaded();
            // A successful load clears an earlier failure, so canStillLoad can become true again.
            loadFailed = false;
            Context context = getContext();
            Map<String, String> params = new LinkedHashMap<>();
            params.put("status", String.valueOf("ok"));
            params.put("position", String.valueOf(getPosition()));
            params.put("mediation", String.valueOf(getMediation()));
            if (!(context instanceof DetachedContext))
                AnalyticsLoggerProvider.getAnalyticsLogger(context).logEvent("Ad_Goo_Receive_Event", params);
        }

        @Override
        @Analytics
        public void onAdFailedToLoad(int errorCode) {
            super.onAdFailedToLoad(errorCode);
            // The flag is set before reportBindError runs, so canStillLoad is already false during
            // error handling.
            loadFailed = true;
            GoogleBannerBinder binder = binderRef.get();
            if (binder != null) {
                // Records the provider error against the binder's location and the banner's
                // current provider.
                binder.getDataManager().getAdsManager().tracker(binder.getLocation(), binder.getBanner().getCurrentProvider()).externalProviderError();
                binder.reportBindError("loading");
            }
            Context context = getContext();
            Map<String, String> params = new LinkedHashMap<>();
            params.put("status", String.valueOf("error"));
            params.put("position", String.valueOf(getPosition()));
            params.put("mediation", String.valueOf(getMediation()));
            params.put("error_code", String.valueOf(errorCode));
            if (!(context instanceof DetachedContext))
                AnalyticsLoggerProvider.getAnalyticsLogger(context).logEvent("Ad_Goo_Receive_Event", params);
        }

        Context getContext() {
            GoogleBannerBinder binder = binderRef.get();
            // A collected binder yields a DetachedContext, which makes both callbacks skip their
            // analytics event.
            return binder == null ? new DetachedContext() : binder.getContext();
        }
    }

    private DataManager getDataManager() {
        // Looks up the data manager from the binder's context on each call; only the failure
        // callback uses it.
        return CommonDataManager.from(getContext());
    }

    // Starts loading when no ad is present yet and the last load did not fail
    @Override
    protected void requestIfNeeded() {
        // The second check repeats part of canStillLoad; requestOnce is expected to guard against
        // starting more than one request.
        if (canStillLoad() && !isBannerValid()) {
            requestOnce();
        }
    }
}
