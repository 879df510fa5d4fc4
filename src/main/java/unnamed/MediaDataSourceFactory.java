/*
 * Holds the user agent and bandwidth estimator given at construction, and builds request headers
 * from the user agent.
 */
package unnamed;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

/**
 * How the player reads media: over HTTP with this user agent, its downloads measured by the
 * bandwidth estimator.
 */
public class MediaDataSourceFactory {

    private final Context mContext;
    private final String mUserAgent;
    private final BandwidthEstimator mBandwidthEstimator;

    public MediaDataSourceFactory(Context context, String userAgent, BandwidthEstimator bandwidthEstimator) {
        // Keeps the application context, so holding the factory does not keep a passed activity
        // alive.
        mContext = context.getApplicationContext();
        mUserAgent = userAgent;
        mBandwidthEstimator = bandwidthEstimator;
    }

    public Map<String, String> getHeaders() {
        // A new map on each call, so a caller may add headers freely.
        Map<String, String> headers = new HashMap<>();
        headers.put("User-Agent", mUserAgent);
        return headers;
    }
}
