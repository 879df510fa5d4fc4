/*
 * Logs an impression at most once per instance. The listener is told before and after, the
 * extra-data provider and then the subclass fill a parameter map, the logged flag is set, and a
 * log line is written.
 */
package unnamed;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

public abstract class ImpressionLogger {
    protected final com.facebook.ads.internal.j.a extraDataProvider;
    private final Context context;
    protected final AdConfig listener;
    /**
     * Set on the first logImpression call; every later call does nothing.
     */
    private boolean logged;

    public ImpressionLogger(Context context, AdConfig listener, com.facebook.ads.internal.j.a extraDataProvider) {
        this.context = context;
        this.listener = listener;
        this.extraDataProvider = extraDataProvider;
    }

    public final void logImpression() {
        if (!logged) {
            if (listener != null) {
                listener.beforeImpressionLogged();
            }

            HashMap<String, String> params = new HashMap<>();
            // The provider fills the map first, so fillParams sees its entries and can overwrite
            // them.
            if (this.extraDataProvider != null) {
                this.extraDataProvider.a(params);
            }

            fillParams(params);

            logged = true;
            AdLogger.log(this.context, "Impression logged");
            if (listener != null) {
                listener.afterImpressionLogged();
            }

        }
    }

    protected abstract void fillParams(Map<String, String> params);
}
