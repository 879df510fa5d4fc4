/*
 * Abstract base for one advertising banner in a banner list: it holds the application context, the
 * banner and its placement location. Provider-specific subclasses bind the ad into a
 * BannersAdapter.BannerViewHolder through bindAdView and the onBind and onUnbind hooks.
 * Call-to-action styling is read from whichever AdsProvider the banner currently has. The class
 * also keeps a package-set visibility flag and can send a bad-ad analytics report.
 */
package unnamed;

import android.content.Context;
import android.support.annotation.ColorInt;
import android.support.annotation.DrawableRes;
import android.support.annotation.Nullable;
import android.support.annotation.StringRes;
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

import tormail.mail.ru.R;

public abstract class AdBannerController {

    @NotNull
    private final Context appContext;
    @NotNull
    private final AdvertisingBanner banner;
    @NotNull
    private Advertising.Location location;
    /**
     * Starts true, and only the package-private setVisible changes it.
     */
    private boolean visible = true;

    protected AdBannerController(@NotNull Context context, @NotNull AdvertisingBanner banner, @NotNull Advertising.Location location) {
        this.appContext = context.getApplicationContext();
        this.banner = banner;
        this.location = location;
    }

    @DrawableRes
    public int getBorderDrawable() {
        return R.drawable.selectable_item_bg_border;
    }

    /**
     * Moves the content view into the given parent only when it already sits in a different
     * parent. A view with no parent, or one already in this parent, is left alone.
     */
    public void attachView(BannersAdapter.BannerViewHolder holder, ViewGroup parent) {
        ViewGroup contentParent = (ViewGroup) holder.contentView.getParent();
        if (contentParent != null && contentParent != parent) {
            contentParent.removeView(holder.contentView);
            parent.addView(holder.contentView);
        }
    }

    /**
     * Sets the headline, body and call-to-action views to null on both of the holder's ad views,
     * plus the logo on the content one and the icon on the app-install one, which clears the asset
     * views of an earlier bind.
     */
    protected void unbindViews(BannersAdapter.BannerViewHolder holder) {
        holder.contentAdView.setHeadlineView(null);
        holder.contentAdView.setBodyView(null);
        holder.contentAdView.setCallToActionView(null);
        holder.contentAdView.setLogoView(null);

        holder.appInstallAdView.setHeadlineView(null);
        holder.appInstallAdView.setBodyView(null);
        holder.appInstallAdView.setCallToActionView(null);
        holder.appInstallAdView.setIconView(null);
    }

    public abstract String getProviderName();

    public <T extends BannersAdapter.BannerViewHolder> void onBind(T holder) {

    }

    public <T extends BannersAdapter.BannerViewHolder> void onUnbind(T holder) {

    }

    @NotNull
    public Context getContext() {
        return appContext;
    }

    @NotNull
    public AdvertisingBanner getBanner() {
        return banner;
    }

    /**
     * Counts from zero through the banners of this banner's own content and compares with equals.
     * Returns -1 when this banner is not in that list.
     */
    public int getBannerIndex() {
        int index = 0;
        for (AdvertisingBanner banner : banner.getBannersContent().getBanners()) {
            if(banner.equals(this.banner)) {
                return index;
            }
            index++;
        }
        return -1;
    }

    public int getMediationPosition() {
        return banner.getCurrentMediationPosition();
    }

    @NotNull
    public Advertising.Location getLocation() {
        return location;
    }

    /**
     * The call-to-action getters ask the banner for its current provider on each call, so nothing
     * is cached here.
     */
    @ColorInt
    public int getCtaColor() {
        return getProvider().getCtaColor();
    }

    protected String getCtaTitle() {
        return getProvider().getCtaTitle();
    }

    public boolean isCtaVisible() {
        return getProvider().isCtaVisible();
    }

    @ColorInt
    public int getCtaBorderColor() {
        return getProvider().getCtaBorderColor();
    }

    @Nullable
    public AdsProvider getProvider() {
        return getBanner().getCurrentProvider();
    }

    public abstract <T extends BannersAdapter.BannerViewHolder> void bindAdView(T holder);

    public void onShown() {

    }

    void setVisible(boolean visible) {
        this.visible = visible;
    }

    public boolean isVisible() {
        return visible;
    }

    @DrawableRes
    public int getButtonBackgroundRes() {
        return R.drawable.banner_button_bg;
    }

    @StringRes
    public int getAdvertisingLabelRes() {
        return R.string.advertising;
    }

    public boolean isMediaSupported() {
        return true;
    }

    public boolean isAdAvailable() {
        return true;
    }

    /**
     * Parameters keep insertion order. The "Bad_Ad_View" event is logged only when the context is
     * not a DetachedContext and the media URL is non-empty. A null or empty URL sets the missing
     * flag, which makes missingCount 1 and skips the log.
     */
    @Analytics
    public <T extends BannersAdapter.BannerViewHolder> void sendBadAdReport(T holder, String providerName, String mediaUrl, String placementId) {
        Context context = getContext();
        Map<String, String> params = new LinkedHashMap<>();
        params.put("RB_ID", String.valueOf("34609"));
        params.put("Ad_Provider", String.valueOf(providerName));
        ResourceCheck resourceCheck = new ResourceCheck();
        params.put("Missing_Resource", String.valueOf(resourceCheck.checkResource(mediaUrl)));
        int missingCount = 0;
        missingCount += resourceCheck.isMissing() ? 1 : 0;
        params.put("PlacementID", String.valueOf(placementId));
        if(!(context instanceof DetachedContext) && missingCount == 0) {
            AnalyticsLoggerProvider.getAnalyticsLogger(context).logEvent("Bad_Ad_View", params);
        }
    }

    /**
     * Adds the name only when the asset is null, so callers can gather every absent asset's name
     * in one list.
     */
    public <T> void collectMissing(List<String> missing, T asset, String name) {
        if (asset == null) {
            missing.add(name);
        }
    }

    /**
     * Remembers whether the last URL given to checkResource was null or empty and returns that URL
     * unchanged, so checking and storing fit in one expression.
     */
    static class ResourceCheck {
        private boolean missing;

        public String checkResource(String mediaUrl) {
            missing = TextUtils.isEmpty(mediaUrl);
            return mediaUrl;
        }

        public boolean isMissing() {
            return missing;
        }
    }
}
