/*
 * Shows a progress dialog while a folder rename runs through the data manager, then reports the
 * outcome. The folder travels in the fragment arguments. startTask hands a serializable access
 * event to the base access machinery; its access method reads the folder back and calls
 * updateFolder with the event as callback. Completion dismisses the dialog, then shows a toast and
 * finishes with RESULT_OK only on success. Denial, cancellation and folder-level denial each
 * dismiss with state loss allowed, so they do not fail after the activity state is saved.
 */
package unnamed;

import android.app.Activity;
import android.content.ContextWrapper;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;

import ru.pelraro.analytics.Analytics;
import ru.pelraro.mailbox.cmd.server.MailCommandStatus;
import ru.pelraro.mailbox.content.AccessCallBack;
import ru.pelraro.mailbox.content.AccessCallBackHolder;
import ru.pelraro.mailbox.content.AccessibilityException;
import ru.pelraro.mailbox.content.DialogFragmentAccessEvent;
import ru.pelraro.mailbox.content.MailBoxFolder;

import tormail.mail.ru.R;

public class FolderRenameDialog extends BaseDialogFragment2 {

	public static FolderRenameDialog newInstance(MailBoxFolder folder) {
		FolderRenameDialog fragment = new FolderRenameDialog();
		// The folder is stored under the same key that the access event reads back in access.
		fragment.setArguments(createArguments(0, R.string.folder_renaming_progress, folder));
		return fragment;
	}

	protected static Bundle createArguments(int title, int message, MailBoxFolder folder) {
		Bundle bundle = createArguments(title, message);
		bundle.putSerializable("extra_folder", folder);
		return bundle;
	}

	@Override
	public void startTask() {
		startAccess(new RenameFolderAccessEvent(this));
	}

	private void handleResult(CommandResult result) {
		if (StatusUtils.statusOK(result.getResult())) {
			Toast.makeText(getActivity(), R.string.rename_folder_status_ok, Toast.LENGTH_SHORT).show();
			finishWithResult(Activity.RESULT_OK);
		} else {
			showRenameError(result);
		}
	}

	@Analytics
	private void showRenameError(CommandResult result) {
		// A missing folder gets its own toast; every other non-OK status shares the generic error
		// toast.
		if (result.getResult() instanceof MailCommandStatus.ERROR_FOLDER_NOT_EXIST) {
			Toast.makeText(getActivity(), R.string.rename_folder_status_not_exits, Toast.LENGTH_SHORT).show();
		} else {
			Toast.makeText(getActivity(), R.string.rename_folder_status_error, Toast.LENGTH_SHORT).show();
		}

        // Analytics are sent only while the fragment is added; a detached fragment gets a
        // placeholder context that the check below filters out.
        ContextWrapper contextOrDetached = isAdded() ? getActivity() : new DetachedContext();
        Map<String, String> params = new LinkedHashMap<>();
        ErrorClassifier errorClassifier = new ErrorClassifier();
        params.put("Error", String.valueOf(errorClassifier.classify(result)));
        // isRecoverable is read after classify has run on this result, and recoverable errors are
        // not logged.
        boolean recoverable = errorClassifier.isRecoverable();
        if (!(contextOrDetached instanceof DetachedContext) && !recoverable) {
            AnalyticsLogger.from(contextOrDetached).logEvent("Settings_Folders_Error", params);
        }
    }

	static class RenameFolderAccessEvent extends DialogFragmentAccessEvent<FolderRenameDialog> {
		private static final long serialVersionUID = -7126642548028962846L;

		protected RenameFolderAccessEvent(FolderRenameDialog fragment) {
			super(fragment);
		}

		@Override
		public void access(AccessCallBackHolder accessCallBackHolder) throws AccessibilityException {
			MailBoxFolder folder = (MailBoxFolder) getFragmentOrThrow().getArguments().getSerializable("extra_folder");
			// This event is passed as the callback, so the outcome of updateFolder comes back
			// through its onComplete or denial methods.
			getDataManagerOrThrow().updateFolder(accessCallBackHolder, folder, this);
		}

		@Override
		public void onAccessed() {
			super.onAccessed();
			FolderRenameDialog fragment = getFragment();
			if (fragment != null) {
				fragment.dismissAllowingStateLoss();
			}
		}

		@Override
		public void onAccessDenied() {
			FolderRenameDialog fragment = getFragment();
			if (fragment != null) {
				fragment.dismissAllowingStateLoss();
			}
		}

		@Override
		public void onFolderAccessDenied(AccessCallBack folderBack, MailBoxFolder folder) {
			// Unlike the other callbacks, this one requires the fragment. It delivers result code
			// 101 with the denied folder in the intent, shows a long error toast and marks the
			// event logically complete.
			FolderRenameDialog fragment = getFragmentOrThrow();
			fragment.dismissAllowingStateLoss();

			Intent intent = new Intent();
			intent.putExtra("extra_folder", (Serializable) folder);
			fragment.deliverResult(101, intent);
			Toast.makeText(fragment.getActivity(), R.string.rename_folder_status_error, Toast.LENGTH_LONG).show();

			setIsLogicallyComplete(true);
		}

		@Override
		public boolean onCancelled() {
			FolderRenameDialog fragment = getFragment();
			if (fragment != null) {
				fragment.dismissAllowingStateLoss();
			}
			return true;
		}

		/**
		 * RESULT_OK is delivered by handleResult, on success only.
		 */
		@Override
		public void onComplete(FolderRenameDialog fragment, CommandResult result) {
			// Dismissal comes first, so the toast and result from handleResult appear after the
			// dialog has closed.
			fragment.dismissAllowingStateLoss();
			fragment.handleResult(result);
		}
	}
}
