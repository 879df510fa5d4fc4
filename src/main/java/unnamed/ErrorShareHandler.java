/*
 * Catch-all handler that each dispatcher receives at construction, apart from the registered list.
 * It accepts any intent with extras or a data Uri, leaves the mail parameters untouched, and only
 * shows a short toast with the default share error text, filling in the short app name.
 */
package unnamed;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import ru.pelraro.share.NewMailParameters;

import tormail.mail.ru.R;

class ErrorShareHandler extends ShareIntentHandler {
    protected ErrorShareHandler(NewMailParameters.Builder params, Context context) {
        super(params, context);
    }

    //handler: unknown share intent, fake intent handling
    @Override
    boolean accepts(Intent intent) {
        Bundle extras = intent.getExtras();
        return extras != null || intent.getData() != null;
    }

    @Override
    void process() {
        String message = context.getString(R.string.share_def_error_msg, context.getString(R.string.app_name_short));
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
    }
}
