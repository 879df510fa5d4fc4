/*
 * A folder chooser dialog for a given account. It loads that account's folders itself through a
 * LoadFoldersEvent and reports the picked folder's id and name to its target fragment. The account
 * is passed in the arguments, next to the title and folder ids that buildArguments stores.
 */
package unnamed;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.StringRes;

import java.util.List;

import ru.pelraro.mailbox.content.Detachable;
import ru.pelraro.mailbox.content.GetFoldersEvent;
import ru.pelraro.mailbox.content.MailBoxFolder;

public class FolderPickerFragment extends FolderSelectDialog implements FoldersLoadedCallback {

    public static FolderSelectDialog newInstance(String account, @StringRes int titleId,
                                                 long... folderIds) {
        FolderSelectDialog dialog = new FolderPickerFragment();
        Bundle args = buildArguments(titleId, null, folderIds);
        // Stored beside the base arguments; createAdapter reads it back under the same key.
        args.putString("extra_account_name", account);
        dialog.setArguments(args);
        return dialog;
    }

    @Override
    protected MailFoldersAdapter createAdapter(Context context) {
        String account = getArguments().getString("extra_account_name");
        // The adapter receives this fragment as its FoldersLoadedCallback. Loading starts right
        // after the adapter is built, and the results arrive in onFoldersLoaded.
        MailFoldersAdapter adapter = new FolderMoveAdapter(context, getFolderIds(), account, this);
        loadFolders(context, account);
        return adapter;
    }

    private void loadFolders(Context context, String account) {
        LoadFoldersEvent event = new LoadFoldersEvent(this, account);
        runEvent(event);
    }

    /**
     * The account's folders come from loadFolders only; the base's load of the current account's
     * folders is not run.
     */
    @Override
    public void onDataChanged() {
    }

    @Override
    public void onFoldersLoaded(List<MailBoxFolder> folders) {
        // Replaces the adapter's folder list with the loaded folders.
        getAdapter().setFolders(folders);
    }

    @Override
    protected void onFolderSelected(MailBoxFolder folder) {
        // Without a target fragment, the selection is dropped.
        if (getTargetFragment() != null) {
            Intent data = new Intent();
            data.putExtra("folder_id", folder.getId());
            data.putExtra("folder_name", folder.getName(getActivity()));
            // Calls the target's onActivityResult directly with RESULT_OK, passing folder_id and
            // folder_name.
            getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_OK, data);
        }
    }

    static final class LoadFoldersEvent extends GetFoldersEvent<FolderPickerFragment> {

        private static final long serialVersionUID = -3217559768437682474L;

        protected LoadFoldersEvent(FolderPickerFragment fragment, String accountName) {
            super(fragment, accountName);
        }

        @Override
        public void onEventComplete() {
            // When done, the event removes itself from the fragment's detachables so the fragment
            // no longer holds it.
            getFragmentOrThrow().removeDetachable((Detachable) this);
        }
    }
}
