/*
 * Progress dialog shown while debug info is collected; cancelling it cancels the task given
 * through setTask.
 */
package unnamed;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;

import tormail.mail.ru.R;

public class CollectDebugInfoDialogFragment extends LoadingProgressDialog {

    private Cancellable task;

    public static CollectDebugInfoDialogFragment newInstance(Context context) {
        CollectDebugInfoDialogFragment dialogFragment = new CollectDebugInfoDialogFragment();
        dialogFragment.setArguments(createArguments2(context.getString(R.string.send_mail_collecting_debug_info)));
        return dialogFragment;
    }

    public void setTask(Cancellable task) {
        this.task = task;
    }

    @Override
    protected ProgressDialogWrapper createProgressDialog(Bundle savedInstanceState) {
        final ProgressDialogWrapper dialog = super.createProgressDialog(savedInstanceState);
        // Touching outside the dialog no longer cancels it, so that path never reaches onCancel.
        dialog.setCanceledOnTouchOutside(false);
        return dialog;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        // If setTask was not called before the cancel, there is nothing to cancel here.
        if (task != null) {
            task.cancel();
        }
    }

}
