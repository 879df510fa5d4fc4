/*
 * Drives the action menu of a mail list fragment while it is in edit (selection) mode;
 * inflateMenu, prepareMenu and onMenuItemSelected each throw IllegalStateException unless the
 * fragment reports edit mode. Subclasses supply the menu resource, every item id and the
 * EditorFactory built from selected ids. prepareMenu trims the inflated menu from the fragment's
 * read and flag state, the archive setting and the current folder. A chosen item reads the
 * selected ids from the fragment, wraps them in an EditorFactory, then either schedules a mark
 * event through the fragment, submits an operation builder, or adds a dialog that reports back to
 * the fragment with a request code.
 */
package ru.pelraro.fragments.mailbox;

import android.content.Context;
import android.support.annotation.IdRes;
import android.support.annotation.Keep;
import android.support.annotation.MenuRes;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import java.util.LinkedHashMap;
import java.util.Map;

import ru.pelraro.analytics.Analytics;
import ru.pelraro.ctrl.dialogs.CheckSenderInAddressBookCompleteDialog;
import ru.pelraro.ctrl.dialogs.DefaultMoveCompleteDialogFactory;
import ru.pelraro.ctrl.dialogs.EntityAction;
import ru.pelraro.ctrl.dialogs.MoveCompleteDialogAbstractFactory;
import ru.pelraro.mailbox.cmd.MarkOperation;
import ru.pelraro.mailbox.content.AccessCallBackHolder;
import ru.pelraro.mailbox.content.AccessibilityException;
import ru.pelraro.mailbox.content.EditorFactory;
import ru.pelraro.mailbox.content.FragmentAccessEvent;
import ru.pelraro.mailbox.content.MailBoxFolder;
import ru.pelraro.mailbox.content.impl.MarkNoSpamOperation;
import ru.pelraro.mailbox.content.impl.MoveTrashOperation;
import ru.pelraro.mailbox.content.impl.RemoveFromTrashOperation;
import ru.pelraro.ui.RequestCode;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.LogConfig;

import tormail.mail.ru.R;

import unnamed.AnalyticsLoggerProvider;
import unnamed.BaseDialogFragment2;
import unnamed.DetachedContext;
import unnamed.FolderSelectDialog;

@LogConfig(logLevel = Level.D, logTag = "EditModeController")
public abstract class EditModeController {
    /**
     * Used by trash removal, move to trash, archive and folder selection to build the dialog shown
     * once a move completes; the one-argument constructor fills it with a
     * DefaultMoveCompleteDialogFactory.
     */
    private final MoveCompleteDialogAbstractFactory moveCompleteDialogFactory;
    private final MailsAbstractFragment fragment;

    public EditModeController(MailsAbstractFragment fragment) {
        this.fragment = fragment;
        moveCompleteDialogFactory = new DefaultMoveCompleteDialogFactory();
    }

    public EditModeController(MailsAbstractFragment fragment, MoveCompleteDialogAbstractFactory factory) {
        this.fragment = fragment;
        this.moveCompleteDialogFactory = factory;
    }

    /**
     * Must run before prepareMenu, because adjustArchiveItem calls setShowAsAction on the found
     * item without a null check and fails if the menu was never inflated.
     */
    public void inflateMenu(Menu menu, MenuInflater menuInflater) {
        checkEditMode();
        menuInflater.inflate(getMenuResId(), menu);
    }

    /**
     * Each adjust step only removes or reorders items by id, so the steps do not depend on each
     * other's order.
     */
    public void prepareMenu(Menu menu) {
        checkEditMode();
        adjustReadItems(menu);
        adjustFlagItems(menu);
        adjustArchiveItem(menu);
        adjustTrashItems(menu);
    }

    /**
     * Returns true when the id was handled and false for unknown ids or for the plain unread and
     * unflag cases blocked below; the read and read-all ids share one handler, as do flag and
     * flag-all.
     */
    public boolean onMenuItemSelected(MenuItem item) {
        boolean result = true;
        checkEditMode();
        int itemId = item.getItemId();
        if (itemId == getReadItemId() || itemId == getReadAllItemId()) {
            markSelectedRead();
        } else if (itemId == getUnreadItemId()) {
            // A value of -1 means the read item was removed in adjustReadItems, so the plain
            // unread id is reported as not handled here. The "all" variant below marks
            // unconditionally.
            if(getFragment().getSelectedLettersUnread() != -1) {
                markSelectedUnread();
            } else {
                result = false;
            }
        } else if (itemId == getUnreadAllItemId()) {
            markSelectedUnread();
        } else if (itemId == getFlagItemId() || itemId == getFlagAllItemId()) {
            flagSelected();
        } else if (itemId == getUnflagItemId()) {
            // Same rule as for unread: a value of -1 means the flag item was removed, so the plain
            // unflag id is not handled.
            if(getFragment().getSelectedLettersUnflag() != -1) {
                unflagSelected();
            } else {
                result = false;
            }
        } else if (itemId == getUnflagAllItemId()) {
            unflagSelected();
        } else if (itemId == getMoveToFolderItemId()) {
            moveSelectedToFolder();
        } else if (itemId == getNotSpamItemId()) {
            markSelectedAsNoSpam();
        } else if (itemId == getSpamItemId()) {
            markSelectedAsSpam();
        } else if (itemId == getDeleteItemId()) {
            // In the trash folder delete removes the messages; in any other folder it moves them to
            // trash. moveToTrashOrRemove uses the same test.
            if (fragment.getCurrentFolderId() != MailBoxFolder.FOLDER_ID_TRASH) {
                moveSelectedToTrash();
            } else {
                removeSelectedFromTrash();
            }
        } else if (itemId == getArchiveItemId()) {
            archiveSelected();
        } else if (itemId == R.id.toolbar_action_select_all) {
            selectAll();
        } else {
            result = false;
        }
        return result;
    }

    /**
     * These delegates are protected so a subclass can change how the current selection is acted on
     * without touching the dispatch in onMenuItemSelected.
     */
    protected void removeSelectedFromTrash() {
        removeFromTrash(getSelectedItems());
    }

    protected void moveSelectedToTrash() {
        moveToTrash(getSelectedItems());
    }

    protected void moveSelectedToFolder() {
        moveToFolderOfItems(getSelectedItems());
    }

    protected void markSelectedAsSpam() {
        markAsSpam(getSelectedItems());
    }

    protected void markSelectedAsNoSpam() {
        markAsNoSpam(getSelectedItems());
    }

    /**
     * Guards each public menu entry point, so a controller left attached after edit mode ends
     * fails fast instead of acting on a stale selection.
     */
    private void checkEditMode() {
        if (!getFragment().isEditMode()) {
            throw new IllegalStateException("fragment is not in edit mode, don`t use editModeController");
        }
    }

    public Context getContext() {
        return fragment.getActivity();
    }

    /**
     * Queried from the fragment on every call, so the count and each action see the selection as
     * it is at that moment.
     */
    private Comparable<?>[] getSelectedItems() {
        return getFragment().getSelectedIds();
    }

    @Keep
    public int getSelectedItemsCount() {
        return getSelectedItems().length;
    }

    public MailsAbstractFragment getFragment() {
        return fragment;
    }

    /**
     * Mark selected items with given mark method
     *
     */
    void applyMark(MarkOperation markMethod, Comparable<?>... ids) {
        // Unlike mark, this leaves the adapter's selection untouched.
        scheduleMark(markMethod, createEditorFactory(ids));
    }

    /**
     * Mark selected items as No Spam
     *
     */
    void markAsNoSpam(Comparable<?>... ids) {
        // The operation targets the fragment with NO_SPAM_DIALOG as both target and request code
        // and uses the activity's support fragment manager, so a detached fragment with no
        // activity cannot run it.
        EditorFactory factory = createEditorFactory(ids);
        new MarkNoSpamOperation.Builder()
                .setEditorFactory(factory)
                .setProvider(createUndoStringProvider(factory.getCount()))
                .setTarget(fragment, RequestCode.NO_SPAM_DIALOG)
                .setRequestCode(RequestCode.NO_SPAM_DIALOG)
                .setFragmentManager(fragment.getActivity().getSupportFragmentManager())
                .build()
                .submit();
    }

    /**
     * Mark selected items as Spam
     *
     */
    void markAsSpam(Comparable<?>... ids) {
        // The spam dialog is added directly; commitAllowingStateLoss lets the transaction go
        // through even after the host has saved its state, at the price of the dialog not being
        // restored.
        EditorFactory factory = createEditorFactory(ids);
        CheckSenderInAddressBookCompleteDialog dialog =
                CheckSenderInAddressBookCompleteDialog.newInstance(factory, createUndoStringProvider(factory.getCount()));
        dialog.setTarget(fragment, RequestCode.SPAM_DIALOG);
        fragment.getFragmentManager().beginTransaction()
                .add(dialog, "MarkSpam")
                .commitAllowingStateLoss();
    }

    /**
     * Moves items to trash, or removes them if the current folder is the trash.
     *
     */
    void moveToTrashOrRemove(Comparable<?>... ids) {
        // Same folder test as the delete branch in onMenuItemSelected, so a caller passing
        // explicit ids gets the same choice as the menu.
        if (fragment.getCurrentFolderId() == MailBoxFolder.FOLDER_ID_TRASH) {
            removeFromTrash(ids);
        } else {
            moveToTrash(ids);
        }
    }

    void removeFromTrash(Comparable<?>... ids) {
        EditorFactory factory = createEditorFactory(ids);
        // Unlike moveToTrash, this also sets the fragment's main host as the dialog result
        // receiver.
        new RemoveFromTrashOperation.Builder()
                .setTarget(fragment, RequestCode.REMOVE_FROM_TRASH_DIALOG)
                .setEditorFactory(factory)
                .setProvider(createUndoStringProvider(factory.getCount()))
                .setRequestCode(RequestCode.REMOVE_FROM_TRASH_DIALOG)
                .setDialogFactory(moveCompleteDialogFactory)
                .setDialogResultReceiver(fragment.getMainHost())
                .setFragmentManager(fragment.getActivity().getSupportFragmentManager())
                .build()
                .submit();
    }

    /**
     * Move selected items to trash
     *
     */
    void moveToTrash(Comparable<?>... ids) {

        EditorFactory factory = createEditorFactory(ids);
        // Built once and shared with the builder; the count is passed although the default
        // provider ignores it.
        UndoStringProvider provider = createUndoStringProvider(factory.getCount());
        new MoveTrashOperation.Builder()
                .setProvider(provider)
                .setEditorFactory(factory)
                .setTarget(fragment, RequestCode.REMOVE_DIALOG)
                .setFragmentManager(fragment.getActivity().getSupportFragmentManager())
                .setRequestCode(RequestCode.REMOVE_DIALOG)
                .setDialogFactory(moveCompleteDialogFactory)
                .build()
                .submit();
    }

    /**
     * Move selected items to Archive
     *
     */
    void archive(Comparable<?>... ids) {
        EditorFactory factory = createEditorFactory(ids);
        // The result code is derived from the editor factory's entity, so different entities
        // report back with different codes.
        BaseDialogFragment2 moveCompleteFragment = moveCompleteDialogFactory.createMoveCompleteDialog(MailBoxFolder.FOLDER_ID_ARCHIVE, factory, createUndoStringProvider(factory.getCount()));
        moveCompleteFragment.setTarget(getFragment(), EntityAction.ARCHIVE.getCode(factory.getEntity()));
        // Adds the dialog under the fragment's own fragment manager, not the activity's support
        // manager used by the operation builders.
        getFragment().getFragmentManager().beginTransaction()
                .add(moveCompleteFragment, "MoveCompleteDialog")
                .commitAllowingStateLoss();
    }

    /**
     * Move selected items to folder
     *
     */
    void moveToFolder(long startFolderId, Comparable<?>... ids) {
        // The dialog is handed the move-complete dialog factory so that it can show the completion
        // dialog after a folder is picked; its result returns to the fragment under MOVE_DIALOG.
        EditorFactory factory = createEditorFactory(ids);
        FolderSelectDialog dialog = FolderSelectDialog.newInstance(R.string.action_move_to_folder, startFolderId, factory, createUndoStringProvider(factory.getCount()), moveCompleteDialogFactory);
        dialog.setTarget(fragment,RequestCode.MOVE_DIALOG);
        fragment.getFragmentManager().beginTransaction()
                .add(dialog, "FOLDER_SELECTION_DIALOG")
                .commitAllowingStateLoss();
    }

    /**
     * Opens folder selection dialog initially pointing to the common source folder of the emails;
     * if selection contains messages from different folders, -1 is passed instead
     */
    void moveToFolderOfItems(Comparable<?>... ids) {
        moveToFolder(findCommonFolderId(ids), ids);
    }

    /**
     * find common initial folder for all ids, or -1 if there is none
     *
     */
    private long findCommonFolderId(Comparable<?>[] ids) {
        // Null or empty input has no common folder, so the dialog starts at -1.
        if (ids == null || ids.length == 0) {
            return -1;
        }
        // Every id is compared to the first item's folder, the first one included; for items in
        // folders 5, 5 and 7 the third check fails and -1 is returned, while 5, 5, 5 returns 5.
        // Each id must be known to the adapter.
        long folderId = getFragment().getAdapter().getItemById(ids[0]).getFolderId();
        for (Comparable<?> id : ids) {
            if (getFragment().getAdapter().getItemById(id).getFolderId() != folderId) {
                return -1;
            }
        }
        return folderId;
    }

    /**
     * Ignores count and always returns a provider whose messages are all empty; subclasses
     * override it to supply real texts.
     */
    protected UndoStringProvider createUndoStringProvider(int count) {
        return new DefaultStringProvider();
    }


    /**
     * Nothing is edited here: the event is passed to the fragment's onAccessEvent, and the edit
     * runs later in MarkOperationEvent.access.
     */
    private void scheduleMark(MarkOperation markMethod, EditorFactory factory) {
        MarkOperationEvent accessCall = new MarkOperationEvent(fragment, markMethod, factory);
        fragment.onAccessEvent(accessCall);
    }

    /**
     * The factory is built from the selection before this call, so clearing the selection
     * afterwards does not change which items get marked.
     */
    protected void mark(MarkOperation op, EditorFactory factory) {
        scheduleMark(op, factory);
        getFragment().getAdapter().clearSelection();
    }

    private void unflagSelected() {
        mark(MarkOperation.FLAG_UNSET, createEditorFactory(getSelectedItems()));
    }

    private void flagSelected() {
        mark(MarkOperation.FLAG_SET, createEditorFactory(getSelectedItems()));
    }

    protected void archiveSelected(){
        archive(getSelectedItems());
    }

    /**
     * Read is expressed as removing the unread mark; markSelectedUnread sets it.
     */
    private void markSelectedRead() {
        mark(MarkOperation.UNREAD_UNSET, createEditorFactory(getSelectedItems()));
    }

    private void markSelectedUnread() {
        mark(MarkOperation.UNREAD_SET, createEditorFactory(getSelectedItems()));
    }

    @Analytics
    private void selectAll() {
        getFragment().getAdapter().toggleSelectAll();
        final Context context = getContext();
        Map<String, String> params = new LinkedHashMap<String, String>();
        params.put("Action", String.valueOf("Select_All"));
        params.put("State", String.valueOf(isSelectAllMode()));
        if(!(context instanceof DetachedContext))
            AnalyticsLoggerProvider.getAnalyticsLogger(context).logEvent("MessageList_Action", params);
    }

    @Keep
    private boolean isSelectAllMode() {
        return getFragment().getAdapter().isAllSelected();
    }

    /**
     * @return MenuRes that should be inflated by {@link EditModeController#inflateMenu(android.view.Menu, android.view.MenuInflater)}
     */
    @MenuRes
    protected abstract int getMenuResId();

    protected abstract EditorFactory createEditorFactory(Comparable<?>[] ids);

    @IdRes
    protected abstract int getFlagItemId();

    @IdRes
    protected abstract int getUnflagItemId();

    @IdRes
    protected abstract int getUnreadItemId();

    @IdRes
    protected abstract int getReadItemId();

    @IdRes
    protected abstract int getArchiveItemId();

    @IdRes
    protected abstract int getDeleteItemId();

    @IdRes
    protected abstract int getNotSpamItemId();

    @IdRes
    protected abstract int getSpamItemId();

    @IdRes
    protected abstract int getMoveToFolderItemId();

    /**
     * @return menu item id which on click unflags the selected messages
     */
    @IdRes
    protected abstract int getUnflagAllItemId();

    /**
     * @return menu item id which on click flags the selected messages
     */
    @IdRes
    protected abstract int getFlagAllItemId();

    /**
     * @return menu item id which on click marks the selected messages as unread
     */
    @IdRes
    protected abstract int getUnreadAllItemId();

    /**
     * @return menu item id which on click marks the selected messages as read
     */
    @IdRes
    protected abstract int getReadAllItemId();

    /**
     * Accepts only -1, 0 or 1 from the fragment and throws for any other value: -1 removes the
     * read item, 0 clears the unread item's submenu and removes the read item, 1 removes the
     * unread item.
     */
    private void adjustReadItems(Menu menu) {
        int readItemId = getReadItemId();
        int unreadItemId = getUnreadItemId();
        switch (getFragment().getSelectedLettersUnread()) {
            case -1:
                menu.removeItem(readItemId);
                break;
            case 0:
                final MenuItem unread = menu.findItem(unreadItemId);
                if(unread != null && unread.hasSubMenu()) {
                    unread.getSubMenu().clear();
                }
                menu.removeItem(readItemId);
                break;
            case 1:
                menu.removeItem(unreadItemId);
                break;
            default:
                throw new IllegalArgumentException("getSelectedLettersUnread() return invalid value");
        }
    }

    /**
     * Same scheme as adjustReadItems on the flag state: -1 removes flag, 0 clears the unflag
     * submenu and removes flag, 1 removes unflag, anything else throws.
     */
    private void adjustFlagItems(Menu menu) {
        final int unflagItemId = getUnflagItemId();
        final int flagItemId = getFlagItemId();
        switch (getFragment().getSelectedLettersUnflag()) {
            case -1:
                menu.removeItem(flagItemId);
                break;
            case 0:
                final MenuItem unflag = menu.findItem(unflagItemId);
                if(unflag != null && unflag.hasSubMenu()) {
                    unflag.getSubMenu().clear();
                }
                menu.removeItem(flagItemId);
                break;
            case 1:
                menu.removeItem(unflagItemId);
                break;
            default:
                throw new IllegalArgumentException("getSelectedLettersUnflag() return invalid value");
        }
    }

    /**
     * When the data manager needs an archive action, archive availability picks which item goes to
     * the overflow menu: delete if archive is available, otherwise archive itself; when it is not
     * needed, archive is removed.
     */
    private void adjustArchiveItem(Menu menu) {
        final int deleteId = getDeleteItemId();
        final int archiveId = getArchiveItemId();
        if (getFragment().getDataManager().needArchiveAction()) {
            boolean isArchiveAvailable = getFragment().isArchiveAvailable();
            MenuItem item = menu.findItem(isArchiveAvailable ? deleteId : archiveId);
            item.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
        } else {
            menu.removeItem(archiveId);
        }
    }

    /**
     * Exactly one of the two spam items stays in an ordinary folder, while Sent and Drafts lose
     * both; for example, in the Spam folder the spam item is removed and the no-spam item stays.
     */
    private void adjustTrashItems(Menu menu) {
        int spamItemId = getSpamItemId();
        int noSpamItemId = getNotSpamItemId();
        double currentFolderId = getFragment().getCurrentFolderId();
        // Sent and Drafts show neither spam action, Spam only the no-spam one
        if(currentFolderId == MailBoxFolder.FOLDER_ID_SENT
            || currentFolderId == MailBoxFolder.FOLDER_ID_DRAFTS) {
            menu.removeItem(noSpamItemId);
            menu.removeItem(spamItemId);
        } else if(currentFolderId == MailBoxFolder.FOLDER_ID_SPAM) {
            menu.removeItem(spamItemId);
        } else {
            menu.removeItem(noSpamItemId);
        }
    }

    /**
     * Every message method returns an empty string; the class is serializable so it can travel
     * inside the operations and dialogs that receive it.
     */
    public static class DefaultStringProvider implements UndoStringProvider {

        private static final long serialVersionUID = 6533720369551506163L;

        @Override
        public String getFlagMessage(Context context) {
            return "";
        }

        @Override
        public String getUnflagMessage(Context context) {
            return "";
        }

        @Override
        public String getReadMessage(Context context) {
            return "";
        }

        @Override
        public String getUnreadMessage(Context context) {
            return "";
        }

        @Override
        public String getSpamMessage(Context context) {
            return "";
        }

        @Override
        public String getUnspamMessage(Context context) {
            return "";
        }

        @Override
        public String getMoveToFolderMessage(Context context, String folderName) {
            return "";
        }

        @Override
        public String getMoveToTrashMessage(Context context) {
            return "";
        }

        @Override
        public String getArchiveMessage(Context context) {
            return "";
        }

        @Override
        public String getDeletedMessages(Context context) {
            return "";
        }
    }

    /**
     * Serializable event that carries a mark operation and its editor factory until the fragment
     * grants access; onCancelled returns true.
     */
    static class MarkOperationEvent extends FragmentAccessEvent<MailsAbstractFragment> {

        private static final long serialVersionUID = -8959323581060513720L;

        final MarkOperation mMarkMethod;
        final EditorFactory mEditorFactory;

        private MarkOperationEvent(MailsAbstractFragment fragment, MarkOperation markMethod, EditorFactory factory) {
            super(fragment);
            mMarkMethod = markMethod;
            mEditorFactory = factory;
        }

        @Override
        public void access(AccessCallBackHolder holder) throws AccessibilityException {
            // Edits through the fragment's data manager (getDataManagerOrThrow), registers the
            // event as completion listener, passes the callback holder on, skips the pin access
            // check, then applies the stored mark.
            mEditorFactory.edit(getDataManagerOrThrow())
                    .withCompleteListener(this)
                    .withAccessCallBack(holder)
                    .withoutPinAccessCheck()
                    .mark(mMarkMethod);
        }

        @Override
        public boolean onCancelled() {
            return true;
        }
    }

}
