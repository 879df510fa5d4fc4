/*
 * Callbacks for one ad placement's banner: shown, clicked with its view, failed with an error,
 * expanded, collapsed and impression recorded.
 */
package unnamed;

import android.view.View;

public interface BannerEventListener {
    void onBannerShown(InstreamAdBase placement);

    void onBannerClicked(InstreamAdBase placement, View view);

    void onBannerError(InstreamAdBase placement, com.facebook.ads.c error);

    void onBannerExpanded(InstreamAdBase placement);

    void onBannerCollapsed(InstreamAdBase placement);

    void onBannerImpression(InstreamAdBase placement);
}
