/*
 * A dialog fragment that shows a title, a message and two buttons from string resource ids stored
 * in its arguments. The positive button completes with OK through the ResultReceiverDialog base.
 * The negative button and any other cancel, such as back, complete with cancel.
 */
package unnamed;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

/**
 * Asks the user to confirm an action; the answer goes to the host as RESULT_OK or
 * RESULT_CANCELED under the dialog's request code.
 */
public class ConfirmationDialog extends ResultReceiverDialog {

    /**
     * Argument keys; each holds a string resource id, not text.
     */
    private static final String EXTRA_TITLE = "extra_title";
    private static final String EXTRA_MESSAGE = "extra_message";
    private static final String EXTRA_POSITIVE = "extra_positive";
    private static final String EXTRA_NEGATIVE = "extra_negative";

    public static ConfirmationDialog newInstance(int titleRes, int messageRes, int positiveRes, int negativeRes) {
        ConfirmationDialog dialog = new ConfirmationDialog();
        Bundle args = new Bundle();
        args.putInt(EXTRA_TITLE, titleRes);
        args.putInt(EXTRA_MESSAGE, messageRes);
        args.putInt(EXTRA_POSITIVE, positiveRes);
        args.putInt(EXTRA_NEGATIVE, negativeRes);
        // Kept in arguments rather than fields because a fragment the system recreates gets back
        // only its arguments.
        dialog.setArguments(args);
        return dialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle args = getArguments();
        // The ids are read from arguments on every creation, so a dialog rebuilt after rotation
        // shows the same texts.
        return new CompatDialog.Builder(getActivity())
                .setTitle(args.getInt(EXTRA_TITLE))
                .setMessage(args.getInt(EXTRA_MESSAGE))
                .setPositiveButton(args.getInt(EXTRA_POSITIVE), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        completeWithOk();
                    }
                })
                .setNegativeButton(args.getInt(EXTRA_NEGATIVE), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        completeWithCancel();
                    }
                })
                .createDialog().asDialog();
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        // Dismissing without a button, for example by back, still reports a cancel to the host.
        completeWithCancel();
    }
}
