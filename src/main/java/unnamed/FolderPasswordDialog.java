/*
 * Asks for a folder password and starts the login. A non-empty entry opens FolderLoginDialog with
 * the folder and password. An empty entry reports a denial to the activity's FolderLoginListener,
 * and the negative button reports a cancel. Only the first button press is acted on.
 */
package unnamed;

import android.app.Activity;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Toast;

import ru.pelraro.mailbox.content.MailBoxFolder;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.LogConfig;

import tormail.mail.ru.R;

@LogConfig(logTag = "FolderPasswordDialog", logLevel = Level.D)
public class FolderPasswordDialog extends InputDialogFragment {

	private FolderLoginListener listener;
	private MailBoxFolder folder;
	/**
	 * Set by the first button press; later presses are ignored.
	 */
	private boolean actionHandled;

	protected static Bundle createArguments(final MailBoxFolder folder) {
		Bundle bundle = createBaseArguments(R.string.dlg_folder_password_title, 0);
		// Despite the key name, the whole folder object is stored.
		bundle.putSerializable("folderName", folder);
		return bundle;
	}

	public static FolderPasswordDialog newInstance(final MailBoxFolder folder) {
		FolderPasswordDialog dialog = new FolderPasswordDialog();
		dialog.setArguments(createArguments(folder));
		return dialog;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		listener = CommonUtils.castTo(activity, FolderLoginListener.class);
		folder = (MailBoxFolder) getArguments().getSerializable("folderName");
	}

	@Override
	public CharSequence getTitle() {
		// The title resource is used as a format pattern filled with the folder's display name.
		return getString(getArguments().getInt("title"), folder.getName(getActivity()));
	}

	@Override
	protected View createView(LayoutInflater inflater) {
		View view = super.createView(inflater);
		// Masks the typed characters as password input.
		getEditText().setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
		return view;
	}

	@Override
	protected void onPositiveClick() {
		if (tryAcquireAction()) {
			super.onPositiveClick();
			String folderPassword = getEditText().getText().toString();
			// An empty password does not start a login; the listener hears a denial instead.
			if (TextUtils.isEmpty(folderPassword)) {
				Toast.makeText(getActivity(), getString(R.string.mailbox_folder_need_input_password),
						Toast.LENGTH_LONG).show();
				listener.onFolderLoginDenied();
			} else {
				FolderLoginDialog progressDialog = FolderLoginDialog.newInstance(folder, folderPassword);
				// The progress dialog is added by tag through this fragment manager and sends its
				// result to the activity's listener.
				getFragmentManager().beginTransaction().add(progressDialog, "tag_progress").commitAllowingStateLoss();
			}
		}
	}

	@Override
	protected void onNegativeClick() {
		if (tryAcquireAction()) {
			super.onNegativeClick();
			listener.onFolderLoginCancelled(folder);
		}
	}

	/**
	 * Returns true only on the first call for this instance, so a button cannot trigger both
	 * outcomes or the same one twice.
	 */
	private boolean tryAcquireAction() {
		if(!actionHandled) {
			actionHandled = true;
			return true;
		}
		return false;
	}

}
