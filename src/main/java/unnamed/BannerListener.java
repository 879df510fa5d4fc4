package unnamed;

import ru.pelraro.mailbox.content.AdvertisingBanner;

/**
 * Receives the banner the user closed in the list.
 */
public interface BannerListener {
    /**
     * Called when the banner is closed.
     *
     * @param baner the banner
     */
    void onBannerClosed(AdvertisingBanner baner);
}
