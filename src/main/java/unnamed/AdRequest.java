/*
 * Immutable pair of the placement and test flag given to an interstitial load.
 */
package unnamed;

/**
 * What an interstitial ad load asks for: the placement and whether test ads are wanted.
 */
public class AdRequest {

    private final String mPlacementId;
    private final boolean mTestMode;

    public AdRequest(String placementId, boolean testMode) {
        mPlacementId = placementId;
        mTestMode = testMode;
    }

    public String getPlacementId() {
        return mPlacementId;
    }

    public boolean isTestMode() {
        return mTestMode;
    }
}
