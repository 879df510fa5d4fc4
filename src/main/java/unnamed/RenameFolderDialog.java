/*
 * Dialog for renaming a mail folder. The edit field starts with the current name and is limited to
 * one line of at most 32 characters. On OK the input is checked against the current name and the
 * existing folders. A valid new name is set on the folder object, and FolderRenameDialog then does
 * the rename with the RENAME_FOLDER request code. The positive button is rewired when the dialog
 * is shown.
 */
package unnamed;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.text.InputFilter;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import ru.pelraro.mailbox.content.MailBoxFolder;
import ru.pelraro.ui.RequestCode;

import tormail.mail.ru.R;

public class RenameFolderDialog extends InputDialogFragment {
	private MailBoxFolder folder;
	private ArrayList<MailBoxFolder> existingFolders;

	public static RenameFolderDialog newInstance(final MailBoxFolder folder, List<MailBoxFolder> existingFolders) {
		final RenameFolderDialog dialog = new RenameFolderDialog();
		dialog.setArguments(createArguments(folder, existingFolders));
		return dialog;
	}

	protected static Bundle createArguments(final MailBoxFolder folder, List<MailBoxFolder> existingFolders) {
		Bundle bundle = createBaseArguments(R.string.edit_folder, 0);
		if (folder != null) {
			bundle.putSerializable("folder", folder);
			// Copied into an ArrayList so the list can be stored as Serializable.
			bundle.putSerializable("existFolders", new ArrayList<>(existingFolders));
		}
		return bundle;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		folder = (MailBoxFolder) getArguments().getSerializable("folder");
		// Both fields are absent, and so null, when the arguments were built with a null folder.
		existingFolders = (ArrayList<MailBoxFolder>) getArguments().getSerializable("existFolders");
	}

	@Override
	protected View createView(LayoutInflater inflater) {
		View view = super.createView(inflater);
		getEditText().setFilters(new InputFilter[] { new InputFilter.LengthFilter(32) });
		getEditText().setSingleLine(true);
		if (folder != null) {
			String folderName = folder.getName(getActivity());
			getEditText().setText(folderName);
			// Puts the cursor after the prefilled name.
			getEditText().setSelection(folderName.length());
		}
		return view;
	}

	@Override
	protected void onPositiveClick() {
		// Checks run in this order. An empty entry shows a toast. The unchanged name just closes
		// the dialog. A name already used shows a conflict toast. A whitespace-only name clears
		// the field and shows a toast. Any other name closes the dialog and starts the rename.
		String folderName = getEditText().getText().toString();
		if (TextUtils.isEmpty(folderName)) {
			Toast.makeText(getActivity(), R.string.folder_need_input_name, Toast.LENGTH_LONG).show();
		} else if (folder.getName().equals(folderName)) {
			dismissAllowingStateLoss();
		} else if (isNameTaken(folderName)) {
			Toast.makeText(getActivity(), getString(R.string.folder_name_conflict, folderName), Toast.LENGTH_LONG).show();
		} else if (folderName.trim().isEmpty()) {
			getEditText().setText("");
			Toast.makeText(getActivity(), getString(R.string.folder_need_input_name), Toast.LENGTH_LONG).show();
		} else {
			dismissAllowingStateLoss();
			// Renames the passed folder object locally before FolderRenameDialog receives it.
			folder.setName(folderName);
			FolderRenameDialog renameFolder = FolderRenameDialog.newInstance(folder);
			renameFolder.setTarget(getTargetFragment(), RequestCode.RENAME_FOLDER);
			getFragmentManager().beginTransaction().add(renameFolder, "rename_folder_dialog").commitAllowingStateLoss();
		}
	}

	/**
	 * Matching ignores case, so "Work" conflicts with "work".
	 */
	protected boolean isNameTaken(String folderName) {
		boolean foundEqualsName = false;
		for (MailBoxFolder f : existingFolders) {
			if (f.getName().equalsIgnoreCase(folderName)) {
				foundEqualsName = true;
				break;
			}
		}
		return foundEqualsName;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {

		final FragmentActivity activity = getActivity();
		final CompatDialog.Builder builder = new CompatDialog.Builder(activity);
		builder.setTitle(getTitle()).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				onPositiveClick();
			}
		}).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				onNegativeClick();
			}
		}).setCancelable(true).setView(createView(LayoutInflater.from(builder.getContext())));
		// Sets a dialog title, OK and Cancel buttons, and the input view before applying the
		// show-time button hookup.
		return configureDialog(builder.createDialog());
	}

	private Dialog configureDialog(final CompatDialog dialog) {
		dialog.setOnShowListener(new DialogInterface.OnShowListener() {
			@Override
			public void onShow(final DialogInterface dialogInterface) {
				// Once shown, the positive button calls onPositiveClick directly rather than
				// through the listener set on the builder.
				dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						onPositiveClick();
					}
				});
			}
		});

		return dialog.asDialog();
	}
}
