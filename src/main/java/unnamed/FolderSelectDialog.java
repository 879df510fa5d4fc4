/*
 * Lets the user pick a target folder for entries described by an EditorFactory, then starts the
 * matching follow-up dialog. onCreateDialog builds a list dialog backed by a MailFoldersAdapter
 * and calls onDataChanged, which runs a LoadFoldersEvent that fills the adapter with the account's
 * real folders. Picking the spam folder opens a spam-marking dialog. Any other folder opens a move
 * dialog made by the factory in the arguments, and sets RESULT_OK with the folder id. Both
 * follow-up dialogs are added under the same target fragment. The arguments carry the title,
 * editor factory, folder ids, undo string provider and move-dialog factory.
 */
package unnamed;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import ru.pelraro.analytics.Analytics;
import ru.pelraro.ctrl.dialogs.CheckSenderInAddressBookCompleteDialog;
import ru.pelraro.ctrl.dialogs.EntityAction;
import ru.pelraro.ctrl.dialogs.MoveCompleteDialogAbstractFactory;
import ru.pelraro.fragments.mailbox.UndoStringProvider;
import ru.pelraro.mailbox.content.AccessCallBackHolder;
import ru.pelraro.mailbox.content.AccessibilityException;
import ru.pelraro.mailbox.content.DialogFragmentAccessEvent;
import ru.pelraro.mailbox.content.EditorFactory;
import ru.pelraro.mailbox.content.MailBoxFolder;
import ru.pelraro.ui.RequestCode;

public class FolderSelectDialog extends BaseDataManagerDialog implements MailFoldersAdapter.FolderListListener {

    /**
     * Created in onCreateDialog and written by LoadFoldersEvent, so it must exist before any
     * folder load runs.
     */
    private MailFoldersAdapter adapter;

    public static FolderSelectDialog newInstance(int title, long excludedFolderId, EditorFactory editorFactory, UndoStringProvider provider, MoveCompleteDialogAbstractFactory factory) {
        FolderSelectDialog dialog = new FolderSelectDialog();
        // The single excluded id is wrapped in a one-element array, which getFolderIds later reads
        // and may extend.
        dialog.setArguments(buildArguments(title, editorFactory, provider, factory, new long[]{excludedFolderId}));
        return dialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        CompatDialog.Builder builder = new CompatDialog.Builder(getActivity());
        // The adapter is built with the builder's context, and before onDataChanged, because the
        // load event writes straight into this field.
        adapter = createAdapter(builder.getContext());
        builder.setTitle(getArguments().getInt("title"))
                .setAdapter(adapter, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The position from the click is mapped back to a folder by the adapter,
                        // so it indexes whatever list the last load set.
                        onFolderSelected(adapter.getFolder(which));
                    }
                });
        // Starts the asynchronous folder load; the dialog is returned at once, and the list fills
        // in when the event's access step runs.
        onDataChanged();
        return builder.createDialog().asDialog();
    }

    public MailFoldersAdapter getAdapter() {
        return adapter;
    }

    protected MailFoldersAdapter createAdapter(Context context) {
        // The adapter receives the id list from getFolderIds, so adding Drafts or Sent also adds
        // Spam. It receives this dialog as its FolderListListener.
        return new ExcludedFoldersAdapter(context, getFolderIds(), this);
    }

    private UndoStringProvider getUndoStringProvider() {
        // Arguments built by the shorter buildArguments overload lack this key, so
        // Bundle.getSerializable returns null for them; the same holds for the move-dialog factory
        // below.
        return (UndoStringProvider) getArguments().getSerializable("undo_messages_provider");
    }

    private MoveCompleteDialogAbstractFactory getMoveDialogFactory() {
        return (MoveCompleteDialogAbstractFactory) getArguments().getSerializable("move_dialog_factory");
    }

    @Analytics
    protected void onFolderSelected(MailBoxFolder folder) {
        long folderId = folder.getId();
        // the messages are marked as spam instead of moved
        if (folderId == MailBoxFolder.FOLDER_ID_SPAM) {
            // The spam dialog is tagged for the current target fragment with the SPAM_DIALOG
            // request code. No folder result is set on this path.
            CheckSenderInAddressBookCompleteDialog dialog = CheckSenderInAddressBookCompleteDialog.newInstance(getEditorFactory(), getUndoStringProvider());
            dialog.setTargetFragment(getTargetFragment(), RequestCode.SPAM_DIALOG);
            getFragmentManager()
                    .beginTransaction()
                    .add(dialog, "MarkSpam")
                    .commitAllowingStateLoss();
        } else {
            // The factory decides which dialog performs the move. Its request code comes from
            // EntityAction.MOVE for the factory's entity, so the target can tell moves of
            // different entities apart.
            BaseDialogFragment2 dialog = getMoveDialogFactory().createMoveCompleteDialog(folderId, getEditorFactory(), getUndoStringProvider());
            dialog.setTargetFragment(getTargetFragment(), EntityAction.MOVE.getCode(getEditorFactory().getEntity()));
            getFragmentManager()
                    .beginTransaction()
                    .add(dialog, "MoveCompleteDialog")
                    .commitAllowingStateLoss();
            // Sets RESULT_OK with the folder id and editor factory, but only when this fragment
            // shows its dialog window.
            returnFolderResult(folderId, getEditorFactory());
        }

        ContextWrapper context;
        // When the fragment is not added, a DetachedContext replaces the activity, and the
        // selection is not logged.
        if (isAdded()) {
            context = getActivity();
        } else {
            context = new DetachedContext();
        }

        Map<String, String> params = new LinkedHashMap<>();
        // String.valueOf turns a null folder name into the text "null" instead of failing.
        params.put("SelectedFolder", String.valueOf(folder.getName()));

        if (!(context instanceof DetachedContext)) {
            AnalyticsLoggerProvider.getAnalyticsLogger(context).log("FolderSelectDialog_Action", params);
        }
    }

    protected List<Long> getFolderIds() {
        ArrayList<Long> folderIds = new ArrayList<>();
        // A missing array yields an empty list. Example: {Drafts} becomes [Drafts, Spam], and a
        // repeated Sent id adds Spam twice.
        long[] array = getArguments().getLongArray("folder_ids");
        if (array != null) {
            for (long longValue : array) {
                folderIds.add(longValue);
                // these folders also bring the spam folder into the list
                if (longValue == MailBoxFolder.FOLDER_ID_DRAFTS || longValue == MailBoxFolder.FOLDER_ID_SENT) {
                    folderIds.add(MailBoxFolder.FOLDER_ID_SPAM);
                }
            }
        }
        return folderIds;
    }

    private void returnFolderResult(long folderId, EditorFactory editorFactory) {
        // The result is only set while the dialog window is in use; a window-less instance returns
        // no folder id.
        if (getShowsDialog()) {
            Intent data = new Intent();
            data.putExtra("folder_id", folderId);
            data.putExtra("editor_factory", editorFactory);
            setResult(Activity.RESULT_OK, data);
        }
    }

    /**
     * Stores no undo provider or move factory, so instances built from this overload cannot take
     * the spam or move branch of onFolderSelected.
     */
    protected static Bundle buildArguments(int title, EditorFactory editorFactory, long... folderIds) {
        Bundle args = new Bundle();
        args.putInt("title", title);
        args.putSerializable("editor_factory", editorFactory);
        args.putLongArray("folder_ids", folderIds);
        return args;
    }

    /**
     * Full argument set needed by onFolderSelected; the folder ids are kept as given and extended
     * only when read.
     */
    protected static Bundle buildArguments(int title, EditorFactory editorFactory, UndoStringProvider undoStringProvider, MoveCompleteDialogAbstractFactory moveDialogFactory, long... folderIds) {
        Bundle args = new Bundle();
        args.putInt("title", title);
        args.putSerializable("editor_factory", editorFactory);
        args.putLongArray("folder_ids", folderIds);
        args.putSerializable("undo_messages_provider", undoStringProvider);
        args.putSerializable("move_dialog_factory", moveDialogFactory);
        return args;
    }

    private EditorFactory getEditorFactory() {
        return (EditorFactory) getArguments().getSerializable("editor_factory");
    }

    @Override
    public void onDataChanged() {
        // Each call queues a fresh LoadFoldersEvent, so repeated data changes reload the whole
        // folder list.
        executeAccess(new LoadFoldersEvent(this));
    }

    static class LoadFoldersEvent extends DialogFragmentAccessEvent<FolderSelectDialog> {

        private static final long serialVersionUID = 4919152619948761596L;

        protected LoadFoldersEvent(FolderSelectDialog folderSelectDialog) {
            super(folderSelectDialog);
        }

        @Override
        public void access(AccessCallBackHolder accessCallBackHolder) throws AccessibilityException {
            // Folders come from the data manager under the access callback; the all-mail entries
            // are then removed before display.
            List<MailBoxFolder> folders = getDataManagerOrThrow().getRealFolders(accessCallBackHolder);
            folders = filterRealFolders(folders);
            // The filtered list goes straight into the fragment's adapter, which onCreateDialog
            // must already have created.
            getFragmentOrThrow().adapter.setFolders(folders);
        }

        private List<MailBoxFolder> filterRealFolders(List<MailBoxFolder> sourceFolders) {
            List<MailBoxFolder> folders = new ArrayList<>();
            for (MailBoxFolder folder : sourceFolders) {
                // Source order is kept and only all-mail folders are dropped; an empty source
                // gives an empty list.
                if (!MailBoxFolder.isAllMail(folder)) {
                    folders.add(folder);
                }
            }
            return folders;
        }
    }
}
