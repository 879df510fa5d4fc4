/*
 * Callbacks an interstitial ad wrapper uses to report loading, failure, status messages, closing,
 * impressions and expansion, each call passing the wrapper itself.
 */
package unnamed;

public interface AdEventListener {
    void onAdLoaded(final InterstitialAd2 adWrapper);
    void onAdFailed(final InterstitialAd2 adWrapper, com.facebook.ads.c result);
    void onAdStatusChanged(final InterstitialAd2 adWrapper, final String statusMessage, boolean error);

    void onAdClosed(final InterstitialAd2 adWrapper);
    void onAdImpression(final InterstitialAd2 adWrapper);

    void onAdExpanded(final InterstitialAd2 adWrapper);
}
