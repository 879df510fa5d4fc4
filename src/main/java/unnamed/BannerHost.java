/*
 * A screen that makes banner click listeners and exposes the banner listeners of its list.
 */
package unnamed;

/**
 * A screen that shows banners in its list: it makes their click listeners and holds the list's
 * banner listeners.
 */
public interface BannerHost extends BannerClickListenerFactory {
    BannerListeners getBannerListeners();
}
