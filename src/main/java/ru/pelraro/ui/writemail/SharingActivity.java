/*
 * Compose screen for content shared from other apps. An IntentProcessor parses the launch intent
 * into NewMailParameters, a ComposeMailFragment is built from them, and an analytics event for the
 * share extension view is logged.
 */
package ru.pelraro.ui.writemail;

import android.widget.Toast;

import java.util.LinkedHashMap;
import java.util.Map;

import ru.pelraro.analytics.Analytics;
import ru.pelraro.fragments.mailbox.newmail.NewMailFragment;
import ru.pelraro.share.NewMailParameters;

import tormail.mail.ru.R;

import unnamed.AnalyticsLoggerProvider;
import unnamed.ComposeMailFragment;
import unnamed.DetachedContext;
import unnamed.IntentProcessor;
import unnamed.ShareHandlerFactory;

public class SharingActivity extends FilledMailActivity {

    @Override
    protected NewMailParameters getNewMailParameters() {
        NewMailParameters params = createSharingHelper().process(getIntent());
        // A parsing error only shows a toast. The parameters are still returned, so the compose
        // screen opens with whatever was parsed.
        if (params.getParsingException() != null) {
            Toast.makeText(this, R.string.error_adding_attach, Toast.LENGTH_SHORT).show();
        }
        return params;
    }

    protected IntentProcessor createSharingHelper() {
        // Subclasses override this to change how the intent is processed.
        return ShareHandlerFactory.createChainDispatcher(getApplicationContext());
    }

    @Analytics
    @Override
    protected NewMailFragment createFragmentFromParams(NewMailParameters params) {
        ComposeMailFragment f = ComposeMailFragment.newInstance(params);
        Map<String, String> entities = new LinkedHashMap<>();
        if (!((Object) this instanceof DetachedContext)) {
            AnalyticsLoggerProvider.getAnalyticsLogger(this).logEvent("EditMessage_ShareExtension_View", entities);
        }
        return f;
    }
}
