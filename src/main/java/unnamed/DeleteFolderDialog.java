/*
 * Confirmation dialog for deleting a mail folder. It keeps the folder in its arguments and, on
 * confirm, hands off to FolderDeleteDialog with the same target.
 */
package unnamed;

import android.app.Activity;
import android.os.Bundle;

import ru.pelraro.mailbox.content.MailBoxFolder;
import ru.pelraro.ui.RequestCode;

import tormail.mail.ru.R;

public class DeleteFolderDialog extends TextDialogFragment {
	
	private MailBoxFolder folder;

	public static DeleteFolderDialog newInstance(MailBoxFolder folder) {
		DeleteFolderDialog deleteFolderDialog = new DeleteFolderDialog();
		deleteFolderDialog.setArguments(createArguments(folder));
		return deleteFolderDialog;
	}

	protected static Bundle createArguments(MailBoxFolder folder) {
		final Bundle bundle = createMessageArguments(R.string.delete_folder, R.string.delete_folder_confirmation);
		bundle.putSerializable("folder", folder);
		return bundle;
	}

	@Override
	protected String getMessage() {
		// The confirmation string is used as a format pattern filled with the folder's display
		// name. It relies on the folder field set in onAttach.
		return String.format(super.getMessage(), folder.getName(getActivity()));
	}

	@Override
	protected void onConfirmed() {
		// Passes this dialog's target fragment and request code along, so the delete result
		// reaches the same receiver.
		FolderDeleteDialog deleteDialog = FolderDeleteDialog.newInstance(folder);
		deleteDialog.setTarget(getTargetFragment(), RequestCode.from(getTargetRequestCode()));
		getFragmentManager().beginTransaction().add(deleteDialog, "delete_folder_dialog").commitAllowingStateLoss();
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// Read here rather than in newInstance, so the value is restored from the arguments after
		// recreation.
		folder = (MailBoxFolder) getArguments().getSerializable("folder");
	}

}
