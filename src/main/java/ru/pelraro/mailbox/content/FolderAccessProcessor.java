/*
 * Resolves denied folder access by showing a password dialog in the host, then retries or cancels
 * the queued callbacks according to the dialog's outcome. A flag records whether the dialog is
 * open, so repeated denials only queue callbacks.
 */
package ru.pelraro.mailbox.content;

import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;

import org.jetbrains.annotations.Nullable;

import unnamed.FolderLoginListener;
import unnamed.FolderPasswordDialog;

public class FolderAccessProcessor extends AccessProcessor<FolderAccessProcessor.Host> implements FolderLoginListener {

	private static final String DIALOG_TAG = "FolderPassword";
	private static final long serialVersionUID = -6007505521869035699L;
	/**
	 * Transient, so it is false after deserialization; setHost rebuilds it from whether the tagged
	 * dialog still exists in the host.
	 */
	private transient boolean mDialogShown;

	@Override
	public void setHost(@Nullable Host host) {
		mDialogShown = findPasswordDialog(host) != null;
		super.setHost(host);
	}

	public void onFolderAccessDenied(AccessCallBack callback, MailBoxFolder folder) {
		callback.onAccessDenied();
		addAccessCallback(callback);
		// With no folder or an open dialog, the callback just waits in the queue; when the host is
		// not resumed, access is retried instead of showing UI.
		if (folder != null && !mDialogShown) {
			if (isStateGoodEnoughForProblemResolve()) {
				showFolderPasswordDialog(folder);
			} else {
				retryAccess();
			}
		}
	}

	private void showFolderPasswordDialog(MailBoxFolder folder) {
		// Dismisses any earlier dialog first, so at most one tagged dialog exists.
		hideFolderPasswordDialog();
		mDialogShown = true;
		FolderPasswordDialog dialog = FolderPasswordDialog.newInstance(folder);
		getHost().addFragment(dialog, DIALOG_TAG);
	}

	private void hideFolderPasswordDialog() {
		DialogFragment dialog = findPasswordDialog(getHost());
		if (dialog != null) {
			mDialogShown = false;
			// Allowing state loss lets dismissal work even after the host has saved its state.
			dialog.dismissAllowingStateLoss();
		}
	}

	private DialogFragment findPasswordDialog(@Nullable Host host) {
		return host != null ? (DialogFragment) host.findFragmentByTag(DIALOG_TAG) : null;
	}

	@Override
	protected boolean isStateGoodEnoughForProblemResolve() {
		return super.isStateGoodEnoughForProblemResolve() && getHost().isActivityResumed();
	}

	@Override
	public void clear() {
		super.clear();
		hideFolderPasswordDialog();
	}

	@Override
	public void onFolderLoginCancelled(MailBoxFolder folder) {
		mDialogShown = false;
		cancelAccess();
	}

	@Override
	public void onFolderLoginCompleted() {
		mDialogShown = false;
		retryAccess();
	}

	@Override
	public void onFolderLoginDenied() {
		mDialogShown = false;
		retryAccess();
	}

	public interface Host {

		void addFragment(Fragment fragment, String tag);

		Fragment findFragmentByTag(String tag);

		boolean isActivityResumed();
	}
}
