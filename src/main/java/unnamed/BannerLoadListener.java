/*
 * Two callbacks telling the caller whether a provider's ad loaded or failed.
 */
package unnamed;

/**
 * Told by a provider's banner controller whether its ad arrived, so the caller can move on to the
 * next provider of the banner.
 */
public interface BannerLoadListener {
    void onBannerLoaded();

    void onBannerLoadFailed();
}
