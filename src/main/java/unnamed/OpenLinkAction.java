/*
 * Handles a click by logging it and then opening the address carried in the "link" query parameter
 * of the stored URI.
 */
package unnamed;

import android.content.Context;
import android.net.Uri;
import android.util.Log;

import java.util.Map;

public class OpenLinkAction extends AdClickHandler {
    @Override
    public com.facebook.ads.internal.util.b.a getTrackingInfo() {
        return com.facebook.ads.internal.util.b.a.OPEN_LINK;
    }
    private static final String TAG = OpenLinkAction.class.getSimpleName();

    private final Context context;
    private final String placementId;
    private final Uri url;
    private final Map<String, String> headers;

    public OpenLinkAction(Context context, String placementId, Uri url, Map<String, String> headers) {
        this.context = context;
        this.placementId = placementId;
        this.url = url;
        this.headers = headers;
    }

    @Override
    public void performClick() {
        // The click is logged before opening, so it is recorded even if opening fails.
        logClick(context, placementId, headers);
        // A missing parameter makes Uri.parse throw on null, and a non-hierarchical URI makes
        // getQueryParameter throw. Either exception is caught and only logged at debug level.
        try {
            String intentUrl = url.getQueryParameter("link");
            LinkOpener.open(
                    context,
                    Uri.parse(intentUrl),
                    placementId);
        } catch (Exception e) {
            Log.d(TAG, "Failed to open link url: " + url.toString(), e);
        }
    }
}
