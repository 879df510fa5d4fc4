/*
 * Variant of StreamShareHandler that reports isStreamOnly as true and otherwise inherits all
 * acceptance and processing.
 */
package unnamed;

import android.content.Context;

import ru.pelraro.share.NewMailParameters;

class StreamOnlyShareHandler extends StreamShareHandler {
    protected StreamOnlyShareHandler(NewMailParameters.Builder params, Context context) {
        super(params, context);
    }

    @Override
    protected boolean isStreamOnly() {
        return true;
    }
}
