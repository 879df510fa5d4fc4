/*
 * A static helper that fires an ACTION_VIEW intent for a URL. When no app can handle the intent,
 * it logs a warning and does not throw.
 */
package unnamed;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.Log;
import ru.pelraro.util.log.LogConfig;

/**
 * Opens a web link in the browser.
 */
@LogConfig(logLevel = Level.D, logTag = "CustomTabsLauncher")
public class CustomTabsLauncher {

    private static final Log LOG = Log.getLog(CustomTabsLauncher.class);

    private CustomTabsLauncher() {
    }

    public static void openLink(Context context, String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        // Starting an activity from a non-Activity context, such as the application context,
        // requires FLAG_ACTIVITY_NEW_TASK; without it startActivity throws.
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            // Not rethrown, so the caller gets no signal that nothing opened.
            LOG.w("no app opens " + url, e);
        }
    }
}
