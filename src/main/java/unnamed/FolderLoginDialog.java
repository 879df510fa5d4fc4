/*
 * Progress dialog that logs into a password-protected folder. startTask runs a FolderLoginEvent,
 * and that event reads the folder and password back from the dialog's arguments. The event points
 * the mailbox context at the folder and asks the data manager to log in. onComplete maps the
 * outcome to one FolderLoginListener callback, shows a toast on failure, and then dismisses the
 * dialog. The hosting activity must implement FolderLoginListener.
 */
package unnamed;

import android.app.Activity;
import android.os.Bundle;
import android.widget.Toast;

import ru.pelraro.mailbox.cmd.server.CommandStatus;
import ru.pelraro.mailbox.content.AccessCallBackHolder;
import ru.pelraro.mailbox.content.AccessibilityException;
import ru.pelraro.mailbox.content.DialogFragmentAccessEvent;
import ru.pelraro.mailbox.content.MailBoxFolder;
import ru.pelraro.mailbox.content.impl.BaseMailboxContext;
import ru.pelraro.mailbox.content.impl.CommonDataManager;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.LogConfig;

import tormail.mail.ru.R;

@LogConfig(logTag = "FolderLoginProgressDialog", logLevel = Level.D)
public class FolderLoginDialog extends BaseDialogFragment2 {

	private FolderLoginListener listener;
	private MailBoxFolder folder;

	public static FolderLoginDialog newInstance(MailBoxFolder folder, String folderPassword) {
		FolderLoginDialog loginDialog = new FolderLoginDialog();
		loginDialog.setArguments(createArguments(folder, folderPassword));
		return loginDialog;
	}

	protected static Bundle createArguments(MailBoxFolder folder, String folderPassword) {
		// Passes 0 as the first argument and the in-progress string as the second.
		Bundle bundle = createArguments(0, R.string.operation_is_in_progress);
		bundle.putSerializable("folder", folder);
		bundle.putString("folderPassword", folderPassword);
		return bundle;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// Requires the activity to implement FolderLoginListener; every completion path calls it.
		listener = CommonUtils.castTo(activity, FolderLoginListener.class);
		folder = (MailBoxFolder) getArguments().getSerializable("folder");
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// A dialog restored from saved state is closed at once instead of being left showing.
		if(savedInstanceState != null) {
			dismissAllowingStateLoss();
		}
	}

	@Override
	public void startTask() {
		runEvent(new FolderLoginEvent(this));
	}

	@Override
	public void onDetach() {
		super.onDetach();
	}

	/**
	 * Reads the arguments again instead of the field, so the event can use it on any attached
	 * instance.
	 */
	public MailBoxFolder getFolder() {
		return (MailBoxFolder) getArguments().getSerializable("folder");
	}

	public String getFolderPassword() {
		return getArguments().getString("folderPassword");
	}

	@LogConfig(logTag = "FolderLoginEvent", logLevel = Level.D)
	static class FolderLoginEvent extends DialogFragmentAccessEvent<FolderLoginDialog> {

		private static final long serialVersionUID = 1278466186332948501L;

		protected FolderLoginEvent(FolderLoginDialog fragment) {
			super(fragment);
		}

		@Override
		public void access(AccessCallBackHolder holder) throws AccessibilityException {
			FolderLoginDialog dialog = getFragmentOrThrow();
			CommonDataManager commonDataManager = getDataManagerOrThrow();
			BaseMailboxContext mailboxContext = (BaseMailboxContext) commonDataManager.getMailboxContext();
			// The context is switched to the folder before the login command that receives it.
			mailboxContext.setFolder(dialog.getFolder().getId());
			commonDataManager.loginInFolder(holder, mailboxContext, new FolderLogin(dialog.getFolder().getId(), dialog.getFolderPassword()),
					this);
		}

		@Override
		public void onComplete(FolderLoginDialog dialog, CommandResult result) {
			super.onComplete(dialog, result);
			FolderLoginDialog fragment = getFragment();
			if(fragment != null) {
				if(!result.isCancelled()) {
					if(result.getResult() instanceof CommandStatus.NO_AUTH) {
						// Casts the result to BaseMailboxCommand to reach the profile of the
						// account whose authorization failed.
						onAuthAccessDenied(this, ((BaseMailboxCommand) result).getMailboxContext().getProfile());
					} else {
						if(result.getResult() instanceof CommandStatus.FOLDER_ACCESS_DENIED) {
							showErrorToast(fragment, R.string.folder_login_invalid_password);
							fragment.listener.onFolderLoginDenied();
							dismissDialog(fragment);
						} else if(StatusUtils.statusOK(result.getResult())) {
							fragment.listener.onFolderLoginCompleted();
							dismissDialog(fragment);
						} else {
							showErrorToast(fragment, R.string.folder_login_error);
							fragment.listener.onFolderLoginDenied();
							dismissDialog(fragment);
						}
					}
				} else {
					fragment.listener.onFolderLoginCancelled(fragment.folder);
					dismissDialog(fragment);
				}
			}
		}

		private void showErrorToast(FolderLoginDialog fragment, int res) {
			Toast.makeText(fragment.getActivity(), res, Toast.LENGTH_SHORT).show();
		}

		private void dismissDialog(FolderLoginDialog fragment) {
			fragment.dismissAllowingStateLoss();
		}
	}
}
