/*
 * Fills a banner holder with native ad data from the current provider and sends clicks to the ad
 * link. bindAdView unbinds the holder, attaches its root and then calls bindBanner. bindBanner
 * reads the title, description, icon and call-to-action styling, wires one shared click listener,
 * sets the enabled state and reports any missing fields. On a click, a NATIVE provider submits an
 * open-link command through the data manager, a NATIVE_WEB provider opens a custom tab, and the
 * holder's listener is notified afterwards in every case.
 */
package unnamed;

import android.app.Activity;
import android.content.Context;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.View;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

import org.jetbrains.annotations.NotNull;

import ru.pelraro.mailbox.content.AdsProvider;
import ru.pelraro.mailbox.content.Advertising;
import ru.pelraro.mailbox.content.AdvertisingBanner;
import ru.pelraro.mailbox.content.impl.AdsManagerImpl;
import ru.pelraro.mailbox.content.impl.CommonDataManager;

import tormail.mail.ru.R;

public class PubNativeBanner extends AdBannerController {

    /**
     * Held weakly so the controller does not keep an activity alive. It can hold null from the
     * start, because the constructor's activity parameter is nullable.
     */
    private final WeakReference<Activity> activityRef;

    public PubNativeBanner(@NotNull Context context, @Nullable Activity activity, @NotNull AdvertisingBanner banner, @NotNull Advertising.Location location) {
        super(context, banner, location);
        this.activityRef = new WeakReference<>(activity);
    }

    @SuppressWarnings("unchecked")
    @Override
    public <T extends BannersAdapter.BannerViewHolder> void bindAdView(T holder) {
        // Unbinding comes first, so state from a banner previously bound to a recycled holder is
        // cleared before the new one is attached and bound.
        unbindViews(holder);
        attachView(holder, holder.root);
        bindBanner(holder);
    }

    @Override
    public <T extends BannersAdapter.BannerViewHolder> void onUnbind(T holder) {
        super.onUnbind(holder);
        // Runs after the superclass unbind and removes the click listener that bindBanner set on
        // the content view.
        holder.contentView.setOnClickListener(null);
    }


    @SuppressWarnings("unchecked")
    public <T extends BannersAdapter.BannerViewHolder> void bindBanner(T holder) {
        holder.showContent();
        String title = getProvider().getTitle();
        String snippet = getProvider().getDescription();
        // TextUtils.isEmpty treats null as empty, so a missing or blank call-to-action title falls
        // back to the install string.
        String actionTitle = TextUtils.isEmpty(getCtaTitle()) ?
                getContext().getString(R.string.install) : getCtaTitle();
        String srcUrl = getProvider().getIconUrl();
        int actionColor = getCtaColor();
        int backgroundColor = getCtaBorderColor();
        boolean showAction = isCtaVisible();
        int outlineColor = getBorderDrawable();
        int actionTextColor = getButtonBackgroundRes();

        //Sets click listener on the ad view
        holder.banner = getBanner();
        // A single listener instance is shared by all the views, so a tap on any of them takes the
        // same path.
        BannerClickListener clickListener = new BannerClickListener(holder);
        holder.contentView.setOnClickListener(clickListener);
        holder.snippetView.setOnClickListener(clickListener);
        holder.subjectView.setOnClickListener(clickListener);
        holder.installButton.setOnClickListener(clickListener);
        if (holder instanceof BannersAdapter.AvatarBannerViewHolder) {
            ((BannersAdapter.AvatarBannerViewHolder) holder).avatarView.setOnClickListener(clickListener);
        }
        // When the banner is not visible, the content view and the install button are disabled
        // while keeping their listeners.
        holder.contentView.setEnabled(isVisible());
        holder.installButton.setEnabled(isVisible());

        holder.bindContent(title, snippet, actionTitle, actionColor, backgroundColor,
                showAction, outlineColor, srcUrl, actionTextColor, getAdvertisingLabelRes());
        // The report carries the missing-field list with the placement id.
        sendBadAdReport(holder, "PubNative", buildTrackedFields(), getProvider().getPlacementId());
    }

    /**
     * Joins with commas whatever names collectMissing adds for the four fields; for example, if it
     * added "title" and "trackLink", the result is "title,trackLink".
     */
    private String buildTrackedFields() {
        ArrayList<String> fields = new ArrayList<>();
        collectMissing(fields, getProvider().getTitle(), "title");
        collectMissing(fields, getProvider().getDescription(), "description");
        collectMissing(fields, getProvider().getIconUrl(), "iconUrl");
        collectMissing(fields, getProvider().getTrackLink(), "trackLink");
        return TextUtils.join(",", fields);

    }

    @Override
    public String getProviderName() {
        // Returns a newline-separated dump of the provider's fields and call-to-action color
        // rather than a bare name.
        return "placementId: " + getProvider().getPlacementId() + "\n" +
                "title: " + getProvider().getTitle() + "\n" +
                "body: " + getProvider().getDescription() + "\n" +
                "iconUrl" + getProvider().getIconUrl() + "\n" +
                "buttonColorRes: " + getCtaColor() + "\n" +
                "trackLink: " + getProvider().getTrackLink() + "\n" +
                "externId: " + getProvider().getExternId() + "\n" +
                "rating: " + getProvider().getRating() + "\n" +
                "delayTimeout: " + getProvider().getDelayTimeout() + "\n" +
                "urlScheme: " + getProvider().getUrlScheme();
    }

    class BannerClickListener implements View.OnClickListener {
        private final BannersAdapter.BannerViewHolder holder;

        public BannerClickListener(BannersAdapter.BannerViewHolder holder) {
            this.holder = holder;
        }

        @Override
        public void onClick(View v) {
            // The provider is read at click time, not at bind time. A null provider, or a banner
            // type other than the two handled here, opens nothing.
            AdsProvider provider = getBanner().getCurrentProvider();

            if (provider != null) {
                if (provider.getBannerType() == AdsProvider.BannerType.NATIVE) {
                    AdsManagerImpl.AdsLinkCompleteListener listener = new AdsManagerImpl.AdsLinkCompleteListener(v.getContext(), provider.getExternId());
                    CommonDataManager dataManager = CommonDataManager.from(v.getContext());
                    // The listener is built from the clicked view's context, while the command
                    // uses the controller's context.
                    dataManager.submitRequest(new OpenAdsLinkCommand(getContext(), provider.getTrackLink()), listener);
                } else if (provider.getBannerType() == AdsProvider.BannerType.NATIVE_WEB) {
                    Activity activity = activityRef.get();
                    // If the activity is gone or was never given, the link opens from the
                    // controller's context instead.
                    if (activity == null) {
                        CustomTabsLauncher.openLink(getContext(), provider.getTrackLink());
                    } else {
                        CustomTabsLauncher.openLink(activity, provider.getTrackLink());
                    }
                }
            }

            // Called whether or not a link was opened, so the callback sees every tap.
            holder.listener.onResult(holder);
        }
    }
}
