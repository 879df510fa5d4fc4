/*
 * Contract for loading, refreshing and reporting clicks and impressions of appwall banners.
 */
package unnamed;

import com.my.target.nativeads.banners.NativeAppwallBanner;

public interface AdsManager2
{
    void loadBanners(CommandCompleteCallback callback);

	void refreshAds();

	void onBannerClick(NativeAppwallBanner banner);

	void onBannerShown(NativeAppwallBanner banner);
}
