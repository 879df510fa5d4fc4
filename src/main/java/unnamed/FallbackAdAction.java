package unnamed;

import android.content.Context;
import android.net.Uri;

import java.util.HashMap;

/**
 * Ad click handler for links of an unknown kind: the click is only logged.
 */
public class FallbackAdAction extends AdClickHandler {

    private final Context context;
    private final String placementId;
    private final Uri url;

    public FallbackAdAction(Context context, String placementId, Uri url) {
        this.context = context;
        this.placementId = placementId;
        this.url = url;
    }

    @Override
    public com.facebook.ads.internal.util.b.a getTrackingInfo() {
        return null;
    }

    @Override
    public void performClick() {
        logClick(context, placementId, new HashMap<String, String>());
        AdLogger.log(context, "Unsupported ad link " + url);
    }
}
