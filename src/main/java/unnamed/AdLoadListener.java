/*
 * Callback pair that tells an ad's listener whether its adapter's load produced an ad.
 */
package unnamed;

/**
 * Told whether an ad adapter's load ended with an ad.
 */
public interface AdLoadListener {
    void onAdLoaded(AdHolder ad);

    void onAdFailed(AdHolder ad, com.facebook.ads.c error);
}
