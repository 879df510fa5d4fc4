/*
 * Takes any intent whose extras hold text, a title, a subject or email addresses, whatever its
 * type, and copies body, subject and To list into the shared builder.
 */
package unnamed;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import ru.pelraro.share.NewMailParameters;

class TextExtrasShareHandler extends ShareIntentHandler {
    protected TextExtrasShareHandler(NewMailParameters.Builder params, Context context) {
        super(params, context);
    }

    @Override
    boolean accepts(Intent intent) {
        return hasContentExtras(intent.getExtras(), intent.getType());
    }

    //handler: intent with data from another email client, even if no subject present
    private boolean hasContentExtras(Bundle extras, String type) {
        return extras != null && (
                extras.containsKey(Intent.EXTRA_TEXT) ||
                extras.containsKey(Intent.EXTRA_TITLE) ||
                extras.containsKey(Intent.EXTRA_SUBJECT) ||
                extras.containsKey(Intent.EXTRA_EMAIL)
        );
    }

    @Override
    void process() {
        // A missing extra passes null, e.g. a title-only intent sets the subject and leaves body
        // and To null.
        params.setBody(getText(getIntent()));
        params.setSubject(getSubject(getIntent()));
        params.setTo(getEmailAddresses(getIntent()));
    }
}
