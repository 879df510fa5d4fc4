/*
 * Deletes one mail folder while a progress message is shown, then reports the outcome. newInstance
 * stores the folder in the arguments, and startTask hands a DeleteFolderEvent to executeAccess.
 * Its access step reads the folder back and asks the data manager to delete it. On completion,
 * handleResult shows a toast and sets RESULT_OK, or shows an error toast and may log analytics. If
 * access to the folder is denied, the dialog returns result code 101 with that folder instead.
 * Every event callback dismisses the dialog without state checks.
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

/**
 * Диалог удаления папки
 */
public class FolderDeleteDialog extends BaseDialogFragment2 {

    /**
     * Создание экземпляра диалога удаления папки
     *
     * @param folderToDelete папка для удаления
     * @return экземпляр диалога
     */
    public static FolderDeleteDialog newInstance(MailBoxFolder folderToDelete) {
        FolderDeleteDialog dialog = new FolderDeleteDialog();
        // Title 0 and the progress message go into the base arguments; the folder is added by the
        // overload below.
        dialog.setArguments(buildArguments(0, R.string.folder_deleting_progress, folderToDelete));
        return dialog;
    }

    protected static Bundle buildArguments(int title, int message, MailBoxFolder folderToDelete) {
        Bundle args = createBaseArguments(title, message);
        // The folder is stored as a Serializable, and DeleteFolderEvent.access casts it back from
        // the same key.
        args.putSerializable("extra_folder", folderToDelete);
        return args;
    }

    @Override
    public void startTask() {
        executeAccess(new DeleteFolderEvent(this));
    }

    private void handleResult(CommandResult result) {
        // A success status sets RESULT_OK with no data; any other status goes to reportError.
        if (StatusUtils.statusOK(result.getResult())) {
            Toast.makeText(getActivity(), R.string.delete_folder_status_ok, Toast.LENGTH_SHORT).show();
            setResult(Activity.RESULT_OK);
        } else {
            reportError(result);
        }
    }

    @Analytics
    private void reportError(CommandResult result) {
        boolean handled = false;
        // A status of type ERROR_FOLDER_NOT_EXIST gets its own message. Every error, including
        // this one, still goes through the classification and analytics below.
        if (result.getResult() instanceof MailCommandStatus.ERROR_FOLDER_NOT_EXIST) {
            Toast.makeText(getActivity(), R.string.delete_folder_status_not_exist, Toast.LENGTH_SHORT).show();
        } else {
            Toast.makeText(getActivity(), R.string.delete_folder_status_error, Toast.LENGTH_SHORT).show();
        }

        ContextWrapper context;
        // When the fragment is not added, a DetachedContext replaces the activity, and the check
        // below then skips the analytics log.
        if (isAdded()) {
            context = getActivity();
        } else {
            context = new DetachedContext();
        }

        Map<String, String> params = new LinkedHashMap<>();
        ErrorClassifier errorReason = new ErrorClassifier();
        // The classifier's verdict becomes the Error parameter. A true isHandled, read after
        // classify, keeps this error out of analytics.
        params.put("Error", String.valueOf(errorReason.classify(result)));
        handled = errorReason.isHandled();

        if (!(context instanceof DetachedContext) && !handled) {
            AnalyticsLoggerProvider.getAnalyticsLogger(context).log("Settings_Folders_Error", params);
        }
    }

    static class DeleteFolderEvent extends DialogFragmentAccessEvent<FolderDeleteDialog> {

        private static final long serialVersionUID = -8745089087703422957L;

        protected DeleteFolderEvent(FolderDeleteDialog folderDeleteDialog) {
            super(folderDeleteDialog);
        }

        @Override
        public void access(AccessCallBackHolder accessCallBackHolder) throws AccessibilityException {
            // The folder is read from the live fragment's arguments at access time and passed with
            // this event to deleteFolder.
            MailBoxFolder folder = (MailBoxFolder) getFragmentOrThrow().getArguments().getSerializable("extra_folder");
            getDataManagerOrThrow().deleteFolder(accessCallBackHolder, folder, this);
        }

        @Override
        public void onComplete(FolderDeleteDialog fragment, CommandResult result) {
            // The result is handled before dismissing, so toasts and setResult run while the
            // dialog is still in place.
            fragment.handleResult(result);
            fragment.dismissAllowingStateLoss();
        }

        @Override
        public void onAccessed() {
            super.onAccessed();
            // The fragment may already be gone here, so the dismiss is guarded by the null check.
            FolderDeleteDialog dialog = getFragment();
            if (dialog != null) {
                dialog.dismissAllowingStateLoss();
            }
        }

        @Override
        public void onAccessDenied() {
            getFragmentOrThrow().dismissAllowingStateLoss();
        }

        @Override
        public void onFolderAccessDenied(AccessCallBack back, MailBoxFolder folder) {
            // This path dismisses the dialog and returns the folder under the same extra key, with
            // result code 101 rather than RESULT_OK. It shows a long error toast and marks the
            // event logically complete.
            FolderDeleteDialog dialog = getFragmentOrThrow();
            dialog.dismissAllowingStateLoss();
            Intent resultIntent = new Intent();
            resultIntent.putExtra("extra_folder", (Serializable) folder);
            dialog.setResult(101, resultIntent);
            Toast.makeText(dialog.getActivity(), R.string.delete_folder_status_error, Toast.LENGTH_LONG).show();
            setIsLogicallyComplete(true);
        }

        @Override
        public boolean onCancelled() {
            // The fragment may be gone when the cancel arrives, so dismissal is guarded; the
            // method always returns true.
            FolderDeleteDialog dialog = getFragment();
            if (dialog != null) {
                dialog.dismissAllowingStateLoss();
            }
            return true;
        }

    }

}
