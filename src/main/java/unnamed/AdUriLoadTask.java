/*
 * Handles an ad click by sending a tracking event through the shared AdRequestManager rather than
 * opening anything. The constructor stores the context, placement id, click URI and extra query
 * parameters. performClick then reads the URI's priority and type parameters and forwards them
 * together with the stored placement and map.
 */
package unnamed;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import java.util.Map;

public class AdUriLoadTask
        extends AdClickHandler {

    private static final String LOG_TAG = AdUriLoadTask.class.getSimpleName();

    private final Context context;

    private final String placementId;

    private final Uri uri;

    private final Map<String, String> queryParams;

    public AdUriLoadTask(Context context, String placementId, Uri url, Map<String, String> queryParams) {
        this.context = context;
        this.placementId = placementId;
        this.uri = url;
        this.queryParams = queryParams;
    }

    @Override
    public com.facebook.ads.internal.util.b.a getTrackingInfo() {
        return null;
    }

    @Override
    public void performClick() {
        AdRequestManager requestManager = AdRequestManager.getInstance(this.context);
        com.facebook.ads.internal.g.h priority = com.facebook.ads.internal.g.h.IMMEDIATE;
        String priorityString = this.uri.getQueryParameter("priority");
        if (!TextUtils.isEmpty(priorityString)) {
            try {
                // The parsed value is used as an index into values(), so "0" picks the first
                // constant. Text that is not a number, or an index out of range, throws into the
                // catch below.
                priority = com.facebook.ads.internal.g.h.values()[Integer.valueOf(priorityString)];
            } catch (Exception e) {
                // an unusable priority keeps IMMEDIATE
            }
        }

        // A missing type parameter is passed on as null.
        String type = this.uri.getQueryParameter("type");

        requestManager.trackEvent(placementId, this.queryParams, type, priority);
    }

}
