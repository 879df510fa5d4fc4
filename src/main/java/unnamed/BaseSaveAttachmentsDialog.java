/*
 * Runs one save of attachments to the cloud as an access event and turns its outcome into a
 * message and a result for the target. startTask hands the event to executeAccess. The event's
 * access asks the data manager to save getAttachments, with the event itself as the callback.
 * onComplete then routes to onSaved or onSaveFailed and dismisses the dialog. Subclasses choose
 * the attachments, the snackbar container, the message text and the result code.
 */
package unnamed;

import android.app.Activity;
import android.content.Intent;
import android.support.annotation.IdRes;
import android.support.design.widget.Snackbar;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.Toast;

import java.util.Collection;

import ru.pelraro.mailbox.cmd.server.CommandStatus;
import ru.pelraro.mailbox.cmd.server.SaveAttachmentsToCloudCommand;
import ru.pelraro.mailbox.content.AccessCallBackHolder;
import ru.pelraro.mailbox.content.AccessibilityException;
import ru.pelraro.mailbox.content.Attach;
import ru.pelraro.mailbox.content.DialogFragmentAccessEvent;

import tormail.mail.ru.R;

/**
 * Progress dialog that saves attachments to the cloud, then tells how it went in a snackbar over
 * the container view and reports the outcome to its target.
 */
public abstract class BaseSaveAttachmentsDialog extends BaseDialogFragment2 {

    protected abstract Collection<Attach> getAttachments();

    /**
     * The view the result snackbar is shown over.
     */
    @IdRes
    protected abstract int getContainerId();

    protected abstract String getResultMessage(SaveAttachmentsToCloudCommand.Result result);

    protected abstract int resultCodeFor(SaveAttachmentsToCloudCommand.Result result);

    @Override
    public void startTask() {
        executeAccess(new SaveToCloudEvent(this));
    }

    void onSaved(SaveAttachmentsToCloudCommand.Result result) {
        showMessage(getResultMessage(result));
        // The result code comes from the subclass; only the failure path fixes it at
        // RESULT_CANCELED.
        deliverResult(resultCodeFor(result), new Intent());
    }

    void onSaveFailed() {
        showMessage(getString(R.string.operation_unsuccess));
        deliverResult(Activity.RESULT_CANCELED, new Intent());
    }

    /**
     * Without an activity nothing is shown, but the result is still delivered; without the
     * container view a toast is shown in place of the snackbar.
     */
    private void showMessage(String message) {
        FragmentActivity activity = getActivity();
        if (activity == null) {
            return;
        }
        View container = activity.findViewById(getContainerId());
        if (container != null) {
            Snackbar.make(container, message, Snackbar.LENGTH_LONG).show();
        } else {
            Toast.makeText(activity, message, Toast.LENGTH_LONG).show();
        }
    }

    static class SaveToCloudEvent extends DialogFragmentAccessEvent<BaseSaveAttachmentsDialog> {

        private static final long serialVersionUID = -5960358066455290853L;

        SaveToCloudEvent(BaseSaveAttachmentsDialog fragment) {
            super(fragment);
        }

        @Override
        public void access(AccessCallBackHolder holder) throws AccessibilityException {
            getDataManagerOrThrow().saveAttachmentToCloud(holder, this, getFragmentOrThrow().getAttachments());
        }

        @Override
        public void onComplete(BaseSaveAttachmentsDialog fragment, CommandResult result) {
            Object status = result.getResult();
            // Only an OK status that carries a Result counts as success; an error status, or an OK
            // with other data or none, goes to onSaveFailed.
            Object data = status instanceof CommandStatus.OK ? ((CommandStatus.OK) status).getData() : null;
            if (data instanceof SaveAttachmentsToCloudCommand.Result) {
                fragment.onSaved((SaveAttachmentsToCloudCommand.Result) data);
            } else {
                fragment.onSaveFailed();
            }
            // Dismissal allows state loss because completion can arrive after the activity has
            // saved its state, when a plain dismiss would throw.
            fragment.dismissAllowingStateLoss();
        }

        @Override
        public boolean onCancelled() {
            // The fragment may already be gone when the task is cancelled, so a null fragment is
            // skipped.
            BaseSaveAttachmentsDialog fragment = getFragment();
            if (fragment != null) {
                fragment.dismissAllowingStateLoss();
            }
            return true;
        }
    }
}
