/*
 * Controls one banner that can be served by several ad providers, building one child controller
 * per provider at construction. Calls are forwarded to the child of the banner's current provider,
 * so moving the banner to another provider changes which child receives binds, unbinds, shown
 * events and queries. On construction it moves past providers whose child has no ad available.
 * When a child's load fails it moves to the next provider and rebinds the holder it remembers, and
 * when no provider is left it logs an analytics error.
 */
package unnamed;

import android.app.Activity;
import android.content.Context;
import android.support.annotation.Nullable;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

import ru.pelraro.analytics.Analytics;
import ru.pelraro.mailbox.content.AdsProvider;
import ru.pelraro.mailbox.content.Advertising;
import ru.pelraro.mailbox.content.AdvertisingBanner;

public class MultiProviderBannerBinder extends AdBannerController implements BannerLoadListener {

    private final Map<AdsProvider, AdBannerController> binders = new HashMap<AdsProvider, AdBannerController>();
    private BannersAdapter.BannerViewHolder viewHolder;

    public MultiProviderBannerBinder(@NotNull Context context, @Nullable Activity activity, @NotNull AdvertisingBanner banner, @NotNull Advertising.Location location) {
        super(context, banner, location);
        createBinders(context, activity, banner, location);
        skipEmptyBanners(banner);
    }

    // Moves through the providers until the current one is ready or none are left.
    private void skipEmptyBanners(AdvertisingBanner banner) {
        // Example: with providers A and B where A has no ad, the loop moves to B and stops if B
        // has one. If moveToNext returns false, the loop stops on whatever provider is current,
        // and a null current provider is advanced first.
        boolean moved = true;
        if (banner.getCurrentProvider() == null) {
            moved = banner.moveToNext();
        }
        while (!currentBinder().isAdAvailable() && moved) {
            moved = banner.moveToNext();
        }
    }

    @Override
    public <T extends BannersAdapter.BannerViewHolder> void onBind(T holder) {
        super.onBind(holder);
        currentBinder().onBind(holder);
    }

    @Override
    public void onBannerLoaded() {
        if(viewHolder != null) {
            currentBinder().setVisible(isVisible());
            currentBinder().bindAdView(viewHolder);
        }
    }

    @Override
    public void onBannerLoadFailed() {
        // A failure moves to the next provider and rebinds the remembered holder to that
        // provider's child; if no holder has been bound yet, only the provider changes.
        if (getBanner().moveToNext()) {
            if (viewHolder != null) {
                currentBinder().setVisible(isVisible());
                currentBinder().bindAdView(viewHolder);
            }
        } else {
            reportSpinnerError();
        }
    }

    @Analytics
    private void reportSpinnerError() {
        Context context = getContext();
        Map<String, String> params = new LinkedHashMap<String, String>();
        params.put("position", String.valueOf(getBannerIndex()));
        if (!(context instanceof DetachedContext)) {
            AnalyticsLoggerProvider.from(context).logEvent("Ad_Spinner_Error", params);
        }
    }

    @Override
    public void onShown() {
        currentBinder().onShown();
    }

    private void createBinders(@NotNull Context context, @Nullable Activity activity, @NotNull AdvertisingBanner banner, @NotNull Advertising.Location location) {
        for (AdsProvider provider : getBanner().getAdsProviders()) {
            // Each child is built by its provider type's factory with this object as the listener,
            // so its load results come back to onBannerLoaded and onBannerLoadFailed.
            AdBannerController binder = provider.getType().getBinderFactory().createBannerBinder(context, activity, banner, location, this);
            binders.put(provider, binder);
        }
    }

    @Override
    public <T extends BannersAdapter.BannerViewHolder> void bindAdView(T holder) {
        viewHolder = holder;
        currentBinder().bindAdView(viewHolder);
    }

    @Override
    public <T extends BannersAdapter.BannerViewHolder> void onUnbind(T holder) {
        currentBinder().onUnbind(holder);
    }

    @Override
    public String getProviderName() {
        return currentBinder().getProviderName();
    }

    @Override
    public boolean isMediaSupported() {
        return currentBinder().isMediaSupported();
    }

    private AdBannerController currentBinder() {
        // Looks up the child for the current provider; a provider missing from the map gives null.
        return binders.get(getBanner().getCurrentProvider());
    }
}
