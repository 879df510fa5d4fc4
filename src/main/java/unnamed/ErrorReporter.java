/*
 * Logs handled errors at error level through one static logger. The class has only static members
 * and cannot be instantiated.
 */
package unnamed;

import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.Log;
import ru.pelraro.util.log.LogConfig;

/**
 * Reports errors that are handled but should not pass unnoticed.
 */
@LogConfig(logLevel = Level.E, logTag = "ErrorReporter")
public class ErrorReporter {

    private static final Log LOG = Log.getLog(ErrorReporter.class);

    private ErrorReporter() {
    }

    public static void report(Object error) {
        // A throwable is logged with its stack trace. Anything else is logged as text, and a null
        // error is logged as "null".
        if (error instanceof Throwable) {
            LOG.e("reported error", (Throwable) error);
        } else {
            LOG.e("reported error: " + error);
        }
    }
}
