/*
 * Confirms clearing a folder and, on yes, closes itself and shows CleanFolderProgressFragment for
 * the folder id read from the "folder_id" argument.
 */
package unnamed;

import android.support.v4.app.FragmentManager;

import tormail.mail.ru.R;

public class CleanConfirmDialog extends RepeatDialogFragment {

    public static CleanConfirmDialog newInstance(long folderId) {
        final CleanConfirmDialog cleanDialog = new CleanConfirmDialog();
        cleanDialog.setArguments(createArguments("", folderId, R.string.mailbox_clean_dialog_text_part_1, R.string.mailbox_clean_dialog_text_part_2));
        return cleanDialog;
    }

    @Override
    protected void onPositiveClick() {
        dismissDialog();
        FragmentManager fragmentManager = getFragmentManager();
        // When the fragment has no manager, the progress dialog is not shown and no cleaning
        // starts.
        if (fragmentManager != null) {
            BaseDialogFragment2 cleanDialog = CleanFolderProgressFragment.newInstance(getArguments().getLong("folder_id"));
            cleanDialog.show(fragmentManager, "clean_folder_dialog_tag");
        }
    }

    @Override
    public boolean isShowAgainEnabled() {
        return false;
    }

}
