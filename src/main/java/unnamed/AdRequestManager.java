/*
 * Process-wide singleton that reports ad clicks over HTTP and logs events and impressions. Both
 * click methods build the tracking URL on the caller's thread and hand the request to one
 * background thread. trackEvent and appendParams send nothing; they only write a debug line
 * through AdLogger.
 */
package unnamed;

import android.content.Context;
import android.net.Uri;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.Log;
import ru.pelraro.util.log.LogConfig;

/**
 * Sends the click and event reports of the web ad creatives. Clicks go to the tracking URL the
 * ad names, with the click parameters added to its query; events and impressions are logged
 * under the ad's placement or token.
 */
@LogConfig(logLevel = Level.D, logTag = "AdRequestManager")
public class AdRequestManager {

    private static final Log LOG = Log.getLog(AdRequestManager.class);

    private static AdRequestManager sInstance;

    private final Context mContext;
    /**
     * A single worker thread, so tracking requests go out one at a time, in the order they were
     * sent.
     */
    private final ExecutorService mExecutor = Executors.newSingleThreadExecutor();

    private AdRequestManager(Context context) {
        mContext = context.getApplicationContext();
    }

    /**
     * Synchronized so two threads can't each create an instance. Only the first caller's context
     * is used, reduced to its application context.
     */
    public static synchronized AdRequestManager getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new AdRequestManager(context);
        }
        return sInstance;
    }

    /**
     * Reports a click on an ad that opens a link or a page.
     */
    public void sendClick(String trackingUrl, Map<String, String> params) {
        send(trackingUrl, params);
        AdLogger.log(mContext, "Click sent");
    }

    /**
     * Reports a click on an ad that opens the store.
     */
    public void trackClick(String trackingUrl, Map<String, String> params) {
        send(trackingUrl, params);
        AdLogger.log(mContext, "Store click sent");
    }

    public void trackEvent(String placementId, Map<String, String> params, String type,
                           com.facebook.ads.internal.g.h priority) {
        AdLogger.log(mContext, "Event " + type + " of " + placementId + " (" + priority + "): " + params);
    }

    /**
     * Logs the impression of the creative with this token.
     */
    public void appendParams(String token, Map<String, String> params) {
        AdLogger.log(mContext, "Impression of " + token + ": " + params);
    }

    private void send(final String trackingUrl, final Map<String, String> params) {
        final Uri.Builder builder = Uri.parse(trackingUrl).buildUpon();
        if (params != null) {
            for (Map.Entry<String, String> param : params.entrySet()) {
                builder.appendQueryParameter(param.getKey(), param.getValue());
            }
        }
        final String url = builder.build().toString();
        // The connection is opened off the caller's thread, so sendClick and trackClick return
        // before the request is made.
        mExecutor.execute(new Runnable() {
            @Override
            public void run() {
                HttpURLConnection connection = null;
                try {
                    connection = (HttpURLConnection) new URL(url).openConnection();
                    // getResponseCode is what actually performs the request. A failure is only
                    // logged, and the connection is closed in every case.
                    LOG.d("tracking " + url + ": " + connection.getResponseCode());
                } catch (IOException e) {
                    LOG.w("tracking " + url + " failed", e);
                } finally {
                    if (connection != null) {
                        connection.disconnect();
                    }
                }
            }
        });
    }
}
