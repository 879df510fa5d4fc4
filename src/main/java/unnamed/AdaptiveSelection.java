/*
 * Chooses a track index from an array of bitrates using the current bandwidth estimate. Factory
 * gives every created selector the same estimator.
 */
package unnamed;

/**
 * Picks the video track the measured bandwidth can carry.
 */
public class AdaptiveSelection {

    private final BandwidthEstimator mBandwidthEstimator;

    public AdaptiveSelection(BandwidthEstimator bandwidthEstimator) {
        mBandwidthEstimator = bandwidthEstimator;
    }

    /**
     * Index of the highest of the bitrates (ascending) the estimate carries; 0 when none does or
     * nothing was measured yet.
     */
    public int select(int[] bitrates) {
        long estimate = mBandwidthEstimator.getBitrateEstimate();
        int selected = 0;
        for (int i = 0; i < bitrates.length; i++) {
            // Keeps the last index that fits, so the result is the highest fitting bitrate only
            // while the array is ascending. Example: {300, 800, 1500} with estimate 1000 gives 1.
            // A negative estimate or an empty array gives 0.
            if (estimate >= 0 && bitrates[i] <= estimate) {
                selected = i;
            }
        }
        return selected;
    }

    public static class Factory {
        private final BandwidthEstimator mBandwidthEstimator;

        public Factory(BandwidthEstimator bandwidthEstimator) {
            mBandwidthEstimator = bandwidthEstimator;
        }

        public AdaptiveSelection create() {
            return new AdaptiveSelection(mBandwidthEstimator);
        }
    }
}
