/*
 * Two callbacks: one for an ad load that succeeded, one for a load that failed.
 */
package unnamed;

/**
 * Told whether the full-screen ad of the current provider loaded.
 */
public interface SelectionListener {
    void onAdsLoaded();

    void onAdsFailed();
}
