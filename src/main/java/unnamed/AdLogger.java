/*
 * Static helper that writes debug lines tagged with the class of the context they came from.
 */
package unnamed;

import android.content.Context;

import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.Log;
import ru.pelraro.util.log.LogConfig;

/**
 * Debug trace of ad impressions and clicks.
 */
@LogConfig(logLevel = Level.D, logTag = "AdLogger")
public class AdLogger {

    private static final Log LOG = Log.getLog(AdLogger.class);

    private AdLogger() {
    }

    public static void log(Context context, String message) {
        // Only the simple class name of the context is appended, for example " (MainActivity)".
        LOG.d(message + " (" + context.getClass().getSimpleName() + ")");
    }
}
