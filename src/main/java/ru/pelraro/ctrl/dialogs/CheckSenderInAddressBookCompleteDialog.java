/*
 * Shows a progress dialog while the editor factory checks whether the senders being marked as spam
 * are in the address book, then either marks them as spam or shows a warning dialog. The editor
 * factory and undo provider travel in the arguments bundle. startTask runs a
 * SenderCheckAccessEvent, which calls checkSpamSenderInAddressbook with itself as callback and a
 * ProgressHandler for progress. When progress reports NEED_SHOW_PROGRESS, a loading spinner is
 * added under a fixed tag. In onComplete the spinner is hidden, this dialog is dismissed, and the
 * command's email list decides the next step.
 */
package ru.pelraro.ctrl.dialogs;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;

import ru.pelraro.fragments.mailbox.UndoStringProvider;
import ru.pelraro.mailbox.cmd.GetEmailsInAddressbookCmd;
import ru.pelraro.mailbox.content.AccessCallBackHolder;
import ru.pelraro.mailbox.content.AccessibilityException;
import ru.pelraro.mailbox.content.DialogFragmentAccessEvent;
import ru.pelraro.mailbox.content.EditorFactory;
import ru.pelraro.mailbox.content.ProgressDetachable;
import ru.pelraro.mailbox.content.impl.CommonDataManager;
import ru.pelraro.mailbox.content.impl.MarkSpamOperation;
import ru.pelraro.ui.RequestCode;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.LogConfig;

import tormail.mail.ru.R;

import unnamed.BaseDialog;
import unnamed.CommandResult;
import unnamed.LoadingProgressDialog;
import unnamed.SpamAddressBookDialog;

@LogConfig(logLevel = Level.D, logTag = "CheckSenderInAddressBookCompleteDialog")
public class CheckSenderInAddressBookCompleteDialog extends BaseDialog {

    /**
     * Null while this instance has no spinner showing; handleProgress checks it so repeated
     * progress reports do not add a second spinner, and hideProgressDialog resets it.
     */
    private LoadingProgressDialog progressDialog;

    /**
     * The factory and provider go into the arguments bundle under the keys the two getters read
     * back, so they survive fragment recreation and are available whenever the event calls back.
     */
    public static CheckSenderInAddressBookCompleteDialog newInstance(EditorFactory factory, UndoStringProvider provider) {
        CheckSenderInAddressBookCompleteDialog dlg = new CheckSenderInAddressBookCompleteDialog();
        Bundle args = new Bundle();
        args.putSerializable("editor_factory", factory);
        args.putSerializable("undo_messages_provider", provider);
        dlg.setArguments(args);
        return dlg;
    }

    private EditorFactory getEditorFactory() {
        return (EditorFactory)getArguments().getSerializable("editor_factory");
    }

    private UndoStringProvider getUndoStringProvider() {
        return (UndoStringProvider)getArguments().getSerializable("undo_messages_provider");
    }

	@Override
	public void startTask() {
		// The event gets the undo provider directly and later passes it to whichever dialog
		// follows the check.
		runAccessEvent(new SenderCheckAccessEvent(this, getUndoStringProvider()));
	}

    private void showProgressDialog() {
        // The spinner's target is this dialog's own target fragment with CANCEL_LOADING, so a
        // cancel from the spinner goes there. commitAllowingStateLoss keeps the commit from
        // throwing if state was already saved.
        progressDialog = LoadingProgressDialog.newInstance((String) getResources().getText(R.string.loading_progress));
        progressDialog.setTargetFragment(getTargetFragment(), RequestCode.CANCEL_LOADING.id());
        FragmentTransaction ft = getFragmentManager().beginTransaction();
        ft.add(progressDialog, "tag_selsec_emails_spinner")
                .commitAllowingStateLoss();
    }

    private void hideProgressDialog() {
        // Dismissal goes by tag rather than the field, so a spinner still held by the fragment
        // manager is found even when the field is null; when nothing is found the field is left
        // unchanged.
        Fragment fragment = getFragmentManager().findFragmentByTag("tag_selsec_emails_spinner");
        if (fragment != null) {
            LoadingProgressDialog dialog = (LoadingProgressDialog) fragment;
            dialog.dismissAllowingStateLoss();
            progressDialog = null;
        }
    }

    private void handleProgress(GetEmailsInAddressbookCmd.ProgressData data) {
        // Any other progress value is ignored, and a second NEED_SHOW_PROGRESS while a spinner
        // exists does nothing.
        if (data.equals(GetEmailsInAddressbookCmd.ProgressData.NEED_SHOW_PROGRESS) && progressDialog == null) {
            showProgressDialog();
        }
    }

    /**
     * A serializable forwarder from the command's progress reports to whichever dialog instance is
     * currently attached; the access event attaches and detaches it in step with itself.
     */
    public static class ProgressHandler extends ProgressDetachable<CheckSenderInAddressBookCompleteDialog, GetEmailsInAddressbookCmd.ProgressData> {
        private static final long serialVersionUID = -58910854346282345L;

        public ProgressHandler(CheckSenderInAddressBookCompleteDialog fragment) {
            super(fragment);
        }

        @Override
        public void onProgressUpdate(GetEmailsInAddressbookCmd.ProgressData progressData) {
            getProgressTarget().handleProgress(progressData);
        }
    }

    static class SenderCheckAccessEvent extends DialogFragmentAccessEvent<CheckSenderInAddressBookCompleteDialog> {
        private static final long serialVersionUID = -3272148085021006818L;

        private final ProgressHandler mProgressHandler;
        public static final String ACCOUNT_SEPARATOR = ", ";
        private final UndoStringProvider mProvider;

        protected SenderCheckAccessEvent(CheckSenderInAddressBookCompleteDialog fragment, UndoStringProvider provider) {
            super(fragment);
            mProgressHandler = new ProgressHandler(fragment);
            mProvider = provider;
        }

        @Override
        public void access(AccessCallBackHolder holder) throws AccessibilityException {
            // The data manager is required here; the call passes this event as the completion
            // callback and the shared progress handler.
            CommonDataManager manager = getDataManagerOrThrow();
            getFragmentOrThrow().getEditorFactory().checkSpamSenderInAddressbook(manager, holder, this, mProgressHandler);
        }

        @Override
        public boolean onCancelled() {
            // Returns true after dismissing the dialog if one is still attached; with no attached
            // dialog there is nothing to dismiss.
            CheckSenderInAddressBookCompleteDialog dialog = getFragment();
            if (dialog != null) {
                dialog.dismissAllowingStateLoss();
            }
            return true;
        }

        @Override
        public void onDetach() {
            // The handler is detached and reattached together with the event, so progress from a
            // running command never reaches a dialog that has been replaced.
            super.onDetach();
            mProgressHandler.onDetach();
        }

        @Override
        public void onAttach(CheckSenderInAddressBookCompleteDialog fragment) {
            super.onAttach(fragment);
            mProgressHandler.onAttach(fragment);
        }

        @Override
        public void onComplete(CheckSenderInAddressBookCompleteDialog fragment, CommandResult message) {
            // The spinner is hidden before this dialog is dismissed, while its fragment manager is
            // still usable for the tag lookup.
            fragment.hideProgressDialog();
            fragment.dismissAllowingStateLoss();
            // The result must be a GetEmailsInAddressbookCmd. An empty list means no sender is in
            // the address book, so the spam operation is submitted straight away with MARK_SPAM.
            if (((GetEmailsInAddressbookCmd) message).getEmails().isEmpty()) {
                new MarkSpamOperation.Builder().setFragmentManager(fragment.getActivity().getSupportFragmentManager()).setTarget(fragment.getTargetFragment(), RequestCode.MARK_SPAM).
                        setEditorFactory(fragment.getEditorFactory()).setProvider(mProvider).setRequestCode(RequestCode.MARK_SPAM).build().submit();
            } else {
                final SpamAddressBookDialog dialog = SpamAddressBookDialog.newInstance(fragment.getActivity().getResources().
                        getString(R.string.email_in_addressbook, TextUtils.join(ACCOUNT_SEPARATOR, ((GetEmailsInAddressbookCmd) message).getEmails())),
                        fragment.getEditorFactory(), mProvider);
                dialog.attachTarget(fragment.getTargetFragment(), RequestCode.MARK_SPAM_ADDRESS_BOOK);
                FragmentTransaction ft = fragment.getFragmentManager().beginTransaction();
                ft.add(dialog, "MarkSpamComplete")
                        .commitAllowingStateLoss();
            }
        }
    }
}
