/*
 * Edit-mode controller for a list of mail threads. It turns selected adapter ids into thread ids
 * for the editor and supplies the thread-specific toolbar menu and item ids. After each edit
 * action it runs the base action, then logs ThreadListEdit_Action with an action name and count,
 * unless the context is a DetachedContext.
 */
package unnamed;

import android.content.Context;

import java.util.LinkedHashMap;
import java.util.Map;

import ru.pelraro.analytics.Analytics;
import ru.pelraro.ctrl.dialogs.MoveCompleteDialogAbstractFactory;
import ru.pelraro.fragments.mailbox.EditModeController;
import ru.pelraro.fragments.mailbox.MailsAbstractFragment;
import ru.pelraro.fragments.mailbox.MailsUndoStringProvider;
import ru.pelraro.fragments.mailbox.UndoStringProvider;
import ru.pelraro.mailbox.cmd.MarkOperation;
import ru.pelraro.mailbox.content.EditorFactory;
import ru.pelraro.mailbox.content.MailThreadRepresentation;

import tormail.mail.ru.R;

public class ThreadEditMode extends EditModeController {

    protected ThreadEditMode(MailsAbstractFragment fragment) {
        super(fragment);
    }

    /**
     * Lets subclasses pass their own factory for the dialog tied to a completed move.
     */
    protected ThreadEditMode(MailsAbstractFragment fragment, MoveCompleteDialogAbstractFactory factory) {
        super(fragment, factory);
    }

    @Override
    protected EditorFactory createEditorFactory(Comparable<?>[] ids) {
        String[] elements = new String[ids.length];
        for (int i = 0; i < ids.length; i++) {
            final Comparable<?> id = ids[i];
            // Each id must resolve to a MailThreadRepresentation in the fragment's adapter. Any
            // other item type fails the cast, and a missing item fails at getMailThread.
            final MailThreadRepresentation representation = (MailThreadRepresentation) getFragment().getAdapter().getItemById(id);
            // The editor works on the thread's own id, taken from the represented mail thread.
            elements[i] = representation.getMailThread().getId();
        }
        return new EditorFactory.ThreadEditorFactory(elements);
    }

    //------------------------------------------------------------------------------ menu ids
    @Override
    protected int getMenuResId() {
        // The getters below return the thread variants of each action's menu item id.
        return R.menu.threads_edit_mode;
    }

    @Override
    public int getFlagItemId() {
        return R.id.toolbar_thread_action_flag;
    }

    @Override
    protected int getUnflagItemId() {
        return R.id.toolbar_thread_action_unflag;
    }

    @Override
    protected int getUnreadItemId() {
        return R.id.toolbar_thread_action_unread;

    }

    @Override
    protected int getReadItemId() {
        return R.id.toolbar_thread_action_read;
    }

    @Override
    protected int getArchiveItemId() {
        return R.id.toolbar_thread_action_archive;
    }

    @Override
    protected int getDeleteItemId() {
        return R.id.toolbar_thread_action_delete;
    }

    @Override
    protected int getNotSpamItemId() {
        return R.id.toolbar_thread_action_unspam;
    }

    @Override
    protected int getSpamItemId() {
        return R.id.toolbar_thread_action_spam;
    }

    @Override
    protected int getMoveToFolderItemId() {
        return R.id.toolbar_thread_action_move;
    }

    @Override
    protected int getUnflagAllItemId() {
        // The getters for the All actions return separate sub_action ids, distinct from the
        // single-action ids above.
        return R.id.toolbar_thread_sub_action_unflag;
    }

    @Override
    protected int getFlagAllItemId() {
        return R.id.toolbar_thread_sub_action_flag;
    }

    @Override
    protected int getUnreadAllItemId() {
        return R.id.toolbar_thread_sub_action_unread;
    }

    @Override
    protected int getReadAllItemId() {
        return R.id.toolbar_thread_sub_action_read;
    }


    @Override
    @Analytics
    protected void markSelectedAsNoSpam() {
        // Base action first; the selection count is read after it returns.
        super.markSelectedAsNoSpam();

        final Context ctx = getContext();
        Map<String, String> data = new LinkedHashMap<>();
        // For example, marking two selected threads as not spam logs Action=MarkNotSpam, Count=2
        // under ThreadListEdit_Action.
        data.put("Action", String.valueOf("MarkNotSpam"));
        data.put("Count", String.valueOf(getSelectedItemsCount()));

        // No event is sent when the controller's context is a DetachedContext.
        if (!(ctx instanceof DetachedContext)) {
            AnalyticsLoggerProvider.getAnalyticsLogger(ctx).logEvent("ThreadListEdit_Action", data);
        }

    }

    @Override
    @Analytics
    protected void markSelectedAsSpam() {
        super.markSelectedAsSpam();

        final Context ctx = getContext();
        Map<String, String> data = new LinkedHashMap<>();
        data.put("Action", String.valueOf("MarkSpam"));
        data.put("Count", String.valueOf(getSelectedItemsCount()));

        if (!(ctx instanceof DetachedContext)) {
            AnalyticsLoggerProvider.getAnalyticsLogger(ctx).logEvent("ThreadListEdit_Action", data);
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
            AnalyticsLoggerProvider.getAnalyticsLogger(ctx).logEvent("ThreadListEdit_Action", data);
        }

    }

    @Override
    @Analytics
    protected void mark(MarkOperation op, EditorFactory factory) {
        super.mark(op, factory);

        final Context ctx = getContext();
        Map<String, String> data = new LinkedHashMap<>();
        // The action name comes from MarkOperation.getNameForLogger, and the count from the
        // factory, so it matches the ids passed to mark.
        data.put("Action", String.valueOf(op.getNameForLogger()));
        data.put("Count", String.valueOf(factory.getCount()));

        if (!(ctx instanceof DetachedContext)) {
            AnalyticsLoggerProvider.getAnalyticsLogger(ctx).logEvent("ThreadListEdit_Action", data);
        }
    }

    @Override
    @Analytics
    protected void moveSelectedToFolder() {
        super.moveSelectedToFolder();

        final Context ctx = getContext();
        Map<String, String> data = new LinkedHashMap<>();
        // Logged as Move regardless of the destination folder.
        data.put("Action", String.valueOf("Move"));
        data.put("Count", String.valueOf(getSelectedItemsCount()));

        if (!(ctx instanceof DetachedContext)) {
            AnalyticsLoggerProvider.getAnalyticsLogger(ctx).logEvent("ThreadListEdit_Action", data);
        }
    }

    @Override
    @Analytics
    protected void moveSelectedToTrash() {
        super.moveSelectedToTrash();

        final Context ctx = getContext();
        Map<String, String> data = new LinkedHashMap<>();
        data.put("Action", String.valueOf("MoveToBin"));
        data.put("Count", String.valueOf(getSelectedItemsCount()));

        if (!(ctx instanceof DetachedContext)) {
            AnalyticsLoggerProvider.getAnalyticsLogger(ctx).logEvent("ThreadListEdit_Action", data);
        }
    }

    @Override
    @Analytics
    protected void removeSelectedFromTrash() {
        super.removeSelectedFromTrash();

        final Context ctx = getContext();
        Map<String, String> data = new LinkedHashMap<>();
        // Removing from the trash is recorded as Delete, while moving to the trash is recorded as
        // MoveToBin.
        data.put("Action", String.valueOf("Delete"));
        data.put("Count", String.valueOf(getSelectedItemsCount()));

        if (!(ctx instanceof DetachedContext)) {
            AnalyticsLoggerProvider.getAnalyticsLogger(ctx).logEvent("ThreadListEdit_Action", data);
        }
    }

    /**
     * Undo texts counted by the number of threads acted on.
     */
    @Override
    protected UndoStringProvider createUndoStringProvider(int count) {
        return new MailsUndoStringProvider(count);
    }

}
