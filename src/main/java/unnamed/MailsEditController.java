/*
 * Edit-mode controller for mail lists that maps the generic edit actions to this screen's menu and
 * toolbar item ids and builds the editor factory for selected messages. Selected ids are resolved
 * through the fragment's adapter into message ids and folder ids, and an undo-string provider for
 * mail is supplied.
 */
package unnamed;

import ru.pelraro.ctrl.dialogs.MoveCompleteDialogAbstractFactory;
import ru.pelraro.fragments.mailbox.EditModeController;
import ru.pelraro.fragments.mailbox.MailsAbstractFragment;
import ru.pelraro.fragments.mailbox.MailsUndoStringProvider;
import ru.pelraro.fragments.mailbox.UndoStringProvider;
import ru.pelraro.mailbox.content.EditorFactory;
import ru.pelraro.mailbox.content.MailMessage;

import tormail.mail.ru.R;

public abstract class MailsEditController extends EditModeController {

    protected MailsEditController(MailsAbstractFragment fragment) {
        super(fragment);
    }

    protected MailsEditController(MailsAbstractFragment fragment, MoveCompleteDialogAbstractFactory dialogFactory) {
        super(fragment, dialogFactory);
    }

    @Override
    protected EditorFactory createEditorFactory(Comparable<?>[] ids) {
        return new EditorFactory.MailsEditorFactory(extractMessageIds(ids),
                extractFolderIds(ids));
    }

    /**
     * Returns each selected message's id, not a shared folder.
     */
    private String[] extractMessageIds(Comparable<?>[] ids) {
        String[] selectedTo = new String[ids.length];
        for (int i = 0; i < ids.length; i++) {
            Comparable<?> o = ids[i];
            // Every id must resolve in the adapter to a MailMessage; the cast fails for any other
            // item type.
            MailMessage item = (MailMessage) getFragment().getAdapter().getItemById(o);
            selectedTo[i] = item.getId();
        }
        return selectedTo;
    }

    private long[] extractFolderIds(Comparable<?>[] ids) {
        long[] selectedObjectsFrom = new long[ids.length];
        for (int i = 0; i < ids.length; i++) {
            Comparable<?> o = ids[i];
            // The folder id is read from each item, so a selection spanning several folders keeps
            // each item's own folder.
            selectedObjectsFrom[i] = getFragment().getAdapter().getItemById(o).getFolderId();
        }
        return selectedObjectsFrom;
    }

    /**
     * The menu resource and the item ids below tie the inherited edit-mode logic to the
     * mails_edit_mode menu; an id changed in the menu must be matched here.
     */
    @Override
    protected int getMenuResId() {
        return R.menu.mails_edit_mode;
    }

    @Override
    protected int getUnflagAllItemId() {
        return R.id.toolbar_sub_action_unflag;
    }

    @Override
    protected int getFlagAllItemId() {
        return R.id.toolbar_sub_action_flag;
    }

    @Override
    protected int getUnreadAllItemId() {
        return R.id.toolbar_sub_action_unread;
    }

    @Override
    protected int getReadAllItemId() {
        return R.id.toolbar_sub_action_read;
    }

    @Override
    protected int getFlagItemId() {
        return R.id.toolbar_action_flag;
    }

    @Override
    protected int getUnflagItemId() {
        return R.id.toolbar_action_unflag;
    }

    @Override
    protected int getUnreadItemId() {
        return R.id.toolbar_action_unread;
    }

    @Override
    protected int getReadItemId() {
        return R.id.toolbar_action_read;
    }

    @Override
    protected int getArchiveItemId() {
        return R.id.toolbar_action_archive;
    }

    @Override
    protected int getDeleteItemId() {
        return R.id.toolbar_action_delete;
    }

    @Override
    protected int getNotSpamItemId() {
        return R.id.toolbar_action_unspam;
    }

    @Override
    protected int getSpamItemId() {
        return R.id.toolbar_action_spam;
    }

    @Override
    protected int getMoveToFolderItemId() {
        return R.id.toolbar_action_move;
    }

    @Override
    protected UndoStringProvider createUndoStringProvider(int undoable) {
        return new MailsUndoStringProvider(undoable);
    }
}
