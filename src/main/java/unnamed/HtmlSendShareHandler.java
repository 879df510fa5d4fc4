/*
 * Handles ACTION_SEND whose type is missing or exactly text/html, copying EXTRA_TEXT into the body
 * and the subject, or failing that the title, into the subject of the shared builder.
 */
package unnamed;

import android.content.Context;
import android.content.Intent;

import ru.pelraro.share.NewMailParameters;

class HtmlSendShareHandler extends ShareIntentHandler {
    protected HtmlSendShareHandler(NewMailParameters.Builder params, Context context) {
        super(params, context);
    }

    @Override
    boolean accepts(Intent intent) {
        return Intent.ACTION_SEND.equals(intent.getAction()) &&
                (intent.getType() == null || intent.getType().equals("text/html"));
    }

    @Override
    void process() {
        params.setBody(getText(getIntent()));
        params.setSubject(getSubject(getIntent()));
    }
}
