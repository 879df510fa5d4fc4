/*
 * Callbacks a banner adapter uses to report an ad's progress: loaded, its view ready, load failed
 * with an error object, and clicked; each call passes the adapter that reports it.
 */
package unnamed;

import android.view.View;

public interface NativeAdListener {

    void onAdLoaded(BaseBannerAdapter adapter);

    void onAdViewReady(BaseBannerAdapter adapter, View adView);

    void onAdLoadFailed(BaseBannerAdapter adapter, com.facebook.ads.c error);

    void onAdClicked(BaseBannerAdapter adapter);
}
