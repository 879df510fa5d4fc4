/*
 * Builds new-mail parameters from an incoming Intent by running it through every registered
 * IntentHandler in insertion order. A single fallback handler runs when none of them reports
 * success. The result is built afterwards from the builder supplied at construction. Subclasses
 * change the result type by overriding createParameters.
 */
package unnamed;

import android.content.Intent;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

import ru.pelraro.share.NewMailParameters;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.LogConfig;

@LogConfig(logTag = "MailIntentProcessor", logLevel = Level.V)
public class MailIntentProcessor implements IntentProcessor {

    private final IntentHandler fallbackHandler;
    private final List<IntentHandler> handlers;
    private final NewMailParameters.Builder paramsFactory;

    public MailIntentProcessor(NewMailParameters.Builder paramsFactory, IntentHandler fallbackHandler) {
        this.fallbackHandler = fallbackHandler;
        this.handlers = new ArrayList<>();
        this.paramsFactory = paramsFactory;
    }

    @Override
    public NewMailParameters process(Intent intent) {

        logExtras(intent.getExtras());

        boolean handled = false;

        for (IntentHandler handler : handlers) {
            // |= never short-circuits, so every handler runs even after one returns true.
            handled |= handler.handle(intent);
        }

        if (!handled) {
            // The fallback's return value is ignored, and parameters are built either way.
            fallbackHandler.handle(intent);
        }

        return createParameters(paramsFactory);
    }

    protected NewMailParameters createParameters(NewMailParameters.Builder paramsFactory) {
        return paramsFactory.build();
    }

    public void addHandler(IntentHandler handler) {
        handlers.add(handler);
    }

    /**
     * Collects each extra as a key = "value" line; a null bundle is skipped.
     */
    private static void logExtras(Bundle extras) {
        if (extras != null) {
            final StringBuilder sb = new StringBuilder("extras is: \n");
            for (String key : extras.keySet()) {
                sb.append("key: " + key + " = \"" + extras.get(key) + "\"\n");
            }
        }
    }
}
