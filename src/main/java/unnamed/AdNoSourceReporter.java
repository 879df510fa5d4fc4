/*
 * Reports an ad that arrived without a source as one analytics event whose parameters depend on
 * the ad type. Interstitial ads carry only type and mediation position, while every other type
 * also carries the banner position. Nothing is sent when the context is a DetachedContext.
 */
package unnamed;

import android.content.Context;

import java.util.LinkedHashMap;
import java.util.Map;

import ru.pelraro.analytics.Analytics;
import ru.pelraro.mailbox.content.Advertising;

public class AdNoSourceReporter extends AdIdentity {


    public AdNoSourceReporter(int mediationPosition) {
        super(mediationPosition);
    }

    @Override
    public void report(Context context) {
        // equals is called on getType(), so setType must have been called before report.
        if (getType().equals(Advertising.Type.INTERSTITIAL)) {
            reportNoAdSource(context);
        } else {
            reportNoAdSourceWithPosition(context);
        }
    }

    @Analytics
    private void reportNoAdSource(Context context) {
        // LinkedHashMap keeps the parameters in insertion order: type, then mediation, and
        // position in the banner variant.
        Map<String, String> eventLog = new LinkedHashMap<>();
        eventLog.put("type", String.valueOf(getType()));
        eventLog.put("mediation", String.valueOf(getMediationPosition()));
        if (!(context instanceof DetachedContext)) {
            AnalyticsLoggerProvider.getAnalyticsLogger(context).logEvent("AdRb_Receive_noadsource_Error", eventLog);
        }
    }

    @Analytics
    private void reportNoAdSourceWithPosition(Context context) {
        Map<String, String> eventLog = new LinkedHashMap<>();
        eventLog.put("type", String.valueOf(getType()));
        eventLog.put("mediation", String.valueOf(getMediationPosition()));
        eventLog.put("position", String.valueOf(getBannerPosition()));
        if (!(context instanceof DetachedContext)) {
            AnalyticsLoggerProvider.getAnalyticsLogger(context).logEvent("AdRb_Receive_noadsource_Error", eventLog);
        }
    }

}
