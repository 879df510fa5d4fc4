/*
 * Adds analytics logging to the mail edit-mode actions by overriding each one, running the
 * inherited action first and then reporting it. Every override builds an ordered map with an
 * "Action" label and a "Count", and logs it as a "MessageListEdit_Action" event through the logger
 * obtained for the current context. Logging is skipped when the context is a DetachedContext, so
 * the action still runs but nothing is reported.
 */
package unnamed;

import android.content.Context;

import java.util.LinkedHashMap;
import java.util.Map;

import ru.pelraro.analytics.Analytics;
import ru.pelraro.ctrl.dialogs.MoveCompleteDialogAbstractFactory;
import ru.pelraro.fragments.mailbox.MailsAbstractFragment;
import ru.pelraro.mailbox.cmd.MarkOperation;
import ru.pelraro.mailbox.content.EditorFactory;

public class AnalyticsMailsEditController extends MailsEditController {

    protected AnalyticsMailsEditController(MailsAbstractFragment fragment) {
        super(fragment);
    }

    protected AnalyticsMailsEditController(MailsAbstractFragment fragment, MoveCompleteDialogAbstractFactory dialogFactory) {
        super(fragment, dialogFactory);
    }

    /**
     * Count comes from getSelectedItemsCount() after the superclass action has run, so it reflects
     * the selection at that moment.
     */
    @Override
    @Analytics
    protected void markSelectedAsNoSpam() {
        super.markSelectedAsNoSpam();
        Context context = getContext();
        // LinkedHashMap keeps Action ahead of Count in the logged parameters.
        Map<String, String> params = new LinkedHashMap<>();
        params.put("Action", String.valueOf("MarkNotSpam"));
        params.put("Count", String.valueOf(getSelectedItemsCount()));
        // Only a context that is not a DetachedContext reaches the logger; otherwise the action
        // above has already completed and just the event is dropped.
        if (!(context instanceof DetachedContext)) {
            AnalyticsLoggerProvider.getAnalyticsLogger(context).logEvent("MessageListEdit_Action", params);
        }
    }

    @Override
    @Analytics
    protected void markSelectedAsSpam() {
        super.markSelectedAsSpam();
        Context context = getContext();
        Map<String, String> params = new LinkedHashMap<>();
        params.put("Action", String.valueOf("MarkSpam"));
        params.put("Count", String.valueOf(getSelectedItemsCount()));
        if (!(context instanceof DetachedContext)) {
            AnalyticsLoggerProvider.getAnalyticsLogger(context).logEvent("MessageListEdit_Action", params);
        }
    }

    @Override
    @Analytics
    protected void archiveSelected() {
        super.archiveSelected();
        Context context = getContext();
        Map<String, String> params = new LinkedHashMap<>();
        params.put("Action", String.valueOf("Archive"));
        params.put("Count", String.valueOf(getSelectedItemsCount()));
        if (!(context instanceof DetachedContext)) {
            AnalyticsLoggerProvider.getAnalyticsLogger(context).logEvent("MessageListEdit_Action", params);
        }
    }

    /**
     * Unlike the other overrides, the label comes from the operation itself and the count from the
     * editor factory, so the event reports the number of items the factory was built for.
     */
    @Analytics
    @Override
    protected void mark(MarkOperation operation, EditorFactory factory) {
        super.mark(operation, factory);
        Context context = getContext();
        Map<String, String> params = new LinkedHashMap<>();
        params.put("Action", String.valueOf(operation.getNameForLogger()));
        params.put("Count", String.valueOf(factory.getCount()));
        if (!(context instanceof DetachedContext)) {
            AnalyticsLoggerProvider.getAnalyticsLogger(context).logEvent("MessageListEdit_Action", params);
        }
    }

    /**
     * Same pattern as above, labelled "Move"; the sibling overrides use "MarkNotSpam", "MarkSpam",
     * "Archive", "MoveToBin" and "Delete".
     */
    @Override
    @Analytics
    protected void moveSelectedToFolder() {
        super.moveSelectedToFolder();
        Context context = getContext();
        Map<String, String> params = new LinkedHashMap<>();
        params.put("Action", String.valueOf("Move"));
        params.put("Count", String.valueOf(getSelectedItemsCount()));
        if (!(context instanceof DetachedContext)) {
            AnalyticsLoggerProvider.getAnalyticsLogger(context).logEvent("MessageListEdit_Action", params);
        }
    }

    @Override
    @Analytics
    protected void moveSelectedToTrash() {
        super.moveSelectedToTrash();
        Context context = getContext();
        Map<String, String> params = new LinkedHashMap<>();
        params.put("Action", String.valueOf("MoveToBin"));
        params.put("Count", String.valueOf(getSelectedItemsCount()));
        if (!(context instanceof DetachedContext)) {
            AnalyticsLoggerProvider.getAnalyticsLogger(context).logEvent("MessageListEdit_Action", params);
        }
    }

    /**
     * "Delete" labels removal from trash, kept distinct from "MoveToBin", which labels a move into
     * trash.
     */
    @Override
    @Analytics
    protected void removeSelectedFromTrash() {
        super.removeSelectedFromTrash();
        Context context = getContext();
        Map<String, String> params = new LinkedHashMap<>();
        params.put("Action", String.valueOf("Delete"));
        params.put("Count", String.valueOf(getSelectedItemsCount()));
        if (!(context instanceof DetachedContext)) {
            AnalyticsLoggerProvider.getAnalyticsLogger(context).logEvent("MessageListEdit_Action", params);
        }
    }
}
