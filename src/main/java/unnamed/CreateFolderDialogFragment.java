/*
 * Shows a progress dialog while the folder passed in the arguments is created through the data
 * manager. startTask runs a CreateFolderAccessEvent, whose access call sends the request with the
 * event as callback; onComplete then reports the result through onResult and dismisses. A success
 * shows a toast and finishes with RESULT_OK; a failure shows an error toast and may log an
 * analytics event.
 */
package unnamed;

import android.app.Activity;
import android.content.ContextWrapper;
import android.os.Bundle;
import android.widget.Toast;

import java.util.LinkedHashMap;
import java.util.Map;

import ru.pelraro.analytics.Analytics;
import ru.pelraro.mailbox.content.AccessCallBackHolder;
import ru.pelraro.mailbox.content.AccessibilityException;
import ru.pelraro.mailbox.content.DialogFragmentAccessEvent;
import ru.pelraro.mailbox.content.MailBoxFolder;

import tormail.mail.ru.R;

public class CreateFolderDialogFragment extends BaseDialogFragment2 {

    public static BaseDialogFragment2 newInstance(MailBoxFolder folder) {
        final BaseDialogFragment2 dialog = new CreateFolderDialogFragment();
        dialog.setArguments(createArguments(0, R.string.folder_creating_progress, folder));
        return dialog;
    }

    /**
     * The folder goes in under "folder", which access reads back and casts to MailBoxFolder.
     */
    protected static Bundle createArguments(int titleRes, int messageRes, MailBoxFolder folder) {
        final Bundle arguments = createArguments(titleRes, messageRes);
        arguments.putSerializable("folder", folder);
        return arguments;
    }

    @Override
    public void startTask() {
        final CreateFolderAccessEvent event = new CreateFolderAccessEvent(this);
        runAccessEvent(event);
    }

    private void onResult(CommandResult status) {
        if (StatusUtils.statusOK(status.getResult())) {
            Toast.makeText(getActivity(), R.string.add_folder_status_ok, Toast.LENGTH_SHORT).show();
            // This runs before onComplete dismisses the dialog.
            finishWithResult(Activity.RESULT_OK);
        } else {
            showError(status);
        }
    }

    @Analytics
    private void showError(CommandResult status) {
        Toast.makeText(getActivity(), R.string.add_folder_status_error, Toast.LENGTH_SHORT).show();
        // When the fragment is detached, a DetachedContext is used instead of the activity, and
        // the check below then skips logging.
        ContextWrapper contextWrapper = isAdded() ? getActivity() : new DetachedContext();
        Map<String, String> params = new LinkedHashMap<String, String>();
        ErrorClassifier classifier = new ErrorClassifier();
        // classify runs first; isRetryable is then read from the same classifier instance.
        params.put("Error", String.valueOf(classifier.classify(status)));
        boolean retryable = classifier.isRetryable();
        // Logged only when attached and the error is not retryable; retryable errors and detached
        // fragments get just the toast.
        if (!(contextWrapper instanceof DetachedContext) && !retryable) {
            AnalyticsLoggerProvider.getAnalyticsLogger(contextWrapper).logEvent("Settings_Folders_Error", params);
        }
    }

    static class CreateFolderAccessEvent extends DialogFragmentAccessEvent<CreateFolderDialogFragment> {

        private static final long serialVersionUID = -4030519178405027140L;

        protected CreateFolderAccessEvent(CreateFolderDialogFragment fragment) {
            super(fragment);
        }

        @Override
        public void access(AccessCallBackHolder accessCallBackHolder) throws AccessibilityException {
            MailBoxFolder newFolder = (MailBoxFolder) getFragmentOrThrow().getArguments().getSerializable("folder");
            getDataManagerOrThrow().createFolder(accessCallBackHolder, newFolder, this);
        }

        @Override
        public void onComplete(CreateFolderDialogFragment fragment, CommandResult result) {
            // onResult runs before the dialog is dismissed.
            fragment.onResult(result);
            fragment.dismissAllowingStateLoss();
        }

        @Override
        public void onAccessDenied() {
            // Uses getFragmentOrThrow, with no null check, unlike onAccessed and onCancelled.
            getFragmentOrThrow().dismissAllowingStateLoss();
        }

        @Override
        public void onAccessed() {
            super.onAccessed();
            final BaseDialogFragment2 fragment = getFragment();
            if (fragment != null) {
                fragment.dismissAllowingStateLoss();
            }
        }

        @Override
        public boolean onCancelled() {
            final BaseDialogFragment2 fragment = getFragment();
            if (fragment != null) {
                fragment.dismissAllowingStateLoss();
            }
            return true;
        }
    }

}
