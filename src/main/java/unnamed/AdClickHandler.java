/*
 * Base for ad click actions: subclasses supply tracking info, perform the click and report it
 * through logClick.
 */
package unnamed;

import android.content.Context;
import android.text.TextUtils;

import java.util.Map;

public abstract class AdClickHandler {

    public abstract com.facebook.ads.internal.util.b.a getTrackingInfo();

    public abstract void performClick();

    /**
     * No request is sent for an empty tracking URL; StoreAdAction instances use trackClick and
     * others use sendClick. The log line is written in every case.
     */
    protected void logClick(Context context, String trackingUrl, Map<String, String> parameters) {
        if (!TextUtils.isEmpty(trackingUrl)) {
            AdRequestManager adRequestManager = AdRequestManager.getInstance(context);
            if (this instanceof StoreAdAction) {
                adRequestManager.trackClick(trackingUrl, parameters);
            } else {
                adRequestManager.sendClick(trackingUrl, parameters);
            }
        }
        AdLogger.log(context, "Click logged");
    }

}
