package unnamed;

import ru.pelraro.mailbox.content.AdvertisingBanner;

/**
 * Receives the banner the user tapped in the list.
 */
public interface BannerListener {
    /**
     * Вызывается при нажатии на баннер
     *
     * @param baner баннер
     */
    void onBannerSelected(AdvertisingBanner baner);
}
