/*
 * Starts an ACTION_VIEW intent for the URI, after logging the placement id.
 */
package unnamed;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.Log;
import ru.pelraro.util.log.LogConfig;

/**
 * Opens the link of an ad in whatever app handles it.
 */
@LogConfig(logLevel = Level.D, logTag = "LinkOpener")
public class LinkOpener {

    private static final Log LOG = Log.getLog(LinkOpener.class);

    private LinkOpener() {
    }

    public static void open(Context context, Uri uri, String placementId) {
        LOG.d("open link of placement " + placementId);
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        // NEW_TASK allows the start from a context that is not an activity, such as the
        // application context.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }
}
