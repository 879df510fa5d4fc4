/*
 * Impression logger for a web-view ad that also holds the view and the current click info. The
 * static accessors serve WebAdActivationTask. fillParams adds request parameters for the click
 * token only after click info with a non-empty token has been set.
 */
package unnamed;

import android.content.Context;
import android.text.TextUtils;

import java.util.Map;

public class WebAdTracker extends ImpressionLogger {
    private static final String logTag = WebAdTracker.class.getSimpleName();
    private final AdWebView webView;
    private final Context appContext;
    private AdClickInfo clickInfo;

    public WebAdTracker(Context context, AdWebView creative, com.facebook.ads.internal.j.a type, AdConfig config) {
        super(context, config, type);
        // Keeps the application context rather than the one passed in;
        // AdRequestManager.getInstance later receives it.
        this.appContext = context.getApplicationContext();
        this.webView = creative;
    }

    public static AdWebView getWebView(WebAdTracker tracker) {
        return tracker.webView;
    }

    public static AdClickInfo getClickInfo(WebAdTracker tracker) {
        return tracker.clickInfo;
    }

    public static String getLogTag() {
        return logTag;
    }

    public void setClickInfo(AdClickInfo clickInfo) {
        this.clickInfo = clickInfo;
    }

    @Override
    protected void fillParams(Map<String, String> params) {
        // With no click info or an empty token, the map is left as it was.
        if (this.clickInfo == null || TextUtils.isEmpty(clickInfo.getToken())) {
            return;
        }

        AdRequestManager.getInstance(appContext).appendParams(this.clickInfo.getToken(), params);
    }
}
