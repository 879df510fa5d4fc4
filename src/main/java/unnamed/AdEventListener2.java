/*
 * Callbacks reporting an ad holder's load, failure, click and impression.
 */
package unnamed;

public interface AdEventListener2 {

    void onAdLoaded(AdHolder ad);

    void onAdFailed(AdHolder ad, com.facebook.ads.c error);

    void onAdClicked(AdHolder ad);

    void onAdImpression(AdHolder ad);
}
