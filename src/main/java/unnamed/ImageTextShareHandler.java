/*
 * Handles two share shapes and records in accepts which one matched, so that process can act on
 * it. An intent typed png/image with text but no stream fills body and subject directly. An intent
 * with subject and text and a stream that is absent or non-null goes to the inherited stream
 * acceptance and processing, with isStreamOnly forced to true.
 */
package unnamed;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import ru.pelraro.share.NewMailParameters;

class ImageTextShareHandler extends StreamShareHandler {
    /**
     * Set only by accepts and read by process, so the two must run in that order, as handle does.
     */
    private boolean useStreamHandling;
    private CharSequence subject;
    private CharSequence text;

    protected ImageTextShareHandler(NewMailParameters.Builder params, Context context) {
        super(params, context);
    }

    @Override
    boolean accepts(Intent intent) {
        final Bundle extras = intent.getExtras();
        if (extras != null) {
            if ("png/image".equals(intent.getType()) &&
                    !extras.containsKey(Intent.EXTRA_STREAM) && extras.containsKey(Intent.EXTRA_TEXT)) {
                //handler: png/image, TEXT without STREAM
                useStreamHandling = false;
                subject = getSubject(intent);
                text = getText(intent);
                return true;
            } else if (extras.containsKey(Intent.EXTRA_SUBJECT) &&
                    extras.containsKey(Intent.EXTRA_TEXT) &&
                    (!extras.containsKey(Intent.EXTRA_STREAM) || extras.get(Intent.EXTRA_STREAM) != null)) {
                //handler: just for case we have an intent with any type and arbitrary number of text fields
                //and binary data
                subject = getSubject(intent);
                text = getText(intent);
                useStreamHandling = true;
                // The superclass check decides, so this branch can still refuse the intent after
                // recording its text.
                return super.accepts(intent);
            }
        }

        return false;
    }

    @Override
    protected boolean isStreamOnly() {
        return true;
    }

    @Override
    void process() {
        if (useStreamHandling) {
            super.process();
        } else {
            params.setBody(text);
            params.setSubject(subject);
        }
    }
}
