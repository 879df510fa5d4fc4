/*
 * Asks for a new folder name, checks it and, if it passes, hands creation to
 * CreateFolderDialogFragment with this dialog's target fragment passed along.
 */
package unnamed;

import android.os.Bundle;
import android.text.TextUtils;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import ru.pelraro.mailbox.content.MailBoxFolder;
import ru.pelraro.ui.RequestCode;

import tormail.mail.ru.R;

public class AddFolderDialogFragment extends RenameFolderDialog {

    public static AddFolderDialogFragment newInstance(String accountName, List<MailBoxFolder> existFolders) {
        final AddFolderDialogFragment dialog = new AddFolderDialogFragment();
        final Bundle arguments = createBaseArguments(R.string.add_folder, 0);
        arguments.putString("account_name", accountName);
        // The folder list is copied into an ArrayList so it can be stored as a Serializable
        // argument.
        arguments.putSerializable("existFolders", new ArrayList<MailBoxFolder>(existFolders));
        dialog.setArguments(arguments);
        return dialog;
    }

    @Override
    protected void onPositiveClick() {
        String folderName = getNameInput().getText().toString();
        // Checks run in order: empty, then taken according to isNameTaken, then blank after
        // trimming. Input "   " is not empty, so it reaches isNameTaken and, if free, is then
        // cleared with the need-a-name toast.
        if (TextUtils.isEmpty(folderName)) {
            Toast.makeText(getActivity(), R.string.folder_need_input_name, Toast.LENGTH_LONG).show();
        } else if (isNameTaken(folderName)) {
            Toast.makeText(getActivity(), getString(R.string.folder_name_conflict, folderName), Toast.LENGTH_LONG).show();
        } else if (folderName.trim().isEmpty()) {
            getNameInput().setText("");
            Toast.makeText(getActivity(), getString(R.string.folder_need_input_name), Toast.LENGTH_LONG).show();
        } else {
            dismissAllowingStateLoss();
            // The name is read again from the input untrimmed, so " a " becomes a folder named " a
            // ".
            MailBoxFolder newFolder = new MailBoxFolder(getNameInput().getText().toString(), MailBoxFolder.FOLDER_NULL);
            String accountName = getArguments().getString("account_name");
            newFolder.setAccountName(accountName);
            final BaseDialogFragment2 createFolderDialog = CreateFolderDialogFragment.newInstance(newFolder);
            // The creation result goes to this dialog's target fragment under the CREATE_FOLDER
            // request code.
            createFolderDialog.attachTarget(getTargetFragment(), RequestCode.CREATE_FOLDER);
            getFragmentManager().beginTransaction().add(createFolderDialog, "create_folder_dialog").commitAllowingStateLoss();
        }
    }
}
