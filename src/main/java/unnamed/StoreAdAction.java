/*
 * Ad click action that records the click with the given headers, then tries two targets in turn.
 * It first opens a market details link built from store_id, then falls back to the web URL.
 * Failures while opening are only logged.
 */
package unnamed;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import java.util.Map;

/**
 * Ad click handler for "store" links: logs the click, then opens the app's store page named by
 * the "store_id" query parameter, or the "store_url_web_fallback" page when no store app can
 * open it.
 */
public class StoreAdAction extends AdClickHandler {
    private static final String TAG = StoreAdAction.class.getSimpleName();

    private final Context context;
    private final String placementId;
    private final Uri url;
    private final Map<String, String> headers;

    public StoreAdAction(Context context, String placementId, Uri url, Map<String, String> headers) {
        this.context = context;
        this.placementId = placementId;
        this.url = url;
        this.headers = headers;
    }

    @Override
    public com.facebook.ads.internal.util.b.a getTrackingInfo() {
        // Reports this click as opening a link.
        return com.facebook.ads.internal.util.b.a.OPEN_LINK;
    }

    @Override
    public void performClick() {
        // The click is logged before any open is tried, so it counts even when nothing opens.
        logClick(context, placementId, headers);
        String storeId = url.getQueryParameter("store_id");
        try {
            // Only ActivityNotFoundException leads to the fallback; any other failure of this open
            // propagates to the caller.
            LinkOpener.open(context, Uri.parse("market://details?id=" + storeId), placementId);
        } catch (ActivityNotFoundException e) {
            String fallback = url.getQueryParameter("store_url_web_fallback");
            // A missing or empty fallback ends the click with just a debug log.
            if (TextUtils.isEmpty(fallback)) {
                Log.d(TAG, "No store app for url: " + url.toString(), e);
                return;
            }
            try {
                LinkOpener.open(context, Uri.parse(fallback), placementId);
            } catch (Exception ex) {
                Log.d(TAG, "Failed to open store url: " + url.toString(), ex);
            }
        }
    }
}
