/*
 * Sends one analytics event for an ad received without extras, carrying the ad type and mediation
 * position, unless the context is a DetachedContext.
 */
package unnamed;

import android.content.Context;

import java.util.LinkedHashMap;
import java.util.Map;

import ru.pelraro.analytics.Analytics;

public class AdReceiveNoExtrasReporter extends AdIdentity {

    public AdReceiveNoExtrasReporter(int mediationPosition) {
        super(mediationPosition);
    }

    @Override
    @Analytics
    public void report(Context context) {
        Map<String, String> eventLog = new LinkedHashMap<>();
        eventLog.put("type", String.valueOf(getType()));
        // The position key carries the mediation position, and the banner position is not sent.
        eventLog.put("position", String.valueOf(getMediationPosition()));
        if (!(context instanceof DetachedContext)) {
            AnalyticsLoggerProvider.getAnalyticsLogger(context).logEvent("AdRb_Receive_noextras_Error", eventLog);
        }
    }

}
