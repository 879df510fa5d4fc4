/*
 * Base for share handlers. handle records the intent, asks the subclass whether it accepts it and,
 * if so, runs process, then returns whether the intent was taken. Subclasses write their results
 * into the Builder they were given, and the static helpers read common extras.
 */
package unnamed;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import ru.pelraro.share.NewMailParameters;

abstract class ShareIntentHandler implements IntentHandler {
    protected final Context context;
    protected final NewMailParameters.Builder params;
    private Intent intent;

    protected ShareIntentHandler(NewMailParameters.Builder params, Context context) {
        this.params = params;
        this.context = context;
    }

    @Override
    public boolean handle(Intent intent) {
        // Stored before accepts, so getIntent already returns this intent inside accepts and
        // process; the field keeps the last intent seen, even a refused one.
        this.intent = intent;
        if (accepts(intent)) {
            process();
            return true;
        }
        return false;
    }

    abstract boolean accepts(Intent intent);

    abstract void process();

    public Intent getIntent() {
        return intent;
    }

    public static CharSequence getText(Intent intent) {
        return intent.getExtras().getCharSequence(Intent.EXTRA_TEXT);
    }

    /**
     * EXTRA_SUBJECT takes precedence over EXTRA_TITLE; the result is null with no extras or
     * neither key.
     */
    public static CharSequence getSubject(Intent intent) {
        CharSequence subject = null;
        final Bundle extras = intent.getExtras();

        if (extras != null) {
            if (extras.containsKey(Intent.EXTRA_SUBJECT)) {
                subject = extras.getCharSequence(Intent.EXTRA_SUBJECT);
            } else if (extras.containsKey(Intent.EXTRA_TITLE)) {
                subject = extras.getCharSequence(Intent.EXTRA_TITLE);
            }
        }

        return subject;
    }

    protected static String[] getEmailAddresses(Intent intent) {
        return intent.getExtras().getStringArray(Intent.EXTRA_EMAIL);
    }
}
