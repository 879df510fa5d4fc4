/*
 * Adds analytics logging to the mail edit actions of MailsEditController. Each override first runs
 * the base action and then logs SearchResultsListEdit_Action with an Action name and a Count. No
 * event is sent when the context is a DetachedContext.
 */
package unnamed;

import android.content.Context;

import java.util.LinkedHashMap;
import java.util.Map;

import ru.pelraro.analytics.Analytics;
import ru.pelraro.fragments.mailbox.MailsAbstractFragment;
import ru.pelraro.mailbox.cmd.MarkOperation;
import ru.pelraro.mailbox.content.EditorFactory;

public class MarkNotSpamActions extends MailsEditController {
    public MarkNotSpamActions(MailsAbstractFragment fragment) {
        super(fragment);
    }

    @Override
    @Analytics
    protected void markSelectedAsNoSpam() {
        // The base action runs first, so logging happens only after it returns without throwing.
        super.markSelectedAsNoSpam();

        final Context ctx = getContext();
        // LinkedHashMap keeps insertion order, so Action is written before Count in every event.
        Map<String, String> data = new LinkedHashMap<>();
        data.put("Action", String.valueOf("MarkNotSpam"));
        // Counted after the base action has run; for example, three selected letters give
        // Action=MarkNotSpam, Count=3.
        data.put("Count", String.valueOf(getSelectedItemsCount()));
        // A DetachedContext is skipped, so nothing is logged in that case.
        if (!(ctx instanceof DetachedContext)) {
            AnalyticsLoggerProvider.getAnalyticsLogger(ctx).logEvent("SearchResultsListEdit_Action", data);
        }
    }

    @Override
    @Analytics
    protected void markSelectedAsSpam() {
        super.markSelectedAsSpam();

        final Context ctx = getContext();
        Map<String, String> data = new LinkedHashMap<>();
        // Same event name as the other actions; only the Action value MarkSpam tells them apart.
        data.put("Action", String.valueOf("MarkSpam"));
        data.put("Count", String.valueOf(getSelectedItemsCount()));
        if (!(ctx instanceof DetachedContext)) {
            AnalyticsLoggerProvider.getAnalyticsLogger(ctx).logEvent("SearchResultsListEdit_Action", data);
        }
    }

    @Override
    @Analytics
    protected void archiveSelected() {
        super.archiveSelected();

        final Context ctx = getContext();
        Map<String, String> data = new LinkedHashMap<>();
        data.put("Action", String.valueOf("Archive"));
        data.put("Count", String.valueOf(getSelectedItemsCount()));
        if (!(ctx instanceof DetachedContext)) {
            AnalyticsLoggerProvider.getAnalyticsLogger(ctx).logEvent("SearchResultsListEdit_Action", data);
        }
    }

    @Override
    @Analytics
    protected void mark(MarkOperation op, EditorFactory factory) {
        super.mark(op, factory);
        final Context ctx = getContext();
        Map<String, String> data = new LinkedHashMap<>();
        // Action comes from the operation and Count from the editor factory, not from the
        // selection, because mark receives both as arguments.
        data.put("Action", String.valueOf(op.getNameForLogger()));
        data.put("Count", String.valueOf(factory.getCount()));
        if (!(ctx instanceof DetachedContext)) {
            AnalyticsLoggerProvider.getAnalyticsLogger(ctx).logEvent("SearchResultsListEdit_Action", data);
        }
    }

    @Override
    @Analytics
    protected void moveSelectedToFolder() {
        super.moveSelectedToFolder();

        final Context ctx = getContext();
        Map<String, String> data = new LinkedHashMap<>();
        // Logged as Move whichever folder was chosen; the destination is not recorded.
        data.put("Action", String.valueOf("Move"));
        data.put("Count", String.valueOf(getSelectedItemsCount()));
        if (!(ctx instanceof DetachedContext)) {
            AnalyticsLoggerProvider.getAnalyticsLogger(ctx).logEvent("SearchResultsListEdit_Action", data);
        }
    }

    @Override
    @Analytics
    protected void moveSelectedToTrash() {
        super.moveSelectedToTrash();

        final Context ctx = getContext();
        Map<String, String> data = new LinkedHashMap<>();
        // Moving to the trash is logged as MoveToBin, while removing from the trash below is
        // logged as Delete.
        data.put("Action", String.valueOf("MoveToBin"));
        data.put("Count", String.valueOf(getSelectedItemsCount()));
        if (!(ctx instanceof DetachedContext)) {
            AnalyticsLoggerProvider.getAnalyticsLogger(ctx).logEvent("SearchResultsListEdit_Action", data);
        }
    }

    @Override
    @Analytics
    protected void removeSelectedFromTrash() {
        super.removeSelectedFromTrash();

        final Context ctx = getContext();
        Map<String, String> data = new LinkedHashMap<>();
        data.put("Action", String.valueOf("Delete"));
        data.put("Count", String.valueOf(getSelectedItemsCount()));
        if (!(ctx instanceof DetachedContext)) {
            AnalyticsLoggerProvider.getAnalyticsLogger(ctx).logEvent("SearchResultsListEdit_Action", data);
        }
    }
}
