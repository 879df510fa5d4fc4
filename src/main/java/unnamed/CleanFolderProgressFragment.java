/*
 * Shows a cleaning progress dialog and, on start, runs an access event that asks the data manager
 * to clean one folder, passing the event as the callback. The dialog is dismissed when the command
 * completes whatever its result, when access is granted and when the event is cancelled.
 */
package unnamed;

import android.os.Bundle;

import ru.pelraro.mailbox.content.AccessCallBackHolder;
import ru.pelraro.mailbox.content.AccessibilityException;
import ru.pelraro.mailbox.content.DialogFragmentAccessEvent;

import tormail.mail.ru.R;

public class CleanFolderProgressFragment extends BaseDialogFragment2 {

    public static BaseDialogFragment2 newInstance(long folderId) {
        final BaseDialogFragment2 dialog = new CleanFolderProgressFragment();
        dialog.setArguments(createArguments(0, R.string.cleaning_progress, folderId));
        return dialog;
    }

    protected static Bundle createArguments(int titleRes, int messageRes, long folderId) {
        final Bundle arguments = createArguments(titleRes, messageRes);
        // The id is stored under "folder", which access reads back; a missing key would read as 0.
        arguments.putLong("folder", folderId);
        return arguments;
    }

    @Override
    public void startTask() {
        final CleanFolderAccessEvent event = new CleanFolderAccessEvent(this);
        runAccessEvent(event);
    }

    static class CleanFolderAccessEvent extends DialogFragmentAccessEvent<CleanFolderProgressFragment> {

        protected CleanFolderAccessEvent(CleanFolderProgressFragment fragment) {
            super(fragment);
        }

        @Override
        public void onComplete(CleanFolderProgressFragment fragment, CommandResult result) {
            fragment.dismissAllowingStateLoss();
        }

        @Override
        public void access(AccessCallBackHolder accessCallBackHolder) throws AccessibilityException {
            // Uses getFragmentOrThrow here, unlike the null-checked getFragment in onAccessed and
            // onCancelled.
            long folderId = getFragmentOrThrow().getArguments().getLong("folder");
            getDataManagerOrThrow().cleanFolder(accessCallBackHolder, folderId, this);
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
            // Returns true whether or not the fragment is still there.
            return true;
        }
    }

}
