/*
 * Opens a draft for editing by turning the launch parameters into a ReplyDraftFragment and logging
 * an EditMessage_View analytics event with an empty entity map.
 */
package ru.pelraro.ui.writemail;

import java.util.LinkedHashMap;
import java.util.Map;

import ru.pelraro.analytics.Analytics;
import ru.pelraro.fragments.mailbox.newmail.NewMailFragment;
import ru.pelraro.share.NewMailParameters;

import unnamed.AnalyticsLoggerProvider;
import unnamed.DetachedContext;
import unnamed.ReplyDraftFragment;

public class DraftActivity extends FilledMailActivity {

    @Analytics
    @Override
    protected NewMailFragment createFragmentFromParams(NewMailParameters params) {
        ReplyDraftFragment f = ReplyDraftFragment.newInstance(params);
        Map<String, String> entities = new LinkedHashMap<>();
        // Logging is skipped when this instance is a DetachedContext.
        if (!((Object) this instanceof DetachedContext)) {
            AnalyticsLoggerProvider.getAnalyticsLogger(this).logEvent("EditMessage_View", entities);
        }
        return f;
    }
}
